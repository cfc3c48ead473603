/*
 * Runs one deferred job's processing loop on this node, and checks beforehand whether a round may
 * start. isExecuteDeferredProcessor runs the pre-manager's validation, business-date check and
 * status repair, and returns false on a failed check or any exception. doExecuteDeferredProcessor
 * registers an executor slot for the job key and repeats the processor task until it returns
 * false. It marks the job post-error on any throwable, releases the slot in every case, and then
 * applies the configured interval.
 */
package bxm.deferred.processor;

import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredRun;
import bxm.deferred.sys.utils.DeferredUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deferred Processor Standard Bean
 *
 */
public class DefaultDeferredProcessor extends DeferredProcessor {

	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredProcessor.class);

	public void doExecuteDeferredProcessor(String deferredId, IDeferredMainInfo deferredMainInfo) {

		DeferredProcessorTask deferredProcessorTask = DeferredContainer.getDeferredProcessorTask();  
		String mainKey = deferredMainInfo.getDeferredId() + "-" + deferredMainInfo.getDomainId();
		boolean isPostError = false;
		int procNum = -1;

		try {
			// A result of -1 skips the loop entirely, and the finally block below still calls
			// removeExecutor with -1.
			procNum = DeferredRun.addExecutor(mainKey, deferredMainInfo.getParllExecCnt()); 
			// Each pass runs one task step under this processor's number, and the loop ends as
			// soon as the task returns false.
			while (procNum != -1 && deferredProcessorTask.executeDeferredProcessorTask(deferredId, deferredMainInfo, procNum)) {
				;
			}

		} catch (Throwable th) {

			isPostError = true;
			logger.error(th.getMessage(), th);
			// Any throwable, errors included, sets post-error in the database, on this object and
			// as the other-node status. All other-node rows are then modified and history is
			// recorded.
			int result = DeferredUtils.updateMainStatus(DeferredConstants.MAIN_STATUS_POST_ERROR,
					deferredMainInfo); // Main Status Post-Error 변경
			deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_POST_ERROR);
			deferredMainInfo.setOtherNodeMainStatusCd(DeferredConstants.MAIN_STATUS_POST_ERROR);

			DeferredContainer.getDeferredDBProcessor().modifyDeferredAllOtherNodeMainStatusCd(deferredMainInfo); // 타노드및 메인 상태수정

			DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum); // 상태이력 기록
		} finally {

			try {

				DeferredRun.removeExecutor(mainKey, procNum);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		// Runs after the slot is released, on both the normal path and the failure path.
		DeferredUtils.applyProcessorExecutionInterval(deferredMainInfo);
		
	}

	public boolean isExecuteDeferredProcessor(IDeferredMainInfo deferredMainInfo) {

		try {

			IDeferredPreManager deferredPreManager = DeferredContainer.getDeferredPreManager(); 

			if (!deferredPreManager.validateDeferredMain(deferredMainInfo)) {
				return false;
			}

			/** BizDt 변경 등에 따른 조작 */
			deferredPreManager.checkChangeOfBizDt(deferredMainInfo); 

			/**
			 * Aftercare 하기 : Error의 조치내용을 등록했으면, State Change 및 Deferred상태 원장
			 * Record 입력
			 */
			deferredPreManager.updateProgress(deferredMainInfo); 

		} catch (Exception e) {
			// An exception from any step, such as the missing-work exception thrown by
			// checkChangeOfBizDt, is logged and turned into false, so the steps after it, such as
			// updateProgress, are skipped.
			logger.error(e.getMessage(), e);
			return false;
		} 

		return true;
	}

}
