final class TickThread extends Thread {
    private final GameScreen2 screen;

    TickThread(GameScreen2 gameScreen) {
        super();
        this.screen = gameScreen;
    }

    public final void run() {
        GameScreen2.openPromoLink();
    }
}
