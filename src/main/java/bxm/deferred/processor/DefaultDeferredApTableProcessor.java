/*
 * Claims the next range of sequence numbers for a deferred job inside one database transaction.
 * getApTableProcess turns off autocommit and locks the job's BXM_DEFERRED_WORK row with SELECT ...
 * FOR UPDATE to read the last claimed END_SEQ. It then asks a reader for the range after it: the
 * container's default reader, or a named bean reached through callApTableReaderBean. A valid range
 * is written back to the work row and inserted as an exec row on the same locked connection before
 * the commit. Under SQL locking rules, concurrent callers for the same work row therefore wait on
 * each other rather than claiming overlapping ranges. callApTableReaderBean sets thread-local
 * application and trace context around the bean call and always clears it afterwards.
 */
package bxm.deferred.processor;

import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.DeferredExecInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.db.vender.DatabaseType;
import bxm.deferred.processor.biz.DeferredServiceExecInfo;
import bxm.deferred.processor.biz.DeferredTargetTableReader;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredGuidGenerator;
import bxm.deferred.sys.utils.DeferredUtils;
import bxm.request.ContextHeader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deferred 대상 테이블 Select 처리기 
 * 
 */
public class DefaultDeferredApTableProcessor implements IDeferredApTableProcessor, IDeferredApTableReaderBeanCaller {

	/** SLF4J Logging */
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredApTableProcessor.class);

	/** 테이블정보 LOCK Select SQL */
	private static final String SELECT_BXM_DEFERRED_EXEC_LOCK_ORACLE_SQL = " SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_WORK "
			+ " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? AND DOMAIN_ID = ? FOR UPDATE WAIT 3 ";
	/**
	 * Same lock query without Oracle's WAIT 3 clause. On Oracle the lock request fails after 3
	 * seconds, while on MySQL it waits for as long as the server's own lock wait timeout allows.
	 */
	private static final String SELECT_BXM_DEFERRED_EXEC_LOCK_MYSQL_SQL = " SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_WORK "
			+ " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? AND DOMAIN_ID = ? FOR UPDATE ";
				
	/**
	 * 읽어들인 AP 테이블 정보로 처리할 정보를 리턴한다.
	 * @param deferredMainInfo DeferredMainInfo
	 * @param deferredWorkInfo 수행할 정보 
	 * @param procNum 동시수행 처리번호
	 * @return DeferredExecInfo
	 */
	@Override
	public IDeferredExecInfo getApTableProcess(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo
			, int procNum) {
		
		// Stays null when the reader finds nothing new, in which case the transaction commits
		// without writing anything.
		IDeferredExecInfo deferredExecInfo = null;
		
		Connection lockConn = null;

		PreparedStatement lockPstmt = null;
		
		ResultSet lockRs = null;
		
		String sql = "";
		// 데이터베이스 종류에 따른 분기
		if(DatabaseType.ORACLE == DeferredConstants.databaseType) {
			sql = SELECT_BXM_DEFERRED_EXEC_LOCK_ORACLE_SQL;
		} else if(DatabaseType.MYSQL == DeferredConstants.databaseType) {
			sql = SELECT_BXM_DEFERRED_EXEC_LOCK_MYSQL_SQL;
		} else {
			// Unsupported database types fail here, before any connection is opened.
			throw new IllegalStateException(
					"Invalid Database Type. " + DeferredConstants.databaseType);
		}

		try {
			

			lockConn = DeferredUtils.getConnection();
			// With autocommit off, the row lock taken by the query is held until the commit or
			// rollback below.
			lockConn.setAutoCommit(false);
			lockPstmt = lockConn.prepareStatement(sql);
			lockPstmt.setString(1, deferredMainInfo.getDeferredId());
			lockPstmt.setString(2, deferredMainInfo.getBizDt());
			// 해당 노드에서 수행하는 경우에만 노드번호를 조건절에 넣음
			if(deferredMainInfo.isNodeExecYn()) {
				lockPstmt.setInt(3, DeferredUtils.getNodeNo());
			} else {
				// When the job is not node-specific, NODE_NO 0 is used, so every node competes for
				// the same work row.
				lockPstmt.setInt(3, 0);
			}
			lockPstmt.setString(4, deferredMainInfo.getDomainId());
			lockRs = lockPstmt.executeQuery();
			
			// 테이블정보 LOCK의 START_SEQ, END_SEQ 원복
			if(lockRs.next()) {
				deferredWorkInfo.setStartSeq(lockRs.getLong(1));
				deferredWorkInfo.setEndSeq(lockRs.getLong(2));
			}

			if(StringUtils.isEmpty(deferredMainInfo.getTableReaderBeanNm())) {
				// 대상테이블 정보를 읽어들임
				deferredExecInfo = DeferredContainer.getDeferredApTableReader().getApTableProcInfo(deferredMainInfo, deferredWorkInfo.getEndSeq());
			} else {
				deferredExecInfo = callApTableReaderBean(deferredMainInfo, deferredWorkInfo.getEndSeq());
			}
			
			if(deferredExecInfo != null) {
				long lastSeq = deferredWorkInfo.getEndSeq();
				// The new range must begin after the last claimed sequence. With last 100, a
				// reader start of 101 passes and a start of 100 fails, which keeps ranges from
				// overlapping.
				if(lastSeq >= deferredExecInfo.getStartSeq()) {
					logger.error("Invalid Sequence no. Last Seq : [{}], TableReader Start Seq : [{}]"
						, lastSeq, deferredExecInfo.getStartSeq());
					throw new IllegalStateException(
							"Invalid Start Sequence no.");
				}
				
				// Rejects an end sequence before the start; start equal to end is accepted as a
				// one-number range.
				if(deferredExecInfo.getEndSeq() < deferredExecInfo.getStartSeq()) {
					logger.error("Invalid Sequence no. TableReader Start Seq : [{}], End Seq : [{}]"
						, deferredExecInfo.getStartSeq(), deferredExecInfo.getEndSeq());
					throw new IllegalStateException(
							"Invalid Start, End Sequence no.");
				}

				deferredWorkInfo.setStartSeq(deferredExecInfo.getStartSeq());
				deferredWorkInfo.setEndSeq(deferredExecInfo.getEndSeq());
				// Advances the work row to the new range while the lock is still held, so the next
				// caller reads this end sequence as its last sequence.
				DeferredContainer.getDeferredDBProcessor().modifyDeferredWork(deferredMainInfo, deferredWorkInfo, lockConn);
				
				deferredExecInfo.setParllProcSeq(procNum);
				deferredExecInfo.setDeferredProcCd(DeferredConstants.EXEC_PROC_NORMAL_EXECUTOR);
				// 수행정보 등록
				DeferredContainer.getDeferredDBProcessor().putDeferredExec(deferredMainInfo, deferredExecInfo, lockConn);
			}
			// Commit releases the row lock.
			lockConn.commit();	
		} catch (Throwable th) {
			try {
				if(lockConn != null) {
					lockConn.rollback();
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			logger.error(th.getMessage(), th);
			throw new IllegalStateException(th);
		} finally {
			try {
				if(lockConn != null) {
					// Autocommit is restored before closing; errors here are swallowed so that the
					// close still runs.
					lockConn.setAutoCommit(true);
				}
			} catch (Exception e) {}
			DeferredUtils.closeDbConn(lockConn, lockPstmt, lockRs);
		}
		return deferredExecInfo;
	}
	
	/**
	 * Deferred 대상 테이블 Select SQL Bean 을 호출한다.
	 * @param deferredMainInfo
	 * @param lastSeq 마지막 Sequence 값
	 * @return 처리할 정보, 데이터가 없으면 null
	 */
	public IDeferredExecInfo callApTableReaderBean(IDeferredMainInfo deferredMainInfo, long lastSeq) {
		// Runs before the try, so a missing bean or one of another type throws here unwrapped; in
		// getApTableProcess that exception is caught and rolled back.
		DeferredTargetTableReader deferredTargetTableReader = (DeferredTargetTableReader) LApplicationContext.getBean(deferredMainInfo.getTableReaderBeanNm());
		
		ContextHeader cHeader = null;
		Application application = null;
		DeferredServiceExecInfo deferredServiceExecInfo;
		try {
			// create empty context header implliciting.
			cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader().loadClass(
					DeferredContainer.getRequestHeaderClassName()).newInstance();
			
			// current application setting
			application = DeferredContainer.lookupDeployedApplication(deferredMainInfo.getBxmAppId(), true);
			// Makes the job's application the thread's current one while the bean runs; it is
			// removed in the finally block.
			ApplicationContextTrace.setCurrentApplication(application);
	
			// Trace Context
			ServiceTraceContextImpl serviceTraceContextImpl = new ServiceTraceContextImpl(
					DeferredGuidGenerator.generateInitialGuid(), deferredMainInfo.getBxmAppId(),
					deferredMainInfo.getTableReaderBeanNm(), deferredMainInfo.getTableReaderBeanNm()
					, DeferredUtils.getDefaultLogLevel(application.getLogLevel())
					, cHeader.getUserId(), cHeader.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L,
					DeferredContainer.getName(), DeferredContainer.getContainerName(), DeferredContainer.getContainerName(),
					DeferredContainer.getSystemMode());
	
			// Set the context header
			serviceTraceContextImpl.setContextHeader(cHeader);
			// Reference Message Source
			serviceTraceContextImpl.setMessageSource(DeferredContainer.getMessageSource());
			serviceTraceContextImpl.setCurrentStatus(ServiceStatus.RUNNING);
	
			ContextTrace.setLocalContext(serviceTraceContextImpl);
			
			deferredServiceExecInfo = deferredTargetTableReader.readTableInfo(deferredMainInfo.clone(), lastSeq);
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
			throw new IllegalStateException(th);
		} finally {
			// Both thread-locals are cleared whether or not the read succeeded; cleanup errors are
			// logged so they don't replace the read's result or exception.
			try {
				ContextTrace.removeLocalContext();
				
				ApplicationContextTrace.removeCurrentApplication();
			} catch (Throwable th) {
				logger.error(th.getMessage(), th);
			}		

		}
		
		IDeferredExecInfo deferredExecInfo = null;
		// 데이터 존재여부 확인
		if(deferredServiceExecInfo != null && deferredServiceExecInfo.isExist()) {
			deferredExecInfo = new DeferredExecInfo();
			deferredExecInfo.setStartSeq(deferredServiceExecInfo.getStartSeq());
			deferredExecInfo.setEndSeq(deferredServiceExecInfo.getEndSeq());
			deferredExecInfo.setDeferredId(deferredMainInfo.getDeferredId());
			// The node number is always the current node's, even for jobs that are not
			// node-specific.
			deferredExecInfo.setNodeNo(DeferredUtils.getNodeNo());
			deferredExecInfo.setBizDt(deferredMainInfo.getBizDt());
			deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_PROCEEDING);
			deferredExecInfo.setStartDttm(DeferredUtils.getCurrentSystemTime());
			deferredExecInfo.setErrCd("");
			deferredExecInfo.setErrMsgCtt("");
		}
		return deferredExecInfo;
	}
}
