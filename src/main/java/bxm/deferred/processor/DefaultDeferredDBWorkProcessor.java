/*
 * Reads and writes per-node progress rows of deferred work in BXM_DEFERRED_WORK and their
 * statistics rows in BXM_DEFERRED_WORK_STATUS over plain JDBC. Each method gets a connection from
 * DeferredUtils, binds parameters by position and runs one statement. It releases its resources in
 * a finally block, and logs each failure and rethrows it as an IllegalStateException. Rows are
 * keyed by deferred id, business date, node number and domain id. The node number is
 * DeferredUtils.getNodeNo() when the main info asks for per-node execution, and 0 otherwise.
 * loadDeferredWork combines a lookup with an insert of a zeroed row, so callers always get a row
 * they can update afterwards.
 */
package bxm.deferred.processor;

import bxm.deferred.data.DeferredWorkInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.data.IDeferredWorkStatusInfo;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state in fields, only the static logger and SQL constants. Each call opens and
 * closes its own JDBC resources unless a connection is passed in.
 */
public class DefaultDeferredDBWorkProcessor implements IDeferredDBWorkProcessor {
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredDBWorkProcessor.class);
	
	//완료처리 여부 확인
	private static final String SELECT_DEFERRED_WORK_COUNT_SQL = " SELECT COUNT(*) " +
			" FROM BXM_DEFERRED_WORK " + 
			" WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND END_YN = 'N' ";		
	/**
	 * Appended to statements whose SQL ends in a WHERE clause, adding one trailing placeholder.
	 * For those statements the domain id is therefore always bound as the last parameter.
	 */
	private static final String WHERE_DOMAIN_ID = " AND DOMAIN_ID = ? ";
	
	//대기처리 정보 조회SQL
	private static final String SELECT_DEFERRED_WORK_SQL = " SELECT START_SEQ, END_SEQ, END_YN " +
			" FROM BXM_DEFERRED_WORK " + 
			" WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? ";
	//대기처리 정보 등록
	private static final String INSERT_DEFERRED_WORK_SQL = "INSERT INTO BXM_DEFERRED_WORK " + 
			" ( DEFERRED_ID, BIZ_DT, NODE_NO, START_SEQ, END_SEQ, END_YN, MODIFY_DTTM, DOMAIN_ID ) " +
			"VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ) ";
	//대기처리 실행 정보 변경
	private static final String UPDATE_DEFERRED_WORK_SQL = "UPDATE BXM_DEFERRED_WORK SET " +
			" START_SEQ = ? , END_SEQ = ? , MODIFY_DTTM = ? " +
			"WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? ";
	//대기처리 실행 완료 변경
	private static final String UPDATE_DEFERRED_WORK_END_SQL = "UPDATE BXM_DEFERRED_WORK SET " +
			" END_YN = ? , MODIFY_DTTM = ? " +
			"WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? ";	
	
	//완료처리 여부 확인
	public boolean isCompletedDeferredWork(IDeferredMainInfo deferredMainInfo) {
		// Stays false when the count query returns no row; only a count of exactly zero marks
		// completion.
		boolean isResult = false;

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = DeferredUtils.getConnection();
			
			// The count filters on deferred id, business date and END_YN = 'N' but not on node
			// number. The work counts as complete only when no node row in the domain is still
			// open for that date. Example: rows with END_YN 'Y' and 'N' give a count of 1 and a
			// result of false. With no rows at all the count is 0 and the result is true.
			pstmt = conn.prepareStatement(SELECT_DEFERRED_WORK_COUNT_SQL + WHERE_DOMAIN_ID);
			pstmt.setString(1, deferredMainInfo.getDeferredId());
			pstmt.setString(2, deferredMainInfo.getBizDt());
			pstmt.setString(3, deferredMainInfo.getDomainId());	
			rs = pstmt.executeQuery();
			if(rs.next()) {
				int count = rs.getInt(1);
				if(count == 0) {
					isResult = true;
				}
			}			
		} catch (Exception e) {					
			logger.error(e.getMessage(), e);
			// The cause is kept inside the unchecked exception, so callers receive database errors
			// without handling a checked SQLException.
			throw new IllegalStateException(e);
		} finally {
			// Runs on success and on failure, releasing the connection, statement and result set
			// obtained above.
			DeferredUtils.closeDbConn(conn, pstmt, rs);						
		}			
		
		return isResult;
	}	
	
	//대기처리 정보 조회SQL - 조회하지 않았을 경우는 insert 수행함
	public IDeferredWorkInfo loadDeferredWork(IDeferredMainInfo deferredMainInfo) {
		// Returns the stored row when one exists. Otherwise it builds a fresh row with start and
		// end sequence 0 and END_YN false, inserts it, and returns that in-memory object.
		IDeferredWorkInfo iDeferredWorkInfo = getDeferredWork(deferredMainInfo);
		if(iDeferredWorkInfo == null) {
			iDeferredWorkInfo = new DeferredWorkInfo();
			iDeferredWorkInfo.setDeferredId(deferredMainInfo.getDeferredId());
			iDeferredWorkInfo.setBizDt(deferredMainInfo.getBizDt());
			// Derives the node number exactly as getDeferredWork does; otherwise the inserted row
			// would not be found by the next lookup.
			if(deferredMainInfo.isNodeExecYn()) {
				iDeferredWorkInfo.setNodeNo(DeferredUtils.getNodeNo());
			} else {
				iDeferredWorkInfo.setNodeNo(0);
			}
			iDeferredWorkInfo.setStartSeq(0L);
			iDeferredWorkInfo.setEndSeq(0L);
			iDeferredWorkInfo.setEndYn(false);
			// The affected-row count is discarded. A failing insert surfaces as an
			// IllegalStateException from putDeferredWork rather than as a null return.
			putDeferredWork(deferredMainInfo, iDeferredWorkInfo);
		}
		
		return iDeferredWorkInfo;
	}	

	//대기처리 정보 가져오기
	public IDeferredWorkInfo getDeferredWork(IDeferredMainInfo deferredMainInfo) {
		IDeferredWorkInfo deferredWorkInfo = null;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = DeferredUtils.getConnection();
			
			pstmt = conn.prepareStatement(SELECT_DEFERRED_WORK_SQL + WHERE_DOMAIN_ID);
			
			pstmt.setString(1, deferredMainInfo.getDeferredId());
			pstmt.setString(2, deferredMainInfo.getBizDt());
			// Per-node execution reads this node's own row; otherwise the shared row stored under
			// node 0 is used.
			int nodeNo = 0;
			if(deferredMainInfo.isNodeExecYn()) {
				nodeNo = DeferredUtils.getNodeNo();
			}
			pstmt.setInt(3, nodeNo);
			pstmt.setString(4, deferredMainInfo.getDomainId());
			rs = pstmt.executeQuery();
			// Only the first matching row is read. When none matches, the method returns null,
			// which loadDeferredWork takes as the cue to insert.
			if(rs.next()) {
				int ix = 0;
				deferredWorkInfo = new DeferredWorkInfo();
				deferredWorkInfo.setDeferredId(deferredMainInfo.getDeferredId());
				deferredWorkInfo.setBizDt(deferredMainInfo.getBizDt());
				deferredWorkInfo.setNodeNo(nodeNo);
				// Columns are read in SELECT order: 1 is START_SEQ, 2 is END_SEQ and 3 is END_YN,
				// with the Y/N flag turned into a boolean.
				deferredWorkInfo.setStartSeq(rs.getLong(++ix));
				deferredWorkInfo.setEndSeq(rs.getLong(++ix));
				deferredWorkInfo.setEndYn(DeferredUtils.parseBooleanYN(rs.getString(++ix)));				
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);		
		}
		
		return deferredWorkInfo;
	}
	
	//대기처리 정보 등록
	public int putDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		int result = 0;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {			
			int ix = 0;
			
			conn = DeferredUtils.getConnection();
	
			//등록
			pstmt = conn.prepareStatement(INSERT_DEFERRED_WORK_SQL);			
			// Values are bound in the column order of INSERT_DEFERRED_WORK_SQL. DOMAIN_ID is a
			// listed column here rather than the appended clause, so it is the eighth value.
			pstmt.setString(++ix, deferredWorkInfo.getDeferredId());
			pstmt.setString(++ix, deferredWorkInfo.getBizDt());
			pstmt.setInt(++ix, deferredWorkInfo.getNodeNo());
			pstmt.setLong(++ix, deferredWorkInfo.getStartSeq());
			pstmt.setLong(++ix, deferredWorkInfo.getEndSeq());
			// The boolean is stored as a Y/N string, which the END_YN = 'N' test in the completion
			// count relies on.
			pstmt.setString(++ix, DeferredUtils.parseStringYN(deferredWorkInfo.isEndYn()));
			pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			// Returns the number of inserted rows reported by the driver, 1 for this single-row
			// VALUES insert.
			result = pstmt.executeUpdate();			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);			
		}
		
		return result;
	}
		
	//대기처리 실행 정보 변경
	public int modifyDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		// Delegates with a null connection, so the three-argument form opens and closes its own
		// connection.
		return modifyDeferredWork(deferredMainInfo, deferredWorkInfo, null); 
	}
	//대기처리 실행 정보 변경 - 전달받은 연결이 있으면 그 연결을 사용하고 닫지 않음
	public int modifyDeferredWork(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo, Connection lockConn) {
		int result = 0;

		Connection conn = null;
		PreparedStatement pstmt = null;
		
		// Records whether this method owns the connection; only an owned connection is closed in
		// finally.
		boolean isConnection = false;		
		
		try {
			int ix = 0;
			if(lockConn == null) {
				isConnection = true;
				conn = DeferredUtils.getConnection();
			} else {
				// A caller-supplied connection is used as is, so the update runs in the caller's
				// session on that connection.
				conn = lockConn;
			}
			
			//수정
			pstmt = conn.prepareStatement(UPDATE_DEFERRED_WORK_SQL + WHERE_DOMAIN_ID);			
			// SET values come first (start seq, end seq, time), then the WHERE keys from the work
			// info, and last the domain id from the main info: seven placeholders in all.
			pstmt.setLong(++ix, deferredWorkInfo.getStartSeq());
			pstmt.setLong(++ix, deferredWorkInfo.getEndSeq());
			pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());
			pstmt.setString(++ix, deferredWorkInfo.getDeferredId());
			pstmt.setString(++ix, deferredWorkInfo.getBizDt());
			pstmt.setInt(++ix, deferredWorkInfo.getNodeNo());
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			// Returns the number of rows updated. A result of 0 means no row matched the keys, and
			// it is not treated as an error.
			result = pstmt.executeUpdate();			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			if(isConnection) {
				DeferredUtils.closeDbConn(conn, pstmt, null);		
			} else {
				// Only the statement is closed here, leaving the passed-in connection open for its
				// owner.
				DeferredUtils.closeDbConn(null, pstmt, null);					
			}
		}					
		
		return result;
	}
	
	//대기처리 실행 완료 변경
	public int modifyDeferredWorkEnd(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {		
		int result = 0;

		Connection conn = null;
		PreparedStatement pstmt = null;	
		
		try {		
			int ix = 0;
			
			conn = DeferredUtils.getConnection();
			
			//수정
			pstmt = conn.prepareStatement(UPDATE_DEFERRED_WORK_END_SQL + WHERE_DOMAIN_ID);			
			// Only END_YN and the modification time change; the sequence range stays as last
			// written by modifyDeferredWork.
			pstmt.setString(++ix, DeferredUtils.parseStringYN(deferredWorkInfo.isEndYn()));
			pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());
			pstmt.setString(++ix, deferredWorkInfo.getDeferredId());
			pstmt.setString(++ix, deferredWorkInfo.getBizDt());
			pstmt.setInt(++ix, deferredWorkInfo.getNodeNo());				
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			result = pstmt.executeUpdate();						 						
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);		
		}								
		
		return result;
	}
	
	////대기처리 실행 통계 정보 존재 여부 확인
	private static final String SELECT_DEFERRED_WORK_STATUS_SQL = " SELECT COUNT(*) as cnt " +
			" FROM BXM_DEFERRED_WORK_STATUS " + 
			" WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? ";		
	/**
	 * Keys come from the status info rather than the main info, except for the domain id. Returns
	 * true when at least one status row matches.
	 */
	public boolean getDeferredWorkStatusExist(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean isExist = false;
		
		try {
			int ix = 0;
			
			conn = DeferredUtils.getConnection();
		
			pstmt = conn.prepareStatement(SELECT_DEFERRED_WORK_STATUS_SQL + WHERE_DOMAIN_ID);
			pstmt.setString(++ix, deferredWorkStatusInfo.getDeferredId());
			pstmt.setString(++ix, deferredWorkStatusInfo.getBizDt());
			pstmt.setInt(++ix, deferredWorkStatusInfo.getNodeNo());
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			rs = pstmt.executeQuery();
			
			logger.error("#### Deferred Id : {}, Biz Dt : {}, Node No : {}", deferredWorkStatusInfo.getDeferredId(), deferredWorkStatusInfo.getBizDt(), deferredWorkStatusInfo.getNodeNo());
			
			// A COUNT query yields one row, so the false default survives only for a count of 0. A
			// count of 2 or more still returns true.
			if(rs.next()) {
				ix = 0;
				int count = rs.getInt(++ix);
				logger.info("### count : {}", count);
				if(count > 0) {
					isExist = true;
				}
			}				
		} catch (Exception e) {
			// The keys are logged with the message so the failing status row can be identified.
			// The exception is passed last so that its stack trace is logged.
			logger.error("{}, Deferred Id : {}, Biz Dt : {}, Node No : {}", e.getMessage(), deferredWorkStatusInfo.getDeferredId(), deferredWorkStatusInfo.getBizDt(), deferredWorkStatusInfo.getNodeNo(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);					
		}
		
		return isExist;		
	}	
	
	////대기처리 실행 통계 정보 등록
	private static final String INSERT_DEFERRED_WORK_STATUS_SQL = " INSERT INTO BXM_DEFERRED_WORK_STATUS " + 
			" ( DEFERRED_ID, BIZ_DT, NODE_NO, LAST_SEQ, INCMPL_NUMBERING_CNT, INCMPL_DATA_CNT, MODIFY_DTTM, DOMAIN_ID ) " +
			" VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ) ";
	/**
	 * Inserts one statistics row under the status info's keys, holding the last sequence and the
	 * two incomplete counts. The domain id is bound as the eighth value.
	 */
	public int putDeferredWorkStatus(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo) {
		int result = 0;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {			
			int ix = 0;
			
			conn = DeferredUtils.getConnection();
	
			//등록
			pstmt = conn.prepareStatement(INSERT_DEFERRED_WORK_STATUS_SQL);			
			pstmt.setString(++ix, deferredWorkStatusInfo.getDeferredId());
			pstmt.setString(++ix, deferredWorkStatusInfo.getBizDt());
			pstmt.setInt(++ix, deferredWorkStatusInfo.getNodeNo());
			pstmt.setLong(++ix, deferredWorkStatusInfo.getLastSeq());
			pstmt.setLong(++ix, deferredWorkStatusInfo.getIncmplNumberingCnt());
			pstmt.setLong(++ix, deferredWorkStatusInfo.getIncmplDataCnt());
			pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			result = pstmt.executeUpdate();			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);			
		}
		
		return result;		
	}
	
	////대기처리 실행 통계 정보 변경
	private static final String UPDATE_DEFERRED_WORK_STATUS_SQL = "UPDATE BXM_DEFERRED_WORK_STATUS SET " +
			" LAST_SEQ = ? , INCMPL_NUMBERING_CNT = ? , INCMPL_DATA_CNT = ? , MODIFY_DTTM = ? " + 
			" WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? ";
	/**
	 * Overwrites the last sequence and both incomplete counts of the matching status row, with the
	 * domain id bound last after the three keys. Returns 0 when no such row exists yet.
	 */
	public int modifyDeferredWorkStatus(IDeferredMainInfo deferredMainInfo, IDeferredWorkStatusInfo deferredWorkStatusInfo) {
		int result = 0;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {		
			int ix = 0;
			
			conn = DeferredUtils.getConnection();
			
			//수정
			pstmt = conn.prepareStatement(UPDATE_DEFERRED_WORK_STATUS_SQL +WHERE_DOMAIN_ID);			
			pstmt.setLong(++ix, deferredWorkStatusInfo.getLastSeq());
			pstmt.setLong(++ix, deferredWorkStatusInfo.getIncmplNumberingCnt());
			pstmt.setLong(++ix, deferredWorkStatusInfo.getIncmplDataCnt());
			pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());
			pstmt.setString(++ix, deferredWorkStatusInfo.getDeferredId());
			pstmt.setString(++ix, deferredWorkStatusInfo.getBizDt());
			pstmt.setInt(++ix, deferredWorkStatusInfo.getNodeNo());	
			pstmt.setString(++ix, deferredMainInfo.getDomainId());
			result = pstmt.executeUpdate();						 						
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, null);		
		}								
		
		return result;		
	}

}
