public final class GameState {
    private static int accum;
    public static int city;
    public static int party;
    public static int level;
    public static int targetCount;
    private static int lastScore;
    private static int[] slotHits;
    private static int[] slotVisits;

    private static int[] timerPresets = {
            10, 15, 20, 25, 30
    };
    private static int timer;

    public static final int[] partyWeights = {8500, 7500, 5500, 5000, 2500};

    public static int getTicks(boolean unused) {
        return accum >> 12;
    }

    public static void addTicks(int ticks, boolean direct) {
        if (direct) {
            accum += ticks;
        } else {
            accum += ticks << 12;
        }
    }

    public static void init(int cityIdx, int partyIdx, int levelIdx) {
        accum = 0;
        slotHits = new int[8];
        slotVisits = new int[8];
        city = cityIdx;
        party = partyIdx;
        level = levelIdx;
        targetCount = GameConfig.spawnTable[city][party][level][2];
        lastScore = 0;
    }

    public static void recordHit(int slot) {
        slotHits[slot]++;
        int prev = lastScore;
        lastScore = getPartyHits(true);
        if (prev != lastScore) {
            GameScreen.resetProgressBar();
        }
    }

    public static void recordVisit(int slot) {
        slotVisits[slot]++;
    }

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
        GameScreens.addScore(getTicks(false), -1);
        int city = GameState.city;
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
        GameScreens.setSpeedRange(city, visits, hits, true, false);
        GameScreens.setDefense(GameState.city, getTicks(false), true, true);
        if (party != 0 && level < 3 && getPartyHits(false) >= targetCount) {
            System.out.println(new StringBuffer().append("city = ").append(city).append(" party = ").append(party).append(" level = ").append(level).toString());
            GameScreens.setStars(GameState.city, party, level + 1, false);
        }
        GameScreens.saveProgress();
    }

    public static void tickTimer() {
        timer--;
        timer = Math.max(0, timer);
    }

    public static void setTimer(int cityIdx) {
        timer = timerPresets[cityIdx];
    }

    public static void clearTimer(int unused) {
        timer = 0;
    }

    public static int getTimer() {
        return timer;
    }
}
