/*
 * Declares the business-date, end-of-day, GUID, main-status and interval rules that DeferredUtils
 * forwards to, so that one implementation in the container decides them.
 */
package bxm.deferred.sys.utils;

import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.request.ContextHeader;

/**
 * Business-date, end-of-day and main-status rules that a site may override.
 */
public interface IDeferredUtils {

	/**
	 * Takes no job: DeferredUtils.getBizDt calls it with the job's application and trace context
	 * already set on the thread.
	 */
	String loadBizDt();

	boolean isApEndYn(IDeferredMainInfo deferredMainInfo);

	String getGuid(ContextHeader header);

	void decideApEndYn(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo);

	int updateMainStatus(String destStatus, IDeferredMainInfo deferredMainInfo);

	int updateMainStatusIfPossible(String sourceStatus, String destStatus, IDeferredMainInfo deferredMainInfo);

	int putDeferredStatusHistoryIfPossible(int result, IDeferredMainInfo deferredMainInfo, int procNum);

	void applyProcessorExecutionInterval(IDeferredMainInfo deferredMainInfo);
}
