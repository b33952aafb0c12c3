/**
 * Calls FlowHandler.openPromoLink from its own thread once started, keeping the handler it was
 * given.
 */
final class PromoScreenThread extends Thread {
    private final FlowHandler handler;

    PromoScreenThread(FlowHandler handler) {
        super();
        this.handler = handler;
    }

    public final void run() {
        FlowHandler.openPromoLink();
    }
}
