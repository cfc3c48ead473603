/*
 * Declares nine error-log operations; each one except getErrorDeferred takes the job as its first
 * argument.
 */
package bxm.deferred.processor;

import bxm.deferred.data.IDeferredErrorLogInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;

import java.sql.Connection;
import java.util.Map;

/**
 * Database work on BXM_DEFERRED_ERR_LOG.
 */
public interface IDeferredDBErrLogProcessor {

	/**
	 * DeferredPostProcessor calls this with isError false once a re-run of a failed sequence
	 * succeeds.
	 */
	int modifyDeferredErrLogNormal(IDeferredMainInfo deferredMainInfo, IDeferredErrorLogInfo deferredErrorLogInfo, boolean isError);

	int putDeferredErrLog(IDeferredMainInfo deferredMainInfo, IDeferredErrorLogInfo deferredErrorLogInfo);

	int saveOrModifyDeferredErrLog(IDeferredMainInfo deferredMainInfo, IDeferredErrorLogInfo deferredErrorLogInfo);

	IDeferredExecInfo getDeferredErrLogError(IDeferredMainInfo deferredMainInfo, int procNum, String execType);

	Map<String, String> getErrorDeferred();

	boolean isDeferredErrorExistLog(IDeferredMainInfo deferredMainInfo);

	/**
	 * Unlike the other methods here, this one takes a caller-held Connection.
	 */
	int modifyDeferredErrlogReProceeding(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn);

	boolean isDeferredErrorLogMaxErrCnt(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo);

	/**
	 * Returns an int for one procNum, while isDeferredErrorLogMaxErrCnt answers for an exec
	 * record.
	 */
	int getDeferredNumberOfErrors(IDeferredMainInfo deferredMainInfo, int procNum);
}
