package bxm.deferred.processor;

import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;

/**
 * Reads the next range of new sequences from a job's target table or from the input log.
 */
public interface IDeferredApTableReader {

	/**
	 * lastSeq and maxSeq are long, matching the sequence fields of the work and work-status rows.
	 */
	IDeferredExecInfo getDeferredInputInfo(IDeferredMainInfo deferredMainInfo, long lastSeq);

	IDeferredExecInfo getApTableProcInfo(IDeferredMainInfo deferredMainInfo, long maxSeq);
}
