/*
 * Declares reads and writes of a job's work position and work statistics; every method takes the
 * job as its first argument.
 */
package bxm.deferred.processor;

import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.data.IDeferredWorkStatusInfo;

import java.sql.Connection;

/**
 * Database work on BXM_DEFERRED_WORK and BXM_DEFERRED_WORK_STATUS.
 */
public interface IDeferredDBWorkProcessor {

	boolean isCompletedDeferredWork(IDeferredMainInfo deferredMainInfo);

	IDeferredWorkInfo loadDeferredWork(IDeferredMainInfo deferredMainInfo);

	IDeferredWorkInfo getDeferredWork(IDeferredMainInfo deferredMainInfo);

	int putDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo);

	int modifyDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo);

	/**
	 * This overload takes the caller's lockConn, so the update can run on a connection the caller
	 * already holds.
	 */
	int modifyDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo, Connection lockConn);

	int modifyDeferredWorkEnd(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo);

	/**
	 * Pairs with putDeferredWorkStatus and modifyDeferredWorkStatus: the boolean result lets a
	 * caller choose between the put and the modify.
	 */
	boolean getDeferredWorkStatusExist(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo);

	int putDeferredWorkStatus(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo);

	int modifyDeferredWorkStatus(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo);
}
