/*
 * Declares the exec-record operations: reads by job, by error and by count, plus writes, three of
 * which run on a connection the caller supplies.
 */
package bxm.deferred.processor;

import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Database work on BXM_DEFERRED_EXEC.
 */
public interface IDeferredDBExecProcessor {

	boolean getDeferredExecFirstYn(IDeferredMainInfo deferredMainInfo);

	int putDeferredExec(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn);

	IDeferredExecInfo getDeferredExecMain(IDeferredMainInfo deferredMainInfo);

	/**
	 * procNum and deferredProcCd are given together with the job to pick the record returned.
	 */
	IDeferredExecInfo getErrorDeferredExec(IDeferredMainInfo deferredMainInfo, int procNum, String deferredProcCd);

	int modifyDeferredExecMain(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn);

	/**
	 * Returns a PreparedStatement rather than a result. Like the writes, it takes the caller's
	 * lockConn, so the lock and those writes can share one connection.
	 */
	PreparedStatement getDeferredExecLockNowait(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn);

	int modifyDeferredExecStatus(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo);

	int deleteDeferredExec(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo);

	int modifyDeferredExecCurrProcSeq(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn);

	int getDeferredExecInfoCount(IDeferredMainInfo deferredMainInfo);

	IDeferredExecInfo getDeferredErrorExecInfo(IDeferredMainInfo deferredMainInfo);
}
