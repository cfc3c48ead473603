/*
 * Builds the service input for one deferred execution, calls the job's service, and records its
 * failures. deferredPreProcessor fills the context header and copies the main and exec records
 * into a DeferredExecIO, carrying either a single sequence or a start-end range depending on the
 * service processing code. executeDeferredService hands that input to ServiceExecutor under the
 * job's application, service and operation names. On failure, deferredErrorPostProcessor saves or
 * updates an error log row, moves the main status to error-stop or proceeding-error, and copies
 * the error code and message back onto the exec record.
 */
package bxm.deferred.processor;

import bxm.app.Application;
import bxm.app.ApplicationException;
import bxm.container.ServiceExecutor;
import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.DeferredErrorLogInfo;
import bxm.deferred.data.IDeferredErrorLogInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredUtils;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDeferredPrePostProcessor implements IDeferredPrePostProcessor {

	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredPrePostProcessor.class);

	@Override
	public DeferredExecIO deferredPreProcessor(ContextHeader cHeader, Application application,
			ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo,
			IDeferredExecInfo deferredExecInfo, Long procSeq) {

		/**
		 * 헤더 정보를 세팅하고, 작업정보로 서비스 입력 객체(DeferredExecIO)를 생성
		 */
		String guid = serviceTraceContextImpl.getGUID();
		// Fixed values mark the request as coming from the local deferred executor, and the trace
		// GUID is reused as the header UUID.
		cHeader.setRemoteAddr("localhost");
		cHeader.setUuid(guid);
		((IOmmObject) cHeader).set("userId", "deferredExecutor");

		DeferredExecIO deferredExecIO = new DeferredExecIO();
		deferredExecIO.setDeferredId(deferredExecInfo.getDeferredId());  
		deferredExecIO.setBizDt(deferredExecInfo.getBizDt()); 

		// 1건씩 처리하면 procSeq
		if (DeferredConstants.SVC_PROC_ONE.equals(deferredMainInfo.getSvcProcCd())) {

			// One-at-a-time processing passes only procSeq, and all-at-once processing passes only
			// the exec record's start and end range. Any other processing code leaves all three
			// unset.
			deferredExecIO.setProcSeq(procSeq);

			// 한번에 처리하는 경우 시작, 끝 시퀀스 범위를 정해야하기 때문에 StartSeq, EndSeq
		} else if (DeferredConstants.SVC_PROC_ALL.equals(deferredMainInfo.getSvcProcCd())) {

			deferredExecIO.setStartSeq(deferredExecInfo.getStartSeq()); 
			deferredExecIO.setEndSeq(deferredExecInfo.getEndSeq()); 
		}

		deferredExecIO.setTargetTableNm(deferredMainInfo.getTargetTableNm()); 
		deferredExecIO.setTargetColumnNm(deferredMainInfo.getTargetColumnNm()); 
		deferredExecIO.setNodeNo(deferredExecInfo.getNodeNo()); 
		deferredExecIO.setDeferredProcCd(deferredExecInfo.getDeferredProcCd());  
		deferredExecIO.setParllProcSeq(deferredExecInfo.getParllProcSeq()); 
		deferredExecIO.setDomainId(deferredMainInfo.getDomainId());

		return deferredExecIO;
	}

	@Override
	public void executeDeferredService(ContextHeader cHeader,
			ServiceTraceContextImpl serviceTraceContextImpl,
			IDeferredMainInfo deferredMainInfo, IOmmObject iOmmObject)
			throws NestedRuntimeException, NestedCheckedException {

		// Exceptions thrown by the service are not caught here and propagate unchanged to the
		// caller.
		ServiceExecutor.execute(
				deferredMainInfo.getBxmAppId(), 
				deferredMainInfo.getSvcNm(),
				deferredMainInfo.getOpNm(),
			iOmmObject);
	}

	@Override
	public void deferredPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
        
	}

	/**
	 * An ApplicationException found as the cause supplies its own message code. Any other failure
	 * is recorded under the code ERROR with the outer exception's text. Both messages are built by
	 * throwableToString with a limit of 3800.
	 */
	@Override
	public void deferredErrorPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Exception exception, long procNum) {
	
		logger.error("Deferred[{}] Service Execution Failed.", new Object[] { deferredExecInfo.getDeferredId() }, exception);

		String messageCode = null;
		String message = null;

		// Only the direct cause is inspected, so an ApplicationException thrown as the exception
		// itself, or nested deeper, falls to the generic ERROR branch.
		Throwable throwable = exception.getCause();
		if (throwable != null && throwable instanceof ApplicationException) {
			messageCode = ((ApplicationException)throwable).getMessageCode();
			message = DeferredUtils.throwableToString(throwable, 3800);

			logger.error("error message code : {} , message : {}", new Object[] { messageCode, message });
		}else{
			messageCode = "ERROR";
			message = DeferredUtils.throwableToString(exception, 3800);
		}
		
		IDeferredErrorLogInfo deferredErrorLogInfo = new DeferredErrorLogInfo();
		deferredErrorLogInfo.setDeferredId(deferredExecInfo.getDeferredId());  
		deferredErrorLogInfo.setNodeNo(deferredExecInfo.getNodeNo());  
		deferredErrorLogInfo.setBizDt(deferredExecInfo.getBizDt());  
		deferredErrorLogInfo.setErrSeq(deferredExecInfo.getErrSeq());  
		deferredErrorLogInfo.setErrGuid(DeferredUtils.getGuid(cHeader));  

		// A first failure is marked incomplete, and a failure while re-running an earlier error is
		// marked re-error.
		if (!deferredExecInfo.isErrExec()) {
			deferredErrorLogInfo.setErrProcStatusCd(DeferredConstants.ERROR_PROC_STATUS_INCOMPLETE);
		} else {
			deferredErrorLogInfo.setErrProcStatusCd(DeferredConstants.ERROR_PROC_STATUS_RE_ERROR);
		}

		// Only single-item processing with skip on and error-stop off re-runs just the failed seq,
		// unless one transaction covers the range, which a failure rolls back as a whole. Every
		// other setup resumes from the failed seq onward.
		if (DeferredConstants.SVC_PROC_ONE.equals(deferredMainInfo.getSvcProcCd()) && !DeferredConstants.MAIN_TRAN_ALL.equals(deferredMainInfo.getDeferredTranCd()) && !deferredMainInfo.isErrStopYn() && deferredMainInfo.isErrSkipYn()) {
			deferredErrorLogInfo.setErrProcTypeCd(DeferredConstants.ERROR_PROC_TYPE_ONLY_ERROR_SEQ);
		} else {
			deferredErrorLogInfo.setErrProcTypeCd(DeferredConstants.ERROR_PROC_TYPE_FROM_ERROR_SEQ);
		}

		deferredErrorLogInfo.setStartSeq(deferredExecInfo.getStartSeq());  
		deferredErrorLogInfo.setEndSeq(deferredExecInfo.getEndSeq());  

		// With no recorded error sequence, the start of the range is used instead. Example: a
		// range of 101-200 with no errSeq logs errSeq 101.
		if (deferredExecInfo.getErrSeq() == null) {
			deferredErrorLogInfo.setErrSeq(deferredExecInfo.getStartSeq());  
		} else {
			deferredErrorLogInfo.setErrSeq(deferredExecInfo.getErrSeq());  
		}

		deferredErrorLogInfo.setErrRegDttm(DeferredUtils.getCurrentSystemTime());  
		deferredErrorLogInfo.setProcEndDttm("");  
		deferredErrorLogInfo.setErrCd(messageCode);  
		deferredErrorLogInfo.setErrMsgCtnt(message);  

		/**
		 * Error 로그 저장 또는 갱신
		 */
		DeferredContainer.getDeferredDBProcessor().saveOrModifyDeferredErrLog(deferredMainInfo, deferredErrorLogInfo);

		/** Main상태 변경 */
		if (deferredMainInfo.isErrStopYn()) {
			// Error-stop is the status that isTerminationCondition and isRunning treat as halted
			// when error-stop is enabled. Without it the job continues under proceeding-error,
			// which updateProgress clears once no error log remains.
			deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_ERROR_STOP);
		} else {
			deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_PROCEEDING_ERROR);
		}

		// The status code is set on the object before it is persisted, so the history row records
		// the new code.
		int result = DeferredUtils.updateMainStatus(deferredMainInfo.getDeferredStatusCd(), deferredMainInfo);
		DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, (int) procNum);

		if (deferredErrorLogInfo != null) {
			// The stored code and message are copied onto the exec record, so the caller sees the
			// same text that was logged.
			deferredExecInfo.setErrCd(deferredErrorLogInfo.getErrCd());
			deferredExecInfo.setErrMsgCtt(deferredErrorLogInfo.getErrMsgCtnt());
		}
	}

}
