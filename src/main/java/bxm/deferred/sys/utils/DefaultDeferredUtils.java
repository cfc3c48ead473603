/*
 * Provides the default date, GUID, status and pacing helpers for the deferred engine, and sends
 * every database read or write through the DB processor held by DeferredContainer. decideApEndYn
 * chains three checks (date, exec-row count and error log), and only when all three pass does
 * workEnd flag the work info as ended and save it. The status updaters stamp the modify time on
 * the given main info before saving it. putDeferredStatusHistoryIfPossible writes history only
 * when it is given a positive row count, such as the one those updaters return.
 */
package bxm.deferred.sys.utils;

import bxm.common.util.DateUtils;
import bxm.common.util.StringUtils;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDeferredUtils implements IDeferredUtils {
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredUtils.class);

	@Override
	public String loadBizDt() {
		return DateUtils.getCurrentDate(2);	// base bizdt. if your business rule override this method.
	}

	@Override
	public boolean isApEndYn(IDeferredMainInfo deferredMainInfo) {
		String sysDt = DateUtils.getCurrentDate(2);

		// The business day counts as over once today's date, fetched in the same format as
		// loadBizDt, differs from the stored bizDt. For example, a bizDt loaded yesterday no
		// longer matches today's date.
		return !sysDt.equals(deferredMainInfo.getBizDt());
	}

	@Override
	public String getGuid(ContextHeader header) {
		return header.getUuid();
	}

	@Override
	public void decideApEndYn(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		// The day's work ends once its business day is over and no exec row or open error log is left.
		if (isApEndYn(deferredMainInfo) && !isExistingRunningDeferredService(deferredMainInfo) && isEndDeferredProcessor(deferredMainInfo)) {
			workEnd(deferredMainInfo, deferredWorkInfo);
		}
	}


	private boolean isExistingRunningDeferredService(IDeferredMainInfo deferredMainInfo) {
		return DeferredContainer.getDeferredDBProcessor().getDeferredExecInfoCount(deferredMainInfo)>0;	//if exist other deferred service
	}

	private boolean isEndDeferredProcessor(IDeferredMainInfo deferredMainInfo) {
		boolean isEnd = false;

		// This static flag lets the work end even while error logs remain; the error-log table is
		// then not queried at all.
		if (DeferredConstants.isEndErrorSkip) {
			logger.info("End error skip flag is [{}]", DeferredConstants.isEndErrorSkip);
			isEnd = true;
		} else {
			if (DeferredContainer.getDeferredDBProcessor().isDeferredErrorExistLog(deferredMainInfo)) {	//if error queue data is exist
				isEnd = false;
				logger.warn("Deferred[{}]/BizDate[{}] is still an error, can't be completed.", deferredMainInfo.getDeferredId(), deferredMainInfo.getBizDt());
			} else {
				isEnd = true;
			}

		}

		return isEnd;
	}

	private void workEnd (IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		// The flag is set on the work info before the update, so modifyDeferredWorkEnd writes the
		// ended state.
		deferredWorkInfo.setEndYn(true);	// deferred end yn
		int result = DeferredContainer.getDeferredDBProcessor().modifyDeferredWorkEnd(deferredMainInfo, deferredWorkInfo);

		// A zero row count means nothing was modified, so the completion message is not logged.
		if (result!=0) {
			logger.info("Deferred[{}] to NodeNo[{}]/BizDate[{}] is now complete.", deferredMainInfo.getDeferredId(), deferredWorkInfo.getNodeNo(), deferredMainInfo.getBizDt());
		}
	}

	@Override
	public int updateMainStatus(String destStatus, IDeferredMainInfo deferredMainInfo) {
		deferredMainInfo.setDeferredStatusCd(destStatus);
		deferredMainInfo.setModifyDttm(DeferredUtils.getCurrentSystemTime());

		int result = DeferredContainer.getDeferredDBProcessor().modifyDeferredMainExecStatus(deferredMainInfo);

		return result;
	}

	@Override
	public int updateMainStatusIfPossible(String sourceStatus, String destStatus, IDeferredMainInfo deferredMainInfo) {
		int result = 0;

		// The update goes through when the current status equals sourceStatus or is empty
		// according to StringUtils.isEmpty; otherwise the main info is left untouched and 0 is
		// returned.
		if (sourceStatus.equals(deferredMainInfo.getDeferredStatusCd()) || StringUtils.isEmpty(deferredMainInfo.getDeferredStatusCd())) {
			deferredMainInfo.setDeferredStatusCd(destStatus);
			deferredMainInfo.setModifyDttm(DeferredUtils.getCurrentSystemTime());
			result = DeferredContainer.getDeferredDBProcessor().modifyDeferredMainExecStatus(deferredMainInfo);
		}

		return result;
	}

	@Override
	public int putDeferredStatusHistoryIfPossible(int result, IDeferredMainInfo deferredMainInfo, int procNum) {
		int queryResult = 0;
		// A result of zero or less, such as from a skipped updateMainStatusIfPossible, writes no
		// history row and returns 0.
		if (result>0) {
			queryResult = DeferredContainer.getDeferredDBProcessor().putDeferredStatusHistory(deferredMainInfo, procNum);
		}
		return queryResult;
	}

	@Override
	public void applyProcessorExecutionInterval(IDeferredMainInfo deferredMainInfo) {
		int sleepTime = 1;
		// The interval is shortened by three seconds whenever that leaves a positive time. For
		// example, 10 s sleeps 7000 ms, while 2 s gives -1000, so the full 2000 ms is used
		// instead, and 0 s sleeps 0 ms.
		if (deferredMainInfo.getExecIntervalSec()*1000-3000>0) {
			sleepTime = deferredMainInfo.getExecIntervalSec()*1000-3000;
		} else {
			sleepTime = deferredMainInfo.getExecIntervalSec()*1000;
		}

		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			// Resets the interrupt status that was cleared by catching the exception, so the
			// calling loop can still see the interrupt.
			Thread.currentThread().interrupt();
		}

	}
}
