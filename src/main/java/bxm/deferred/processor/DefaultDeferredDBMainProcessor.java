/*
 * Reads and writes the database rows behind deferred jobs: configuration from BXM_DEFERRED_MAIN,
 * per-node state in BXM_DEFERRED_STATUS, history rows in BXM_DEFERRED_STATUS_HIST, and exec rows
 * in BXM_DEFERRED_EXEC. Every method opens its own connection with DeferredUtils.getConnection and
 * releases it in a finally block through DeferredUtils.closeDbConn, so no connection is shared
 * between calls. Most statements bind the node number as DeferredUtils.getNodeNo() when
 * DeferredConstants.isNodeStatus is true and 0 otherwise, so a single shared status row per
 * deferred id is used when node status is off. The exec status and history writers lock a row with
 * SELECT FOR UPDATE and then update or insert inside one manual transaction, picking the SQL by
 * DeferredConstants.databaseType. Failures are logged and wrapped in IllegalStateException, except
 * in the list query and the history writer, which only log.
 */
package bxm.deferred.processor;

import bxm.common.util.StringUtils;
import bxm.deferred.data.DeferredMainInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.db.vender.DatabaseType;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deferred DataBase Main Processor 의 기본 구현 클래스.
 */
public class DefaultDeferredDBMainProcessor implements IDeferredDBMainProcessor {

	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredDBMainProcessor.class);
	
	/**
	 * 해당 WAS 서버에 해당하는 Deferred Main 만 처리
	 */
	private static String SELECT_DEFERRED_MAIN_LIST = " SELECT MAIN.DEFERRED_ID, MAIN.DOMAIN_ID, MAIN.TRX_CD, MAIN.BXM_APP_ID, MAIN.SVC_NM, MAIN.OP_NM, MAIN.USE_YN "
			+ " , MAIN.ERR_STOP_YN, MAIN.ERR_SKIP_YN, MAIN.EXEC_INTERVAL_SEC, MAIN.DELAY_INTERVAL_SEC, MAIN.FETCH_CNT, MAIN.PARLL_EXEC_CNT, MAIN.START_TYPE_CD "
			+ " , MAIN.TARGET_TABLE_NM, MAIN.DAY_TABLE_YN, MAIN.TARGET_COLUMN_NM "
			+ " , MAIN.TARGET_STD_DT_NM, MAIN.NODE_EXEC_YN "
			+ " , MAIN.DEFERRED_TRAN_CD "
			+ " , MAIN.SVC_PROC_CD "
			+ " , MAIN.TABLE_READER_BEAN_NM "
			+ " , MAIN.TABLE_NUMBERING_USE_YN, MAIN.TABLE_NUMBERING_BXM_APP_ID, MAIN.TABLE_NUMBERING_BEAN_NM "
			+ " , MAIN.ERR_REPROC_CNT, MAIN.REPROC_ABLE_ERR_CD "
			+ " , STTS.BIZ_DT, STTS.DEFERRED_MAIN_STATUS_CD "
			+ " FROM BXM_DEFERRED_MAIN MAIN LEFT OUTER JOIN "
			+ " (SELECT * FROM BXM_DEFERRED_STATUS WHERE NODE_NO = ? ) STTS ON MAIN.DEFERRED_ID = STTS.DEFERRED_ID "	
			+ " AND MAIN.domain_id = STTS.domain_id "
			+ " WHERE MAIN.USE_YN = 'Y' "
		;
	
	/**
	 * Appended after the base query's WHERE MAIN.USE_YN = 'Y', so it adds a second condition; the
	 * base query's only placeholder is the NODE_NO inside the status subquery, which must
	 * therefore be bound first.
	 */
	private static String WHERE_DEFERRED_MAIN = " AND MAIN.DEFERRED_ID = ? ";
		

	/**
	 * Has no NODE_NO condition, so it changes the row of every node for the given deferred id and
	 * business date; callers append WHERE_DOMAIN_ID, making the domain the fourth placeholder.
	 */
	private static String UPDATE_OTHER_NODE_MAIN_STATUS = " UPDATE BXM_DEFERRED_STATUS " + 
		 " SET OTHER_NODE_MAIN_STATUS_CD = ? " +
		 " WHERE DEFERRED_ID = ? " + 
		 " AND BIZ_DT = ? " ;
	
	/**
	 * Placeholders run BIZ_DT, MODIFY_DTTM, DEFERRED_ID, NODE_NO, and the domain becomes the fifth
	 * once WHERE_DOMAIN_ID is appended.
	 */
	private static final String UPDATE_DEFERRED_MAIN_BIZ_DATE = " UPDATE BXM_DEFERRED_STATUS SET BIZ_DT = ? , MODIFY_DTTM = ? WHERE DEFERRED_ID = ? AND NODE_NO = ? " ;					      
	
	/**
	 * Creates the per-node status row with no DEFERRED_MAIN_STATUS_CD, so the status code stays as
	 * the table's default until the exec status is written.
	 */
	private static final String INSERT_DEFERRED_MAIN_BIZ_DATE_SQL = " INSERT INTO BXM_DEFERRED_STATUS " 
	                                                     +	" ( DEFERRED_ID, BIZ_DT, MODIFY_DTTM, NODE_NO, DOMAIN_ID ) " 
						                                 +  " VALUES ( ?, ?, ?, ?, ? ) ";

	/**
	 * Used only after the locking select in modifyDeferredMainExecStatus; the domain is appended
	 * as the fifth placeholder.
	 */
	private static final String UPDATE_DEFERRED_MAIN_EXEC_STATUS = " UPDATE BXM_DEFERRED_STATUS " 
			+	" SET DEFERRED_MAIN_STATUS_CD = ? , MODIFY_DTTM = ? WHERE DEFERRED_ID = ? AND NODE_NO = ?";
	
	/**
	 * Always appended as the last condition, so its placeholder is bound after all the others.
	 */
	private static final String WHERE_DOMAIN_ID = " AND DOMAIN_ID = ? ";
	/**
	 * Because STTS.DOMAIN_ID is tested in WHERE rather than in the join, a main with no status row
	 * for the node yields no row, and the single-id lookup then returns null.
	 */
	private static final String WHERE_MAIN_STTS_DOMAIN_ID = " AND MAIN.DOMAIN_ID = ? AND STTS.DOMAIN_ID = ? ";
	/**
	 * FOR UPDATE WAIT 3 makes Oracle give up with an error after three seconds if another session
	 * holds the row lock, instead of blocking indefinitely.
	 */
	private static final String SELECT_DEFERRED_MAIN_EXEC_STATUS_ORACLE = 
			" SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS "
					+ " WHERE DEFERRED_ID = ? AND NODE_NO = ? "+ WHERE_DOMAIN_ID + " FOR UPDATE WAIT 3 ";
	/**
	 * Plain FOR UPDATE, so MySQL waits up to its own lock wait timeout; the lock lasts until the
	 * caller commits or rolls back.
	 */
	private static final String SELECT_DEFERRED_MAIN_EXEC_STATUS_MYSQL =
			" SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS "
					+ " WHERE DEFERRED_ID = ? AND NODE_NO = ? "+ WHERE_DOMAIN_ID + " FOR UPDATE ";
	

	
	// BXM_DEFERRED_EXEC를 모두 4(부정상 종료) 처리 
	private static final String INIT_DEFERRED_SQL = " UPDATE BXM_DEFERRED_EXEC "
			+ " SET DEFERRED_STATUS_CD = 4 "
			+ " WHERE DEFERRED_STATUS_CD = '1' AND NODE_NO = ?" ; 
		
	/**
	 * Placeholders bind in order: new status, modify time, deferred id, deferred id again for the
	 * subquery, business date, the error exec status, node number. The count subquery has no node
	 * filter, so an error exec row from any node blocks the update.
	 */
	private static final String UPDATE_BXM_DEFERRED_MAIN_STATUS_RUNERR_COMPLETE = " UPDATE BXM_DEFERRED_STATUS SET " 
			+	" DEFERRED_MAIN_STATUS_CD = ? , MODIFY_DTTM = ? "
			+  " WHERE DEFERRED_ID = ? " 
		    +  " AND ( SELECT COUNT(*) "
		    +	" FROM BXM_DEFERRED_EXEC "
		    +	" WHERE DEFERRED_ID = ? "
		    +	" AND BIZ_DT = ? AND DEFERRED_STATUS_CD = ? ) = 0 " // 실행 오류 종료 카운터 
		    + " AND NODE_NO = ? "
		;
	
	/* 
	 * BXM_DEFERRED_STATUS_HIST의 MAIN STATUS(DEFERRED_MAIN_STATUS_CD)값을
	 * MODIFY_DTTM(시퀀스값), DEFERRED_ID, NODE_NO, PARLL_PROC_SEQ로 업데이트 or 신규삽입
	 */
	private static final String INSERT_DEFERRED_MAIN_STATUS_HIST_SQL = " INSERT INTO BXM_DEFERRED_STATUS_HIST "
			+	" (	MODIFY_DTTM, DEFERRED_ID, NODE_NO, PARLL_PROC_SEQ, BIZ_DT, DEFERRED_MAIN_STATUS_CD, DOMAIN_ID ) "
			+  " VALUES ( ?, ?, ?, ?, ?, ?, ? ) " ;
	
	/**
	 * Locks the single history row keyed by time, id, node, parallel sequence and domain, waiting
	 * at most three seconds on Oracle.
	 */
	private static final String SELECT_DEFERRED_MAIN_STATUS_HIST_ORACLE_SQL =  " SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS_HIST "
			+ " WHERE MODIFY_DTTM = ? AND DEFERRED_ID = ? AND NODE_NO = ? AND PARLL_PROC_SEQ = ? AND DOMAIN_ID = ?"+
			 " FOR UPDATE WAIT 3";	
	
	/**
	 * Same key and lock as the Oracle form, without a wait limit.
	 */
	private static final String SELECT_DEFERRED_MAIN_STATUS_HIST_MYSQL_SQL =  " SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS_HIST "
			+ " WHERE MODIFY_DTTM = ? AND DEFERRED_ID = ? AND NODE_NO = ? AND PARLL_PROC_SEQ = ? AND DOMAIN_ID = ?"+
			 " FOR UPDATE";
	
	/**
	 * The domain condition is appended by the caller, so DOMAIN_ID becomes the sixth placeholder.
	 */
	private static final String UPDATE_DEFERRED_MAIN_STATUS_HIST_SQL = " UPDATE BXM_DEFERRED_STATUS_HIST " 
	 + " SET DEFERRED_MAIN_STATUS_CD = ? "
	 + " WHERE MODIFY_DTTM = ? AND DEFERRED_ID = ? "
	 + " AND NODE_NO = ? AND PARLL_PROC_SEQ = ? " ;
	
	

	/**
	 * Returns null rather than an empty list when no row matches, because the list is created only
	 * on the first row. On any failure it logs and returns whatever was collected so far, which is
	 * null or a partial list, without throwing.
	 */
	@Override
	public List<IDeferredMainInfo> getDeferredMainInfo() {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		List<IDeferredMainInfo> deferredMainInfos = null;
		String sql = "";
		
		try {
			sql = SELECT_DEFERRED_MAIN_LIST;
			
			conn = DeferredUtils.getConnection();
			pstmt = conn.prepareStatement(sql);

			// The node number bound here selects which node's status row the left join attaches; 0
			// is the shared row when node status is off.
			if( DeferredConstants.isNodeStatus ) {
				pstmt.setInt(1, DeferredUtils.getNodeNo());				
			} else {
				pstmt.setInt(1, 0);
			}
			
			rset = pstmt.executeQuery();
			while (rset.next()) {
				// Column reads are positional: each ++ix must match the SELECT column order, so
				// adding or moving a column in the query means changing this block and the one in
				// the single-id lookup in step.
				int ix = 0;
				if (deferredMainInfos == null) {
					deferredMainInfos = new ArrayList<IDeferredMainInfo>();
				}
				DeferredMainInfo deferredMainInfo = new DeferredMainInfo();
				deferredMainInfo.setDeferredId(rset.getString(++ix));
				deferredMainInfo.setDomainId(rset.getString(++ix));
				deferredMainInfo.setTrxCd(rset.getString(++ix));
				deferredMainInfo.setBxmAppId(rset.getString(++ix));
				deferredMainInfo.setSvcNm(rset.getString(++ix));
				deferredMainInfo.setOpNm(rset.getString(++ix));
				// USE_YN and the other flag columns hold Y/N text and are converted to booleans by
				// DeferredUtils.parseBooleanYN.
				deferredMainInfo.setUseYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setErrStopYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setErrSkipYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setExecIntervalSec(rset.getInt(++ix));
				deferredMainInfo.setDelayIntervalSec(rset.getInt(++ix));
				deferredMainInfo.setFetchCnt(rset.getInt(++ix));
				deferredMainInfo.setParllExecCnt(rset.getInt(++ix));
				deferredMainInfo.setStartTypeCd(rset.getString(++ix));
				deferredMainInfo.setTargetTableNm(rset.getString(++ix));
				deferredMainInfo.setDayTableYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setTargetColumnNm(rset.getString(++ix));
				deferredMainInfo.setTargetStdDtNm(rset.getString(++ix));
				deferredMainInfo.setNodeExecYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setDeferredTranCd(rset.getString(++ix));
				deferredMainInfo.setSvcProcCd(rset.getString(++ix));
				deferredMainInfo.setTableReaderBeanNm(rset.getString(++ix));
				deferredMainInfo.setTableNumberingUseYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setTableNumberingBxmAppId(rset.getString(++ix));
				deferredMainInfo.setTableNumberingBeanNm(rset.getString(++ix));
				
				// JDBC getInt returns 0 for SQL NULL, so a null count is stored as 0; only a
				// negative value is replaced. For example -1 becomes DEFAULT_ERROR_REPROC_COUNT,
				// while 3 stays 3.
				int errReprocCnt = rset.getInt(++ix);
				if (errReprocCnt < 0) {
					deferredMainInfo.setErrRepocCnt(DeferredConstants.DEFAULT_ERROR_REPROC_COUNT);
				} else {
					deferredMainInfo.setErrRepocCnt(errReprocCnt);
				}
				
				deferredMainInfo.setReprocAbleErrCd(rset.getString(++ix));
				// Through the left outer join, BIZ_DT and the status code are null when this node
				// has no status row yet.
				deferredMainInfo.setBizDt(rset.getString(++ix));
				deferredMainInfo.setDeferredStatusCd(rset.getString(++ix));
				
				// Stores the same node number that was bound to the query, so later writes with
				// this object target the same status row.
				if( DeferredConstants.isNodeStatus ) {
					deferredMainInfo.setNodeNo(DeferredUtils.getNodeNo());					
				} else {
					deferredMainInfo.setNodeNo(0);
				}
				deferredMainInfos.add(deferredMainInfo);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rset);
		}
		return deferredMainInfos;
	}

	/**
	 * Returns null when no row matches and throws IllegalStateException on any database failure,
	 * unlike the list query.
	 */
	@Override
	public IDeferredMainInfo getDeferredMainInfo( String deferredId, String domainId ) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		DeferredMainInfo deferredMainInfo = null;
		
		try {
			conn = DeferredUtils.getConnection();
			
			pstmt = conn.prepareStatement( SELECT_DEFERRED_MAIN_LIST + WHERE_DEFERRED_MAIN + WHERE_MAIN_STTS_DOMAIN_ID );
			// Bind order: node number for the status subquery, deferred id, then the domain twice
			// for MAIN and STTS.
			int iy = 0;
			if( DeferredConstants.isNodeStatus ) {
				pstmt.setInt(++iy, DeferredUtils.getNodeNo());
			} else {
				pstmt.setInt(++iy, 0);
			}
			pstmt.setString(++iy, deferredId);
			pstmt.setString(++iy, domainId);
			pstmt.setString(++iy, domainId);
			
			rset = pstmt.executeQuery();
			// Only the first row is mapped; any further rows are ignored.
			if (rset.next()) {
								
				int ix = 0;
				deferredMainInfo = new DeferredMainInfo();
				deferredMainInfo.setDeferredId(rset.getString(++ix));
				deferredMainInfo.setDomainId(rset.getString(++ix));
				deferredMainInfo.setTrxCd(rset.getString(++ix));
				deferredMainInfo.setBxmAppId(rset.getString(++ix));
				deferredMainInfo.setSvcNm(rset.getString(++ix));
				deferredMainInfo.setOpNm(rset.getString(++ix));
				deferredMainInfo.setUseYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setErrStopYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setErrSkipYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setExecIntervalSec(rset.getInt(++ix));
				deferredMainInfo.setDelayIntervalSec(rset.getInt(++ix));
				deferredMainInfo.setFetchCnt(rset.getInt(++ix));
				deferredMainInfo.setParllExecCnt(rset.getInt(++ix));
				deferredMainInfo.setStartTypeCd(rset.getString(++ix));
				deferredMainInfo.setTargetTableNm(rset.getString(++ix));
				deferredMainInfo.setDayTableYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setTargetColumnNm(rset.getString(++ix));
				deferredMainInfo.setTargetStdDtNm(rset.getString(++ix));
				deferredMainInfo.setNodeExecYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setDeferredTranCd(rset.getString(++ix));
				deferredMainInfo.setSvcProcCd(rset.getString(++ix));
				deferredMainInfo.setTableReaderBeanNm(rset.getString(++ix));
				deferredMainInfo.setTableNumberingUseYn(DeferredUtils.parseBooleanYN(rset.getString(++ix)));
				deferredMainInfo.setTableNumberingBxmAppId(rset.getString(++ix));
				deferredMainInfo.setTableNumberingBeanNm(rset.getString(++ix));
				
				// Same rule as the list query: a negative count falls back to
				// DEFAULT_ERROR_REPROC_COUNT.
				int errReprocCnt = rset.getInt(++ix);
				if (errReprocCnt < 0) {
					deferredMainInfo.setErrRepocCnt(DeferredConstants.DEFAULT_ERROR_REPROC_COUNT);
				} else {
					deferredMainInfo.setErrRepocCnt(errReprocCnt);
				}
				
				deferredMainInfo.setReprocAbleErrCd(rset.getString(++ix));
				deferredMainInfo.setBizDt(rset.getString(++ix));
				deferredMainInfo.setDeferredStatusCd(rset.getString(++ix));
				
				if (DeferredConstants.isNodeStatus) {
					deferredMainInfo.setNodeNo(DeferredUtils.getNodeNo());
				} else {
					deferredMainInfo.setNodeNo(0);
				}
			    
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rset);
		}
		return deferredMainInfo;
	}
	
	/**
	 * Returns the number of rows changed; 0 means this node and domain have no status row yet, and
	 * putDeferredMainBizDate is the insert that creates it.
	 */
	@Override
	public int modifyDeferredMainBizDate(IDeferredMainInfo  deferredMainInfo) {
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			
			conn = DeferredUtils.getConnection();
			
			pstmt = conn.prepareStatement(UPDATE_DEFERRED_MAIN_BIZ_DATE + WHERE_DOMAIN_ID);
			pstmt.setString(1, deferredMainInfo.getBizDt());
			pstmt.setString(2, deferredMainInfo.getModifyDttm());
			pstmt.setString(3, deferredMainInfo.getDeferredId());
			if( DeferredConstants.isNodeStatus ) {
				pstmt.setInt(4, DeferredUtils.getNodeNo());
			} else {
				pstmt.setInt(4, 0);
			}
			pstmt.setString(5, deferredMainInfo.getDomainId());
			result = pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);
		}
		return result;
		
	}
	
	/**
	 * Inserts the status row with the business date and modify time, returning the insert count;
	 * any failure, such as an existing row rejected by the table, is rethrown as
	 * IllegalStateException.
	 */
	@Override
	public int  putDeferredMainBizDate(IDeferredMainInfo deferredMainInfo) {
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			
			conn = DeferredUtils.getConnection();
			
			pstmt = conn.prepareStatement( INSERT_DEFERRED_MAIN_BIZ_DATE_SQL );
			pstmt.setString(1, deferredMainInfo.getDeferredId() );
			pstmt.setString(2, deferredMainInfo.getBizDt() );
			pstmt.setString(3, deferredMainInfo.getModifyDttm() );
			if( DeferredConstants.isNodeStatus ) {
				pstmt.setInt(4, DeferredUtils.getNodeNo());
			} else {
				pstmt.setInt(4, 0);
			}
			pstmt.setString(5, deferredMainInfo.getDomainId() );
			result = pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);
		}
		return result;
		
	}
	
	/**
	 * Returns 0 when no status row exists or the stored status already equals the requested one,
	 * and 1 when it was changed. For example, stored "2" with requested "2" skips the update,
	 * while a null or blank stored status is always overwritten.
	 */
	@Override
	public int modifyDeferredMainExecStatus(IDeferredMainInfo  deferredMainInfo) {
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		/* 
		 * 입력받은 상태와 다를때만 업데이트하기 위해 현재 상태를 조회한 후 업데이트.
		 */
		String sql;
		
		try {
			// db별 Select 쿼리 처리
			if (DatabaseType.ORACLE == DeferredConstants.databaseType) {
				sql = SELECT_DEFERRED_MAIN_EXEC_STATUS_ORACLE;
			} else if (DatabaseType.MYSQL == DeferredConstants.databaseType) {
				sql = SELECT_DEFERRED_MAIN_EXEC_STATUS_MYSQL;
			} else {
				throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
			}
			
			conn = DeferredUtils.getConnection();
			// Auto-commit is turned off so the FOR UPDATE lock taken by the select is held until
			// the update is committed, keeping the compare and the write atomic.
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, deferredMainInfo.getDeferredId());
			if( DeferredConstants.isNodeStatus ) {
				pstmt.setInt(2, DeferredUtils.getNodeNo());
			} else {
				pstmt.setInt(2, 0);
			}
			pstmt.setString(3, deferredMainInfo.getDomainId());
			
			rset = pstmt.executeQuery();
			if (rset.next()) {
				String status = rset.getString(1);
				boolean isUpdate = false;
				
				if (StringUtils.hasText(status)) {
					if (!status.equals(deferredMainInfo.getDeferredStatusCd())) {
						isUpdate = true;
					}
				} else {
					isUpdate = true;
				}
				
				if (isUpdate) {
					// Only the select statement is closed; the connection and its row lock carry
					// over into the update.
					DeferredUtils.closeDbConn(null, pstmt, null);
					
					pstmt = conn.prepareStatement(UPDATE_DEFERRED_MAIN_EXEC_STATUS + WHERE_DOMAIN_ID);
					pstmt.setString(1, deferredMainInfo.getDeferredStatusCd());
					pstmt.setString(2, deferredMainInfo.getModifyDttm());
					pstmt.setString(3, deferredMainInfo.getDeferredId());
					if( DeferredConstants.isNodeStatus ) {
						pstmt.setInt(4, DeferredUtils.getNodeNo());
					} else {
						pstmt.setInt(4, 0);
					}
					pstmt.setString(5, deferredMainInfo.getDomainId());
					result = pstmt.executeUpdate();
				}
			}
			
			// Commits even when no row was found, ending the transaction the select opened.
			conn.commit();
		} catch (Exception e) {
			// Rollback errors are ignored so that the original exception is the one logged and
			// rethrown.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ee) {
				
			}
			
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			// Restores auto-commit before the connection is closed, on both the success and the
			// failure path.
			try {
				if (conn != null) {
					conn.setAutoCommit(true);
				}
			} catch (Exception ee) {
				
			}
			
			DeferredUtils.closeDbConn(conn, pstmt, rset);
		}
		return result;
		
	}
	
	/**
	 * Marks this node's exec rows in status '1' as 4, returning how many rows changed.
	 */
	@Override
	public int initializeDeferred( ) {
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			
			conn = DeferredUtils.getConnection();
			
			pstmt = conn.prepareStatement( INIT_DEFERRED_SQL );
			// Uses DeferredUtils.getNodeNo() directly, without the isNodeStatus switch, so rows
			// stored under node 0 are not reset here.
			pstmt.setInt( 1, DeferredUtils.getNodeNo() );

			result = pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);
		}
		return result;
		
	}
	
	/**
	 * Sets the main status to MAIN_STATUS_PROCEEDING only when no exec row for the same id and
	 * business date has EXEC_STATUS_ERROR; it returns 0 when such a row exists. No domain
	 * condition is applied.
	 */
	@Override
	public int modifyDeferredMainStatusRunErrComplete( IDeferredMainInfo deferredMainInfo ){
		
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			
			conn = DeferredUtils.getConnection();
			pstmt = conn.prepareStatement(UPDATE_BXM_DEFERRED_MAIN_STATUS_RUNERR_COMPLETE);
			int ix = 0;
			// Values bind in placeholder order; the deferred id is bound twice, once for the outer
			// update and once for the count subquery.
			pstmt.setString(++ix, DeferredConstants.MAIN_STATUS_PROCEEDING );
			pstmt.setString(++ix, deferredMainInfo.getModifyDttm());
			pstmt.setString(++ix, deferredMainInfo.getDeferredId());
			pstmt.setString(++ix, deferredMainInfo.getDeferredId());
			pstmt.setString(++ix, deferredMainInfo.getBizDt());
			pstmt.setString(++ix, DeferredConstants.EXEC_STATUS_ERROR );
			if( DeferredConstants.isNodeStatus ) {
				pstmt.setInt(++ix, DeferredUtils.getNodeNo());
			} else {
				pstmt.setInt(++ix, 0);
			}
			
			result = pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);
		}
		
		return result;
		
		
	}
	
	/**
	 * BXM_DEFERRED_STATUS_HIST의 MAIN STATUS(DEFERRED_MAIN_STATUS_CD)값을
	 * MODIFY_DTTM(시퀀스값), DEFERRED_ID, NODE_NO, PARLL_PROC_SEQ로 업데이트 or 신규삽입
	 */
	@Override
	public int putDeferredStatusHistory(IDeferredMainInfo deferredMainInfo, int parllProcSeq) {
		// Returns the number of rows written: 1 for an insert or a changed status, and 0 when the
		// status is unchanged or an error occurred.
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = "";
		
		// Chosen before the try, so an unsupported database type throws IllegalStateException
		// straight to the caller, while database errors inside the try are only logged.
		if (DatabaseType.ORACLE == DeferredConstants.databaseType) {
			sql = SELECT_DEFERRED_MAIN_STATUS_HIST_ORACLE_SQL;
		} else if (DatabaseType.MYSQL == DeferredConstants.databaseType) {
			sql = SELECT_DEFERRED_MAIN_STATUS_HIST_MYSQL_SQL;
		} else {
			throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
		}
		
		try {
			conn = DeferredUtils.getConnection();
			conn.setAutoCommit(false);
			
			int ix = 0;
			// table history 존재 검색
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(++ix, deferredMainInfo.getModifyDttm());
			pstmt.setString(++ix, deferredMainInfo.getDeferredId());
			// History rows always use DeferredUtils.getNodeNo(), even when node status is off and
			// the status table uses node 0.
			pstmt.setInt(++ix, DeferredUtils.getNodeNo());
			pstmt.setInt(++ix, parllProcSeq);
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			rset = pstmt.executeQuery();

			// 테이블 히스토리 존재
			if (rset.next()) {
				String status = rset.getString(1);
				
				// 조회한 status값과 입력된 status값이 다를때만 history 갱신
				if (StringUtils.hasText(status) && !status.equals(deferredMainInfo.getDeferredStatusCd())) {
					ix = 0;
					
					DeferredUtils.closeDbConn(null, pstmt, null);
					
					pstmt = conn.prepareStatement(UPDATE_DEFERRED_MAIN_STATUS_HIST_SQL + WHERE_DOMAIN_ID);
					pstmt.setString(++ix, deferredMainInfo.getDeferredStatusCd());
					pstmt.setString(++ix, deferredMainInfo.getModifyDttm());
					pstmt.setString(++ix, deferredMainInfo.getDeferredId());
					pstmt.setInt(++ix, DeferredUtils.getNodeNo());
					pstmt.setInt(++ix, parllProcSeq);
					pstmt.setString(++ix, deferredMainInfo.getDomainId());
					result = pstmt.executeUpdate();
				}
			// 테이블 히스토리가 미존재
			} else {
				ix = 0;
				
				// Closes the select statement but keeps the connection, so the insert runs in the
				// same transaction as the lookup.
				DeferredUtils.closeDbConn(null, pstmt, null);
				
				pstmt = conn.prepareStatement(INSERT_DEFERRED_MAIN_STATUS_HIST_SQL);
				pstmt.setString(++ix, deferredMainInfo.getModifyDttm() );
				pstmt.setString(++ix, deferredMainInfo.getDeferredId() );
				pstmt.setInt(++ix, DeferredUtils.getNodeNo());
				pstmt.setInt(++ix, parllProcSeq);
				pstmt.setString(++ix, deferredMainInfo.getBizDt() );
				pstmt.setString(++ix, deferredMainInfo.getDeferredStatusCd() );
				pstmt.setString(++ix, deferredMainInfo.getDomainId());
				result = pstmt.executeUpdate();
			}
			
			conn.commit();
		} catch (Exception e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ee) {
			}
			
			// The error is logged with the deferred info and parallel sequence but not rethrown,
			// so the caller sees only a result of 0.
			logger.error("Deferred status history insert error. DeferredMain : {}, parllProcSeq : {}", deferredMainInfo, parllProcSeq);
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					conn.setAutoCommit(true);
				}
			} catch (Exception ee) {
			}
			DeferredUtils.closeDbConn(conn, pstmt, rset);
		}
		return result;
	}

	/**
	 * Writes the other-node status code onto every node's status row for the deferred id, business
	 * date and domain, and returns how many rows were changed.
	 */
	@Override
	public int modifyDeferredAllOtherNodeMainStatusCd( IDeferredMainInfo deferredMainInfo ) {
		
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {            		
			
			conn = DeferredUtils.getConnection();
			
			pstmt = conn.prepareStatement( UPDATE_OTHER_NODE_MAIN_STATUS + WHERE_DOMAIN_ID );
			int ix = 0;
			pstmt.setString( ++ix, deferredMainInfo.getOtherNodeMainStatusCd());
			pstmt.setString( ++ix, deferredMainInfo.getDeferredId());
			pstmt.setString( ++ix, deferredMainInfo.getBizDt());
			pstmt.setString( ++ix, deferredMainInfo.getDomainId());
			
			result = pstmt.executeUpdate();
			
		} catch (Exception e) {
			logger.error( e.getMessage() ,e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn,pstmt,null);
		}
		
		return result;
	}

}
