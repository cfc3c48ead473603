package bxm.deferred.processor.error;

/**
 * Re-runs the failed sequences of the jobs that skip errors.
 */
public abstract class DeferredErrorProcessor {

	/**
	 * The three steps of one error-processor run, each left to a subclass.
	 */
	public abstract void beforeExecuteDeferredErrorProcessor();

	public abstract void doExecuteDeferredErrorProcessor();

	public abstract void afterExecuteDeferredErrorProcessor();
}
