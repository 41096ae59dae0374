/**
 * Hands the trimmed URL-SUPPORT property to Game, waits a second, then sets urlSupportState to -1.
 */
final class UrlSupportTask implements Runnable {
	private String urlSupport = Game.midlet.getAppProperty("URL-SUPPORT");

	public final void run() {
		Game.applyUrlSupport(urlSupport.trim());
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
		}
		Game.urlSupportState = -1;
	}
}
