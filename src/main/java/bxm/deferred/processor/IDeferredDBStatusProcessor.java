package bxm.deferred.processor;

import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredStatusInfo;

/**
 * Database reads of BXM_DEFERRED_STATUS for stop, error-stop and interruption checks.
 */
public interface IDeferredDBStatusProcessor {

	/**
	 * Returns an int, while the two reads below return a status row.
	 */
	int getUnexpectedInterruption(IDeferredMainInfo deferredMainInfo);

	IDeferredStatusInfo getDeferredErrorStatusInfo(IDeferredMainInfo deferredMainInfo);

	IDeferredStatusInfo getDeferredStatusInfoIfSatisfiedStopCondition(IDeferredMainInfo deferredMainInfo);
}
