/*
 * Reads deferred-job status from the BXM_DEFERRED_STATUS table, and for one query also the
 * BXM_DEFERRED_EXEC table, through plain JDBC. Each public method follows the same path: it opens
 * its own connection via DeferredUtils, binds values from the given IDeferredMainInfo (and, where
 * needed, this node's number), runs one query and maps the result. It then closes the connection,
 * statement and result set in finally. Any exception is logged and rethrown as
 * IllegalStateException, so callers never get a partial result. The SQL strings are the only
 * state, and no call depends on another having run first.
 */
package bxm.deferred.processor;

import bxm.deferred.data.DeferredStatusInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredStatusInfo;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDeferredDBStatusProcessor implements
        IDeferredDBStatusProcessor {

    /**
     * LOGGER
     */
    private static Logger logger = LoggerFactory
            .getLogger(DefaultDeferredDBStatusProcessor.class);

    /**
     * Counts joined rows where a status row is in the down main status while the exec row for the
     * same node is still proceeding, skipping the node bound to the trailing placeholder.
     * WHERE_DOMAIN_ID is appended when preparing, so the full statement takes three parameters:
     * node number, then domain ID twice.
     */
    private String SELECT_UNEXPECTED_INTERRUPTION = "SELECT COUNT(*) "
            + "FROM BXM_DEFERRED_STATUS A, BXM_DEFERRED_EXEC B "
            + "WHERE A.DEFERRED_MAIN_STATUS_CD = '"
            + DeferredConstants.MAIN_STATUS_DOWN
            + "' "
            + "AND A.NODE_NO = B.NODE_NO AND B.DEFERRED_STATUS_CD = '"
            + DeferredConstants.EXEC_STATUS_PROCEEDING
            + "' "
            + "AND A.NODE_NO != ? "; // NODE_NO

    /**
     * SQL상수 (지연ID, 영업일, 도메인ID 기준 오류중지/후처리실패 상태인 지연정보 조회 SQL)
     */
    private static final String SELECT_DEFERRED_ERROR_STATUS_INFO_SQL = " SELECT DEFERRED_ID, NODE_NO, BIZ_DT, "
            + "DEFERRED_MAIN_STATUS_CD, MODIFY_DTTM, OTHER_NODE_MAIN_STATUS_CD "
            + " FROM BXM_DEFERRED_STATUS "
            + " WHERE OTHER_NODE_MAIN_STATUS_CD in (?,?) " // STATUS_CD
            + " AND DEFERRED_ID = ? " // DEFERRED_ID
            + " AND BIZ_DT = ? " // BIZ_DT
            + " AND DOMAIN_ID = ? " // DOMAIN_ID
            + " ORDER BY MODIFY_DTTM ASC";

    /**
     * SQL상수 (지연ID, 영업일, 노드번호 기준 중지/일시중지 상태인 지연정보 조회 SQL)
     */
    private static final String SELECT_DEFERRED_STATUS_IF_SATISFIED_STOP_CONDITION_SQL = " SELECT DEFERRED_ID, NODE_NO, BIZ_DT, "
            + "DEFERRED_MAIN_STATUS_CD, MODIFY_DTTM, OTHER_NODE_MAIN_STATUS_CD "
            + " FROM BXM_DEFERRED_STATUS "
            + " WHERE OTHER_NODE_MAIN_STATUS_CD in (?,?) "// STOP
            // 또는
            // PAUSE
            + " AND DEFERRED_ID = ? " // DEFERRED_ID
            + " AND BIZ_DT = ? " // BIZ_DT
            + " AND NODE_NO = ? " // NODE_NO
            + " ORDER BY MODIFY_DTTM ASC";

    /**
     * Filters both joined aliases, A and B, by domain, so each joined table is limited to the
     * caller's domain and not just one of them.
     */
    private static String WHERE_DOMAIN_ID = "AND A.DOMAIN_ID = ? AND B.DOMAIN_ID = ? ";


    /**
     * Returns the count read from COUNT(*), which yields a single row, so the loop assigns once.
     * If no row came back, the result would stay 0.
     */
    public int getUnexpectedInterruption(IDeferredMainInfo deferredMainInfo) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        int result = 0;

        try {
            conn = DeferredUtils.getConnection();

            pstmt = conn.prepareStatement(SELECT_UNEXPECTED_INTERRUPTION
                    + WHERE_DOMAIN_ID);
            // Binding the local node number to NODE_NO != ? means the count covers only other
            // nodes, never the caller's own.
            pstmt.setInt(1, DeferredUtils.getNodeNo());
            pstmt.setString(2, deferredMainInfo.getDomainId());
            pstmt.setString(3, deferredMainInfo.getDomainId());

            rset = pstmt.executeQuery();

            while (rset.next()) {
                result = rset.getInt(1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The SQLException is wrapped in an unchecked exception, so callers need no throws
            // clause. No count is returned on failure.
            throw new IllegalStateException(e);
        } finally {
            // Runs on both success and failure. The connection, statement or result set may still
            // be null if the failure came before they were assigned.
            DeferredUtils.closeDbConn(conn, pstmt, rset);
        }

        return result;
    }

    /**
     * Looks up a status row for this deferred ID, business date and domain whose
     * OTHER_NODE_MAIN_STATUS_CD is error-stop or post-error. It returns null when nothing matches.
     */
    public IDeferredStatusInfo getDeferredErrorStatusInfo(
            IDeferredMainInfo deferredMainInfo) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        IDeferredStatusInfo deferredStatusInfo = null;

        try {
            conn = DeferredUtils.getConnection();

            pstmt = conn.prepareStatement(SELECT_DEFERRED_ERROR_STATUS_INFO_SQL);

            // ix walks the placeholders in SQL order: the two status codes, then deferred ID,
            // business date and domain ID. Reordering the SQL requires reordering these binds.
            int ix = 0;
            ix++;
            pstmt.setString(ix, DeferredConstants.MAIN_STATUS_ERROR_STOP);
            ix++;
            pstmt.setString(ix, DeferredConstants.MAIN_STATUS_POST_ERROR);
            ix++;
            pstmt.setString(ix, deferredMainInfo.getDeferredId());
            ix++;
            pstmt.setString(ix, deferredMainInfo.getBizDt());

            ix++;
            pstmt.setString(ix, deferredMainInfo.getDomainId());

            rs = pstmt.executeQuery();

            int iy = 0;
            // Only the first row is mapped. Because of ORDER BY MODIFY_DTTM ASC, that is the row
            // with the earliest modification time.
            if (rs.next()) {
                deferredStatusInfo = new DeferredStatusInfo();

                iy++;
                String deferredId = rs.getString(iy);
                iy++;
                int nodeNo = rs.getInt(iy);
                iy++;
                String bizDt = rs.getString(iy);
                iy++;
                String deferredMainStatusCd = rs.getString(iy);
                iy++;
                String modifyDttm = rs.getString(iy);
                iy++;
                String otherNodeMainStatusCd = rs.getString(iy);

                deferredStatusInfo.setDeferredId(deferredId);
                deferredStatusInfo.setNodeNo(nodeNo);
                deferredStatusInfo.setBizDt(bizDt);
                // The DEFERRED_MAIN_STATUS_CD column goes into the deferred status code property,
                // while OTHER_NODE_MAIN_STATUS_CD is kept separately below.
                deferredStatusInfo.setDeferredStatusCd(deferredMainStatusCd);
                deferredStatusInfo.setModifyDttm(modifyDttm);
                deferredStatusInfo
                        .setOtherNodeMainStatusCd(otherNodeMainStatusCd);

            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, rs);
        }

        return deferredStatusInfo;
    }

    /**
     * Follows the same steps as the error lookup, but it matches stop or pause codes and filters
     * by node number instead of domain. It returns null when no row matches.
     */
    public IDeferredStatusInfo getDeferredStatusInfoIfSatisfiedStopCondition(
            IDeferredMainInfo deferredMainInfo) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        IDeferredStatusInfo deferredStatusInfo = null;

        try {
            conn = DeferredUtils.getConnection();

            pstmt = conn
                    .prepareStatement(SELECT_DEFERRED_STATUS_IF_SATISFIED_STOP_CONDITION_SQL);

            int ix = 0;
            ix++;
            pstmt.setString(ix, DeferredConstants.MAIN_STATUS_STOP);
            ix++;
            pstmt.setString(ix, DeferredConstants.MAIN_STATUS_PAUSE);
            ix++;
            pstmt.setString(ix, deferredMainInfo.getDeferredId());
            ix++;
            pstmt.setString(ix, deferredMainInfo.getBizDt());
            // With isNodeStatus true, the filter uses this node's number. Otherwise it binds 0, so
            // only rows stored with NODE_NO 0 match.
            if (DeferredConstants.isNodeStatus) {
                ix++;
                pstmt.setInt(ix, DeferredUtils.getNodeNo());
            } else {
                ix++;
                pstmt.setInt(ix, 0);
            }

            rs = pstmt.executeQuery();

            int iy = 0;
            // As above, only the earliest-modified matching row is read, and any later ones are
            // ignored.
            if (rs.next()) {

                deferredStatusInfo = new DeferredStatusInfo();

                iy++;
                String deferredId = rs.getString(iy);
                iy++;
                int nodeNo = rs.getInt(iy);
                iy++;
                String bizDt = rs.getString(iy);
                iy++;
                String deferredMainStatusCd = rs.getString(iy);
                iy++;
                String modifyDttm = rs.getString(iy);
                iy++;
                String otherNodeMainStatusCd = rs.getString(iy);

                deferredStatusInfo.setDeferredId(deferredId);
                deferredStatusInfo.setNodeNo(nodeNo);
                deferredStatusInfo.setBizDt(bizDt);
                deferredStatusInfo.setDeferredStatusCd(deferredMainStatusCd);
                deferredStatusInfo.setModifyDttm(modifyDttm);
                deferredStatusInfo
                        .setOtherNodeMainStatusCd(otherNodeMainStatusCd);
            }

        }

        catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, rs);
        }
        // Null here means no stop or pause row exists for this deferred ID, date and node filter.
        return deferredStatusInfo;
    }
}
