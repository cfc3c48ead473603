package bxm.deferred.processor;

import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;

/**
 * Decides whether a job may run: validation, business-date change, status recovery and stop checks.
 */
public interface IDeferredPreManager {

	boolean validateDeferredMain(IDeferredMainInfo deferredMainInfo);

	/**
	 * Its result can be tested with isValidDeferredWorkInfo.
	 */
	IDeferredWorkInfo checkChangeOfBizDt(IDeferredMainInfo deferredMainInfo);

	/**
	 * Asked with the executor's procNum, so the stop check is per executor.
	 */
	boolean isInnerLoopTerminatedCondition(IDeferredMainInfo deferredMainInfo, int procNum);

	void updateProgress(IDeferredMainInfo deferredMainInfo);

	boolean isValidDeferredWorkInfo(IDeferredWorkInfo deferredWorkInfo);

	boolean isRunning(IDeferredMainInfo deferredMainInfo);
}
