/*
 * Presents every database operation of the module through one object by forwarding each call, with
 * the same arguments, to one of six table-specific processors that it builds for itself. No method
 * adds logic, catches an exception or changes a result, so behaviour and errors are those of the
 * delegate. Calls that take a Connection pass the caller's connection straight through; this class
 * never opens, commits or closes one. Routing follows the delegate interfaces, not the method
 * prefixes: putDeferredStatusHistory goes to the main processor, and only putDeferredExecHist
 * reaches the history processor.
 */
package bxm.deferred.processor;

import bxm.deferred.data.IDeferredErrorLogInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredStatusInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.data.IDeferredWorkStatusInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

/**
 * Hands each database call to the DB processor of its table.
 */
public class DefaultDeferredDBProcessor implements IDeferredDBProcessor {

	/**
	 * Each facade instance builds its own six delegates at construction. They are private and
	 * final, so they cannot be swapped or overridden, and using another implementation means
	 * changing these initializers.
	 */
	private final IDeferredDBMainProcessor deferredDBMainProcessor = new DefaultDeferredDBMainProcessor();
	private final IDeferredDBStatusProcessor deferredDBStatusProcessor = new DefaultDeferredDBStatusProcessor();
	private final IDeferredDBWorkProcessor deferredDBWorkProcessor = new DefaultDeferredDBWorkProcessor();
	private final IDeferredDBExecProcessor deferredDBExecProcessor = new DefaultDeferredDBExecProcessor();
	private final IDeferredDBHistProcessor deferredDBHistProcessor = new DefaultDeferredDBHistProcessor();
	private final IDeferredDBErrLogProcessor deferredDBErrLogProcessor = new DefaultDeferredDBErrLogProcessor();

	/**
	 * The no-argument form returns a list of jobs, while the overload below looks up one job by
	 * deferredId and domainId; both come from the main processor.
	 */
	@Override
	public List<IDeferredMainInfo> getDeferredMainInfo() {
		return deferredDBMainProcessor.getDeferredMainInfo();
	}

	@Override
	public IDeferredMainInfo getDeferredMainInfo(String deferredId, String domainId) {
		return deferredDBMainProcessor.getDeferredMainInfo(deferredId, domainId);
	}

	@Override
	public int modifyDeferredMainBizDate(IDeferredMainInfo deferredMainInfo) {
		return deferredDBMainProcessor.modifyDeferredMainBizDate(deferredMainInfo);
	}

	@Override
	public int putDeferredMainBizDate(IDeferredMainInfo deferredMainInfo) {
		return deferredDBMainProcessor.putDeferredMainBizDate(deferredMainInfo);
	}

	@Override
	public int modifyDeferredMainExecStatus(IDeferredMainInfo deferredMainInfo) {
		return deferredDBMainProcessor.modifyDeferredMainExecStatus(deferredMainInfo);
	}

	/**
	 * Takes no arguments, so its effect is not narrowed to a job named by the caller; the int
	 * result is passed back as is.
	 */
	@Override
	public int initializeDeferred() {
		return deferredDBMainProcessor.initializeDeferred();
	}

	@Override
	public int modifyDeferredMainStatusRunErrComplete(IDeferredMainInfo deferredMainInfo) {
		return deferredDBMainProcessor.modifyDeferredMainStatusRunErrComplete(deferredMainInfo);
	}

	/**
	 * Although it writes status history, this call goes to the main processor together with
	 * parllProcSeq, not to deferredDBHistProcessor.
	 */
	@Override
	public int putDeferredStatusHistory(IDeferredMainInfo deferredMainInfo, int parllProcSeq) {
		return deferredDBMainProcessor.putDeferredStatusHistory(deferredMainInfo, parllProcSeq);
	}

	@Override
	public int modifyDeferredAllOtherNodeMainStatusCd(IDeferredMainInfo deferredMainInfo) {
		return deferredDBMainProcessor.modifyDeferredAllOtherNodeMainStatusCd(deferredMainInfo);
	}

	/**
	 * This call and the next two go to the status processor; they take only the job and return an
	 * int or an IDeferredStatusInfo unchanged.
	 */
	@Override
	public int getUnexpectedInterruption(IDeferredMainInfo deferredMainInfo) {
		return deferredDBStatusProcessor.getUnexpectedInterruption(deferredMainInfo);
	}

	@Override
	public IDeferredStatusInfo getDeferredErrorStatusInfo(IDeferredMainInfo deferredMainInfo) {
		return deferredDBStatusProcessor.getDeferredErrorStatusInfo(deferredMainInfo);
	}

	@Override
	public IDeferredStatusInfo getDeferredStatusInfoIfSatisfiedStopCondition(IDeferredMainInfo deferredMainInfo) {
		return deferredDBStatusProcessor.getDeferredStatusInfoIfSatisfiedStopCondition(deferredMainInfo);
	}

	/**
	 * The work-processor calls start here; isCompletedDeferredWork returns the delegate's boolean,
	 * and loadDeferredWork and getDeferredWork both return an IDeferredWorkInfo for the job.
	 */
	@Override
	public boolean isCompletedDeferredWork(IDeferredMainInfo deferredMainInfo) {
		return deferredDBWorkProcessor.isCompletedDeferredWork(deferredMainInfo);
	}

	@Override
	public IDeferredWorkInfo loadDeferredWork(IDeferredMainInfo deferredMainInfo) {
		return deferredDBWorkProcessor.loadDeferredWork(deferredMainInfo);
	}

	@Override
	public IDeferredWorkInfo getDeferredWork(IDeferredMainInfo deferredMainInfo) {
		return deferredDBWorkProcessor.getDeferredWork(deferredMainInfo);
	}

	@Override
	public int putDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		return deferredDBWorkProcessor.putDeferredWork(deferredMainInfo, deferredWorkInfo);
	}

	/**
	 * modifyDeferredWork has two overloads: this one passes no connection, and the next one passes
	 * the caller's lockConn, so a caller that already holds a connection should use that one to
	 * keep the update on it.
	 */
	@Override
	public int modifyDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		return deferredDBWorkProcessor.modifyDeferredWork(deferredMainInfo, deferredWorkInfo);
	}

	@Override
	public int modifyDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo, Connection lockConn) {
		return deferredDBWorkProcessor.modifyDeferredWork(deferredMainInfo, deferredWorkInfo, lockConn);
	}

	@Override
	public int modifyDeferredWorkEnd(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		return deferredDBWorkProcessor.modifyDeferredWorkEnd(deferredMainInfo, deferredWorkInfo);
	}

	/**
	 * The work-status trio is an existence check plus separate put and modify calls, each taking
	 * the job and an IDeferredWorkStatusInfo.
	 */
	@Override
	public boolean getDeferredWorkStatusExist(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo) {
		return deferredDBWorkProcessor.getDeferredWorkStatusExist(deferredMainInfo, deferredWorkStatusInfo);
	}

	@Override
	public int putDeferredWorkStatus(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo) {
		return deferredDBWorkProcessor.putDeferredWorkStatus(deferredMainInfo, deferredWorkStatusInfo);
	}

	@Override
	public int modifyDeferredWorkStatus(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo) {
		return deferredDBWorkProcessor.modifyDeferredWorkStatus(deferredMainInfo, deferredWorkStatusInfo);
	}

	@Override
	public boolean getDeferredExecFirstYn(IDeferredMainInfo deferredMainInfo) {
		return deferredDBExecProcessor.getDeferredExecFirstYn(deferredMainInfo);
	}

	/**
	 * putDeferredExec, modifyDeferredExecMain and modifyDeferredExecCurrProcSeq all take the
	 * caller's lockConn, so a caller can run them on one connection together with the statement
	 * from getDeferredExecLockNowait.
	 */
	@Override
	public int putDeferredExec(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
		return deferredDBExecProcessor.putDeferredExec(deferredMainInfo, deferredExecInfo, lockConn);
	}

	@Override
	public IDeferredExecInfo getDeferredExecMain(IDeferredMainInfo deferredMainInfo) {
		return deferredDBExecProcessor.getDeferredExecMain(deferredMainInfo);
	}

	/**
	 * It has the same parameter shape as getDeferredErrLogError further down, but this one goes to
	 * the exec processor and that one to the error-log processor, so swapping one for the other
	 * changes which delegate answers.
	 */
	@Override
	public IDeferredExecInfo getErrorDeferredExec(IDeferredMainInfo deferredMainInfo, int procNum, String deferredProcCd) {
		return deferredDBExecProcessor.getErrorDeferredExec(deferredMainInfo, procNum, deferredProcCd);
	}

	@Override
	public int modifyDeferredExecMain(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
		return deferredDBExecProcessor.modifyDeferredExecMain(deferredMainInfo, deferredExecInfo, lockConn);
	}

	/**
	 * Hands back the delegate's PreparedStatement itself rather than a result; this class neither
	 * executes nor closes it, so what happens to it after the return is up to the caller.
	 */
	@Override
	public PreparedStatement getDeferredExecLockNowait(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
		return deferredDBExecProcessor.getDeferredExecLockNowait(deferredMainInfo, deferredExecInfo, lockConn);
	}

	@Override
	public int modifyDeferredExecStatus(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
		return deferredDBExecProcessor.modifyDeferredExecStatus(deferredMainInfo, deferredExecInfo);
	}

	@Override
	public int deleteDeferredExec(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
		return deferredDBExecProcessor.deleteDeferredExec(deferredMainInfo, deferredExecInfo);
	}

	@Override
	public int modifyDeferredExecCurrProcSeq(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
		return deferredDBExecProcessor.modifyDeferredExecCurrProcSeq(deferredMainInfo, deferredExecInfo, lockConn);
	}

	@Override
	public int getDeferredExecInfoCount(IDeferredMainInfo deferredMainInfo) {
		return deferredDBExecProcessor.getDeferredExecInfoCount(deferredMainInfo);
	}

	@Override
	public IDeferredExecInfo getDeferredErrorExecInfo(IDeferredMainInfo deferredMainInfo) {
		return deferredDBExecProcessor.getDeferredErrorExecInfo(deferredMainInfo);
	}

	/**
	 * The only call routed to the history processor; it takes the same job and exec-record pair as
	 * the exec writes.
	 */
	@Override
	public int putDeferredExecHist(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
		return deferredDBHistProcessor.putDeferredExecHist(deferredMainInfo, deferredExecInfo);
	}

	/**
	 * DeferredPostProcessor calls this with isError false after a successful re-run. It fills
	 * deferredId, bizDt, nodeNo, errSeq, startSeq and procEndDttm in the error-log record.
	 */
	@Override
	public int modifyDeferredErrLogNormal(IDeferredMainInfo deferredMainInfo, IDeferredErrorLogInfo deferredErrorLogInfo, boolean isError) {
		return deferredDBErrLogProcessor.modifyDeferredErrLogNormal(deferredMainInfo, deferredErrorLogInfo, isError);
	}

	@Override
	public int putDeferredErrLog(IDeferredMainInfo deferredMainInfo, IDeferredErrorLogInfo deferredErrorLogInfo) {
		return deferredDBErrLogProcessor.putDeferredErrLog(deferredMainInfo, deferredErrorLogInfo);
	}

	@Override
	public int saveOrModifyDeferredErrLog(IDeferredMainInfo deferredMainInfo, IDeferredErrorLogInfo deferredErrorLogInfo) {
		return deferredDBErrLogProcessor.saveOrModifyDeferredErrLog(deferredMainInfo, deferredErrorLogInfo);
	}

	@Override
	public IDeferredExecInfo getDeferredErrLogError(IDeferredMainInfo deferredMainInfo, int procNum, String execType) {
		return deferredDBErrLogProcessor.getDeferredErrLogError(deferredMainInfo, procNum, execType);
	}

	/**
	 * Takes no job, so the map is not scoped to one job; its String keys and values come from the
	 * error-log processor.
	 */
	@Override
	public Map<String, String> getErrorDeferred() {
		return deferredDBErrLogProcessor.getErrorDeferred();
	}

	@Override
	public boolean isDeferredErrorExistLog(IDeferredMainInfo deferredMainInfo) {
		return deferredDBErrLogProcessor.isDeferredErrorExistLog(deferredMainInfo);
	}

	/**
	 * Also takes the caller's lockConn, which lets a caller put this error-log update on the same
	 * connection as the exec writes.
	 */
	@Override
	public int modifyDeferredErrlogReProceeding(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
		return deferredDBErrLogProcessor.modifyDeferredErrlogReProceeding(deferredMainInfo, deferredExecInfo, lockConn);
	}

	/**
	 * This answers a boolean for one exec record, whereas getDeferredNumberOfErrors below returns
	 * an int for a procNum; both come from the error-log processor.
	 */
	@Override
	public boolean isDeferredErrorLogMaxErrCnt(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
		return deferredDBErrLogProcessor.isDeferredErrorLogMaxErrCnt(deferredMainInfo, deferredExecInfo);
	}

	@Override
	public int getDeferredNumberOfErrors(IDeferredMainInfo deferredMainInfo, int procNum) {
		return deferredDBErrLogProcessor.getDeferredNumberOfErrors(deferredMainInfo, procNum);
	}
}
