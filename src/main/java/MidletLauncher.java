public final class MidletLauncher {
	
	private GameMidlet midlet;
	
	public MidletLauncher(GameMidlet midlet) {
		this.midlet = midlet;
	}
	
	/** Asks the platform to handle the given URL; failures are ignored. */
	public final void launchUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {}
	}
	
	public final void release() {
		// After this, launchUrl fails inside its try and does nothing.
		midlet = null;
	}
}
