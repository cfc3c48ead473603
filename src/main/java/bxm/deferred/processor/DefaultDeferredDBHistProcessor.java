/*
 * Writes one row to BXM_DEFERRED_HIST for each call, copying the exec info and stamping the end
 * time at the moment of the call. Two system properties are read on the first call and cached in
 * static fields. deferred.hist.reg (default true) set to false turns the insert off.
 * deferred.hist.error.skip (default false) set to true makes insert failures logged and returned
 * as 0 instead of thrown.
 */
package bxm.deferred.processor;

import bxm.common.util.StringUtils;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 수행이력 DB 처리기
 * 
 */
public class DefaultDeferredDBHistProcessor implements IDeferredDBHistProcessor {

	/** SLF4J Logging */
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredDBHistProcessor.class);
	
	/** 이력을 남기는지 여부 */
	private static Boolean isHistReg = null; 
	
	/** 수행이력저장 오류가 나도 처리를 계속할지 여부 */
	private static Boolean isErrorSkip = null; 
	
	/** 수행이력 Insert SQL */
	private static final String INSERT_DEFERRED_EXEC_HIST_SQL = " INSERT INTO BXM_DEFERRED_HIST "
			+ " ( DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, "
			+ " DEFERRED_STATUS_CD , START_SEQ, END_SEQ, ERR_SEQ, START_DTTM, END_DTTM "
			+ " , ERR_CD, ERR_MSG_CTT, DOMAIN_ID ) "
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * 선행작업 수행내역 입력
	 * @param deferredMainInfo DeferredMainInfo
	 * @param deferredExecInfo DeferredExecInfo
	 * @return 반영건수
	 */
	public int putDeferredExecHist(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
		int result = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		// 로그에 저장할 여부 확인
		if(isHistReg == null) {
			// Read only once; changing the property later has no effect until the class is
			// reloaded.
			boolean isHist = true;
			String deferredHistReg = System.getProperty("deferred.hist.reg");
			if(StringUtils.hasText(deferredHistReg)) {
				// Any text other than a case-insensitive "true" parses to false and turns history
				// off.
				isHist = Boolean.parseBoolean(deferredHistReg);
			}
			isHistReg = isHist;
		}
		
		// 에러 스킵 여부
		if(isErrorSkip == null) {
			// 기본 : false
			boolean isErrorSkip = false;
			String deferredErrorSkip = System.getProperty("deferred.hist.error.skip");
			if(StringUtils.hasText(deferredErrorSkip)) {
				isErrorSkip = Boolean.parseBoolean(deferredErrorSkip);
			}
			// The local variable shadows the static field, so the class name is needed to store
			// the result.
			DefaultDeferredDBHistProcessor.isErrorSkip = isErrorSkip;
		}
		
		// 이력을 남기지 않는경우
		if(isHistReg != null && !isHistReg) {
			// Returning 1 when history is off makes the call look like a successful one-row insert
			// to callers.
			result = 1;
		} else {
			try {
				conn = DeferredUtils.getConnection();
				pstmt = conn.prepareStatement(INSERT_DEFERRED_EXEC_HIST_SQL);
				int ix = 0;
				// 선행작업 아이디
				pstmt.setString(++ix, deferredExecInfo.getDeferredId());
				// 업무기준일자
				pstmt.setString(++ix, deferredExecInfo.getBizDt());
				// 노드 번호
				pstmt.setInt(++ix, deferredExecInfo.getNodeNo());
				// 동시수행순번
				pstmt.setInt(++ix, deferredExecInfo.getParllProcSeq());
				// 선행작업진행상태코드
				pstmt.setString(++ix, deferredExecInfo.getDeferredStatusCd());
				// 시작순번
				pstmt.setLong(++ix, deferredExecInfo.getStartSeq());
				// 종료순번
				pstmt.setLong(++ix, deferredExecInfo.getEndSeq());
				// 오류순번
				if(deferredExecInfo.getErrSeq() == null){
					// A missing error sequence is stored as SQL NULL rather than 0.
					pstmt.setNull(++ix, java.sql.Types.NUMERIC);
				} else {
					pstmt.setLong(++ix, deferredExecInfo.getErrSeq());
				}
				// 시작일시
				pstmt.setString(++ix, deferredExecInfo.getStartDttm());
				// 종료일시
				pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());
				// 오류코드
				pstmt.setString(++ix, deferredExecInfo.getErrCd());
				// 오류메시지내용
				pstmt.setString(++ix, deferredExecInfo.getErrMsgCtt());
				// Domain Id
				pstmt.setString(++ix, deferredMainInfo.getDomainId());
				
				result = pstmt.executeUpdate();
				
			} catch (Exception e) {
				logger.error("Error Message : {}. DeferredExecInfo : {}"
						, new Object[]{e.getMessage(), deferredExecInfo}, e);
				// 로그 저장오류시 스킵여부 확인
				if(isErrorSkip == null || !isErrorSkip) {
					throw new IllegalStateException(e);
				}
			} finally {
				DeferredUtils.closeDbConn(conn, pstmt, null);
			}
		}
		return result;
	}

}
