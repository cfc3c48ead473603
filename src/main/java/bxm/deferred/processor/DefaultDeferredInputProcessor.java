/*
 * Records deferred-processing input rows and tracks their state in per-day tables, named
 * BXM_DEFERRED_INPUT_ plus a suffix that DeferredUtils.getDay derives from the business date. A
 * row is inserted with the incomplete process code. It is later set to completed, error or another
 * code, either for one log sequence or for a whole sequence range, and it can be read back as key
 * fields only or in full. Write methods pick their connection by isUtilCall: the application XA
 * data source inside an active transaction, or DeferredUtils.getConnection otherwise; read methods
 * use DeferredUtils.getConnection in every case. Each method prepares its own statement, logs and
 * rethrows any failure as IllegalStateException, and passes its resources to
 * DeferredUtils.closeDbConn in finally.
 */
package bxm.deferred.processor;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.deferred.data.DeferredInputInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredInputInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.deferred.sys.utils.DeferredUtils;
import bxm.deferred.sys.utils.InputProcCd;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 지연 처리 프로세서 기본 구현 클래스<br>
 * 1. 입력 데이터 수행 이력 SQL 수행<br>
 */
public class DefaultDeferredInputProcessor implements IDeferredInputProcessor {
    private static Logger logger = LoggerFactory.getLogger(DefaultDeferredInputProcessor.class);
    /**
     * Name of the system property whose value overrides the data source used by getAppConnection.
     */
    private static String PROP_DEFERRED_APP_DATASOURCE = "deferred.app.datasource";
    private static String DEFAULT_APP_DATASOURCE = "MainDS";

    /**
     * Resolved once when the class loads, so changing the system property afterwards has no effect
     * on this class.
     */
    private static String dataSourceName;
    static {
        dataSourceName = DEFAULT_APP_DATASOURCE;
        // Only a property value that StringUtils.hasText accepts replaces the MainDS default.
        String dataSource = System.getProperty(PROP_DEFERRED_APP_DATASOURCE);
        if (StringUtils.hasText(dataSource)) {
            dataSourceName = dataSource;
        }
    }

    /**
     * The %s receives the day suffix, so each business date writes to its own table. There are 16
     * columns and 16 placeholders, and the bind order in addDeferredInputInfo must follow this
     * column list exactly.
     */
    private static final String INSERT_DEFERRED_INPUT_SQL =
             " INSERT INTO BXM_DEFERRED_INPUT_%s "
            + " (DEFERRED_ID, GUID, LINK_SEQ, LOG_SEQ, BIZ_DT"
            + " , TRX_DT, SYS_DT, SYS_TIME, NODE_NM, NODE_NO"
            + " , INPUT_PROC_CD, LOGGING_MILLS, INPUT_1_DATA, INPUT_2_DATA, INPUT_3_DATA"
            + " , REG_DTTM"
            + " ) "
            + " VALUES (?, ?, ? "
            + ", ? , ? "
            + " , ?, ?, ?, ?, ?"
            + " , ?, ?, ?, ?, ?"
            + " , ? "
            + ") ";

    /**
     * Takes two %s slots: the day suffix and an extra trailing WHERE fragment.
     * modifyDeferredInputProcCd fills the second with an empty string, so no condition is added.
     */
    private static final String UPDATE_DEFERRED_INPUT_PROC_CD_SQL =
            " UPDATE BXM_DEFERRED_INPUT_%s "
           + " SET INPUT_PROC_CD = ?"
           + " , MODIF_DTTM = ? "
           + " WHERE DEFERRED_ID = ? AND LOG_SEQ = ? AND BIZ_DT = ? %s ";

    /**
     * The sequence bounds are inclusive on both ends, and rows are also restricted to the given
     * BIZ_DT.
     */
    private static final String UPDATE_DEFERRED_INPUT_PROC_CD_ALL_SQL =
            " UPDATE BXM_DEFERRED_INPUT_%s "
            + " SET INPUT_PROC_CD = ?"
            + " , MODIF_DTTM = ? "
            + " WHERE DEFERRED_ID = ? AND LOG_SEQ >= ? AND LOG_SEQ <= ? AND BIZ_DT = ? ";

    /**
     * Selects only the key columns, so callers get DeferredInputInfo objects with just id, guid
     * and log sequence set.
     */
    private static final String SELECT_DEFERRED_INPUT_ONE =
            " SELECT DEFERRED_ID, GUID, LOG_SEQ "
            + " FROM BXM_DEFERRED_INPUT_%s "
            + " WHERE DEFERRED_ID = ? AND LOG_SEQ = ? ";

    private static final String SELECT_DEFERRED_INPUT_ALL =
            " SELECT DEFERRED_ID, GUID, LOG_SEQ "
            + " FROM BXM_DEFERRED_INPUT_%s "
            + " WHERE DEFERRED_ID = ? AND LOG_SEQ >= ? AND LOG_SEQ <= ? ";

    /**
     * Column order here is the positional order read by getDeferredInputInfo(DeferredExecIO,
     * long); it matches the insert list without REG_DTTM. BIZ_DT is not in the WHERE clause, only
     * in the table suffix.
     */
    private static final String SELECT_DEFERRED_INPUT_INFO =
            " SELECT DEFERRED_ID, GUID, LINK_SEQ, LOG_SEQ, BIZ_DT "
            + ", TRX_DT, SYS_DT, SYS_TIME, NODE_NM, NODE_NO "
            + ", INPUT_PROC_CD, LOGGING_MILLS, INPUT_1_DATA, INPUT_2_DATA, INPUT_3_DATA "
            + "FROM BXM_DEFERRED_INPUT_%s "
            + " WHERE DEFERRED_ID = ? AND LOG_SEQ = ? ";

    /**
     * 지연 입력 수행 처리<br>
     */
    public int addDeferredInputInfo(IDeferredInputInfo deferredInputInfo, boolean isUtilCall) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int result = 0;
        try {
            // With isUtilCall the insert joins the active application transaction through the XA
            // data source, and getAppConnection fails if none is active.
            if (isUtilCall) {
                conn = getAppConnection();
            } else {
                conn = DeferredUtils.getConnection();
            }

            // The business date picks the target table, so a later update or read must pass the
            // same date to reach this row.
            String day = DeferredUtils.getDay(deferredInputInfo.getBizDt());
            String sql = String.format(INSERT_DEFERRED_INPUT_SQL, day);
            pstmt = conn.prepareStatement(sql);

            // ix is pre-incremented, so the first bind index is 1 and each setter moves to the
            // next placeholder. For example, the 11th placeholder is INPUT_PROC_CD.
            int ix = 0;
            pstmt.setString(++ix, deferredInputInfo.getDeferredId());
            pstmt.setString(++ix, deferredInputInfo.getGuid());
            pstmt.setInt(++ix, deferredInputInfo.getLinkSeq());
            pstmt.setLong(++ix, deferredInputInfo.getLogSeq());
            pstmt.setString(++ix, deferredInputInfo.getBizDt());

            pstmt.setString(++ix, deferredInputInfo.getTrxDt());
            pstmt.setString(++ix, deferredInputInfo.getSysDt());
            pstmt.setString(++ix, deferredInputInfo.getSysTime());
            pstmt.setString(++ix, deferredInputInfo.getNodeNm());
            pstmt.setInt(++ix, deferredInputInfo.getNodeNo());

            // The process code is always stored as incomplete, whatever code the passed info
            // carries; only the modify methods change it later.
            pstmt.setString(++ix, InputProcCd.INPUT_PROC_CD_INCMPL);
            pstmt.setLong(++ix, deferredInputInfo.getLoggingMills());
            pstmt.setString(++ix, deferredInputInfo.getInput1Data());
            pstmt.setString(++ix, deferredInputInfo.getInput2Data());
            pstmt.setString(++ix, deferredInputInfo.getInput3Data());

            // REG_DTTM is taken from the current system time, not from the input info.
            pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());

            // Holds the inserted row count, which is 1 when the insert succeeds.
            result = pstmt.executeUpdate();
        } catch (Exception e) {
            // The whole input object is logged first, so the failed row's data can still be traced
            // after the exception propagates.
            logger.error("Deferred input data : {}", deferredInputInfo);
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, null);
        }
        return result;
    }

    /**
     * 지연 입력 처리에 대해서 성공으로 변경<br>
     *
     * @param deferredId
     *            아이디
     * @param logSeq
     *            로그 시퀀스
     * @param bizDt
     *            업무일자
     * @return 성공 레코드 수
     */
    public int modityDeferredInputProcCmpl(String deferredId, long logSeq, String bizDt, boolean isUtilCall) {
        // Shortcut that sets the completed code on one row keyed by id, log sequence and business
        // date.
        return modifyDeferredInputProcCd(deferredId, logSeq, bizDt, InputProcCd.INPUT_PROC_CD_CMPL, isUtilCall);
    }

    /**
     * 지연 입력 처리에 대해서 실패으로 변경<br>
     *
     * @param deferredId
     *            아이디
     * @param logSeq
     *            로그 시퀀스
     * @param bizDt
     *            업무일자
     * @return 성공 레코드 수
     */
    public int modityDeferredInputProcError(String deferredId, long logSeq, String bizDt, boolean isUtilCall) {
        // Shortcut that sets the error code on one row, using the same key as the completed
        // variant.
        return modifyDeferredInputProcCd(deferredId, logSeq, bizDt, InputProcCd.INPUT_PROC_CD_ERROR, isUtilCall);
    }

    /**
     * 지연 입력 처리에 대해서 입력처리 코드 변경<br>
     *
     * @param deferredId
     *            아이디
     * @param logSeq
     *            로그 시퀀스
     * @param bizDt
     *            업무일자
     * @param deferredProcCd
     *            처리결과 코드
     * @return 성공 레코드 수
     */
    public int modifyDeferredInputProcCd(String deferredId, long logSeq, String bizDt, String deferredProcCd, boolean isUtilCall) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int result = 0;

        try {
            if (isUtilCall) {
                conn = getAppConnection();
            } else {
                conn = DeferredUtils.getConnection();
            }

            String day = DeferredUtils.getDay(bizDt);
            // Passing an empty string for the second slot leaves the WHERE clause ending at
            // BIZ_DT. The result is 0 when no row matches, and no exception is raised in that
            // case.
            String sql = String.format(UPDATE_DEFERRED_INPUT_PROC_CD_SQL, day, "");
            pstmt = conn.prepareStatement(sql);

            int ix = 0;
            pstmt.setString(++ix, deferredProcCd);
            // MODIF_DTTM gets the current system time on every status change.
            pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());

            pstmt.setString(++ix, deferredId);
            pstmt.setLong(++ix, logSeq);
            pstmt.setString(++ix, bizDt);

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
     * 지연 입력 처리에 대해서 입력처리 코드 변경<br>
     * 특정 로그 시퀀스 범위 내의 데이터 모두 업데이트
     *
     * @param deferredId
     *            아이디
     * @param startSeq
     *            입력처리 시작 시퀀스
     * @param endSeq
     *            입력처리 종료 시퀀스
     * @param bizDt
     *            업무일자
     * @param deferredProcCd
     *            처리결과 코드
     * @return 성공 레코드 수
     */
    public int modifyDeferredInputProcCdAll(String deferredId, long startSeq, long endSeq, String bizDt,
            String deferredProcCd, boolean isUtilCall) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int result = 0;

        try {
            if (isUtilCall) {
                conn = getAppConnection();
            } else {
                conn = DeferredUtils.getConnection();
            }

            String day = DeferredUtils.getDay(bizDt);
            // Example: startSeq 3 and endSeq 5 update sequences 3, 4 and 5, so at most three rows
            // change. If startSeq is greater than endSeq, nothing matches and the method returns
            // 0.
            String sql = String.format(UPDATE_DEFERRED_INPUT_PROC_CD_ALL_SQL, day);
            pstmt = conn.prepareStatement(sql);

            int ix = 0;
            pstmt.setString(++ix, deferredProcCd);
            pstmt.setString(++ix, DeferredUtils.getCurrentSystemTime());

            pstmt.setString(++ix, deferredId);
            pstmt.setLong(++ix, startSeq);
            pstmt.setLong(++ix, endSeq);
            pstmt.setString(++ix, bizDt);

            result = pstmt.executeUpdate();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, null);
        }
        return result;
    }

    public DeferredInputInfo getDeferredInputInfoOne(IDeferredMainInfo deferredMainInfo,
            IDeferredExecInfo deferredExecInfo, long procSeq) {
        // Looks up the row whose sequence equals procSeq; the two zero range bounds are not bound
        // in the single-row branch. Returns the first element, or null when there are no rows.
        List<DeferredInputInfo> deferredInputInfos = getDeferredInputInfo(true, deferredMainInfo.getDeferredId(),
                deferredExecInfo.getBizDt(), procSeq, 0, 0);
        if (deferredInputInfos != null && !deferredInputInfos.isEmpty()) {
            return deferredInputInfos.get(0);
        }
        return null;
    }

    public List<DeferredInputInfo> getDeferredInputInfoAll(IDeferredMainInfo deferredMainInfo,
            IDeferredExecInfo deferredExecInfo, long procSeq) {
        // Reads every row in the exec info's inclusive start-to-end sequence range for this
        // deferred id. It returns null, not an empty list, when nothing matches.
        return getDeferredInputInfo(false, deferredMainInfo.getDeferredId(), deferredExecInfo.getBizDt(), procSeq,
                deferredExecInfo.getStartSeq(), deferredExecInfo.getEndSeq());
    }

    public List<DeferredInputInfo> getDeferredInputInfo(boolean isOne, String deferredId, String bizDt, long procSeq,
            long startSeq, long endSeq) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Stays null until the first row arrives, so a query without results returns null.
        List<DeferredInputInfo> deferredInputInfos = null;
        try {
            // Reads never use the application XA connection, so they do not join the caller's
            // application transaction through this class.
            conn = DeferredUtils.getConnection();
            int ix = 0;

            String day = DeferredUtils.getDay(bizDt);
            // isOne chooses between an exact sequence match on procSeq and the inclusive startSeq
            // to endSeq range.
            if (isOne) {
                String sql = String.format(SELECT_DEFERRED_INPUT_ONE, day);
                pstmt = conn.prepareStatement(sql);

                pstmt.setString(++ix, deferredId);
                pstmt.setLong(++ix, procSeq);
            } else {
                String sql = String.format(SELECT_DEFERRED_INPUT_ALL, day);
                pstmt = conn.prepareStatement(sql);

                pstmt.setString(++ix, deferredId);
                pstmt.setLong(++ix, startSeq);
                pstmt.setLong(++ix, endSeq);
            }

            rs = pstmt.executeQuery();
            while (rs.next()) {
                // The list is created lazily on the first fetched row.
                if (deferredInputInfos == null) {
                    deferredInputInfos = new ArrayList<DeferredInputInfo>();
                }
                DeferredInputInfo deferredInputInfo = new DeferredInputInfo();
                deferredInputInfo.setDeferredId(rs.getString(1));
                deferredInputInfo.setGuid(rs.getString(2));
                // Only id, guid and log sequence are filled in; all other fields of the returned
                // objects keep their defaults.
                deferredInputInfo.setLogSeq(rs.getLong(3));
                deferredInputInfos.add(deferredInputInfo);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, rs);
        }
        return deferredInputInfos;
    }

    public DeferredInputInfo getDeferredInputInfo(DeferredExecIO deferredExecIO, long logSeq) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DeferredInputInfo deferredInputInfo = null;
        try {
            conn = DeferredUtils.getConnection();
            int ix = 0;

            // The day suffix comes from the exec IO's business date, while the WHERE clause
            // matches only deferred id and log sequence.
            String day = DeferredUtils.getDay(deferredExecIO.getBizDt());
            String sql = String.format(SELECT_DEFERRED_INPUT_INFO, day);
            pstmt = conn.prepareStatement(sql);

            pstmt.setString(++ix, deferredExecIO.getDeferredId());
            pstmt.setLong(++ix, logSeq);

            rs = pstmt.executeQuery();

            // If several rows match, each one overwrites the last, so the final row is returned.
            // If none match, the result is null.
            while (rs.next()) {
                deferredInputInfo = new DeferredInputInfo();
                // iy runs from 1 through 15 in the column order of SELECT_DEFERRED_INPUT_INFO;
                // adding or reordering a column there means shifting these reads as well.
                int iy = 0;
                deferredInputInfo.setDeferredId(rs.getString(++iy));
                deferredInputInfo.setGuid(rs.getString(++iy));
                deferredInputInfo.setLinkSeq(rs.getInt(++iy));
                deferredInputInfo.setLogSeq(rs.getLong(++iy));
                deferredInputInfo.setBizDt(rs.getString(++iy));

                deferredInputInfo.setTrxDt(rs.getString(++iy));
                deferredInputInfo.setSysDt(rs.getString(++iy));
                deferredInputInfo.setSysTime(rs.getString(++iy));
                deferredInputInfo.setNodeNm(rs.getString(++iy));
                deferredInputInfo.setNodeNo(rs.getInt(++iy));

                // Unlike the insert, this returns the process code as currently stored, such as
                // completed or error after an update.
                deferredInputInfo.setInputProcCd(rs.getString(++iy));
                deferredInputInfo.setLoggingMills(rs.getLong(++iy));
                deferredInputInfo.setInput1Data(rs.getString(++iy));
                deferredInputInfo.setInput2Data(rs.getString(++iy));
                deferredInputInfo.setInput3Data(rs.getString(++iy));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, rs);
        }
        return deferredInputInfo;
    }

    private Connection getAppConnection() {
        Connection conn = null;
        DataSource dataSource = null;
        try {
            // An active transaction is a precondition, so that the XA connection takes part in it.
            // Without one, the call fails before any data source lookup.
            if (!TransactionSynchronizationManager.isActualTransactionActive()) {
                throw new RuntimeException("Current transaction is not active.");
            }
            // Uses the data source name resolved in the static initializer: the system property
            // value or MainDS.
            dataSource = ApplicationContextTrace.getCurrentApplication().getDataSource(dataSourceName).getXaDatasource();
            conn = dataSource.getConnection();
            if (conn == null) {
                throw new RuntimeException("Application connection is null");
            }
            return conn;
        } catch (Exception e) {
            // Every failure, including the two checks above, comes out as a RuntimeException
            // carrying the original message and cause. The calling write method then wraps it
            // again as IllegalStateException.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
