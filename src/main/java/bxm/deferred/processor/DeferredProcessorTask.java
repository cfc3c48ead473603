/*
 * Fixes the order of one executor round as a template: a gate check, a before step, the main step
 * and an after step, each supplied by a subclass. Only the main step's result decides whether
 * another round follows.
 */
package bxm.deferred.processor;

import bxm.deferred.data.DeferredWorkInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;

/**
 * One round of an executor: it takes one range of a job and runs its service.
 */
public abstract class DeferredProcessorTask {

	/**
	 * Runs the round's steps with a new work object.
	 * @return whether the executor runs another round
	 */
	public boolean executeDeferredProcessorTask(String deferredId, IDeferredMainInfo deferredMainInfo, int procNum) {
		IDeferredExecInfo deferredExecInfo = null;
		// One new work object is made per round and shared by all four steps, so values that one
		// step writes into it are seen by the later steps.
		IDeferredWorkInfo deferredWorkInfo = new DeferredWorkInfo();

		// A false gate ends the round before either hook runs.
		if (!isExecutingDeferredProcessorTask(deferredMainInfo, deferredExecInfo, deferredWorkInfo, procNum)) {
			return false;
		}
		beforeExecuteDeferredProcessorTask(deferredMainInfo, deferredExecInfo, deferredWorkInfo, procNum);
		boolean isContinue = doExecuteDeferredProcessorTask(deferredMainInfo, deferredExecInfo, deferredWorkInfo, procNum);
		// Runs whether the main step returned true or false. An exception from the main step skips
		// it, because there is no finally block.
		afterExecuteDeferredProcessorTask(deferredMainInfo, deferredExecInfo, deferredWorkInfo, procNum);
		return isContinue;
	}

	public abstract boolean isExecutingDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum);

	public abstract void beforeExecuteDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum);

	public abstract boolean doExecuteDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum);

	public abstract void afterExecuteDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum);
}
