package bxm.deferred.processor;

import bxm.deferred.data.IDeferredMainInfo;

/**
 * Runs the executors of a job: whether one may start, and the executor itself.
 */
public abstract class DeferredProcessor {

	public abstract void doExecuteDeferredProcessor(String deferredId, IDeferredMainInfo deferredMainInfo);

	/**
	 * Asked whether an executor may start, before doExecuteDeferredProcessor.
	 */
	public abstract boolean isExecuteDeferredProcessor(IDeferredMainInfo deferredMainInfo);
}
