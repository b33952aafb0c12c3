final class UpdateThread extends Thread {
	private final GameScreen2	engine;

	UpdateThread(GameScreen2 engine) {
		this.engine = engine;
	}

	public final void run() {
		GameScreen2.openPromoLink();
	}
}
