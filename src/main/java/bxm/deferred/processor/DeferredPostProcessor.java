package bxm.deferred.processor;

import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.DeferredErrorLogInfo;
import bxm.deferred.data.IDeferredErrorLogInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.sys.utils.DeferredUtils;
import bxm.request.ContextHeader;

/**
 * The module's own work after a service call, before the site's IDeferredPrePostProcessor hooks.
 */
public class DeferredPostProcessor {

	/**
	 * After a successful re-run of a failed sequence, its error-log row is marked complete.
	 */
	public static void deferredPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
		// Only re-runs of failed sequences touch the error log. A normal run returns here with no
		// database call.
		if (!deferredExecInfo.isErrExec()) {
			return;
		}
		IDeferredErrorLogInfo deferredErrorLogInfo = new DeferredErrorLogInfo();
		deferredErrorLogInfo.setDeferredId(deferredExecInfo.getDeferredId());
		deferredErrorLogInfo.setBizDt(deferredExecInfo.getBizDt());
		deferredErrorLogInfo.setNodeNo(deferredExecInfo.getNodeNo());
		// errSeq and startSeq are copied with the date and node, so the row of the failed sequence
		// is found.
		deferredErrorLogInfo.setErrSeq(deferredExecInfo.getErrSeq());
		deferredErrorLogInfo.setStartSeq(deferredExecInfo.getStartSeq());
		// The end time is stamped only here, after a successful re-run.
		deferredErrorLogInfo.setProcEndDttm(DeferredUtils.getCurrentSystemTime());
		// false: the re-run succeeded, so the row is updated as normal, not as an error.
		DeferredContainer.getDeferredDBProcessor().modifyDeferredErrLogNormal(deferredMainInfo, deferredErrorLogInfo, false);
	}

	/**
	 * A failure is recorded by IDeferredPrePostProcessor.deferredErrorPostProcessor, which runs
	 * next, so nothing is done here.
	 */
	public static void deferredErrorPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Exception exception, int procNum) {
	}
}
