/*
 * Computes the next range of sequence numbers to process by asking the database for the MAX
 * sequence in a window above the last processed one, at most fetch-count wide.
 * getDeferredInputInfo looks in the per-day BXM_DEFERRED_INPUT table, and getApTableProcInfo looks
 * in the job's configured target table and column. The table suffix and the optional node,
 * standard-date and domain conditions are spliced into the SQL text with String.format before the
 * parameters are bound. Either method returns an exec info spanning last+1 up to that MAX, or null
 * when the window holds no rows.
 */
package bxm.deferred.processor;

import bxm.deferred.data.DeferredExecInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deferred 대상 테이블 Select 처리기 
 * 
 */
public class DefaultDeferredApTableReader implements IDeferredApTableReader {

	/** SLF4J Logging */
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredApTableReader.class);

	/** 실시간 입력정보 Select SQL */
	private static final String SELECT_INPUT_DATA_SQL = " SELECT MAX(LOG_SEQ) FROM BXM_DEFERRED_INPUT_%s "
			+ " WHERE DEFERRED_ID = ? AND LOG_SEQ > ? AND LOG_SEQ <= COALESCE(CAST(? as int), 0) + ? "
			+ " %s ";
	/** 테이블정보 Select SQL */
	private static final String SELECT_APTABLE_SQL = " SELECT MAX(%s) "
			+ " FROM %s "
			+ " WHERE %s > ? AND %s <= COALESCE(? , 0) + ? "
			+ " %s "
			+ " %s "
			+ " %s ";
	
	/**
	 * Prints the input-table query formatted for a fixed day with no node condition.
	 */
	public static void main(String[] args) {
		String sql = String.format(SELECT_INPUT_DATA_SQL, 
				DeferredUtils.getDay("20161212"), "");
		System.out.println(sql);
	}
	/**
	 * Deferred 대상 테이블을 읽어들여서 처리할 정보를 조회한다.
	 * @param deferredMainInfo
	 * @param lastSeq 마지막 Sequence 값
	 * @return IDeferredExecInfo
	 */
	public IDeferredExecInfo getDeferredInputInfo(IDeferredMainInfo deferredMainInfo, long lastSeq) {

		Connection conn = null;

		PreparedStatement pstmt = null;
		
		ResultSet rs = null;
		IDeferredExecInfo deferredExecInfo = null;
		try {
			conn = DeferredUtils.getConnection();
			String sql = null;
			// 해당 노드에서 수행하는 경우에만 노드번호를 조건절에 넣음
			// 대상테이블 Select Sql 생성
			if(deferredMainInfo.isNodeExecYn()) {
				// The first placeholder becomes the day suffix of the input table; the second is
				// the node condition, or nothing, and the parameter binding below must match that
				// choice.
				sql = String.format(SELECT_INPUT_DATA_SQL,  DeferredUtils.getDay(deferredMainInfo.getBizDt())
						, DeferredConstants.WHERE_NODE_NO_SQL);				
			} else {
				sql = String.format(SELECT_INPUT_DATA_SQL,  DeferredUtils.getDay(deferredMainInfo.getBizDt())
						, "");
			}
			pstmt = conn.prepareStatement(sql);
			// SQL 변수바인딩
			int ix = 0;
			pstmt.setString(++ix,  deferredMainInfo.getDeferredId());
			// lastSeq is bound twice, as the exclusive lower bound and as the base of the upper
			// bound. With last 100 and fetch count 50, the window is LOG_SEQ 101..150.
			pstmt.setLong(++ix,  lastSeq);
			pstmt.setLong(++ix,  lastSeq);
			pstmt.setInt(++ix,  deferredMainInfo.getFetchCnt());
			if(deferredMainInfo.isNodeExecYn()) {
				// The node number is bound only when its condition was added to the SQL.
				pstmt.setInt(++ix,  DeferredUtils.getNodeNo());
			}
			rs = pstmt.executeQuery();
			if(rs.next()) {
				// MAX always returns one row; an empty window gives SQL NULL, which getLong reads
				// as 0, so endSeq ends up below startSeq. With last 100 and MAX 137 the range is
				// 101..137, even if some numbers in between are absent.
				long startSeq = lastSeq + 1;
				long endSeq = rs.getLong(1);
				// 시작Seq 가 0 이 아니고 Max Seq 보다 작거나 같은 경우에만 데이터 있는걸로 간주
				if(startSeq != 0L && startSeq <= endSeq) {
					deferredExecInfo = new DeferredExecInfo();
					deferredExecInfo.setStartSeq(startSeq);
					deferredExecInfo.setEndSeq(endSeq);
					deferredExecInfo.setDeferredId(deferredMainInfo.getDeferredId());
					deferredExecInfo.setNodeNo(DeferredUtils.getNodeNo());
					deferredExecInfo.setBizDt(deferredMainInfo.getBizDt());
					deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_PROCEEDING);
					deferredExecInfo.setStartDttm(DeferredUtils.getCurrentSystemTime());
					deferredExecInfo.setErrCd("");
					deferredExecInfo.setErrMsgCtt("");
				}
			}
		} catch (Exception e) {
			// Any SQL or formatting error is logged and rethrown as IllegalStateException after
			// the connection is released.
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		return deferredExecInfo;
	}

	/**
	 * Deferred 대상 테이블을 읽어들여서 처리할 정보를 조회한다.
	 * @param deferredMainInfo
	 * @param maxSeq 마지막 Sequence 값
	 * @return IDeferredExecInfo
	 */
	@Override
	public IDeferredExecInfo getApTableProcInfo(IDeferredMainInfo deferredMainInfo, long maxSeq) {

		Connection conn = null;

		PreparedStatement pstmt = null;
		
		ResultSet rs = null;
		IDeferredExecInfo deferredExecInfo = null;
		try {
			conn = DeferredUtils.getConnection();
			String tableName = null;
			// 일자별 테이블인지 확인
			if(deferredMainInfo.isDayTableYn()) {
				// 기준일자 접미어 부착
				tableName = deferredMainInfo.getTargetTableNm() + DeferredConstants.TABLE_WORD_SEPARATE_VAL 
						+ DeferredUtils.getDay(deferredMainInfo.getBizDt());
			} else {
				tableName = deferredMainInfo.getTargetTableNm();
			}
			String sql = null;
			// The domain condition is always added and is always bound last.
			String whereDomainIdSql = " AND DOMAIN_ID = ?";
			// 해당 노드에서 수행하는 경우에만 노드번호를 조건절에 넣음
			// 대상테이블 Select Sql 생성
			if(deferredMainInfo.isNodeExecYn()) {
				// The column name fills three slots (the MAX, the lower bound and the upper
				// bound), followed by the node, standard-date and domain conditions in that order.
				sql = String.format(SELECT_APTABLE_SQL, deferredMainInfo.getTargetColumnNm() , tableName
						, deferredMainInfo.getTargetColumnNm(), deferredMainInfo.getTargetColumnNm()
						, DeferredConstants.WHERE_NODE_NO_SQL
						, getStdDtSql(deferredMainInfo.getTargetStdDtNm()), whereDomainIdSql);
			} else {
				sql = String.format(SELECT_APTABLE_SQL, deferredMainInfo.getTargetColumnNm() , tableName
						, deferredMainInfo.getTargetColumnNm(), deferredMainInfo.getTargetColumnNm(), ""
						, getStdDtSql(deferredMainInfo.getTargetStdDtNm()), whereDomainIdSql);
			}
			pstmt = conn.prepareStatement(sql);
			// SQL 변수바인딩
			int ix = 0;
			// maxSeq plays the same double role as lastSeq in the input query: exclusive lower
			// bound and base of the window.
			pstmt.setLong(++ix,  maxSeq);
			pstmt.setLong(++ix,  maxSeq);
			pstmt.setInt(++ix,  deferredMainInfo.getFetchCnt());
			if(deferredMainInfo.isNodeExecYn()) {
				pstmt.setInt(++ix,  DeferredUtils.getNodeNo());
			}
			// The business date is bound to the placeholder carried by the standard-date
			// condition, which comes after the node condition and before the domain condition.
			pstmt.setString(++ix,  deferredMainInfo.getBizDt());
			pstmt.setString(++ix,  deferredMainInfo.getDomainId());
			rs = pstmt.executeQuery();
			if(rs.next()) {
				long startSeq = maxSeq + 1;
				long endSeq = rs.getLong(1);
				// 시작Seq 가 0 이 아니고 Max Seq 보다 작거나 같은 경우에만 데이터 있는걸로 간주
				if(startSeq != 0L && startSeq <= endSeq) {
					deferredExecInfo = new DeferredExecInfo();
					deferredExecInfo.setStartSeq(startSeq);
					deferredExecInfo.setEndSeq(endSeq);
					deferredExecInfo.setDeferredId(deferredMainInfo.getDeferredId());
					deferredExecInfo.setNodeNo(DeferredUtils.getNodeNo());
					deferredExecInfo.setBizDt(deferredMainInfo.getBizDt());
					deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_PROCEEDING);
					deferredExecInfo.setStartDttm(DeferredUtils.getCurrentSystemTime());
					deferredExecInfo.setErrCd("");
					deferredExecInfo.setErrMsgCtt("");
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
		return deferredExecInfo;
	}
	
	/**
	 * 기준일자에 대한 SQL 조건절을 생성해서 리턴
	 * @param targetStdDtNm
	 * @return 기준일자 조건절
	 */
	private String getStdDtSql(String targetStdDtNm) {
		String stdDtSql = "";
		// Only null falls back to the default column name; an empty string is formatted in as
		// given.
		if(targetStdDtNm == null) {
			stdDtSql = String.format(DeferredConstants.WHERE_STD_DT_SQL
					, DeferredConstants.DEFAULT_STD_DT_NM);
		} else {
			stdDtSql = String.format(DeferredConstants.WHERE_STD_DT_SQL
					, targetStdDtNm);
		}		
		return stdDtSql;
	}

}
