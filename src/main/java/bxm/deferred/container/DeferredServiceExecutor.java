package bxm.deferred.container;

import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.processor.error.DefaultDeferredErrorProcessor;
import bxm.deferred.sys.utils.DeferredConstants;

/**
 * The normal executor's service call for one exec row. It runs as the error executor's calls do:
 * per sequence or per range, in a transaction per sequence (MAIN_TRAN_ONE) or per range
 * (MAIN_TRAN_ALL), and a failure is thrown on after its post-processing when the job stops on
 * errors or does not skip them.
 */
public class DeferredServiceExecutor {

	/**
	 * If SvcProcCd is neither ONE nor ALL, no service is called and the row is returned with only
	 * ErrSeq possibly changed.
	 */
	public static IDeferredExecInfo execute(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, int procNum) throws Exception {
		// A row taken back after an error keeps its ERR_SEQ; one taken back after an abnormal end
		// reads ERR_SEQ 0 and resumes from CURR_SEQ, or from its start when none was kept.
		if (deferredExecInfo.getErrSeq() != null && deferredExecInfo.getErrSeq() == 0L) {
			if (deferredExecInfo.getCurrSeq() == null || deferredExecInfo.getCurrSeq() == 0L) {
				deferredExecInfo.setErrSeq(deferredExecInfo.getStartSeq());
			} else {
				deferredExecInfo.setErrSeq(deferredExecInfo.getCurrSeq());
			}
		}

		if (DeferredConstants.SVC_PROC_ONE.equals(deferredMainInfo.getSvcProcCd())) {
			// The result is reassigned because the error processor's call returns the exec info to
			// go on with.
			deferredExecInfo = DefaultDeferredErrorProcessor.executeOne(deferredMainInfo, deferredExecInfo, procNum);
		} else if (DeferredConstants.SVC_PROC_ALL.equals(deferredMainInfo.getSvcProcCd())) {
			deferredExecInfo = DefaultDeferredErrorProcessor.executeAll(deferredMainInfo, deferredExecInfo, procNum);
		}
		return deferredExecInfo;
	}
}
