package sample;

import bxm.app.ApplicationException;
import bxm.container.ApplicationContextTrace;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample business service of the example job. It counts a call on the SAMPLE_TARGET rows of its
 * sequence (or range) through the application's data source, then fails with message code
 * SAMPLE_FAIL when one of those rows has FAIL_YN 'Y', so that its write is rolled back.
 */
public class SampleService {

	private static Logger logger = LoggerFactory.getLogger(SampleService.class);

	private static final String UPDATE_PROC_CNT_SQL = " UPDATE SAMPLE_TARGET SET PROC_CNT = PROC_CNT + 1 "
			+ " WHERE SEQ BETWEEN ? AND ? AND BIZ_DT = ? AND DOMAIN_ID = ? ";
	private static final String SELECT_FAIL_SQL = " SELECT COUNT(*) FROM SAMPLE_TARGET "
			+ " WHERE SEQ BETWEEN ? AND ? AND BIZ_DT = ? AND DOMAIN_ID = ? AND FAIL_YN = 'Y' ";

	public void process(DeferredExecIO input) throws SQLException {
		// A set ProcSeq means a single sequence: start and end both take its value, so BETWEEN
		// matches exactly that one sequence.
		long startSeq = input.getProcSeq() != null ? input.getProcSeq() : input.getStartSeq();
		long endSeq = input.getProcSeq() != null ? input.getProcSeq() : input.getEndSeq();
		logger.info("Deferred[{}] BizDt[{}] seq [{}] - [{}]", input.getDeferredId(), input.getBizDt(), startSeq, endSeq);

		// The update and the failure check run on this one connection from MainDS's XA data
		// source.
		Connection conn = ApplicationContextTrace.getCurrentApplication().getDataSource("MainDS").getXaDatasource().getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = prepare(conn, UPDATE_PROC_CNT_SQL, input, startSeq, endSeq);
			pstmt.executeUpdate();
			// The statement is closed before it is reassigned, because the finally block closes
			// only the last statement.
			pstmt.close();

			pstmt = prepare(conn, SELECT_FAIL_SQL, input, startSeq, endSeq);
			rs = pstmt.executeQuery();
			// A single row with FAIL_YN 'Y' anywhere in the range fails the whole call. The update
			// above has already run by then.
			if (rs.next() && rs.getInt(1) > 0) {
				throw new ApplicationException("SAMPLE_FAIL", "Sample failure at seq " + startSeq + " - " + endSeq);
			}
		} finally {
			DeferredUtils.closeDbConn(conn, pstmt, rs);
		}
	}

	/**
	 * The placeholders come in the same order in both statements: start, end, business date,
	 * domain.
	 */
	private PreparedStatement prepare(Connection conn, String sql, DeferredExecIO input, long startSeq, long endSeq) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		pstmt.setLong(1, startSeq);
		pstmt.setLong(2, endSeq);
		pstmt.setString(3, input.getBizDt());
		pstmt.setString(4, input.getDomainId());
		return pstmt;
	}
}
