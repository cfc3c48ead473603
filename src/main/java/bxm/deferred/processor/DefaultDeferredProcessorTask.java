/*
 * Runs one pass of a deferred-job worker and reports whether that worker should run another pass.
 * isExecutingDeferredProcessorTask asks the pre-manager whether the inner loop for this worker
 * number may continue. doExecuteDeferredProcessorTask reloads the work row, picks one execution
 * unit, runs it through DeferredServiceExecutor and writes the outcome back through the DB
 * processor. The main, exec and work info objects passed in carry the pass's state, alongside the
 * executor count that DeferredRun keeps per deferred id and domain id.
 */
package bxm.deferred.processor;

import bxm.app.ApplicationException;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.container.DeferredServiceExecutor;
import bxm.deferred.context.DeferredShutdownMode;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredRun;
import bxm.deferred.sys.utils.DeferredUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Default processor task; a true result from doExecuteDeferredProcessorTask asks for another pass,
 * and false ends the executor.
 */
public class DefaultDeferredProcessorTask extends DeferredProcessorTask {
    private static Logger logger = LoggerFactory.getLogger(DefaultDeferredProcessorTask.class);

    /**
     * Inverts the pre-manager's inner-loop termination check for this worker number; any exception
     * is logged and read as a stop, so a failing check does not keep the worker going.
     */
    @Override
    public boolean isExecutingDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum) {
        try {
            IDeferredPreManager deferredPreManager = DeferredContainer.getDeferredPreManager();
            if(deferredPreManager.isInnerLoopTerminatedCondition(deferredMainInfo, procNum) == false) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Empty hook: nothing runs before a pass.
     */
    @Override
    public void beforeExecuteDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum) {
    }

    /**
     * Returns true only when a unit was handed to the executor, the re-read main row still exists
     * and allows this worker, and none of the stop, pause, shutdown or error conditions below
     * hold. Status writes sit in the finally block, so they run whether the unit succeeded, threw,
     * or was never loaded.
     */
    @Override
    public boolean doExecuteDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum) {
        // isError marks any failure in the pass, isExecProcError narrows it to a failure while
        // loading the execution unit, and isExecute records that the unit reached the executor;
        // the finally block branches on these three.
        boolean isError = false;
        boolean isExecProcError = false;
        boolean isExecute = false;
        String messageCode = "";
        String message = "";

        // The incoming exec info is replaced by a fresh lookup below, and null here is what the
        // finally block reads as nothing loaded.
        deferredExecInfo = null;
        String deferredId = deferredMainInfo.getDeferredId();
        // Key under which DeferredRun counts live executors, e.g. deferred id JOB1 and domain D1
        // give JOB1-D1.
        String mainKey = deferredMainInfo.getDeferredId() + "-" + deferredMainInfo.getDomainId();
        try {
            // The work row is reloaded so validity is judged on its current state, not on the
            // caller's copy.
            IDeferredWorkInfo tempDeferredWorkInfo = DeferredContainer.getDeferredDBProcessor().loadDeferredWork(deferredMainInfo);

            IDeferredPreManager deferredPreManager = DeferredContainer.getDeferredPreManager();
            if (deferredPreManager.isValidDeferredWorkInfo(tempDeferredWorkInfo) == false) { // 작업이 종료되었거나. 일시중지 상태이면. 실행자 종료.
                return false;
            }
            if (deferredPreManager.isRunning(deferredMainInfo) == false) { // Main 상태가 돌아가는 상태가 아니다.(멀티 실행 처리시 Main 상태 확인)
                return false;
            }

            // Copies the fresh work values into the caller's object rather than replacing the
            // reference, so the caller sees them after the pass.
            BeanUtils.copyProperties(tempDeferredWorkInfo, deferredWorkInfo);
            // A load failure is flagged on its own and rethrown so the outer catch records it; the
            // finally block then gives the main row the exec-info load error status, which ends
            // later passes.
            try {
                deferredExecInfo = getDeferredExecInfo(deferredMainInfo, deferredWorkInfo, procNum);
            } catch (Throwable th) {
                isExecProcError = true;
                logger.error("Loading deferredExecInfo is failed. [{}]", th.getMessage(), th);
                throw th;
            }

            if (deferredExecInfo != null) { // 적재가 완료 된 경우
                if (deferredMainInfo != null) {
                    // The row moves from waiting to proceeding only if the helper allows it, while
                    // the in-memory status is set to proceeding either way; the helper's result is
                    // passed on to the history writer.
                    int result = DeferredUtils.updateMainStatusIfPossible(DeferredConstants.MAIN_STATUS_WAITING, DeferredConstants.MAIN_STATUS_PROCEEDING, deferredMainInfo);
                    deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_PROCEEDING);
                    DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum);
                }
                // Set before the call so that a failure inside the executor is still recorded
                // against this exec unit in the finally block.
                isExecute = true;
                DeferredServiceExecutor.execute(deferredMainInfo, deferredExecInfo, procNum);
                // 실제 작업 호출
                // 비즈니스를 수행한다.
            } else { // 적재된 데이터가 없음
                // With no unit to run, only worker 1, and only while it is the sole counted
                // executor for this key, returns the main row to waiting and lets decideApEndYn
                // judge the end of the job; other workers fall through and stop because isExecute
                // stays false.
                if ((procNum == 1) && (DeferredRun.getExecutorCount(mainKey) == 1)) { // 메인시 :포스트 처리 실행 여부 판단
                    if (deferredMainInfo != null) {
                        int result = DeferredUtils.updateMainStatusIfPossible(DeferredConstants.MAIN_STATUS_PROCEEDING, DeferredConstants.MAIN_STATUS_WAITING, deferredMainInfo);
                        DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum);
                    }
                    DeferredUtils.decideApEndYn(deferredMainInfo, deferredWorkInfo);
                }
            }
        } catch (Throwable th) {
            isError = true;
            logger.error(th.getMessage(), th);
            // When the cause is an ApplicationException, its own message code is kept; anything
            // else is coded ERROR, and both paths format the message through throwableToString.
            Throwable throwable = th.getCause();
            if ((throwable != null) && (throwable instanceof ApplicationException)) {
                messageCode = ((ApplicationException) throwable).getMessageCode();
                message = DeferredUtils.throwableToString(throwable, 3800);
                logger.error("error message code : {} , message : {}", messageCode, message);
            } else {
                messageCode = "ERROR";
                message = DeferredUtils.throwableToString(th, 3800);
            }
        } finally {
            if (isError) { // 에러인경우 Task Status 변경
                // If the error came before execution started, there is no exec row of this pass to
                // mark.
                if (isExecute) {
                    if (deferredExecInfo != null) {
                        deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_ERROR);
                        deferredExecInfo.setErrCd(messageCode);
                        deferredExecInfo.setErrMsgCtt(message);
                        DeferredContainer.getDeferredDBProcessor().modifyDeferredExecStatus(deferredMainInfo, deferredExecInfo);
                    } else {
                        logger.error("Deferred Exec Info is null. [{}] ", deferredId);
                    }
                }
                // A load error takes precedence over the error-stop setting, so a failed load is
                // never reported as an error stop even when isErrStopYn is true.
                if (isExecProcError) {
                    deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_EXEC_INFO_LOAD_ERROR);
                } else {
                    if (deferredMainInfo.isErrStopYn()) {
                        deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_ERROR_STOP);
                    } else {
                        deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_PROCEEDING_ERROR); // 진행중 에러
                    }
                }
                // The chosen status is written to this main row and also set as the other-node
                // status before modifyDeferredAllOtherNodeMainStatusCd runs, so that call carries
                // the new value.
                int result = DeferredUtils.updateMainStatus(deferredMainInfo.getDeferredStatusCd(), deferredMainInfo);
                deferredMainInfo.setOtherNodeMainStatusCd(deferredMainInfo.getDeferredStatusCd());
                DeferredContainer.getDeferredDBProcessor().modifyDeferredAllOtherNodeMainStatusCd(deferredMainInfo);
                DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum);
            } else { // 에러가 아닌경우 Task 상태 완료로 변경
                // A unit that ran without error is marked complete, then copied to history and
                // deleted from the exec table; when nothing was loaded, deferredExecInfo is null
                // and none of these writes happen.
                if (isExecute) {
                    deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_COMPLETE);
                    DeferredContainer.getDeferredDBProcessor().modifyDeferredExecStatus(deferredMainInfo, deferredExecInfo);
                }
                // 이력 기록 및 삭제
                if ((isError == false) && (deferredExecInfo != null)) {
                    DeferredContainer.getDeferredDBProcessor().putDeferredExecHist(deferredMainInfo, deferredExecInfo);
                    DeferredContainer.getDeferredDBProcessor().deleteDeferredExec(deferredMainInfo, deferredExecInfo);
                }
            }

            // 다시 Main 정보를 가져온다.
            IDeferredMainInfo reDeferredMainInfo = DeferredContainer.getDeferredDBProcessor().getDeferredMainInfo(deferredMainInfo.getDeferredId(), deferredMainInfo.getDomainId());
            // If the main row can no longer be read, the executor stops.
            if (reDeferredMainInfo == null) {
                return false;
            }
            // The checks below run on the re-read row, so a PARLL_EXEC_CNT or USE_YN change reaches a running executor.
            deferredMainInfo = reDeferredMainInfo;

            // 실행자 한번더 다시 실행여부를 판단한다.
            if (deferredWorkInfo == null) { // 작업 정보가 없는 경우 실행자 종료
                return false;
            }
            if (isExecute == false) { // 실행이 안된경우 실행자 종료
                return false;
            }
            if (isError && deferredMainInfo.isErrStopYn()) { // 에러가 발생했고 에러 발생시 멈춤인경우 실행자 종료
                return false;
            }
            // Worked case: if the parallel count is lowered from 3 to 2 while three executors are
            // counted, 3 > 2 returns false here; worker number 3 would also stop on the next check
            // once the count matches.
            if (DeferredRun.getExecutorCount(mainKey) > deferredMainInfo.getParllExecCnt()) { // 실행 Worker수 보다 많은 경우 실행자 종료
                return false;
            }
            if (procNum > deferredMainInfo.getParllExecCnt()) { // 동적으로 실행 Worker수가 변경된경우
                return false;
            }
            if (!deferredMainInfo.isUseYn()) {
                return false;
            }
            if (DeferredConstants.MAIN_STATUS_ERROR_STOP.equals(deferredMainInfo.getDeferredStatusCd()) || DeferredConstants.MAIN_STATUS_POST_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) { // 에러 멈춤 또는 포스트 처리 에러인경우 재실행 하지 않는다.
                return false;
            }
            if (DeferredConstants.MAIN_STATUS_EXEC_INFO_LOAD_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) {
                return false;
            }
            // This process-wide shutdown flag is checked after the status writes, so the current
            // unit's outcome is still recorded before the executor stops.
            if (DeferredShutdownMode.isShutdown) {
                return false;
            }
            if (DeferredConstants.MAIN_STATUS_UNEXPECTED_INTERRUPTION.equals(deferredMainInfo.getDeferredStatusCd())) { // 비정상 중단 처리시
                return false;
            }
            if (DeferredConstants.MAIN_STATUS_PAUSE.equals(deferredMainInfo.getDeferredStatusCd())) { // 일시중지 상태 일경우
                return false;
            }
            if (DeferredConstants.MAIN_STATUS_STOP.equals(deferredMainInfo.getDeferredStatusCd())) { // 중지 상태 일경우 실행하지 않는다.
                return false;
            }
        }
        return true; // 다시 재실행 한다.
    }

    /**
     * Empty hook: nothing runs after a pass.
     */
    @Override
    public void afterExecuteDeferredProcessorTask(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, IDeferredWorkInfo deferredWorkInfo, int procNum) {
    }

    /**
     * Compares the errors recorded for this main row and worker number against the configured
     * maximum; a maximum of 0 turns the check off without a query, and with a maximum of 5, five
     * recorded errors already return true.
     */
    private boolean isExcessNumberOfErrors(IDeferredMainInfo deferredMainInfo, int procNum) {
        if (DeferredConstants.deferredMaxErrCount == 0) {
            return false;
        }

        int numberOfErrors = DeferredContainer.getDeferredDBProcessor().getDeferredNumberOfErrors(deferredMainInfo, procNum);
        if (numberOfErrors >= DeferredConstants.deferredMaxErrCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A unit left in error for this main row is taken first, so it runs again before a new unit is
     * drawn from the AP table; null from both lookups means nothing was loaded.
     */
    private IDeferredExecInfo getDeferredExecInfo(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo, int procNum) {
        IDeferredExecInfo deferredExecInfo = null;
        deferredExecInfo = DeferredContainer.getDeferredDBProcessor().getDeferredErrorExecInfo(deferredMainInfo);
        if (deferredExecInfo == null) {
            deferredExecInfo = DeferredContainer.getDeferredApTableProcessor().getApTableProcess(deferredMainInfo, deferredWorkInfo, procNum);
        }

        return deferredExecInfo;
    }
}
