package bxm.deferred.context;

/**
 * Set while the module shuts down: the scheduler ends and the executors end after their current range.
 */
public class DeferredShutdownMode {

	/**
	 * volatile makes a write by stop visible to the scheduler and executor threads without
	 * locking.
	 */
	public static volatile boolean isShutdown = false;
}
