package unnamed;

/**
 * The application, under the name the job poller uses: SiteRegistry.
 */
public class ApplicationState {

	/** false once the program is closing */
	public volatile boolean running = true;

	/**
	 * Returns the same object as SiteRegistry.getInstance(); this class holds no separate
	 * instance.
	 */
	public static SiteRegistry current() {
		return SiteRegistry.getInstance();
	}
}
