/*
 * Records failures of deferred work units in BXM_DEFERRED_ERR_LOG and hands failed ranges back out
 * for reprocessing. saveOrModifyDeferredErrLog counts the row for a deferred id, business date and
 * error sequence, then either inserts it through putDeferredErrLog or bumps it through
 * modifyDeferredErrLogNormal; a successful rerun later marks the row complete through that same
 * update method. getDeferredErrLogError is the claiming path: inside one manual transaction it
 * locks the next eligible row, marks it re-proceeding and stores an exec record on that same
 * connection, then commits. A per-deferred-id flag kept by DeferredErrLogUtils decides whether a
 * cheap count must confirm eligible rows before the locking query runs, and the flag is cleared
 * when the locking query finds nothing. Most methods open and close their own connection, while
 * the two that take a connection leave it open for the caller.
 */
package bxm.deferred.processor;

import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.DeferredExecInfo;
import bxm.deferred.data.IDeferredErrorLogInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.db.vender.DatabaseType;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredErrLogUtils;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 에러 로그의 기초 처리 작업 지원한다.
 */
public class DefaultDeferredDBErrLogProcessor implements IDeferredDBErrLogProcessor {
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredDBErrLogProcessor.class);
	
	/**
	 * Success-path update that sets status, end time and node and adds one to the reprocess count;
	 * the key columns come last, so callers bind the SET values first, then DEFERRED_ID, BIZ_DT,
	 * ERR_SEQ, and then any appended node and domain clauses.
	 */
	private static final String UPDATE_BXM_DEFERRED_ERR_LOG_NORMAL_SQL = 
" UPDATE BXM_DEFERRED_ERR_LOG "
+" SET ERR_PROC_STATUS_CD = ? "
+   " , PROC_END_DTTM = ? "
+   " , NODE_NO = ? "
+   " , CURR_ERR_REPROC_CNT = CURR_ERR_REPROC_CNT + 1 "
+" WHERE DEFERRED_ID = ? "
+ " AND BIZ_DT = ? "
+ " AND ERR_SEQ = ? ";

	/**
	 * Failure-path update with the same key and counter handling as the normal update, but it
	 * overwrites the error details, giving ten placeholders before any appended clauses.
	 */
	private static final String UPDATE_BXM_DEFERRED_ERR_LOG_ERROR_SQL = 
" UPDATE BXM_DEFERRED_ERR_LOG "
+" SET ERR_PROC_STATUS_CD = ? "
+ " , ERR_PROC_TYPE_CD = ? "
+ " , ERR_CD = ? "
+ " , ERR_MSG_CTT = ? "
+ " , ERR_GUID = ? "
+ " , ERR_REG_DTTM = ? "
+ " , NODE_NO = ? "
+ " , CURR_ERR_REPROC_CNT = CURR_ERR_REPROC_CNT + 1 "
+" WHERE DEFERRED_ID = ? "
+ " AND BIZ_DT = ? "
+ " AND ERR_SEQ = ? ";

	/**
	 * Thirteen placeholders; CURR_ERR_REPROC_CNT is the literal 0, so a new row starts with no
	 * reprocess attempts counted.
	 */
	private static final String INSERT_BXM_DEFERRED_ERR_LOG_SQL = 
" INSERT INTO BXM_DEFERRED_ERR_LOG "
+" ( DEFERRED_ID, NODE_NO, BIZ_DT, ERR_SEQ, ERR_GUID "
+ " , ERR_PROC_STATUS_CD, ERR_PROC_TYPE_CD, START_SEQ, END_SEQ, ERR_REG_DTTM, ERR_CD, ERR_MSG_CTT, CURR_ERR_REPROC_CNT, DOMAIN_ID ) "
+" VALUES (? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , 0, ?) ";

	/**
	 * Existence probe for one log row, used by saveOrModifyDeferredErrLog to choose between insert
	 * and update; COUNT(*) always yields exactly one row.
	 */
	private static final String SELECT_DEFERRED_EXEC_ERR_LOG_INFO = 
" SELECT COUNT(*) FROM BXM_DEFERRED_ERR_LOG "
+" WHERE DEFERRED_ID = ? "
+ " AND BIZ_DT = ? "
+ " AND ERR_SEQ = ? ";

	/**
	 * Appended as the last clause, so in statements that use it the domain id is the final bound
	 * parameter.
	 */
	private static final String WHERE_DOMAIN_ID = " AND DOMAIN_ID = ? ";

	

	//-- 오류 실행 처리

	private static final String PREFIX_DEFERRED_EXEC_SELECT_SQL = 
" SELECT DEFERRED_ID, NODE_NO, BIZ_DT, ERR_SEQ, ERR_PROC_STATUS_CD, ERR_PROC_TYPE_CD "
+" , START_SEQ, END_SEQ, CURR_ERR_REPROC_CNT ";
	
	/**
	 * Oracle claiming query; the three %s slots take, in order, the reprocessable error-code
	 * filter, the optional node filter and the domain filter. FOR UPDATE WAIT 3 makes a row
	 * already locked by another claimer raise an error after about three seconds instead of
	 * blocking. It has no row limit, so every matching row is locked until commit even though only
	 * the first is read.
	 */
	private static final String SELECT_DEFERRED_EXEC_ERROR_LOCK_ORACLE_SQL = 
PREFIX_DEFERRED_EXEC_SELECT_SQL
+" FROM BXM_DEFERRED_ERR_LOG "
+" WHERE DEFERRED_ID = ? "
+" AND BIZ_DT = ? "
+" AND CURR_ERR_REPROC_CNT < ? AND ERR_PROC_STATUS_CD IN (?, ?) "
+ " %s "
+ " %s "
+ " %s "
+" ORDER BY ERR_SEQ FOR UPDATE WAIT 3 ";

		/**
		 * MySQL form of the same query; LIMIT 1 returns only the lowest ERR_SEQ, and the
		 * placeholder layout matches the Oracle form so one block of binding code serves both.
		 */
		private static final String SELECT_DEFERRED_EXEC_ERROR_LOCK_MYSQL_SQL = 
PREFIX_DEFERRED_EXEC_SELECT_SQL
+" FROM BXM_DEFERRED_ERR_LOG "
+" WHERE DEFERRED_ID = ? "
+" AND BIZ_DT = ? "
+" AND CURR_ERR_REPROC_CNT < ? AND ERR_PROC_STATUS_CD IN (?, ?) "
+ " %s "
+ " %s "
+ " %s "
+" ORDER BY ERR_SEQ LIMIT 1 FOR UPDATE ";

	
	/**
	 * Cheap pre-check using the same eligibility rules as the claiming query (reprocess count
	 * below the limit, two statuses) but without the error-code filter; the first %s is the node
	 * filter, the second the domain filter.
	 */
	private static final String SELECT_DEFERRED_ERR_LOG_ERROR_COUNT_SQL = 
" SELECT COUNT(*) FROM BXM_DEFERRED_ERR_LOG "
+" WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND CURR_ERR_REPROC_CNT < ? AND ERR_PROC_STATUS_CD IN (?, ?) %s %s ";

	// Error Log 존재하는지 확인한다.
	private static final String SELECT_DEFERRED_ERR_LOG_COUNT = 
" SELECT COUNT(*) FROM BXM_DEFERRED_ERR_LOG "
+" WHERE DEFERRED_ID = ? "
+" AND BIZ_DT = ? "
+" AND ERR_PROC_STATUS_CD IN (?, ?)";

	// 업무 내 작업 중에 현재의 에러 FILE SEQ를 처리하고 있는 노드가 있는지 확인한다.
	private static final String SELECT_DEFERRED_EXEC_EXIST_SQL = 
" SELECT COUNT(*) FROM BXM_DEFERRED_EXEC "
+ "WHERE DEFERRED_ID = ? "
+ "AND BIZ_DT = ? "
+ " %s "
+" AND START_SEQ <= ? AND END_SEQ >= ? "
+ " %s ";
	
	//-- 오류 실행 처리 end //--
	
	
	//-- 오류가 있는 업무 검색 및 다시 살아나는 작업 처리 start //--

	private static final String SELECT_ERROR_TARGET_DEFERRED_SQL = 
" SELECT /*+ leading(main status) use_nl(main status) */ DISTINCT STATUS.DEFERRED_ID, STATUS.BIZ_DT, MAIN.PARLL_EXEC_CNT, MAIN.DOMAIN_ID "
+" FROM BXM_DEFERRED_MAIN MAIN, BXM_DEFERRED_STATUS STATUS WHERE 1=1 "
+"AND MAIN.DEFERRED_ID = STATUS.DEFERRED_ID "
+"AND MAIN.USE_YN = 'Y' "
+"AND MAIN.ERR_STOP_YN = 'N' "
+"AND MAIN.ERR_SKIP_YN = 'Y' "
+"AND STATUS.DEFERRED_MAIN_STATUS_CD IN ( '1', '2', '4') "
+"AND EXISTS("
   +"SELECT 1 FROM BXM_DEFERRED_ERR_LOG ERR WHERE 1=1 "
    +"AND MAIN.DEFERRED_ID = ERR.DEFERRED_ID "
    +"AND STATUS.BIZ_DT = ERR.BIZ_DT "
    +"AND ERR.ERR_PROC_STATUS_CD IN ( '1', '4' ) "
+"AND MAIN.DOMAIN_ID = ERR.DOMAIN_ID "
+")";

	/**
	 * Counts rows not yet complete; ROWNUM <= 1 is applied before COUNT(*), so the result is 0 or
	 * 1.
	 */
	private static final String SELECT_DEFERRED_ERR_LOG_EXIST_ORACLE_SQL = 
"SELECT COUNT(*) FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND ERR_PROC_STATUS_CD != ? AND DOMAIN_ID = ? AND ROWNUM <= 1";
	
	/**
	 * MySQL form; LIMIT 1 applies to the single aggregate row, so the count can exceed 1, which is
	 * harmless because the caller only tests it against zero.
	 */
	private static final String SELECT_DEFERRED_ERR_LOG_EXIST_MYSQL_SQL = 
"SELECT COUNT(*) FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND ERR_PROC_STATUS_CD != ? AND DOMAIN_ID = ? LIMIT 1 ";

	/**
	 * Flags a claimed row as re-proceeding; it runs on the claiming connection so the change
	 * commits or rolls back together with the lock.
	 */
	private static final String UPDATE_BXM_DEFERRED_ERR_LOG_RE_PROCEEDING_SQL = 
" UPDATE BXM_DEFERRED_ERR_LOG "
+" SET ERR_PROC_STATUS_CD = ? "
+" WHERE DEFERRED_ID = ? "
+" AND BIZ_DT = ? "
+" AND ERR_SEQ = ? ";

	//-- 현재의 err seq의 재처리 횟수가 기준 횟수 이상인 것이 있는지 count 수를 알아온다.
	private static final String SELECT_BXM_DEFERRED_ERR_LOG_ERR_CNT_CHK_SQL = 
" SELECT COUNT(*) FROM BXM_DEFERRED_ERR_LOG "
+" WHERE DEFERRED_ID = ? "
+" AND BIZ_DT = ? "
+" AND ERR_SEQ = ? "
+" AND CURR_ERR_REPROC_CNT >= ? ";
	
	 
	//-- 오류가 있는 업무 검색 및 다시 살아나는 작업 처리 end //--
	
	/**
	 * 에러가 발생한 BXM_DEFERRED_ERR_LOG를 수정한다.
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param deferredErrorLogInfo
	 * 		DeferredErrorLogInfo
	 * @param isError
	 * 		에러 발생 유무
	 * @return
	 * 		작업 반영 결과(>=1(성공), <1(실패))
	 */
	@Override
	public int modifyDeferredErrLogNormal(IDeferredMainInfo deferredMainInfo
			, IDeferredErrorLogInfo deferredErrorLogInfo, boolean isError) {
		// Number of rows updated; zero when no row matches the key, node and domain filters.
		int result = 0;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DeferredUtils.getConnection();
			// ix numbers the placeholders in SQL order; each optional clause moves it forward only
			// when the matching text was appended, which keeps the binding in step with the
			// statement.
			int ix = 0;
			// 에러가 발생한 경우
			if (isError) {
				// site 구분이 있는 경우
				if (deferredMainInfo.isNodeExecYn()) {
					// The node clause goes before the domain clause, matching the binding order at
					// the end of the method.
					pstmt = conn.prepareStatement(
							UPDATE_BXM_DEFERRED_ERR_LOG_ERROR_SQL 
								+ DeferredConstants.WHERE_NODE_NO_SQL
								+ WHERE_DOMAIN_ID
							);
				} else {
					pstmt = conn.prepareStatement(
							UPDATE_BXM_DEFERRED_ERR_LOG_ERROR_SQL
								+ WHERE_DOMAIN_ID
							);
				}
				
				ix++;
				// Status is forced to re-error here regardless of what the caller put in the log
				// info.
				pstmt.setString(ix, DeferredConstants.ERROR_PROC_STATUS_RE_ERROR);		//1.ERR_PROC_STATUS_CD = 
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrProcTypeCd());			//2.ERR_PROC_TYPE_CD = 
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrCd());					//3.ERR_CD = 
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrMsgCtnt());				//4.ERR_MSG_CTT = 
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrGuid());					//5.ERR_GUID = 
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrRegDttm());				//6.ERR_REG_DTTM = 
				ix++;
				// When the node clause is appended, this same log-info node number is bound again
				// after ERR_SEQ for that clause.
				pstmt.setInt(ix, deferredErrorLogInfo.getNodeNo());						//7.NODE_NO = 
		
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getDeferredId());				//8.DEFERRED_ID = 
		
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getBizDt());					//9.BIZ_DT = 
				// When there is no error sequence, the row is matched by the -1 that putDeferredErrLog stores.
				if (deferredErrorLogInfo.getErrSeq() == null) {
					ix++;
					pstmt.setLong(ix, -1L);												//10.ERR_SEQ = 
				} else {
					ix++;
					pstmt.setLong(ix, deferredErrorLogInfo.getErrSeq());				//10.ERR_SEQ = 
				}
				
			// 에러가 발생하지 않은 경우 
			} else { 	
				// site 구분이 있는 경우
				if(deferredMainInfo.isNodeExecYn()){
					pstmt = conn.prepareStatement(UPDATE_BXM_DEFERRED_ERR_LOG_NORMAL_SQL + 
							DeferredConstants.WHERE_NODE_NO_SQL + WHERE_DOMAIN_ID);
				}else{
					pstmt = conn.prepareStatement(UPDATE_BXM_DEFERRED_ERR_LOG_NORMAL_SQL + WHERE_DOMAIN_ID);
				}
				
				ix++;
				// The success path marks the row complete and records the end time, while the SQL
				// still adds one to CURR_ERR_REPROC_CNT.
				pstmt.setString(ix, DeferredConstants.ERROR_PROC_STATUS_COMPLETE);		//1.ERR_PROC_STATUS_CD = ERROR_PROC_STATUS_COMPLETE
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getProcEndDttm());				//2.PROC_END_DTTM = 
				ix++;
				pstmt.setInt(ix, deferredErrorLogInfo.getNodeNo());						//3.NODE_NO = 
	
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getDeferredId());				//4.DEFERRED_ID = 
					
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getBizDt());					//5.BIZ_DT = 
					
				// Here START_SEQ stands in for a null error sequence, as the error post-processor logs it.
				if (deferredErrorLogInfo.getErrSeq() == null) {
					ix++;
					pstmt.setLong(ix, deferredErrorLogInfo.getStartSeq());				//6.ERR_SEQ = 
				} else {
					ix++;
					pstmt.setLong(ix, deferredErrorLogInfo.getErrSeq());				//6.ERR_SEQ = 
				}
			}
			
			//-- node 처리 시 site no 정보를 처리한다.
			if(deferredMainInfo.isNodeExecYn()){
				ix++;
				pstmt.setInt(ix, deferredErrorLogInfo.getNodeNo());						//NODE_NO = 
			}
			ix++;
			pstmt.setString(ix, deferredMainInfo.getDomainId());
			
			// No explicit commit here; the write follows the commit mode of the connection that
			// DeferredUtils supplies.
			result = pstmt.executeUpdate();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure is logged and rethrown unchecked, so a database error reaches the caller
			// as an exception rather than a 0 result; the finally block still closes the statement
			// and connection.
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);
		}

		return result;
	}
	
	
	
	/**
	 * BXM_DEFERRED_ERR_LOG를 저장한다.
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param deferredErrorLogInfo
	 * 		DeferredErrorLogInfo
	 * @return
	 * 		작업 반영 결과(>=1(성공), <1(실패))
	 */
	@Override
	public int putDeferredErrLog(IDeferredMainInfo deferredMainInfo
			, IDeferredErrorLogInfo deferredErrorLogInfo) {
		int result = 0;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DeferredUtils.getConnection();
			
			int ix = 0;
			
			// Fixed statement with no node or domain clauses appended; NODE_NO and DOMAIN_ID are
			// written as columns instead.
			pstmt = conn.prepareStatement(INSERT_BXM_DEFERRED_ERR_LOG_SQL);
			
			ix++;
			pstmt.setString(ix, deferredErrorLogInfo.getDeferredId());			//1.DEFERRED_ID 
			ix++;
			pstmt.setInt(ix, deferredErrorLogInfo.getNodeNo());					//2.NODE_NO 
			ix++;
			pstmt.setString(ix, deferredErrorLogInfo.getBizDt());				//3.BIZ_DT 
			
			// A null sequence is stored as -1, which the update and lookup methods bind in the
			// same case so they can find the row again.
			if( deferredErrorLogInfo.getErrSeq() == null) {
				ix++;
				pstmt.setLong(ix, -1L);											//4.ERR_SEQ 
			} else {
				ix++;
				pstmt.setLong(ix, deferredErrorLogInfo.getErrSeq());			//4.ERR_SEQ 
			}
	
			// Nullable text columns are bound with setNull as VARCHAR.
			if(deferredErrorLogInfo.getErrGuid() == null) {
				ix++;
				pstmt.setNull(ix, java.sql.Types.VARCHAR);						//5.ERR_GUID 
			} else {
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrGuid());			//5.ERR_GUID 
			}
	
			ix++;
			// The status comes from the caller; saveOrModifyDeferredErrLog sets it to incomplete
			// before calling.
			pstmt.setString(ix, deferredErrorLogInfo.getErrProcStatusCd());		//6.ERR_PROC_STATUS_CD 
			
			ix++;
			pstmt.setString(ix, deferredErrorLogInfo.getErrProcTypeCd());		//7.ERR_PROC_TYPE_CD 
	
			ix++;
			// START_SEQ and END_SEQ record the failed range; the claiming query hands this range
			// back out unless the row carries the single-sequence process type.
			pstmt.setLong(ix, deferredErrorLogInfo.getStartSeq());				//8.START_SEQ
	
			ix++;
			pstmt.setLong(ix, deferredErrorLogInfo.getEndSeq());				//9.END_SEQ
			
			ix++;
			pstmt.setString(ix, deferredErrorLogInfo.getErrRegDttm());			//10.ERR_REG_DTTM 
			
			if(deferredErrorLogInfo.getErrCd() == null) {
				ix++;
				pstmt.setNull(ix, java.sql.Types.VARCHAR);						//11.ERR_CD 
			} else {
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrCd());			//11.ERR_CD 
			}
			
			if (deferredErrorLogInfo.getErrMsgCtnt() == null) {
				ix++;
				pstmt.setNull(ix, java.sql.Types.VARCHAR);						//12.ERR_MSG_CTT 
			} else {
				ix++;
				pstmt.setString(ix, deferredErrorLogInfo.getErrMsgCtnt());		//12.ERR_MSG_CTT 
			}
			
			ix++;
			// Domain comes from the main info, not the log info, as in every other domain binding
			// in this class.
			pstmt.setString(ix, deferredMainInfo.getDomainId());				//13.DOMAIN_ID
			
			result = pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}  finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);
		}
		
		return result;
	}
	
	
	/**
	 * BXM_DEFERRED_ERR_LOG를 저장하거나 수정한다.
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param deferredErrorLogInfo
	 * 		DeferredErrorLogInfo
	 * @return
	 * 		작업 반영 결과(>=1(성공), <1(실패))
	 */
	@Override
	public int saveOrModifyDeferredErrLog(IDeferredMainInfo deferredMainInfo
			, IDeferredErrorLogInfo deferredErrorLogInfo) {
		int result = 0;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			// This connection serves only the existence check; the insert or update runs on a
			// connection opened inside the called method, while this one is still open.
			conn = DeferredUtils.getConnection();
			
			//-- 현재의 에러 SEQ에 대한 에러 로그가 이미 존재하는지 확인한다.
			if (deferredMainInfo.isNodeExecYn()) {
				pstmt = conn.prepareStatement(
				SELECT_DEFERRED_EXEC_ERR_LOG_INFO 
					+ DeferredConstants.WHERE_NODE_NO_SQL
					+ WHERE_DOMAIN_ID
				);
			} else {
				pstmt = conn.prepareStatement(
				SELECT_DEFERRED_EXEC_ERR_LOG_INFO
					+ WHERE_DOMAIN_ID
				);
			}
			
			int ix = 0;
			ix++;
			pstmt.setString(ix, deferredErrorLogInfo.getDeferredId());				//1.DEFERRED_ID = 
			ix++;
			pstmt.setString(ix, deferredErrorLogInfo.getBizDt());					//2.BIZ_DT = 
			if (deferredErrorLogInfo.getErrSeq() == null) {
				ix++;
				pstmt.setLong(ix, -1L);												//3.ERR_SEQ = 
			} else {
				ix++;
				pstmt.setLong(ix, deferredErrorLogInfo.getErrSeq());				//3.ERR_SEQ = 
			}
			
			// Node number comes from the log info here, unlike the claiming and max-count checks,
			// which use the running node's number.
			if (deferredMainInfo.isNodeExecYn()) {
				ix++;
				pstmt.setInt(ix, deferredErrorLogInfo.getNodeNo());					//4.NODE_NO = 
			}
			
			ix++;
			pstmt.setString(ix, deferredMainInfo.getDomainId());
			
			rs = pstmt.executeQuery();
		
			// COUNT(*) returns one row, so one branch always runs. Example: the first failure of
			// sequence 120 counts 0 and inserts an incomplete row; a second failure counts 1 and
			// updates it to re-error, adding one to CURR_ERR_REPROC_CNT.
			if(rs.next()){
				int count = rs.getInt(1);
				if(count == 0) { // insert
					// Mutates the caller's log info, so after return its status reflects the
					// branch taken.
					deferredErrorLogInfo.setErrProcStatusCd(DeferredConstants.ERROR_PROC_STATUS_INCOMPLETE);
					result = putDeferredErrLog(deferredMainInfo, deferredErrorLogInfo);
				} else { // update
					deferredErrorLogInfo.setErrProcStatusCd(DeferredConstants.ERROR_PROC_STATUS_RE_ERROR);
					result = modifyDeferredErrLogNormal(deferredMainInfo, deferredErrorLogInfo, true);
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			// Closing happens after the nested call returns, so two connections are held at once
			// during the write.
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		
		return result;
	}
	
	
	/**
	 * 지연작업 설정 정보에서 오류 처리 정보를 가져온다. 
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param procNum
	 * 		shard 값
	 * @param execType
	 * 		작업 구분
	 * @return
	 * 		해당 분산 처리에 대한 작업 실행 정보(오류 재처리)
	 */
	@Override
	public IDeferredExecInfo getDeferredErrLogError(IDeferredMainInfo deferredMainInfo
			, int procNum, String execType){
		
		// Stays null when no row is claimed or when the row's sequence is already covered by an
		// exec record.
		IDeferredExecInfo deferredExecInfo = null;
		boolean isNullReturn = false;
		
		Connection lockConn = null;
		PreparedStatement lockPstmt = null;
		ResultSet lockRs = null;
		
		// Cached per deferred id only, not per business date or domain; when it is false, a count
		// must confirm eligible rows before the locking query runs.
		boolean isAllErrLogExist = DeferredErrLogUtils.isAllErrorLogExist(deferredMainInfo.getDeferredId());
		if(!isAllErrLogExist) {
			// Passed false, so this count applies no node filter even when the job runs per node.
			boolean isResult = getDeferredErrLogErrorCount(deferredMainInfo, false);
			if(isResult) {
				DeferredErrLogUtils.putAllErrorLogExist(deferredMainInfo.getDeferredId(), true);
				isAllErrLogExist = true;
			}
		}
		//-- 에러 처리해야되는 로그를 가져온다.
		try {
			lockConn = DeferredUtils.getConnection();
			// Manual commit keeps the row lock, the status change and the new exec record in one
			// transaction, committed together at the end.
			lockConn.setAutoCommit(false);
			
			if(isAllErrLogExist) {
				String venderSql = null;
				
				if (DatabaseType.ORACLE == DeferredConstants.databaseType)
					venderSql = SELECT_DEFERRED_EXEC_ERROR_LOCK_ORACLE_SQL;
				else if (DatabaseType.MYSQL == DeferredConstants.databaseType)
					venderSql = SELECT_DEFERRED_EXEC_ERROR_LOCK_MYSQL_SQL;
				else {
					throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
				}
				
				// Built from the same setting as getReprocAbleErrCd below, so the number of ?
				// marks equals the number of codes bound. Example: the setting "A,B" gives " AND
				// ERR_CD IN (?,?)" and two bound codes.
				String reprocAbleErrCdSql = makeReprocAbleErrCdSql(deferredMainInfo);
				
				String sql = "";
				
				if (deferredMainInfo.isNodeExecYn()) {
					// The format arguments fill the slots in the order error-code filter, node
					// filter, domain filter, which is also the binding order below.
					sql = String.format(venderSql, reprocAbleErrCdSql, DeferredConstants.WHERE_NODE_NO_SQL, WHERE_DOMAIN_ID);
					lockPstmt = lockConn.prepareStatement(sql);
				} else {
					sql = String.format(venderSql, reprocAbleErrCdSql, "", WHERE_DOMAIN_ID);
					lockPstmt = lockConn.prepareStatement(sql);
				}
				
				int ix = 0;
				ix++;
				lockPstmt.setString(ix, deferredMainInfo.getDeferredId());						//1.DEFERRED_ID = ?
				ix++;
				lockPstmt.setString(ix, deferredMainInfo.getBizDt());							//2.BIZ_DT = ?
				ix++;
				// Rows whose reprocess count has reached this limit are excluded. Example: a limit
				// of 3 admits counts 0, 1 and 2.
				lockPstmt.setInt(ix, deferredMainInfo.getErrRepocCnt());						//3.CURR_ERR_REPROC_CNT < ?, 
				ix++;
				lockPstmt.setString(ix, DeferredConstants.ERROR_PROC_STATUS_INCOMPLETE);		//4.ERROR_PROC_STATUS_INCOMPLETE, 
				ix++;
				lockPstmt.setString(ix, DeferredConstants.ERROR_PROC_STATUS_RE_ERROR);			//5.ERROR_PROC_STATUS_RE_ERROR
				
				String[] reprocAbleErrCd = getReprocAbleErrCd(deferredMainInfo);
				
				// The array is null both for "all" and for no setting; neither fragment has
				// placeholders, so nothing is bound.
				if(reprocAbleErrCd != null) {
					for(int i = 0; i < reprocAbleErrCd.length; i++) {
						ix++;
						lockPstmt.setString(ix, reprocAbleErrCd[i]);
					}
				}
				
				if (deferredMainInfo.isNodeExecYn()) {
					ix++;
					// Node filter uses the running node's number, so on node-split jobs a server
					// claims only rows logged under its own node.
					lockPstmt.setInt(ix, DeferredUtils.getNodeNo());							//NODE_NO = ?
				}
				ix++;
				lockPstmt.setString(ix, deferredMainInfo.getDomainId());
				
				lockRs = lockPstmt.executeQuery();
			}
			
			//-- 사용 가능한 분산 정보가 있는지 확인한다.
			if (lockRs != null && lockRs.next()) {
				int ix = 0;
				deferredExecInfo = new DeferredExecInfo();
				ix++;
				deferredExecInfo.setDeferredId(lockRs.getString(ix));							//--0.DEFERRED_ID
				ix++;
				deferredExecInfo.setNodeNo(lockRs.getInt(ix));									//--1.NODE_NO
				ix++;
				deferredExecInfo.setBizDt(lockRs.getString(ix));								//--2.BIZ_DT
				ix++;
				// ERR_SEQ is read before the overlap check because that check needs it.
				deferredExecInfo.setErrSeq(lockRs.getLong(ix));									//--3.ERR_SEQ
				
				//-- batch로 올라간 경우에는 error seq를 가져가지고 있어서 다시 처리하는 해제되었는지 확인한다.
				boolean isExist = false;
				// When this flag is set, the overlap check is skipped and isExist stays false, so
				// the row is claimed.
				if(DeferredConstants.isMaxErrorExecutor) {
					//-- batch 는 이전에 처리하고 있는지 중복된 process를 실행하는지 모르기 때문에 서버의 INSTANCE 가 여러개 기동되면
					//-- 정확이 체크할 수 가 없다. 따로 조회해야함.
				} else {
					// Runs on the locking connection, inside the same transaction.
					isExist = isExistExecInfo(lockConn, deferredMainInfo, deferredExecInfo.getErrSeq());
				}

				if(!isExist) {
					ix++;
					// The status column is read only to advance the index; its value is not used.
					lockRs.getString(ix);														//--4.ERR_PROC_STATUS_CD
					ix++;
					String errProcTypeCd = lockRs.getString(ix);								//--5.ERR_PROC_TYPE_CD
					// Single-sequence rows rerun only the failed sequence, so START_SEQ and
					// END_SEQ are not read; other types rerun the logged range.
					if(DeferredConstants.ERROR_PROC_TYPE_ONLY_ERROR_SEQ.equals(errProcTypeCd)) { // 일치하는 것을 가져온다.
						deferredExecInfo.setStartSeq(deferredExecInfo.getErrSeq());
						deferredExecInfo.setEndSeq(deferredExecInfo.getErrSeq());
					} else {
						ix++;
						deferredExecInfo.setStartSeq(lockRs.getLong(ix));										//--6.START_SEQ
						ix++;
						deferredExecInfo.setEndSeq(lockRs.getLong(ix));											//--7.END_SEQ
					}
					
					// Claimed work is marked proceeding, flagged as error reprocessing and tagged
					// with the caller's parallel slot and exec type.
					deferredExecInfo.setParllProcSeq(procNum);
					deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_PROCEEDING);
					deferredExecInfo.setDeferredProcCd(execType);
					deferredExecInfo.setStartDttm(DeferredUtils.getCurrentSystemTime());
					deferredExecInfo.setErrExec(true);
				
					//-- 현재의 오류 로그의 상태를 다시 진행중으로 변경한다.
					DeferredContainer.getDeferredDBProcessor().modifyDeferredErrlogReProceeding(deferredMainInfo, deferredExecInfo, lockConn);
					
					//-- 오류를 실행하는 경우에 번호를 수정한다.
					deferredExecInfo.setNodeNo(DeferredUtils.getNodeNo());
					//-- 오류 받은 건에 대해서 실행 처리 정보를 저장한다.
					DeferredContainer.getDeferredDBProcessor().putDeferredExec(deferredMainInfo, deferredExecInfo, lockConn);
					
				} else {
					// Another exec record already covers this sequence; nothing is written, and
					// the lock is released at commit.
					deferredExecInfo =  null;
					
					//-- 현재 해당 범위로 exec 정보가 존재한다. 따라서 에러 프로퍼티를 한번 더 호출하지 못하도록 Continue 처리
					isNullReturn = true;
				}
			} else {
				//-- 가져온 값이 없어 오류로 쌓인 로그를 현재 처리할 수 없을 경우 종료 한다.
				DeferredErrLogUtils.putAllErrorLogExist(deferredMainInfo.getDeferredId(), false);
				
				isNullReturn = true;
			}
			
			// Commit releases the row locks and makes the status change and exec record visible
			// together.
			lockConn.commit();
		} catch (Throwable th) {
			try{
				// Rollback undoes the status change and the exec insert; a rollback failure is
				// only logged, so the original error is the one rethrown.
				if(lockConn!=null) lockConn.rollback();
			}catch(Exception e) {
				logger.error(e.getMessage());
			}
			logger.error(th.getMessage(), th);
			throw new IllegalStateException(th);
		} finally {
			// Restores auto-commit before closeDbConn; a failure here is ignored.
			try { if (lockConn != null) lockConn.setAutoCommit(true); } catch (Exception th) {}
			DeferredUtils.closeDbConn(lockConn, lockPstmt, lockRs);
		}
		
		// Both null outcomes return null, whatever deferredExecInfo holds.
		if (isNullReturn) {
			return null;
		} else {
			return deferredExecInfo;
		}
	}
	
	
	/**
	 * 재처리 대상 에러 로그가 존재하는지 확인한다. 
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param isNodeYn
	 * 		Site Info 사용 유무
	 * @return
	 * 		Deferred Error Count 존재 유무
	 */
	private boolean getDeferredErrLogErrorCount(IDeferredMainInfo deferredMainInfo, boolean isNodeYn) {
		// True only when at least one row is still eligible under the same status and count limits
		// as the claiming query; the error-code filter is not applied, so it can report rows that
		// the claiming query then passes over.
		boolean isResult = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		ResultSet rs = null;
		try {
			conn = DeferredUtils.getConnection();
			
			// site 구분이 있는 경우 
			if(isNodeYn){
				pstmt = conn.prepareStatement(String.format(SELECT_DEFERRED_ERR_LOG_ERROR_COUNT_SQL, DeferredConstants.WHERE_NODE_NO_SQL, WHERE_DOMAIN_ID));
			}else{
				pstmt = conn.prepareStatement(String.format(SELECT_DEFERRED_ERR_LOG_ERROR_COUNT_SQL, "", WHERE_DOMAIN_ID));
			}
			
			// Fixed indexes follow the layout without the node clause: five eligibility values,
			// then the domain at 6.
			pstmt.setString(1, deferredMainInfo.getDeferredId());				//1.DEFERRED_ID
			pstmt.setString(2, deferredMainInfo.getBizDt());					//2.BIZ_DT
			pstmt.setInt(3, deferredMainInfo.getErrRepocCnt());					//3.CURR_ERR_REPROC_CNT
			pstmt.setString(4, DeferredConstants.ERROR_PROC_STATUS_INCOMPLETE);	//4.ERROR_PROC_STATUS_INCOMPLETE
			pstmt.setString(5, DeferredConstants.ERROR_PROC_STATUS_RE_ERROR);	//5.ERROR_PROC_STATUS_RE_ERROR
			pstmt.setString(6, deferredMainInfo.getDomainId());
			
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				int ix = 0;
				ix++;
				int count = rs.getInt(ix);
				if (count > 0) {
					isResult = true;
				}
			}
			
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
			throw new IllegalStateException(th);
		} finally {
			try { if (conn != null) conn.setAutoCommit(true); } catch (Exception th) {}
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		return isResult;
	}
	
	
	
	/**
	 * 에러 Sequence를 포함하는 실행 정보가 존재하는지 확인한다. 
	 * @param conn
	 * 		Connection
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param errSeq
	 * 		에러 처리해야하는 작업의 Sequence
	 * @return
	 * 		Exec Info 존재 유무
	 */
	private boolean isExistExecInfo(Connection conn, IDeferredMainInfo deferredMainInfo, long errSeq) {
		// Example: errSeq 57 against an exec record covering 50 to 60 counts 1, so the caller
		// skips the row, while a record covering only 60 to 70 would not match. Any exec record of
		// the job and date counts, whatever its status.
		boolean isExist = false;
		PreparedStatement existPstmt 	= null;
		ResultSet existRs = null;
		
		try {
			// With the node clause, the node number is bound before the range, since the first %s
			// slot sits ahead of START_SEQ in the SQL.
			if(deferredMainInfo.isNodeExecYn()) {
				existPstmt	= conn.prepareStatement(String.format(SELECT_DEFERRED_EXEC_EXIST_SQL, DeferredConstants.WHERE_NODE_NO_SQL, WHERE_DOMAIN_ID));
			} else {
				existPstmt	= conn.prepareStatement(String.format(SELECT_DEFERRED_EXEC_EXIST_SQL, "", WHERE_DOMAIN_ID));
			}

			int iz = 0;
			iz++;
			existPstmt.setString(iz, deferredMainInfo.getDeferredId());						//DEFERRED_ID = ?
			iz++;
			existPstmt.setString(iz, deferredMainInfo.getBizDt());							//BIZ_DT = ?
			if (deferredMainInfo.isNodeExecYn()) {
				iz++;					 
				existPstmt.setInt(iz, DeferredUtils.getNodeNo());								//NODE_NO = ?
			}
			iz++;
			existPstmt.setLong(iz, errSeq); 												//START_SEQ <= ?
			iz++;
			existPstmt.setLong(iz, errSeq);													//END_SEQ >= ?
			iz++;
			existPstmt.setString(iz, deferredMainInfo.getDomainId());
			
			existRs	= existPstmt.executeQuery();
			if (existRs.next()) {
				int count 	= existRs.getInt(1);
				if (count > 0) {
					isExist 	= true;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			// Only the statement and result set are closed; the connection belongs to the caller's
			// transaction.
			DeferredUtils.closeDbConn(null, existPstmt, existRs);
		}
		return isExist;
	}
	
	
	
	
	
	
	
	/**
	 * 재처리할 오류가 있는 업무를 가져온다. 
	 * @return
	 * 		DEFERRED_ID를 키로, "BIZ_DT,PARLL_EXEC_CNT,DOMAIN_ID"를 값으로 하는 Map (없으면 null)
	 */
	@Override
	public Map<String, String> getErrorDeferred(){
		// Stays null when the query returns no rows, so callers get null rather than an empty map.
		Map<String, String> deferredErrors = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DeferredUtils.getConnection();
			
			// No parameters: the eligibility filters and status code lists are literals in the
			// SQL.
			pstmt = conn.prepareStatement(SELECT_ERROR_TARGET_DEFERRED_SQL);
			
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				if (deferredErrors == null) {
					deferredErrors = new HashMap<String, String>();
				}
				String deferredId = rs.getString(1);
				String bizDt = rs.getString(2);
				String parllExecCnt = rs.getString(3);
				String domainId = rs.getString(4);
				// Keyed by deferred id only, so when one id has rows for several business dates,
				// the later row replaces the earlier one. Example: date D, 3 parallel runs and
				// domain X give the value "D,3,X".
				deferredErrors.put(deferredId, bizDt+","+parllExecCnt+","+domainId);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		return deferredErrors;
	}
	
	
	
	
	
	/**
	 * 에러가 있는 로그가 있는지 체크한다. 
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @return
	 * 		Deferredd Error Log 존재 유무
	 */
	@Override
	public boolean isDeferredErrorExistLog(IDeferredMainInfo deferredMainInfo){
		// True when any log row of the job, date and domain is in a status other than complete;
		// the node number is not checked.
		boolean isExist = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = DeferredUtils.getConnection();
			
			String venderSql = null;
			
			if (DatabaseType.ORACLE == DeferredConstants.databaseType)
				venderSql = SELECT_DEFERRED_ERR_LOG_EXIST_ORACLE_SQL;
			else if (DatabaseType.MYSQL == DeferredConstants.databaseType)
				venderSql = SELECT_DEFERRED_ERR_LOG_EXIST_MYSQL_SQL;
			else {
				throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
			}
			
			pstmt = conn.prepareStatement(venderSql);
			pstmt.setString(1, deferredMainInfo.getDeferredId());
			pstmt.setString(2, deferredMainInfo.getBizDt());
			// The complete status is the one excluded by the != filter.
			pstmt.setString(3, DeferredConstants.ERROR_PROC_STATUS_COMPLETE);
			pstmt.setString(4, deferredMainInfo.getDomainId());
			
			rs = pstmt.executeQuery();
			if(rs.next()){
				int count = rs.getInt(1);
				if(count > 0) isExist = true;
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		
		return isExist;
	}
	
	
	/**
	 * deferred error log의 상태를 다시 진행중으로 수정한다. 
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param deferredExecInfo
	 * 		DeferredExecInfo
	 * @param lockConn
	 * 		Lock Connection
	 * @return
	 * 		작업 반영 결과(>=1(성공), <1(실패))
	 */
	@Override
	public int modifyDeferredErrlogReProceeding(IDeferredMainInfo deferredMainInfo
			, IDeferredExecInfo deferredExecInfo, Connection lockConn){
		// Does not commit or close lockConn; the caller's commit or rollback decides whether the
		// status change stays.
		int result = 0;
		PreparedStatement pstmt 	= null;
		
		try {
			int ix = 0;
			
			// site 구분이 있는 경우 
			if(deferredMainInfo.isNodeExecYn()){
				pstmt = lockConn.prepareStatement(
						UPDATE_BXM_DEFERRED_ERR_LOG_RE_PROCEEDING_SQL 
							+ DeferredConstants.WHERE_NODE_NO_SQL 
							+ WHERE_DOMAIN_ID
						);
			}else{
				pstmt = lockConn.prepareStatement(
						UPDATE_BXM_DEFERRED_ERR_LOG_RE_PROCEEDING_SQL
							+ WHERE_DOMAIN_ID
						);
			}
			
			ix++;
			pstmt.setString(ix, DeferredConstants.ERROR_PROC_STATUS_RE_PROCEEDING);		//1.ERR_PROC_STATUS_CD = ERROR_PROC_STATUS_RE_PROCEEDING
																							  
			ix++;
			pstmt.setString(ix, deferredExecInfo.getDeferredId());						//2.DEFERRED_ID = 
			ix++;
			pstmt.setString(ix, deferredExecInfo.getBizDt());							//3.BIZ_DT = 												  
			ix++;
			pstmt.setLong(ix, deferredExecInfo.getErrSeq());							//4.ERR_SEQ = ?
			
			if (deferredMainInfo.isNodeExecYn()) {	
				ix++;
				// Node filter uses the exec info's node number, which at the call in
				// getDeferredErrLogError is still the logged row's node.
				pstmt.setInt(ix, deferredExecInfo.getNodeNo());
			}
			
			ix++;
			pstmt.setString(ix, deferredMainInfo.getDomainId());
				
			result = pstmt.executeUpdate();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			// Only the statement is closed.
			DeferredUtils.closeDbConn(null, pstmt, null);
		}

		return result;
	}

	/**
	 * 에러 로그의 재처리 횟수가 최대 재처리 횟수에 도달했는지 확인한다. 
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param deferredExecInfo
	 * 		DeferredExecInfo
	 * @return
	 * 		최대 재처리 횟수 도달 유무
	 */
	@Override
	public boolean isDeferredErrorLogMaxErrCnt(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo){
		// Example: a limit of 3 with CURR_ERR_REPROC_CNT at 3 counts 1 and returns true, while at
		// 2 it returns false, the same point at which the claiming query stops offering the row.
		boolean isExist = false;
		Connection conn = null;
		PreparedStatement pstmt 	= null;
		ResultSet rs = null;
		
		try {
			conn = DeferredUtils.getConnection();
			if(deferredMainInfo.isNodeExecYn()){
				pstmt = conn.prepareStatement(SELECT_BXM_DEFERRED_ERR_LOG_ERR_CNT_CHK_SQL + DeferredConstants.WHERE_NODE_NO_SQL + WHERE_DOMAIN_ID);
			}else{
				pstmt = conn.prepareStatement(SELECT_BXM_DEFERRED_ERR_LOG_ERR_CNT_CHK_SQL + WHERE_DOMAIN_ID);
			}
			pstmt.setString(1, deferredMainInfo.getDeferredId());
			pstmt.setString(2, deferredMainInfo.getBizDt());
			pstmt.setLong(3, deferredExecInfo.getErrSeq());
			pstmt.setInt(4, deferredMainInfo.getErrRepocCnt());
			// ix starts at 4 because the first four parameters use fixed indexes; pre-increment
			// then places node and domain at 5 and 6, or the domain alone at 5.
			int ix = 4;
			if (deferredMainInfo.isNodeExecYn()) {
				// Uses the running node's number, not the one stored on the exec info.
				pstmt.setInt(++ix, DeferredUtils.getNodeNo());
			}
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				int count = rs.getInt(1);
				if (count > 0) {
					isExist = true;
				}
			}
			
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		
		return isExist;
	}
	
	
	
	/**
	 * BXM_DEFERRED_ERR_LOG의 error 건수를 보여준다. 
	 * @param deferredMainInfo
	 * 		DeferredMainInfo
	 * @param procNum
	 * 		분산 처리 번호
	 * @return
	 * 		Error Log Number of Error
	 */
	public int getDeferredNumberOfErrors(IDeferredMainInfo deferredMainInfo, int procNum) {
		// Counts incomplete and re-error rows for the job and date with no node, domain or
		// reprocess-count filter.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int numberOfErrors = 0;
		try {
			conn = DeferredUtils.getConnection();
			
			String sql = SELECT_DEFERRED_ERR_LOG_COUNT;
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, deferredMainInfo.getDeferredId());
			pstmt.setString(2, deferredMainInfo.getBizDt());
			pstmt.setString(3, DeferredConstants.ERROR_PROC_STATUS_INCOMPLETE);
			pstmt.setString(4, DeferredConstants.ERROR_PROC_STATUS_RE_ERROR);
			
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				 numberOfErrors = rs.getInt(1);
			}
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
			throw new IllegalStateException(th);
		} finally {
			try { if (conn != null) conn.setAutoCommit(true); } catch (Exception th) {}
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		
		return numberOfErrors;
	}
	
	
	/**
	 * Builds the error-code fragment for the first slot of the claiming query. A null setting
	 * yields a filter on a fixed literal with no placeholders, "all" in any letter case yields no
	 * filter, and otherwise each comma-separated part gets one placeholder. Example: "A,B,C"
	 * splits into three parts and gives " AND ERR_CD IN (?,?,?)".
	 */
	private String makeReprocAbleErrCdSql(IDeferredMainInfo deferredMainInfo) {
		StringBuffer sql = null;
		String errCodes = deferredMainInfo.getReprocAbleErrCd();
		String[] reprocErrCodes = null;
		
		if (errCodes == null) {
			sql =  new StringBuffer();
			sql.append(" AND ERR_CD = 'None'");
			
			return sql.toString();
		}
		
		if (errCodes.equalsIgnoreCase("all"))
			return "";
		
		if (errCodes != null) {
			sql =  new StringBuffer();
			sql.append(" AND ERR_CD IN (");
			// Parts are not trimmed, so "A, B" yields a second code with a leading space.
			reprocErrCodes = errCodes.split(",");
		}
		
		if (reprocErrCodes == null) return "";
		
		// The last placeholder is followed by the closing parenthesis instead of a comma.
		for (int i = 0; i < reprocErrCodes.length; i++) {
			sql.append("?");
			
			if (i != reprocErrCodes.length - 1) {
				sql.append(",");
			} else {
				sql.append(")");
			}
		}
		
		
		return sql.toString();
	}
	
	
	/**
	 * Returns the codes bound after the status values, split the same way as
	 * makeReprocAbleErrCdSql so the array length equals the placeholder count; null in both the
	 * no-setting and "all" cases, where the fragment has no placeholders.
	 */
	private String[] getReprocAbleErrCd(IDeferredMainInfo deferredMainInfo) {
		String errCodes = deferredMainInfo.getReprocAbleErrCd();
		if (errCodes == null) return null;
	
		if (errCodes.equalsIgnoreCase("all"))
			return null;
		
		String[] reprocErrCodes = null;
		if (errCodes != null) 
			reprocErrCodes = errCodes.split(",");
		
		return reprocErrCodes;
	}

}
