/*
 * Retries deferred-processing work that ended in error. doExecuteDeferredErrorProcessor reads the
 * errored deferred ids from the DB processor and, for each id whose running error-executor count
 * is below its limit, submits one asynchronous task. Each task registers with DeferredRun to get a
 * process number, then loops: it reloads the main info, picks an exec record (a pending error exec
 * first, otherwise one built from the error log), runs it with executeOne or executeAll, and
 * writes the result. The process number is released in a finally block. executeOne and executeAll
 * set thread-local trace and application context, drive JTA transactions by the main info's
 * transaction code, and call the pre/post processors.
 */
package bxm.deferred.processor.error;

import bxm.app.Application;
import bxm.app.ApplicationException;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.task.AsyncTaskExecutor;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.context.DeferredShutdownMode;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.processor.DefaultDeferredProcessor;
import bxm.deferred.processor.DeferredPostProcessor;
import bxm.deferred.processor.IDeferredPrePostProcessor;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredGuidGenerator;
import bxm.deferred.sys.utils.DeferredRun;
import bxm.deferred.sys.utils.DeferredUtils;
import bxm.deferred.task.DeferredAsyncTaskExecutorFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;

import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 지연처리 오류재처리기
 */
public class DefaultDeferredErrorProcessor extends DeferredErrorProcessor {

    /**
     * Messages of this class are logged under the DefaultDeferredProcessor logger name, so they
     * share that category.
     */
    private static Logger logger = LoggerFactory.getLogger(DefaultDeferredProcessor.class);

    /**
     * Runs one scan and returns without waiting for the tasks it submits. At most one task is
     * submitted per errored id per scan. For example, with deferredId "A" and value "B,3,C" in
     * max-executor mode, the key is "A-C"; with one executor already running under "A-C", one more
     * task is submitted, and the remaining slot is filled on a later scan.
     */
    @Override
    public void doExecuteDeferredErrorProcessor() {
        // Checked before the database read, so no work is queued once shutdown has started.
        if (DeferredShutdownMode.isShutdown) {
            return;
        }
        // Maps each deferred id to a comma-joined "bizDt,parallel count,domainId" string. A null
        // map means there is nothing to retry.
        final Map<String, String> deferredErrors = DeferredContainer.getDeferredDBProcessor().getErrorDeferred();
        if (deferredErrors != null) {
            for (Map.Entry<String, String> entry : deferredErrors.entrySet()) {
                final String deferredId = entry.getKey();
                final String value = entry.getValue();
                // Entries with an empty or blank value are skipped without a log line.
                if (StringUtils.hasText(value)) {
                    // String.split drops trailing empty strings, so a value such as "B,3," gives
                    // two parts and is rejected as invalid below.
                    String[] strs = value.split(",");
                    if (strs.length != 3) {
                        logger.error("Invalid error info. Deferred Id : [{}], value : [{}]", deferredId, value);
                        continue;
                    }
                    final String bizDt = strs[0];
                    final String parllCntStr = strs[1];
                    final String domainId = strs[2];
                    // Must be built the same way as the key in the task's run method, because the
                    // running count here is read under the key that the task registers.
                    final String mainKey = deferredId + "-" + domainId;
                    // Number of error executors currently registered in DeferredRun for this id
                    // and domain.
                    int count = DeferredRun.getErrorExecutorCount(mainKey);
                    // In max-executor mode up to the stored parallel count may run at once;
                    // otherwise at most one runs. The limit is also forwarded to the task as
                    // execCnt.
                    if (DeferredConstants.isMaxErrorExecutor) {
                        // A non-numeric count throws NumberFormatException, which is not caught in
                        // this method and ends the whole scan.
                        int parllCnt = Integer.parseInt(parllCntStr);
                        if (count < parllCnt) {
                            // 지연처리 Executor Call
                            executeDeferredTask(deferredId, domainId, bizDt, parllCnt);
                        }
                    } else {
                        // With one executor allowed, a task is queued only when none is
                        // registered.
                        if (count < 1) {
                            // 수행 중인 오류 Executor가 없는 경우 수행
                            executeDeferredTask(deferredId, domainId, bizDt, 1);
                        }
                    }
                    
                }
            }    
        }  
        
    }
    
    /**
     * Queues one retry task with a submit argument of 0L. If submission throws
     * ResourceTimedOutException, the exception is only logged. No executor was registered, so the
     * id is still eligible on the next scan.
     */
    private static void executeDeferredTask(final String deferredId, final String domainId, final String bizDt, final int execCnt) {
        // The executor comes from the deferred task factory, so the retry tasks share that pool.
        AsyncTaskExecutor executor = DeferredAsyncTaskExecutorFactory.getAsyncTaskExecutor();
        
        try {
            executor.execute(new Runnable() {
                
                @Override
                public void run() {
                    // These are declared outside the loop so that the loop's finally block and
                    // later passes can see them. After a failed pass, deferredExecInfo still holds
                    // the record that was picked before the call, because the assignment from
                    // executeOne or executeAll never happened.
                    IDeferredMainInfo deferredMainInfo = null;
                    IDeferredExecInfo deferredExecInfo = null;
                    boolean isError = false;
                    // Read only by the delete check in the loop's finally block; no line here sets
                    // it to true.
                    boolean isPostError = false;
                    // -1 means no process number was obtained.
                    int procNum = -1;
                    boolean isExecute = false;
                    // Not reset between passes. The first empty pass sleeps, and the second empty
                    // pass ends the task.
                    boolean isWait = false;
                    // Counts passes since a record was last taken from the error log. It is
                    // compared against the main info's retry count.
                    int errProcCount = 0;

                    final String mainKey = deferredId + "-" + domainId;
                    try {
                        // DeferredRun returns a process number or -1. With -1 the loop exits at
                        // once, but the outer finally still calls removeErrorExecutor with -1.
                        procNum = DeferredRun.addErrorExecutor(mainKey, execCnt);

                        while (true) {
                            if (procNum == -1) {
                                break;
                            }
                            // Reset each pass so that the finally block writes only the current
                            // pass's failure details.
                            String messageCode = "";
                            String message = "";
                            // Reset each pass. A pass that fails before isExecute becomes true,
                            // for example in the sequence check, writes no status.
                            isExecute = false;
                            isError = false;
                            try {
                                // Main info is reloaded on every pass, so changes to flags or
                                // status made elsewhere stop the loop at its next pass.
                                deferredMainInfo = DeferredContainer.getDeferredDBProcessor().getDeferredMainInfo(deferredId, domainId);
                                // The task stops when the main info is missing, disabled, marked
                                // error-stop, or not marked error-skip, when its status is
                                // error-stop, post-error, unexpected interruption, pause or stop,
                                // or when shutdown has begun. Breaking here still runs the finally
                                // block with isExecute false.
                                if (deferredMainInfo == null || 
                                        !deferredMainInfo.isUseYn() || 
                                        deferredMainInfo.isErrStopYn() || 
                                        !deferredMainInfo.isErrSkipYn() || 
                                        DeferredConstants.MAIN_STATUS_ERROR_STOP.equals(deferredMainInfo.getDeferredStatusCd()) || 
                                        DeferredConstants.MAIN_STATUS_POST_ERROR.equals(deferredMainInfo.getDeferredStatusCd()) || 
                                        DeferredShutdownMode.isShutdown || 
                                        DeferredConstants.MAIN_STATUS_UNEXPECTED_INTERRUPTION.equals(deferredMainInfo.getDeferredStatusCd()) || 
                                        DeferredConstants.MAIN_STATUS_PAUSE.equals(deferredMainInfo.getDeferredStatusCd()) || 
                                        DeferredConstants.MAIN_STATUS_STOP.equals(deferredMainInfo.getDeferredStatusCd())) {
                                    break;
                                }
                                // 마감인 경우 종료
                                if (DeferredConstants.isEndErrorSkip && DeferredUtils.isApEndYn(deferredMainInfo)) {
                                    break;
                                }
                                // 처리된 후행 건이 있는지 확인
                                deferredExecInfo = DeferredContainer.getDeferredDBProcessor().getErrorDeferredExec(deferredMainInfo, procNum, DeferredConstants.EXEC_PROC_ERROR_EXECUTOR);
                                // 재처리횟수 초과 건 처리
                                if (deferredExecInfo != null && errProcCount >= deferredMainInfo.getErrRepocCnt()) {
                                    boolean isMaxCount = DeferredContainer.getDeferredDBProcessor().isDeferredErrorLogMaxErrCnt(deferredMainInfo, deferredExecInfo);
                                    if (isMaxCount) {
                                        // Error Log에 의한 로그삭제
                                        DeferredContainer.getDeferredDBProcessor().deleteDeferredExec(deferredMainInfo, deferredExecInfo);
                                        deferredExecInfo = null;
                                    }
                                }
                                // 선행 처리 로그가 없는 경우 에러로그 처리에 의한 수행을 한다
                                if (deferredExecInfo == null) {
                                    // 에러로그처리
                                    deferredExecInfo = DeferredContainer.getDeferredDBProcessor().getDeferredErrLogError(deferredMainInfo, procNum, DeferredConstants.EXEC_PROC_ERROR_EXECUTOR);
                                    //재처리 카운트 0 Setting
                                    errProcCount = 0;
                                }
                                if (deferredExecInfo != null) {
                                    // Stamps the current node on the record before it runs.
                                    deferredExecInfo.setNodeNo(DeferredUtils.getNodeNo());
                                    // An error sequence below the start sequence is rejected
                                    // before isExecute is set. The outer catch logs it, no status
                                    // is written, and the loop moves on to its next pass.
                                    if (deferredExecInfo.getErrSeq() != null
                                            && deferredExecInfo.getErrSeq() < deferredExecInfo.getStartSeq()) {
                                        String errMsg = String.format("Invalid error seq no : %d, start seq no : %d", deferredExecInfo.getErrSeq(), deferredExecInfo.getStartSeq());
                                        throw new IllegalStateException(errMsg);
                                    }
                                    // Set before running, so a failure inside executeOne or
                                    // executeAll is written as an ERROR status in the finally
                                    // block.
                                    isExecute = true;
                                    
                                    // The service processing code selects item-by-item or
                                    // whole-range execution. If the code matches neither, nothing
                                    // runs, but isExecute is true, so the record is marked
                                    // complete and then deleted.
                                    if (DeferredConstants.SVC_PROC_ONE.equals(deferredMainInfo.getSvcProcCd())) {
                                        deferredExecInfo = executeOne(deferredMainInfo, deferredExecInfo, procNum);
                                    } else if (DeferredConstants.SVC_PROC_ALL.equals(deferredMainInfo.getSvcProcCd())) {
                                        deferredExecInfo = executeAll(deferredMainInfo, deferredExecInfo, procNum);
                                    }
                                } else {
                                    // No record was found on this pass.
                                    try {
                                        if (!isWait) {
                                            isWait = true;
                                            // For example, an interval of 10 s sleeps 7000 ms, 3 s
                                            // sleeps 3000 ms (0 is not above zero), and 2 s sleeps
                                            // 2000 ms.
                                            int sleepTime = 1;
                                            // 처리주기보다 3초 먼저 깨어나도록 대기시간 계산
                                            if (((deferredMainInfo.getExecIntervalSec() * 1000) - 3000) > 0) {
                                                sleepTime = (deferredMainInfo.getExecIntervalSec() * 1000) - 3000;
                                            } else {
                                                sleepTime = deferredMainInfo.getExecIntervalSec() * 1000;
                                            }
                                            // 지정된 시간 초과까지 Sleep
                                            try {
                                                // An interrupt only shortens the wait; the next pass
                                                // rechecks everything.
                                                Thread.sleep(sleepTime);
                                            } catch (InterruptedException e1) {
                                                // 다음 회차에서 다시 확인
                                            }
                                        } else {
                                            // 처리 대상이 없는 경우 로그 있는것을 확인
                                            if (!DeferredContainer.getDeferredDBProcessor().isDeferredErrorExistLog(deferredMainInfo)) {
                                                int result = DeferredUtils.updateMainStatus(DeferredConstants.MAIN_STATUS_PROCEEDING, deferredMainInfo);
                                                DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum);
                                            }
                                            // 대기 후에도 처리 대상이 없으면 종료
                                            break;
                                        }
                                    } catch (Throwable th) {
                                        // Failures in the wait branch are logged and the loop
                                        // continues.
                                        logger.error(th.getMessage(), th);
                                    }
                                }
                                
                            } catch (Throwable th) {
                                // A failure anywhere in the pass is caught here, so the loop can
                                // continue after recording it.
                                isError = true;
                                logger.error(th.getMessage(), th);
                                Throwable throwable = th.getCause();
                                // When the cause is an ApplicationException, its message code and
                                // text are used. Otherwise the code is "ERROR" and the text comes
                                // from the caught throwable. Both texts are cut to 3800 characters
                                // by DeferredUtils.
                                if (throwable != null && throwable instanceof ApplicationException) {
                                    messageCode = ((ApplicationException) throwable).getMessageCode();
                                    message = DeferredUtils.throwableToString(throwable, 3800);
                                    logger.error("error message code : {} , message : {}", messageCode, message);
                                } else {
                                    messageCode = "ERROR";
                                    message = DeferredUtils.throwableToString(th, 3800);
                                }
                            } finally {
                                try {
                                    // Status is written only when a record was actually run in
                                    // this pass: ERROR with the code and message, or COMPLETE with
                                    // both cleared.
                                    if (isError) {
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
                                    } else {
                                        if (isExecute) {
                                            if (deferredExecInfo != null) {
                                                deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_COMPLETE);
                                                deferredExecInfo.setErrCd("");
                                                deferredExecInfo.setErrMsgCtt("");
                                                DeferredContainer.getDeferredDBProcessor().modifyDeferredExecStatus(deferredMainInfo, deferredExecInfo);
                                            } else {
                                                logger.error("Deferred Exec Info is null. [{}] ", deferredId);
                                                
                                            }
                                        }
                                        // 성공인 경우는 삭제
                                        if (!isError && !isPostError) {
                                            if (deferredExecInfo != null) {
                                                DeferredContainer.getDeferredDBProcessor().deleteDeferredExec(deferredMainInfo, deferredExecInfo);
                                            }
                                        }
                                    }
                                } catch (Throwable th) {
                                    // Failures while writing status are logged and do not end the
                                    // loop.
                                    logger.error(th.getMessage(), th);
                                }
                            }

                            // Shutdown is also checked between passes, so a task stops after its
                            // current record.
                            if (DeferredShutdownMode.isShutdown) {
                                break;
                            }
                            // Incremented on every pass, including wait passes and failed passes.
                            errProcCount++;
                        }
                    } catch (Throwable th) {
                        // Catches anything outside the per-pass handling, such as a failure in
                        // addErrorExecutor.
                        logger.error(th.getMessage(), th);
                    } finally {
                        try {
                            // Frees the slot counted by getErrorExecutorCount, which lets later
                            // scans submit new tasks for this key.
                            DeferredRun.removeErrorExecutor(mainKey, procNum);
                        } catch (Throwable th) {
                            logger.error(th.getMessage(), th);
                        }
                    }
                }
            }, 0L);
        } catch (ResourceTimedOutException e) {
            // Thrown by the submit call when the executor cannot take the task.
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * @Description 건별 순차 처리
     *
     * @Method Name executeOne
     * @param deferredMainInfo
     * @param deferredExecInfo
     * @throws Exception 
     */
    public static IDeferredExecInfo executeOne(IDeferredMainInfo deferredMainInfo,   
            IDeferredExecInfo deferredExecInfo, int procNum) throws Exception {
        // Counts failed items in this call. Whole-range mode uses it to decide between commit and
        // rollback after the loop.
        int errorCount = 0;
        // In whole-range mode one status spans the loop. In per-item mode the status is replaced
        // for each item. With any other transaction code, status stays null and no commit or
        // rollback happens.
        TransactionStatus status = null;
        PlatformTransactionManager tm = null;
        boolean isError = false;
        try {
            IDeferredPrePostProcessor deferredPrePostProcessor = DeferredContainer.getDeferredPrePostProcessor();
            long procSeq = deferredExecInfo.getStartSeq();
            // With whole-range transactions, one REQUIRES_NEW transaction covers the range
            // starting at startSeq. Otherwise processing resumes at errSeq, when one is kept. For example, with
            // start 1, end 10 and errSeq 4, per-item mode runs 4..10 and whole-range mode runs
            // 1..10.
            if (DeferredConstants.MAIN_TRAN_ALL.equals(deferredMainInfo.getDeferredTranCd())) {
                tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
                TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
                attributes.setPropagationAttribute(Propagation.REQUIRES_NEW);
                status = tm.getTransaction(attributes);
            } else if (deferredExecInfo.getErrSeq() != null) {
                procSeq = deferredExecInfo.getErrSeq();
            }
            
            // The range includes endSeq. For each item the method starts its transaction, records
            // the current sequence, builds a fresh context, runs the pre-processor and the
            // service, then commits or rolls back and calls the post processors.
            for (; procSeq <= deferredExecInfo.getEndSeq(); procSeq++) {
                ContextHeader cHeader = null;
                Exception exception = null;
                Application application = null;
                isError = false;
                try {
                    // REQUIRES_NEW gives each item its own transaction, separate from any
                    // transaction already active on the thread.
                    if (DeferredConstants.MAIN_TRAN_ONE.equals(deferredMainInfo.getDeferredTranCd())) {
                        tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
                        TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
                        attributes.setPropagationAttribute(Propagation.REQUIRES_NEW);
                        status = tm.getTransaction(attributes);
                    }
                    // The current sequence is stored before the item runs, so progress is visible
                    // per item.
                    deferredExecInfo.setCurrSeq(procSeq);
                    DeferredContainer.getDeferredDBProcessor().modifyDeferredExecCurrProcSeq(deferredMainInfo, deferredExecInfo, null);
                    
                    // A new request header is created for each item from the class name configured
                    // on the application container, using the thread's context class loader.
                    cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader().loadClass(DeferredContainer.getApplicationContainer().getRequestHeaderClassName()).newInstance();
                    application = DeferredContainer.lookupDeployedApplication(deferredMainInfo.getBxmAppId(), true);
                    // Thread-local. Each item overwrites it, and it is cleared only in the outer
                    // finally after the loop.
                    ApplicationContextTrace.setCurrentApplication(application);
                    
                    // Each item gets a new initial GUID and starts in STARTED status before being
                    // switched to RUNNING below.
                    ServiceTraceContextImpl serviceTraceContextImpl = new ServiceTraceContextImpl(DeferredGuidGenerator.generateInitialGuid(),
                            application.getApplicationName(), deferredMainInfo.getSvcNm(), deferredMainInfo.getOpNm(),
                            DeferredUtils.getDefaultLogLevel(application.getLogLevel()), cHeader.getUserId(),
                            cHeader.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L,
                            DeferredContainer.getName(), DeferredContainer.getContainerName(), DeferredContainer.getContainerName(), DeferredContainer.getSystemMode());
                    serviceTraceContextImpl.setContextHeader(cHeader);
                    serviceTraceContextImpl.setMessageSource(DeferredContainer.getMessageSource());
                    serviceTraceContextImpl.setCurrentStatus(ServiceStatus.RUNNING);
                    serviceTraceContextImpl.setOperationStartedTime(System.currentTimeMillis());
                    
                    serviceTraceContextImpl.setNodeName(DeferredContainer.getContainerName());
                    // The remote address is replaced by this host's address after construction.
                    serviceTraceContextImpl.setRemoteAddr(InetAddress.getLocalHost().getHostAddress());
                    ContextTrace.setLocalContext(serviceTraceContextImpl);
                    
                    // Builds the service input for this single sequence number.
                    IOmmObject iOmmObject = deferredPrePostProcessor.deferredPreProcessor(cHeader, application, serviceTraceContextImpl, deferredMainInfo, deferredExecInfo, procSeq);
                    
                    if (logger.isTraceEnabled()) {
                        logger.trace("Deferred Error Executor start ..... [{}]/[{}]/[{}]/[{}]/[{}]", deferredExecInfo.getDeferredId(), deferredExecInfo.getBizDt(), deferredExecInfo.getStartSeq(), deferredExecInfo.getEndSeq(), procSeq);
                    }
                    deferredPrePostProcessor.executeDeferredService(cHeader, serviceTraceContextImpl, deferredMainInfo, iOmmObject);
                    if (logger.isTraceEnabled()) {
                        logger.trace("Deferred Error Executor end ..... [{}]/[{}]/[{}]/[{}]/[{}]", deferredExecInfo.getDeferredId(), deferredExecInfo.getBizDt(), deferredExecInfo.getStartSeq(), deferredExecInfo.getEndSeq(), procSeq);
                    }
                } catch (Exception e) {
                    // Under error-stop or no error-skip, the failure is rethrown. The item's
                    // finally block still rolls back and runs the error post processors. In
                    // whole-range mode the outer finally then rolls back the range.
                    errorCount++;
                    logger.error(e.getMessage(), e);
                    isError = true;
                    exception = e;
                    if (deferredMainInfo.isErrStopYn() || !deferredMainInfo.isErrSkipYn()) {
                        throw e;
                    }
                } catch (Throwable th) {
                    errorCount++;
                    logger.error(th.getMessage(), th);
                    isError = true;
                    // Exception 처리를 위해 변환
                    exception = new Exception(th);
                    if (deferredMainInfo.isErrStopYn() || !deferredMainInfo.isErrSkipYn()) {
                        throw exception;
                    }
                } finally {
                    try {
                        // Commit and rollback failures in per-item mode are logged, and the loop
                        // continues.
                        if (DeferredConstants.MAIN_TRAN_ONE.equals(deferredMainInfo.getDeferredTranCd())) {
                            // 건별처리인 경우 트랜잭션을 처리
                            if (status != null && !status.isCompleted()) {
                                if (isError) {
                                    tm.rollback(status);
                                } else {
                                    tm.commit(status);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        logger.error(th.getMessage(), th);
                    }
                    
                    // errSeq records the failed sequence, so after several skipped failures it
                    // holds the last one. The static post processor runs before the configured
                    // one. An exception from either leaves the loop.
                    if (isError) {
                        deferredExecInfo.setErrSeq(procSeq);
                        DeferredPostProcessor.deferredErrorPostProcessor(cHeader, deferredMainInfo, deferredExecInfo, exception, procNum);
                        deferredPrePostProcessor.deferredErrorPostProcessor(cHeader, deferredMainInfo, deferredExecInfo, exception, procNum);
                    } else {
                        DeferredPostProcessor.deferredPostProcessor(cHeader, deferredMainInfo, deferredExecInfo);
                        deferredPrePostProcessor.deferredPostProcessor(cHeader, deferredMainInfo, deferredExecInfo);
                    }
                    exception = null;
                }
            }
        } finally {
            try {
                // Clears the thread-locals set during the loop, because pooled threads run later
                // tasks.
                ContextTrace.removeLocalContext();
                ApplicationContextTrace.removeCurrentApplication();
            } catch (Throwable th) {
                logger.error(th.getMessage(), th);
            }
            // 전체처리인 경우 트랜잭션을 처리
            if (DeferredConstants.MAIN_TRAN_ALL.equals(deferredMainInfo.getDeferredTranCd())) {
                // A commit or rollback failure here reaches the caller, where run() records the
                // exec as ERROR.
                if (status != null && !status.isCompleted()) {
                    // isError is reset at the start of every item, so errorCount tells whether any
                    // item of the range failed.
                    if (isError || errorCount > 0) {
                        tm.rollback(status);
                    } else {
                        tm.commit(status);
                    }
                }
            }
        }
        // Returns the same record, with currSeq and any errSeq updated. The caller uses it for the
        // status write and deletion.
        return deferredExecInfo;
    }
    
    
    /**
     * @Description 일괄처리
     *
     * @Method Name executeAll
     * @param deferredMainInfo
     * @param deferredExecInfo
     * @throws Exception 
     */
    public static IDeferredExecInfo executeAll(IDeferredMainInfo deferredMainInfo, 
            IDeferredExecInfo deferredExecInfo, int procNum) throws Exception {
        // Runs the whole range as a single service call. Both whole-range and per-item transaction
        // codes share one REQUIRES_NEW transaction here.
        TransactionStatus status = null;
        PlatformTransactionManager tm = null;
        boolean isError = false;
        try {
            IDeferredPrePostProcessor deferredPrePostProcessor = DeferredContainer.getDeferredPrePostProcessor();
            // 전체처리 또는 건별처리인 경우 트랜잭션을 처리
            if (DeferredConstants.MAIN_TRAN_ALL.equals(deferredMainInfo.getDeferredTranCd())
                    || DeferredConstants.MAIN_TRAN_ONE.equals(deferredMainInfo.getDeferredTranCd())) {
                tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
                TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
                attributes.setPropagationAttribute(Propagation.REQUIRES_NEW);
                status = tm.getTransaction(attributes);
            }
            
            // Declared outside the inner try so that the finally block can pass them to the post
            // processors. cHeader may still be null there if creating it failed.
            ContextHeader cHeader = null;
            Exception exception = null;
            Application application = null;
            try {
                cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader().loadClass(DeferredContainer.getApplicationContainer().getRequestHeaderClassName()).newInstance();
                application = DeferredContainer.lookupDeployedApplication(deferredMainInfo.getBxmAppId(), true);
                ApplicationContextTrace.setCurrentApplication(application);
                
                ServiceTraceContextImpl serviceTraceContextImpl = new ServiceTraceContextImpl(DeferredGuidGenerator.generateInitialGuid(),
                        application.getApplicationName(), deferredMainInfo.getSvcNm(), deferredMainInfo.getOpNm(),
                        DeferredUtils.getDefaultLogLevel(application.getLogLevel()), cHeader.getUserId(),
                        cHeader.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L,
                        DeferredContainer.getName(), DeferredContainer.getContainerName(), DeferredContainer.getContainerName(), DeferredContainer.getSystemMode());
                serviceTraceContextImpl.setContextHeader(cHeader);
                serviceTraceContextImpl.setMessageSource(DeferredContainer.getMessageSource());
                serviceTraceContextImpl.setCurrentStatus(ServiceStatus.RUNNING);
                serviceTraceContextImpl.setOperationStartedTime(System.currentTimeMillis());
                
                serviceTraceContextImpl.setNodeName(DeferredContainer.getContainerName());
                serviceTraceContextImpl.setRemoteAddr(InetAddress.getLocalHost().getHostAddress());
                ContextTrace.setLocalContext(serviceTraceContextImpl);
                
                // A null sequence asks the pre-processor for input covering the whole range rather
                // than one item.
                IOmmObject iOmmObject = deferredPrePostProcessor.deferredPreProcessor(cHeader, application, serviceTraceContextImpl, deferredMainInfo, deferredExecInfo, null);
                
                if (logger.isTraceEnabled()) {
                    logger.trace("Deferred Execute start ..... [{}]/[{}]/[{}]/[{}]", deferredExecInfo.getDeferredId(), deferredExecInfo.getBizDt(), deferredExecInfo.getStartSeq(), deferredExecInfo.getEndSeq());
                }                
                deferredPrePostProcessor.executeDeferredService(cHeader, serviceTraceContextImpl, deferredMainInfo, iOmmObject);
                if (logger.isTraceEnabled()) {
                    logger.trace("Deferred Execute end ..... [{}]/[{}]/[{}]/[{}]", deferredExecInfo.getDeferredId(), deferredExecInfo.getBizDt(), deferredExecInfo.getStartSeq(), deferredExecInfo.getEndSeq());
                }
                
                
            } catch (Exception e) {
                // Under error-stop or no error-skip, the failure is rethrown after the error post
                // processors run. The outer finally then rolls back the transaction.
                isError = true;
                logger.error(e.getMessage(), e);
                exception = e;
                if (deferredMainInfo.isErrStopYn() || !deferredMainInfo.isErrSkipYn()) {
                    throw e;
                }
            } catch (Throwable th) {
                isError = true;
                logger.error(th.getMessage(), th);
                // Exception 처리를 위해 변환
                exception = new Exception(th);
                if (deferredMainInfo.isErrStopYn() || !deferredMainInfo.isErrSkipYn()) {
                    throw exception;
                }
            } finally {
                
                if (isError) {
                    //전체처리일 경우 return seq no에 시작 seq no를 넣어준다.
                    deferredExecInfo.setErrSeq(deferredExecInfo.getStartSeq());
                    DeferredPostProcessor.deferredErrorPostProcessor(cHeader, deferredMainInfo, deferredExecInfo, exception, procNum);
                    deferredPrePostProcessor.deferredErrorPostProcessor(cHeader, deferredMainInfo, deferredExecInfo, exception, procNum);
                } else {
                    // The static post processor runs before the configured one in both outcomes.
                    DeferredPostProcessor.deferredPostProcessor(cHeader, deferredMainInfo, deferredExecInfo);
                    deferredPrePostProcessor.deferredPostProcessor(cHeader, deferredMainInfo, deferredExecInfo);
                }
                exception = null;
            }
        } finally {
            try {
                // Clears the thread-local trace and application set above, even when the call
                // failed.
                ContextTrace.removeLocalContext();
                ApplicationContextTrace.removeCurrentApplication();
            } catch (Throwable th) {
                logger.error(th.getMessage(), th);
            }
            // 전체처리 또는 건별처리인 경우 트랜잭션을 처리
            if (DeferredConstants.MAIN_TRAN_ALL.equals(deferredMainInfo.getDeferredTranCd()) || 
                    DeferredConstants.MAIN_TRAN_ONE.equals(deferredMainInfo.getDeferredTranCd())) {
                // With any other transaction code no transaction was started, so nothing is
                // committed. Commit or rollback failures propagate to the caller.
                if (status != null && !status.isCompleted()) {
                    if (isError) {
                        tm.rollback(status);
                    } else {
                        tm.commit(status);
                    }
                }
            }
        }
        // Returns the same record, with errSeq set on failure, for the caller's status write.
        return deferredExecInfo;
    }
    
    /**
     * No preparation is done before a scan.
     */
    @Override
    public void beforeExecuteDeferredErrorProcessor() {
        
    }
    

    /**
     * No cleanup is done after a scan.
     */
    @Override
    public void afterExecuteDeferredErrorProcessor() {
        
    }
}
