public final class DropScheduler {
	// waveTable row: wave size, crowd and pause between waves, each as {start, end} of the stage time
	private static int[] waves;
	// spawnTable row: difficulty percent at start and end, .., stage time in ms
	private static int[] goal;
	// terrainTable: per row, for kinds 1, 2, 0, 4, 5, 3 and the roaming animal, the difficulty it comes from and its weight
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
		kinds = GameConfig.terrainTable[world][stage];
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

	public static void update(int dt, CombatUnit[] units, GameLevel level) {
		int crowd = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].isIdle()) {
				if (units[i].isRetreating()) {
					GameState.recordHit(units[i].getId());
				}
				units[i] = null;
			} else if (units[i] != null) {
				crowd++;
			}
		}
		if (state != 1) {
			return;
		}
		elapsed += dt;
		// the waves grow over the stage time; the difficulty decides which kinds come
		int progress = FixedMath.lerp(0, 100, elapsed, 0, goal[4]);
		if (left > 0) {
			gap -= dt;
			if (gap <= 0 && crowd < FixedMath.lerp(waves[2], waves[3], progress, 0, 100)) {
				spawn(units, level, FixedMath.lerp(goal[0], goal[1], elapsed, 0, goal[4]));
				// endless mode counts its time in waves
				if (--left == 0 && GameScreens.getMode() == 7) {
					GameState.tickTimer();
				}
				gap = 500;
			}
		} else if ((pause -= dt) <= 0) {
			wave++;
			left = FixedMath.lerp(waves[0], waves[1], progress, 0, 100);
			pause = FixedMath.lerp(waves[4], waves[5], progress, 0, 100);
		}
	}

	// a kind picked by weight among those already due; the last column is the roaming animal
	private static void spawn(CombatUnit[] units, GameLevel level, int percent) {
		int total = 0;
		for (int k = 0; k < kinds.length; k++) {
			if (kinds[k][0] >= 0 && kinds[k][0] <= percent) {
				total += kinds[k][1];
			}
		}
		int pick = FixedMath.randomInt(total);
		int kind = 0;
		for (int k = 0; k < kinds.length; k++) {
			if (kinds[k][0] >= 0 && kinds[k][0] <= percent && (pick -= kinds[k][1]) < 0) {
				kind = k == 6 ? 7 : (k + 1) % 3 + k / 3 * 3;
				break;
			}
		}
		int route = level.pickMovePoint();
		for (int i = 0; i < units.length && route >= 0; i++) {
			if (units[i] == null) {
				units[i] = new CombatUnit(kind, FixedMath.randomInt(2), route, -1, -1, level);
				return;
			}
		}
	}

	// time is up: everybody heads for the exit
	public static void collect(CombatUnit[] units) {
		state = 2;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].queueAction(2, null, -1);
			}
		}
	}

	public static boolean isFinished(CombatUnit[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && !units[i].isIdle()) {
				return false;
			}
		}
		return true;
	}
}
