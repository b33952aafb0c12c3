/**
 * Holds static per-level play state: fixed-point points, per-slot hit and visit counters, the
 * chosen world, party and star level, and a countdown timer. init must run first because it
 * creates the slot arrays that the record methods index. advanceLevel pushes the points, the
 * totals and any star promotion to GameScreens, then saves.
 */
public final class GameState {
    /**
     * Fixed-point with 12 fractional bits: addPoints(3, false) adds 12288 and getPoints then
     * returns 3, while a direct add of 2048 is half a point.
     */
    private static int points;
    public static int world;
    public static int party;
    public static int stars;
    public static int targetCount;
    private static int lastScore;
    private static int[] slotHits;
    private static int[] slotVisits;

    private static int[] timerPresets = {
            10, 15, 20, 25, 30
    };
    private static int timer;

    public static final int[] partyWeights = {8500, 7500, 5500, 5000, 2500};

    public static int getPoints(boolean unused) {
        return points >> 12;
    }

    public static void addPoints(int points, boolean direct) {
        if (direct) {
            GameState.points += points;
        } else {
            GameState.points += points << 12;
        }
    }

    public static void init(int worldIdx, int partyIdx, int starsIdx) {
        points = 0;
        slotHits = new int[8];
        slotVisits = new int[8];
        world = worldIdx;
        party = partyIdx;
        stars = starsIdx;
        targetCount = GameConfig.spawnTable[world][party][stars][2];
        lastScore = 0;
    }

    public static void recordHit(int slot) {
        slotHits[slot]++;
        int prev = lastScore;
        lastScore = getPartyHits(true);
        // The progress bar resets only when the party total actually changes, so hits on another
        // party's slots leave it alone.
        if (prev != lastScore) {
            GameScreen.resetProgressBar();
        }
    }

    public static void recordVisit(int slot) {
        slotVisits[slot]++;
    }

    /**
     * With filter true, sums slots 0 and 3 for party 1, slots 1 and 4 for party 2, and slots 2 and
     * 5 for party 3; party 0 sums nothing, and slots 6 and 7 never count. With filter false,
     * returns the total cached by the last recordHit.
     */
    public static int getPartyHits(boolean filter) {
        if (!filter) return lastScore;
        int sum = 0;
        for (int i = 0; i < slotHits.length; i++) {
            if (i == 6 || i == 7) continue;
            if (party == 1 && (i == 0 || i == 3)) { sum += slotHits[i]; }
            else if (party == 2 && (i == 1 || i == 4)) { sum += slotHits[i]; }
            else if (party == 3 && (i == 2 || i == 5)) { sum += slotHits[i]; }
        }
        return sum;
    }

    public static void advanceLevel() {
        if (GameScreens.getMode() >= 7) return;
        GameScreens.addScore(getPoints(false), -1);
        int sum = 0;
        for (int i = 0; i < slotVisits.length; i++) {
            if (i != 6 && i != 7) { sum += slotVisits[i]; }
        }
        int visits = sum;
        sum = 0;
        for (int i = 0; i < slotHits.length; i++) {
            if (i != 6 && i != 7) { sum += slotHits[i]; }
        }
        int hits = sum;
        GameScreens.setSpeedRange(world, visits, hits, true, false);
        GameScreens.setDefense(GameState.world, getPoints(false), true, true);
        // Promotion compares the cached total, needs a nonzero party and stops raising stars once
        // they reach 3.
        if (party != 0 && stars < 3 && getPartyHits(false) >= targetCount) {
            System.out.println(new StringBuffer().append("city = ").append(world).append(" party = ").append(party).append(" level = ").append(stars).toString());
            GameScreens.setStars(GameState.world, party, stars + 1, false);
        }
        GameScreens.saveProgress();
    }

    public static void tickTimer() {
        timer--;
        timer = Math.max(0, timer);
    }

    public static void setTimer(int length) {
        // length indexes timerPresets, so valid values are 0 to 4.
        timer = timerPresets[length];
    }

    public static void clearTimer(int unused) {
        timer = 0;
    }

    public static int getTimer() {
        return timer;
    }
}
