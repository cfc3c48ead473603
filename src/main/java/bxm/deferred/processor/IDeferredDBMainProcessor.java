/*
 * Declares job-level reads and writes; every method except the two getDeferredMainInfo reads and
 * initializeDeferred takes an IDeferredMainInfo.
 */
package bxm.deferred.processor;

import bxm.deferred.data.IDeferredMainInfo;

import java.util.List;

/**
 * Database work on the registered jobs, their status rows and the status history.
 */
public interface IDeferredDBMainProcessor {

	/**
	 * Takes no filter argument and returns a list, while the overload below fetches one job by
	 * deferredId and domainId.
	 */
	List<IDeferredMainInfo> getDeferredMainInfo();

	IDeferredMainInfo getDeferredMainInfo(String deferredId, String domainId);

	int modifyDeferredMainBizDate(IDeferredMainInfo deferredMainInfo);

	int putDeferredMainBizDate(IDeferredMainInfo deferredMainInfo);

	int modifyDeferredMainExecStatus(IDeferredMainInfo deferredMainInfo);

	int initializeDeferred();

	int modifyDeferredMainStatusRunErrComplete(IDeferredMainInfo deferredMainInfo);

	int putDeferredStatusHistory(IDeferredMainInfo deferredMainInfo, int parllProcSeq);

	int modifyDeferredAllOtherNodeMainStatusCd(IDeferredMainInfo deferredMainInfo);
}
