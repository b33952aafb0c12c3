/**
 * Runs FlowHandler.openPromoLink on a separate thread once started.
 */
final class PromoLinkThread extends Thread {
	private final FlowHandler	handler;

	PromoLinkThread(FlowHandler handler) {
		this.handler = handler;
	}

	public final void run() {
		FlowHandler.openPromoLink();
	}
}
