package bxm.deferred.processor;

import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;

/**
 * Hands out the next range of a job's target table and records it as an exec row.
 */
public interface IDeferredApTableProcessor {

	/**
	 * deferredWorkInfo is the same object the round passes to each of its steps.
	 */
	IDeferredExecInfo getApTableProcess(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo, int procNum);
}
