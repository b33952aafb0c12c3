public final class WaveScheduler {
	// waveTable row: the wave size {min, max} at difficulty 0, {min, max} at 100, then the pause between waves at
	// 0 and at 100; the level's own cap is its visitor array
	private static int[] waves;
	// spawnTable row: difficulty percent at start and end, the goal, .., stage time in ms
	private static int[] goal;
	// kindTable row: for kinds 1, 2, 0, 4, 5, 3 and the roaming animal, the difficulty it comes from and its
	// percent chance; what is left of 100 goes to kind 0
	private static int[][] kinds;
	private static int state;
	private static int elapsed;
	private static int pause;
	private static int left;
	private static int gap;
	static int wave;

	public static void init(int world, int stage, int stars) {
		waves = GameConfig.waveTable[world][stage];
		goal = GameConfig.spawnTable[world][stage][stars];
		kinds = GameConfig.kindTable[world][stage];
		state = elapsed = pause = left = gap = wave = 0;
	}

	public static void start() {
		state = 1;
	}

	public static boolean isRunning() {
		return state == 1;
	}

	public static boolean isEnabled() {
		return state > 0;
	}

	// a wave is coming in
	public static boolean isSecondPhase() {
		return left > 0;
	}

	public static void update(int dt, Visitor[] units, GameLevel level) {
		// Idle visitors are cleared even when not running, so after collect the array empties and
		// isFinished turns true.
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].isIdle()) {
				if (units[i].isHappy()) {
					GameState.recordHit(units[i].getId());
				}
				units[i] = null;
			}
		}
		if (state != 1) {
			return;
		}
		elapsed += dt;
		// the difficulty grows over the stage time from the row's start; it sizes the waves and decides which kinds come
		int difficulty = FixedMath.lerp(goal[0], goal[1], elapsed, 0, goal[4]);
		if (left > 0) {
			gap -= dt;
			if (gap <= 0) {
				spawn(units, level, difficulty);
				// endless mode counts its time in waves
				if (--left == 0 && GameScreens.getMode() == 7) {
					GameState.tickTimer();
				}
				// Arrivals of a wave come 500 ms apart. The first of the next wave waits out the
				// pause, then these 500 ms as well.
				gap = 500;
			}
		} else if ((pause -= dt) <= 0) {
			wave++;
			int min = FixedMath.lerp(waves[0], waves[2], difficulty, 0, 100);
			left = min + FixedMath.randomInt(FixedMath.lerp(waves[1], waves[3], difficulty, 0, 100) - min + 1);
			pause = FixedMath.lerp(waves[4], waves[5], difficulty, 0, 100);
			// the boosts: bigger waves (left), shorter pauses (right)
			if (GameConfig.trackBoosts[FlowHandler.getTrack()] == 0) {
				left = FixedPoint.mul(left, GameLevel.boostFactor(0));
			}
			if (GameConfig.trackBoosts[FlowHandler.getTrack()] == 3) {
				pause = FixedPoint.mul(pause, GameLevel.boostFactor(3));
			}
		}
	}

	// a kind by its percent chance among those already due; the last column is the roaming animal
	private static void spawn(Visitor[] units, GameLevel level, int percent) {
		int pick = FixedMath.randomInt(100);
		int kind = 0;
		for (int k = 0; k < kinds.length; k++) {
			// A column with a negative difficulty never comes. pick only falls by the columns
			// already due, so if it never drops below 0 the kind stays 0.
			if (kinds[k][0] >= 0 && kinds[k][0] <= percent && (pick -= kinds[k][1]) < 0) {
				// Column k maps to kind (k + 1) % 3 + k / 3 * 3: columns 0 to 5 give kinds 1, 2,
				// 0, 4, 5, 3, and column 6, the roaming animal, gives kind 7.
				kind = k == 6 ? 7 : (k + 1) % 3 + k / 3 * 3;
				break;
			}
		}
		int route = level.pickRoute();
		// With no route (a negative one) or no free slot this arrival is lost, though the wave
		// still counts it down.
		for (int i = 0; i < units.length && route >= 0; i++) {
			if (units[i] == null) {
				units[i] = new Visitor(kind, FixedMath.randomInt(2), route, -1, -1, level);
				return;
			}
		}
	}

	// time is up: everybody heads for the exit
	public static void collect(Visitor[] units) {
		state = 2;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].queueAction(2, null, -1);
			}
		}
	}

	public static boolean isFinished(Visitor[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && !units[i].isIdle()) {
				return false;
			}
		}
		return true;
	}
}
