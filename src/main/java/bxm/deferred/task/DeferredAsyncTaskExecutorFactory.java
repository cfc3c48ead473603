package bxm.deferred.task;

import bxm.common.util.task.AsyncTaskExecutor;

/**
 * The one pool that runs the module's executors and error executors.
 */
public class DeferredAsyncTaskExecutorFactory {

	/**
	 * A single instance for the whole module, built when the class loads.
	 */
	private static final AsyncTaskExecutor asyncTaskExecutor = new AsyncTaskExecutor("DeferredExecutor-");

	public static AsyncTaskExecutor getAsyncTaskExecutor() {
		return asyncTaskExecutor;
	}
}
