/*
 * Reads and writes rows of the BXM_DEFERRED_EXEC table over JDBC. Each row records a deferred ID,
 * business date, node, parallel slot, status, a START_SEQ to END_SEQ range, and the progress
 * markers CURR_SEQ and ERR_SEQ. Most methods take a connection from DeferredUtils, bind parameters
 * with a running index, close everything in finally and wrap any failure in IllegalStateException.
 * Methods that accept a Connection run on the caller's connection and leave it open, so the
 * insert, update or row lock joins the caller's transaction. The two claim methods run their own
 * transaction: a vendor-specific SELECT FOR UPDATE chosen by DeferredConstants.databaseType, an
 * update to proceeding, then a commit; only Oracle and MySQL are accepted.
 */
package bxm.deferred.processor;

import bxm.deferred.data.DeferredExecInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.db.vender.DatabaseType;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields; all SQL text is in static constants and all working state lives in the
 * table rows.
 */
public class DefaultDeferredDBExecProcessor implements IDeferredDBExecProcessor {
    /**
     * Most methods log the failure here with its stack trace before rethrowing it wrapped;
     * getDeferredExecLockNowait logs and returns null instead.
     */
    private static Logger logger = LoggerFactory.getLogger(DefaultDeferredDBExecProcessor.class);
    /**
     * Matches rows for one deferred ID, date and node whose DEFERRED_PROC_CD is '1';
     * getDeferredExecFirstYn only tests whether any such row exists, so the selected column is
     * never read.
     */
    private static final String SELECT_DEFERRED_EXEC_FIRST_SQL = " SELECT PROC_SEQ FROM BXM_DEFERRED_EXEC WHERE DEFERRED_ID = ?  AND BIZ_DT = ? AND NODE_NO = ? AND DEFERRED_PROC_CD = '1' ";
    
    /**
     * Column list shared by every full-row select. The readers fetch columns by position 1 to 13
     * in exactly this order, so DEFERRED_PROC_CD comes before DEFERRED_STATUS_CD, and adding or
     * moving a column shifts every index after it.
     */
    private static final String PREFIX_DEFERRED_EXEC_SELECT_SQL = " SELECT DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, DEFERRED_PROC_CD  "
            + ", DEFERRED_STATUS_CD, START_SEQ, END_SEQ, CURR_SEQ, ERR_SEQ, START_DTTM, ERR_CD, ERR_MSG_CTT ";
    
    /**
     * Its placeholders run ID, node, date, unlike the ID-then-date order of the other statements,
     * and getDeferredExecMain binds them in that order; PROC_SEQ is a literal 0, not a parameter.
     */
    private static final String SELECT_DEFERRED_MAIN_EXEC_SQL = PREFIX_DEFERRED_EXEC_SELECT_SQL
            + " FROM BXM_DEFERRED_EXEC WHERE DEFERRED_ID = ? AND NODE_NO = ? AND BIZ_DT = ? AND PROC_SEQ = 0 "; 
    
    /**
     * Locks the rows whose status is one of two bound codes, lowest START_SEQ first; the caller
     * takes the first. Oracle waits at most 3 seconds for the lock.
     */
    private static final String SELECT_DEFERRED_EXEC_LOCK_ORACLE_SQL = PREFIX_DEFERRED_EXEC_SELECT_SQL
            + " FROM BXM_DEFERRED_EXEC "
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND DEFERRED_STATUS_CD in (?,?) AND DOMAIN_ID = ?"
            + " ORDER BY START_SEQ ASC"
            + " FOR UPDATE WAIT 3";
    
    /**
     * Same filter as the Oracle form, but LIMIT 1 locks only the first row in START_SEQ order.
     * There is no WAIT clause, so the wait is governed by the server's own lock timeout.
     */
    private static final String SELECT_DEFERRED_EXEC_LOCK_MYSQL_SQL = PREFIX_DEFERRED_EXEC_SELECT_SQL
            + " FROM BXM_DEFERRED_EXEC "
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND DEFERRED_STATUS_CD in (?,?) AND DOMAIN_ID = ? "
            + " ORDER BY START_SEQ ASC LIMIT 1 FOR UPDATE ";
    
    /**
     * Identifies one row by ID, date, parallel slot, node and proc code; modifyDeferredExecStatus
     * appends the domain filter and binds positions 5 to 10 in exactly this order.
     */
    private static final String UPDATE_DEFERRED_EXEC_STATUS_SQL = " UPDATE BXM_DEFERRED_EXEC SET  DEFERRED_STATUS_CD = ? "
            + ", ERR_CD = ? , ERR_MSG_CTT  = ? , ERR_SEQ = ? "
            + " WHERE DEFERRED_ID = ?  AND BIZ_DT = ? AND PARLL_PROC_SEQ = ?  AND NODE_NO = ? AND DEFERRED_PROC_CD = ? ";

    /**
     * Matches by the START_SEQ/END_SEQ range rather than by node or slot, so every row of the ID
     * and date, and of the domain once that filter is appended, with the same range gets the new
     * status.
     */
    private static final String UPDATE_DEFERRED_EXEC_RANGE_STATUS_SQL = " UPDATE BXM_DEFERRED_EXEC SET "
                    + " DEFERRED_STATUS_CD = ? "
                    + " WHERE DEFERRED_ID = ? "
                    + " AND BIZ_DT = ?"
                    + " AND START_SEQ = ?"
                    + " AND END_SEQ = ? ";
    /**
     * Wherever this class appends or formats it into a statement, it holds the last bound
     * placeholder.
     */
    private static final String WHERE_DOMAIN_ID = " AND DOMAIN_ID = ? ";
    
    
    /**
     * Fourteen placeholders in column order; putDeferredExec fills them with a running index, so
     * the VALUES list and the bind sequence must change together.
     */
    private static final String INSERT_DEFERRED_EXEC_SQL = "INSERT INTO BXM_DEFERRED_EXEC  "
            + "( DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, DEFERRED_STATUS_CD, DEFERRED_PROC_CD  "
            + ", START_SEQ, END_SEQ, CURR_SEQ, ERR_SEQ, START_DTTM, ERR_CD, ERR_MSG_CTT, DOMAIN_ID ) "
            + "  VALUES( ? , ? , ? "
            + ", ? , ? , ?"
            + ", ? , ? , ? "
            + ", ? , ? , ? "
            + ", ?, ? ) ";
    
    /**
     * The three %s slots take optional filters for parallel slot, node and domain, in that order,
     * and each brings its own placeholder; an empty string drops that filter. Rows come in ERR_SEQ
     * order, and Oracle locks every match, waiting at most 3 seconds.
     */
    private static final String SELECT_DEFERRED_EXEC_ERROR_LOCK_ORACLE_SQL = PREFIX_DEFERRED_EXEC_SELECT_SQL
            + " FROM BXM_DEFERRED_EXEC "
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND DEFERRED_STATUS_CD IN (?) AND DEFERRED_PROC_CD = ? "
            + " %s %s %s"
            + " ORDER BY ERR_SEQ"
            + " FOR UPDATE WAIT 3";

    /**
     * MySQL form of the same query; with LIMIT 1 only the row with the lowest ERR_SEQ is locked.
     */
    private static final String SELECT_DEFERRED_EXEC_ERROR_LOCK_MYSQL_SQL = PREFIX_DEFERRED_EXEC_SELECT_SQL
            + " FROM BXM_DEFERRED_EXEC "
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND DEFERRED_STATUS_CD IN (?) AND DEFERRED_PROC_CD = ? "
            + " %s %s %s"
            + " ORDER BY ERR_SEQ LIMIT 1 FOR UPDATE ";
    
    /**
     * Moves a row to a new node and slot, sets status and proc code and blanks both error fields.
     * Its WHERE names the row's old slot and proc code, and getErrorDeferredExec appends the node
     * and domain filters, binding the old node.
     */
    private static final String UPDATE_DEFERRED_EXEC_ERROR_PROC_SQL = " UPDATE BXM_DEFERRED_EXEC SET NODE_NO = ? , PARLL_PROC_SEQ = ? "
            + ", DEFERRED_STATUS_CD = ? , DEFERRED_PROC_CD = ? , ERR_CD = '', ERR_MSG_CTT = '' "
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND PARLL_PROC_SEQ = ? AND DEFERRED_PROC_CD = ? ";
    
    /**
     * Goes into the first %s of the error lock queries to restrict them to the caller's process
     * number.
     */
    private static final String WHERE_DEFERRED_EXEC_PARLL_PROC_SEQ_SQL = " AND PARLL_PROC_SEQ = ? ";
    
    /**
     * Holds only the SET part; modifyDeferredExecMain joins it with WHERE_DEFERRED_EXEC_MAIN_SQL
     * and, for node execution, the node filter.
     */
    private static final String UPDATE_DEFERRED_EXEC_MAIN_SQL = " UPDATE BXM_DEFERRED_EXEC SET  END_SEQ = ? "
            + ", DEFERRED_STATUS_CD = ? , ERR_CD = ? , ERR_MSG_CTT = ? ";
    
    /**
     * Binds only the ID and date; the 0 is a literal, so the caller supplies no slot.
     */
    private static final String WHERE_DEFERRED_EXEC_MAIN_SQL = " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND PARLL_PROC_NO = 0 ";
    
    /**
     * Base of the row lock used by getDeferredExecLockNowait. An optional node filter and then one
     * of the two vendor suffixes below are appended, and the lock suffix must stay last.
     */
    private static final String SELECT_DEFERRED_SERVICE_LOCK_NOWAIT_SQL = " SELECT DEFERRED_ID  FROM BXM_DEFERRED_EXEC "
            + "WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND PARLL_PROC_SEQ = ? ";
    
    /**
     * Oracle raises an error if the lock is not granted within 3 seconds;
     * getDeferredExecLockNowait turns that error into a null result.
     */
    private static final String WHERE_DEFERRED_SERVICE_LOCK_FOR_ORACLE_UPDATE = " FOR UPDATE WAIT 3 ";
    /**
     * The MySQL suffix has no timeout of its own.
     */
    private static final String WHERE_DEFERRED_SERVICE_LOCK_FOR_MYSQL_UPDATE = " FOR UPDATE ";

    /**
     * Returns true when no row with proc code '1' exists yet for the ID, date and node. Any
     * database failure is thrown, never read as false.
     */
    @Override
    public boolean getDeferredExecFirstYn(IDeferredMainInfo deferredMainInfo) {
        boolean isFirst = false;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = DeferredUtils.getConnection();
            pstmt = conn.prepareStatement(SELECT_DEFERRED_EXEC_FIRST_SQL);

            pstmt.setString(1, deferredMainInfo.getDeferredId());
            pstmt.setString(2, deferredMainInfo.getBizDt());

            // Without per-node execution, rows are looked up under node 0, the same value
            // getDeferredExecMain uses.
            if(deferredMainInfo.isNodeExecYn()) { 
                pstmt.setInt(3, DeferredUtils.getNodeNo());
            } else {
                pstmt.setInt(3, 0);
            }

            rs = pstmt.executeQuery();

            // Only existence matters: one or more matching rows give false, none gives true.
            if (!rs.next()) {
                isFirst = true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            // Closes the connection, statement and result set on success and on failure alike.
            DeferredUtils.closeDbConn(conn, pstmt, rs);
        }

        return isFirst;
    }

    /**
     * Inserts one row and returns the update count. When lockConn is given, the insert runs on
     * that connection, joins the caller's transaction and leaves the connection open.
     */
    @Override
    public int putDeferredExec(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
        int result = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        boolean isLockConn = false;

        // A null lockConn means this method opens its own connection and must close it.
        if(lockConn != null) {
            isLockConn = true;
        }
        
        try {
            if(isLockConn) {
                pstmt = lockConn.prepareStatement(INSERT_DEFERRED_EXEC_SQL);    
            } else {
                conn = DeferredUtils.getConnection();
                pstmt = conn.prepareStatement(INSERT_DEFERRED_EXEC_SQL);
            }
            
            int ix = 0;

            pstmt.setString(++ix, deferredExecInfo.getDeferredId());
            pstmt.setString(++ix, deferredExecInfo.getBizDt());
            pstmt.setInt(++ix, deferredExecInfo.getNodeNo());
            pstmt.setInt(++ix, deferredExecInfo.getParllProcSeq());
            pstmt.setString(++ix, deferredExecInfo.getDeferredStatusCd());
            pstmt.setString(++ix, deferredExecInfo.getDeferredProcCd());
            pstmt.setLong(++ix, deferredExecInfo.getStartSeq());
            pstmt.setLong(++ix, deferredExecInfo.getEndSeq());
            // CURR_SEQ starts at START_SEQ
            pstmt.setLong(++ix, deferredExecInfo.getStartSeq());
            
            // ERR_SEQ is a nullable Long, and passing null to setLong would fail on unboxing, so
            // it is bound as a typed SQL NULL.
            if(deferredExecInfo.getErrSeq() == null) {
                pstmt.setNull(++ix, Types.NUMERIC);
            } else {
                pstmt.setLong(++ix, deferredExecInfo.getErrSeq());    
            }
            
            pstmt.setString(++ix, deferredExecInfo.getStartDttm());
            pstmt.setString(++ix, deferredExecInfo.getErrCd());
            pstmt.setString(++ix, deferredExecInfo.getErrMsgCtt());
            // The domain comes from the main info, while every other column comes from the exec
            // info.
            pstmt.setString(++ix, deferredMainInfo.getDomainId());

            result = pstmt.executeUpdate();

        } catch (Exception e) {
            // The exec info is logged with the error so the failed row can be identified.
            logger.error("{}, DeferredExecInfo : {}", new Object[] { e.getMessage(), deferredExecInfo }, e);
            throw new IllegalStateException(e);
        } finally {
            // Only the statement is closed on a borrowed connection, because the caller still owns
            // it.
            if(isLockConn) {
                DeferredUtils.closeDbConn(null, pstmt, null);    
            } else {
                DeferredUtils.closeDbConn(conn, pstmt, null);
            }
        }

        return result;
    }

    /**
     * Reads the PROC_SEQ 0 row for the ID, node and date. Returns null when there is none; if
     * several match, only the first is used.
     */
    @Override
    public IDeferredExecInfo getDeferredExecMain(IDeferredMainInfo deferredMainInfo) {
        IDeferredExecInfo deferredExecInfo = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = DeferredUtils.getConnection();

            pstmt = conn.prepareStatement(SELECT_DEFERRED_MAIN_EXEC_SQL);
            pstmt.setString(1, deferredMainInfo.getDeferredId());

            // Same node rule as getDeferredExecFirstYn: node 0 when not executed per node.
            if(deferredMainInfo.isNodeExecYn()) {
                pstmt.setInt(2, DeferredUtils.getNodeNo());
            } else {
                pstmt.setInt(2, 0);
            }

            pstmt.setString(3, deferredMainInfo.getBizDt());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                int ix = 0;
                deferredExecInfo = new DeferredExecInfo();
                deferredExecInfo.setDeferredId(rs.getString(++ix));
                deferredExecInfo.setBizDt(rs.getString(++ix));
                deferredExecInfo.setNodeNo(rs.getInt(++ix));
                deferredExecInfo.setParllProcSeq(rs.getInt(++ix));
                deferredExecInfo.setDeferredProcCd(rs.getString(++ix));
                deferredExecInfo.setDeferredStatusCd(rs.getString(++ix));
                deferredExecInfo.setStartSeq(rs.getLong(++ix));
                deferredExecInfo.setEndSeq(rs.getLong(++ix));
                deferredExecInfo.setCurrSeq(rs.getLong(++ix));
                // getLong yields 0 for SQL NULL, so a missing ERR_SEQ arrives as 0, not null.
                deferredExecInfo.setErrSeq(rs.getLong(++ix));
                deferredExecInfo.setStartDttm(rs.getString(++ix));
                deferredExecInfo.setErrCd(rs.getString(++ix));
                deferredExecInfo.setErrMsgCtt(rs.getString(++ix));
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
     * Claims a row in the EXEC_STATUS_INIT_CHG state for one proc code, inside one transaction:
     * lock it, read it, reassign it to this node and procNum as proceeding, then commit. The
     * commit releases the lock, and the row stays locked from the read until the reassignment is
     * written. Returns null when nothing matches.
     */
    @Override
    public IDeferredExecInfo getErrorDeferredExec(IDeferredMainInfo deferredMainInfo, int procNum, String deferredProcCd) {
        IDeferredExecInfo deferredExecInfo = null;
        boolean isNullReturn = false;
        Connection lockConn = null;
        PreparedStatement lockPstmt = null;
        
        PreparedStatement pstmt = null;
        ResultSet lockRs = null;
        boolean isExist = false;
        try {
            lockConn = DeferredUtils.getConnection();
            // With auto-commit off, the FOR UPDATE lock is held until the commit below; in
            // auto-commit mode it would be released as soon as the select completed.
            lockConn.setAutoCommit(false);
            
            String venderSql = "";
            // The vendor form is picked before any statement is built, and an unsupported type
            // fails inside the try, so it is rolled back and wrapped like any other error.
            if(DatabaseType.ORACLE == DeferredConstants.databaseType) {
                venderSql = SELECT_DEFERRED_EXEC_ERROR_LOCK_ORACLE_SQL;
            } else if(DatabaseType.MYSQL == DeferredConstants.databaseType) {
                venderSql = SELECT_DEFERRED_EXEC_ERROR_LOCK_MYSQL_SQL;
            } else {
                throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
            }

            // First look for a row of this process on this node
            lockPstmt = lockConn.prepareStatement(String.format(venderSql, WHERE_DEFERRED_EXEC_PARLL_PROC_SEQ_SQL
                                                                , DeferredConstants.WHERE_NODE_NO_SQL , WHERE_DOMAIN_ID));

            // Binding follows the placeholder order: ID, date, status, proc code, then the three
            // formatted filters (slot, node, domain).
            int iy = 0;
            lockPstmt.setString(++iy, deferredMainInfo.getDeferredId());
            lockPstmt.setString(++iy, deferredMainInfo.getBizDt());
            lockPstmt.setString(++iy, DeferredConstants.EXEC_STATUS_INIT_CHG);
            lockPstmt.setString(++iy, deferredProcCd);
            lockPstmt.setInt(++iy, procNum);
            lockPstmt.setInt(++iy, DeferredUtils.getNodeNo());
            lockPstmt.setString(++iy, deferredMainInfo.getDomainId());
            lockRs = lockPstmt.executeQuery();
            
            if(!lockRs.next()) {
                // The first statement and result set are closed before being replaced; finally
                // closes only the last pair.
                DeferredUtils.closeDbConn(null, lockPstmt, lockRs);
                
                // Otherwise take any such row, restricted to this node only for node execution
                if(deferredMainInfo.isNodeExecYn()) {
                    // The second attempt drops the slot filter, so a row left by any process
                    // number can be taken; the node filter stays only for node execution.
                    lockPstmt = lockConn.prepareStatement(String.format(venderSql, "", DeferredConstants.WHERE_NODE_NO_SQL, WHERE_DOMAIN_ID));    
                } else {
                    lockPstmt = lockConn.prepareStatement(String.format(venderSql, "", "", WHERE_DOMAIN_ID));
                }
                
                iy = 0;
                lockPstmt.setString(++iy, deferredMainInfo.getDeferredId());
                lockPstmt.setString(++iy, deferredMainInfo.getBizDt());
                lockPstmt.setString(++iy, DeferredConstants.EXEC_STATUS_INIT_CHG);
                lockPstmt.setString(++iy, deferredProcCd);
                
                // The node placeholder exists only in the node-execution form, so it is bound only
                // then, and the domain then lands at position 6 instead of 5.
                if(deferredMainInfo.isNodeExecYn()) {
                    lockPstmt.setInt(++iy, DeferredUtils.getNodeNo());
                }    
                
                lockPstmt.setString(++iy, deferredMainInfo.getDomainId());
                lockRs = lockPstmt.executeQuery();
                
                if(lockRs.next()) {
                    isExist = true;
                }
                
            } else {
                isExist = true;
            }
            
            // Whichever query found the row, lockRs is positioned on it here.
            if(isExist) {
                int ix = 0;
                deferredExecInfo = new DeferredExecInfo();
                deferredExecInfo.setDeferredId(lockRs.getString(++ix));
                deferredExecInfo.setBizDt(lockRs.getString(++ix));
                deferredExecInfo.setNodeNo(lockRs.getInt(++ix));
                deferredExecInfo.setParllProcSeq(lockRs.getInt(++ix));
                deferredExecInfo.setDeferredProcCd(lockRs.getString(++ix));
                deferredExecInfo.setDeferredStatusCd(lockRs.getString(++ix));
                deferredExecInfo.setStartSeq(lockRs.getLong(++ix));
                deferredExecInfo.setEndSeq(lockRs.getLong(++ix));
                deferredExecInfo.setCurrSeq(lockRs.getLong(++ix));
                deferredExecInfo.setErrSeq(lockRs.getLong(++ix));
                
                // Resume from the current position, or from the start if none was recorded
                if(deferredExecInfo.getErrSeq() == null || deferredExecInfo.getErrSeq() == 0L ) {
                    if(deferredExecInfo.getCurrSeq() == null || deferredExecInfo.getCurrSeq() == 0L ) {
                        deferredExecInfo.setCurrSeq(deferredExecInfo.getStartSeq());
                        deferredExecInfo.setErrSeq(deferredExecInfo.getStartSeq());
                    } else {
                        deferredExecInfo.setErrSeq(deferredExecInfo.getCurrSeq());
                    }
                }
                
                // Reading resumes at column 11; the adjustment above does not move ix.
                deferredExecInfo.setStartDttm(lockRs.getString(++ix));
                deferredExecInfo.setErrCd(lockRs.getString(++ix));
                deferredExecInfo.setErrMsgCtt(lockRs.getString(++ix));
                // The flag travels with the returned object so the caller can tell the row came
                // from this path.
                deferredExecInfo.setErrExec(true);
                
                // The SET part writes this node and procNum, while the WHERE binds the row's old
                // slot, proc code and node, so the update targets the row just locked. Example: a
                // row on node 2, slot 5, taken by node 1 with procNum 3, becomes node 1, slot 3,
                // proceeding.
                pstmt = lockConn.prepareStatement(UPDATE_DEFERRED_EXEC_ERROR_PROC_SQL + DeferredConstants.WHERE_NODE_NO_SQL + WHERE_DOMAIN_ID);            
                iy = 0;
                pstmt.setInt(++iy, DeferredUtils.getNodeNo());
                pstmt.setInt(++iy, procNum);
                pstmt.setString(++iy, DeferredConstants.EXEC_STATUS_PROCEEDING);
                pstmt.setString(++iy, deferredExecInfo.getDeferredProcCd());
                pstmt.setString(++iy, deferredExecInfo.getDeferredId());
                pstmt.setString(++iy, deferredExecInfo.getBizDt());
                pstmt.setInt(++iy, deferredExecInfo.getParllProcSeq());
                pstmt.setString(++iy, deferredExecInfo.getDeferredProcCd());
                pstmt.setInt(++iy, deferredExecInfo.getNodeNo());
                pstmt.setString(++iy, deferredMainInfo.getDomainId());
                pstmt.executeUpdate();
                // The in-memory copy is brought in line with what was written, because the caller
                // gets this object, not a fresh read.
                deferredExecInfo.setDeferredStatusCd(DeferredConstants.EXEC_STATUS_PROCEEDING);
                deferredExecInfo.setParllProcSeq(procNum);
                deferredExecInfo.setNodeNo(DeferredUtils.getNodeNo());
            } else {
                isNullReturn = true;
            }

            // The commit runs even when nothing was found, ending the otherwise empty transaction.
            lockConn.commit();
            
        } catch (Exception e) {
            // A rollback failure is only logged, so the original exception is the one rethrown.
            try { if(lockConn != null) lockConn.rollback(); } catch (Exception e1) { logger.error(e1.getMessage());}
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            // Auto-commit is restored on every path, including failure; errors from restoring it
            // are ignored.
            try { if(lockConn != null) lockConn.setAutoCommit(true); } catch (Exception e) {}
            DeferredUtils.closeDbConn(lockConn, lockPstmt, lockRs);
            // The update statement is closed in a separate call and is still null when no row was
            // found.
            DeferredUtils.closeDbConn(null, pstmt, null);
        }

        if (isNullReturn) {
            return null;
        } else {
            return deferredExecInfo;
        }
    }

    /**
     * Updates END_SEQ, status and error fields of the main row for the ID and date, adding the
     * node filter for node execution. Returns the count; with a caller connection it joins that
     * transaction and leaves the connection open.
     */
    @Override
    public int modifyDeferredExecMain(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
        int result = 0;
        boolean isConnection = false;
        PreparedStatement pstmt = null;

        try {
            int ix = 0;
            // The parameter is reassigned so one variable serves both cases; isConnection records
            // that this method opened the connection and must close it.
            if(lockConn == null) {
                isConnection = true;
                lockConn = DeferredUtils.getConnection();
            }
            
            String sql = UPDATE_DEFERRED_EXEC_MAIN_SQL;
            sql += WHERE_DEFERRED_EXEC_MAIN_SQL;
            
            if(deferredMainInfo.isNodeExecYn()) {
                sql += DeferredConstants.WHERE_NODE_NO_SQL;
            }
            
            pstmt = lockConn.prepareStatement(sql);

            pstmt.setLong(++ix, deferredExecInfo.getEndSeq());
            pstmt.setString(++ix, deferredExecInfo.getDeferredStatusCd());

            // A null error code or message is bound as a typed VARCHAR NULL, which clears any
            // earlier value on the row.
            if (deferredExecInfo.getErrCd() == null) {
                pstmt.setNull(++ix, Types.VARCHAR);
            } else {
                pstmt.setString(++ix, deferredExecInfo.getErrCd());
            }

            if (deferredExecInfo.getErrMsgCtt() == null) {
                pstmt.setNull(++ix, Types.VARCHAR);
            } else {
                pstmt.setString(++ix, deferredExecInfo.getErrMsgCtt());
            }

            pstmt.setString(++ix, deferredExecInfo.getDeferredId());
            pstmt.setString(++ix, deferredExecInfo.getBizDt());

            // The node number comes from the exec info and is bound only when the node filter was
            // appended, keeping the positions aligned.
            if(deferredMainInfo.isNodeExecYn()) {
                pstmt.setLong(++ix, deferredExecInfo.getNodeNo());    
            }
            
            result = pstmt.executeUpdate();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            throw new IllegalStateException(e);
        } finally {
            if(isConnection) {
                DeferredUtils.closeDbConn(lockConn, pstmt, null); 
            } else {
                DeferredUtils.closeDbConn(null, pstmt, null);
            }
        }

        return result;
    }

    /**
     * Locks the row of the given exec info on the caller's connection and returns the
     * still-open statement holding the lock, or null if the lock could not be taken.
     */
    @Override
    public PreparedStatement getDeferredExecLockNowait(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
        boolean isReturnNull = false;
        PreparedStatement pstmt = null;
        ResultSet lockRs = null;
        
        // Without a caller connection there is nothing to hold the lock on, so null is returned
        // before the database type is checked.
        if(lockConn == null) return null; 
        
        String lockSql = "";
        if(DatabaseType.ORACLE == DeferredConstants.databaseType) {
            lockSql = WHERE_DEFERRED_SERVICE_LOCK_FOR_ORACLE_UPDATE;
        } else if(DatabaseType.MYSQL == DeferredConstants.databaseType) {
            lockSql = WHERE_DEFERRED_SERVICE_LOCK_FOR_MYSQL_UPDATE;
        } else {
            throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
        }
        
        try {
            // The node filter precedes the lock suffix, which has to end the statement.
            if(deferredMainInfo.isNodeExecYn()) {
                pstmt = lockConn.prepareStatement(SELECT_DEFERRED_SERVICE_LOCK_NOWAIT_SQL + DeferredConstants.WHERE_NODE_NO_SQL + lockSql);
            } else {
                pstmt = lockConn.prepareStatement(SELECT_DEFERRED_SERVICE_LOCK_NOWAIT_SQL + lockSql);
            }
            
            int ix = 0;
            pstmt.setString(++ix, deferredExecInfo.getDeferredId());
            pstmt.setString(++ix, deferredExecInfo.getBizDt());
            pstmt.setInt(++ix, deferredExecInfo.getParllProcSeq());
            
            if(deferredMainInfo.isNodeExecYn()) {
                pstmt.setInt(++ix, deferredExecInfo.getNodeNo());    
            }
            
            lockRs = pstmt.executeQuery();
            
            // A missing row yields null, the same as a lock failure, so the caller cannot tell the
            // two apart.
            if(!lockRs.next()) {
                isReturnNull = true;
            }

        } catch (Exception e) {
            // Unlike the other methods, failures such as the Oracle 3-second timeout are logged
            // and reported as null, not thrown.
            logger.error(e.getMessage(), e);
            
            isReturnNull = true;
        } finally {
            // The result set is closed. The statement is returned to the caller, or closed here
            // when null is returned.
            DeferredUtils.closeDbConn(null, isReturnNull ? pstmt : null, lockRs);
        }
        
        // When a statement is returned, the caller must close it, and the lock lasts until the
        // caller's transaction ends.
        if(isReturnNull) {
            return null;
        } else {
            return pstmt;
        }
    }

    /**
     * Sets the status and error fields of one row on a connection of its own. Returns the number
     * of rows changed, 0 when no row matches the key.
     */
    @Override
    public int modifyDeferredExecStatus(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
        int result = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = DeferredUtils.getConnection();

            pstmt = conn.prepareStatement(UPDATE_DEFERRED_EXEC_STATUS_SQL + WHERE_DOMAIN_ID);

            int ix = 0;
            pstmt.setString(++ix, deferredExecInfo.getDeferredStatusCd());

            // Null error fields are bound as typed VARCHAR NULLs, clearing any earlier error text.
            if (deferredExecInfo.getErrCd() == null) {
                pstmt.setNull(++ix, Types.VARCHAR);
            } else {
                pstmt.setString(++ix, deferredExecInfo.getErrCd());
            }

            if (deferredExecInfo.getErrMsgCtt() == null) {
                pstmt.setNull(++ix, Types.VARCHAR);
            } else {
                pstmt.setString(++ix, deferredExecInfo.getErrMsgCtt());
            }

            // ERR_SEQ is only kept for the error status
            if(DeferredConstants.EXEC_STATUS_ERROR.equals(deferredExecInfo.getDeferredStatusCd())) {
                if(deferredExecInfo.getErrSeq() == null) {
                    pstmt.setNull(++ix, Types.NUMERIC);
                } else {
                    pstmt.setLong(++ix, deferredExecInfo.getErrSeq());
                }
            } else {
                // Any other status clears ERR_SEQ; for example, setting a row to proceeding drops
                // a stored error position.
                pstmt.setNull(++ix, Types.NUMERIC);
            }
            
            // The key order must match UPDATE_DEFERRED_EXEC_STATUS_SQL: ID, date, slot, node, proc
            // code, then domain.
            pstmt.setString(++ix, deferredExecInfo.getDeferredId());
            pstmt.setString(++ix, deferredExecInfo.getBizDt());
            pstmt.setInt(++ix, deferredExecInfo.getParllProcSeq());
            pstmt.setInt(++ix, deferredExecInfo.getNodeNo());
            pstmt.setString(++ix, deferredExecInfo.getDeferredProcCd());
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
    /**
     * Same five-column key as the status update; deleteDeferredExec adds the domain filter as the
     * sixth placeholder.
     */
    private static String DELETE_DEFERRED_EXEC_SQL = " DELETE FROM BXM_DEFERRED_EXEC"
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? AND PARLL_PROC_SEQ = ? AND DEFERRED_PROC_CD = ? ";
    
    /**
     * Writes only the progress marker, keyed like the delete; the domain filter is appended by the
     * caller method.
     */
    private static final String UPDATE_DEFERRED_EXEC_CURR_SEQ_SQL = " UPDATE BXM_DEFERRED_EXEC SET  CURR_SEQ = ?"
            + " WHERE DEFERRED_ID = ? AND BIZ_DT = ? AND NODE_NO = ? AND PARLL_PROC_SEQ = ? AND DEFERRED_PROC_CD = ? ";


    /**
     * Deletes one row on a connection of its own. Zero deleted rows is logged as a warning and
     * returned as 0, not thrown.
     */
    @Override
    public int deleteDeferredExec(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo) {
        int result = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = DeferredUtils.getConnection();

            pstmt = conn.prepareStatement(DELETE_DEFERRED_EXEC_SQL + WHERE_DOMAIN_ID);

            int ix = 0;
            pstmt.setString(++ix, deferredExecInfo.getDeferredId());
            pstmt.setString(++ix, deferredExecInfo.getBizDt());
            pstmt.setInt(++ix, deferredExecInfo.getNodeNo());
            pstmt.setInt(++ix, deferredExecInfo.getParllProcSeq());
            pstmt.setString(++ix, deferredExecInfo.getDeferredProcCd());
            pstmt.setString(++ix, deferredMainInfo.getDomainId());
            
            result = pstmt.executeUpdate();

            // The warning includes the exec info so the missing key can be seen in the log.
            if (result == 0) {
                logger.warn("BXM_DEFERRED_EXEC_INFO delete failed. {}", deferredExecInfo);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, null);
        }

        return result;
    }

    /**
     * Writes CURR_SEQ for one row. With lockConn it runs in the caller's transaction and leaves
     * that connection open; otherwise it opens and closes its own.
     */
    @Override
    public int modifyDeferredExecCurrProcSeq(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Connection lockConn) {
        int result = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        boolean isLockConn = false;
        
        
        try {
            if(lockConn == null) {
                conn = DeferredUtils.getConnection();    
            } else {
                // isLockConn decides in finally whether the connection is closed, so it must be
                // set whenever a caller connection is used.
                isLockConn = true;
                conn = lockConn;
            }
            
            pstmt = conn.prepareStatement(UPDATE_DEFERRED_EXEC_CURR_SEQ_SQL + WHERE_DOMAIN_ID);

            int ix = 0;
            // The new position is bound first, then the key in the order ID, date, node, slot,
            // proc code, domain.
            pstmt.setLong(++ix, deferredExecInfo.getCurrSeq());
            pstmt.setString(++ix, deferredExecInfo.getDeferredId());
            pstmt.setString(++ix, deferredExecInfo.getBizDt());
            pstmt.setInt(++ix, deferredExecInfo.getNodeNo());
            pstmt.setInt(++ix, deferredExecInfo.getParllProcSeq());
            pstmt.setString(++ix, deferredExecInfo.getDeferredProcCd());
            pstmt.setString(++ix, deferredMainInfo.getDomainId());
            
            result = pstmt.executeUpdate();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            throw new IllegalStateException(e);
        } finally {
            if(isLockConn) {
                DeferredUtils.closeDbConn(null, pstmt, null);
            } else {
                DeferredUtils.closeDbConn(conn, pstmt, null);    
            }
        }

        return result;
    }
    
    /**
     * Counts every row for the ID and date, across all nodes, slots, statuses and domains.
     */
    private static final String SELECT_DEFERRED_EXEC_COUNT_INFO_SQL = " SELECT COUNT(*) FROM BXM_DEFERRED_EXEC "
            + "WHERE DEFERRED_ID = ? AND BIZ_DT = ? ";

    /**
     * Returns the row count for the ID and date, 0 when there are none.
     */
    @Override
    public int getDeferredExecInfoCount(IDeferredMainInfo deferredMainInfo) {
        int result = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            conn = DeferredUtils.getConnection();
            pstmt = conn.prepareStatement(SELECT_DEFERRED_EXEC_COUNT_INFO_SQL);
            
            int ix = 0;
            pstmt.setString(++ix, deferredMainInfo.getDeferredId());
            pstmt.setString(++ix, deferredMainInfo.getBizDt());
            
            rs = pstmt.executeQuery();
            // COUNT(*) always returns one row, so this check only guards against an empty result.
            if(rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            throw new IllegalStateException(e);
        } finally {
            DeferredUtils.closeDbConn(conn, pstmt, rs);
        }
        
        return result;
    }

    /**
     * Claims the row with the lowest START_SEQ in either the INIT_CHG or the ERROR state, marks
     * its range proceeding and commits, all in one transaction. Returns null when none exists; the
     * errExec flag is set only for a row that was in the error state.
     */
    @Override
    public IDeferredExecInfo getDeferredErrorExecInfo(IDeferredMainInfo deferredMainInfo) {
        Connection lockConn = null;
        PreparedStatement lockPstmt = null;

        PreparedStatement pstmt = null;
        
        ResultSet lockRs = null;
        IDeferredExecInfo deferredExecInfo = null;
        
        try {
            lockConn = DeferredUtils.getConnection();
            // Auto-commit is turned off for the same reason as in getErrorDeferredExec: the row
            // lock must last until the commit.
            lockConn.setAutoCommit(false);

            
            String venderSql = "";
            if(DatabaseType.ORACLE == DeferredConstants.databaseType) {
                venderSql = SELECT_DEFERRED_EXEC_LOCK_ORACLE_SQL;
            } else if(DatabaseType.MYSQL == DeferredConstants.databaseType) {
                venderSql = SELECT_DEFERRED_EXEC_LOCK_MYSQL_SQL;
            } else {
                throw new IllegalStateException("Invalid Database Type. " + DeferredConstants.databaseType);
            }

            lockPstmt = lockConn.prepareStatement(venderSql);

            int iy = 0;
            lockPstmt.setString(++iy, deferredMainInfo.getDeferredId());
            lockPstmt.setString(++iy, deferredMainInfo.getBizDt());
            // The two bound codes fill the IN list, so rows in either state are candidates.
            lockPstmt.setString(++iy, DeferredConstants.EXEC_STATUS_INIT_CHG);
            lockPstmt.setString(++iy, DeferredConstants.EXEC_STATUS_ERROR);
            lockPstmt.setString(++iy, deferredMainInfo.getDomainId());
            lockRs = lockPstmt.executeQuery();

            // This early return skips the commit; finally still restores auto-commit and closes
            // the connection, and the method returns null.
            if(!lockRs.next()) {
                DeferredUtils.closeDbConn(null, lockPstmt, lockRs);
                return deferredExecInfo;
            }

            int ix = 0;
            deferredExecInfo = new DeferredExecInfo();
            deferredExecInfo.setDeferredId(lockRs.getString(++ix));
            deferredExecInfo.setBizDt(lockRs.getString(++ix));
            deferredExecInfo.setNodeNo(lockRs.getInt(++ix));
            deferredExecInfo.setParllProcSeq(lockRs.getInt(++ix));
            deferredExecInfo.setDeferredProcCd(lockRs.getString(++ix));
            deferredExecInfo.setDeferredStatusCd(lockRs.getString(++ix));
            deferredExecInfo.setStartSeq(lockRs.getLong(++ix));
            deferredExecInfo.setEndSeq(lockRs.getLong(++ix));
            deferredExecInfo.setCurrSeq(lockRs.getLong(++ix));
            deferredExecInfo.setErrSeq(lockRs.getLong(++ix));
            deferredExecInfo.setStartDttm(lockRs.getString(++ix));
            deferredExecInfo.setErrCd(lockRs.getString(++ix));
            deferredExecInfo.setErrMsgCtt(lockRs.getString(++ix));
            
            // An INIT_CHG row comes back with errExec unset; for example, status ERROR gives true,
            // INIT_CHG leaves it false.
            if(DeferredConstants.EXEC_STATUS_ERROR.equals(deferredExecInfo.getDeferredStatusCd()) ) {
                deferredExecInfo.setErrExec(true);
            }
            
            // The status is set by range, not by key: every row of this ID, date and domain with
            // the same START_SEQ and END_SEQ becomes proceeding, not only the locked one.
            pstmt = lockConn.prepareStatement(UPDATE_DEFERRED_EXEC_RANGE_STATUS_SQL + WHERE_DOMAIN_ID);            
            iy = 0;
            
            pstmt.setString(++iy, DeferredConstants.EXEC_STATUS_PROCEEDING);
            pstmt.setString(++iy, deferredExecInfo.getDeferredId());
            pstmt.setString(++iy, deferredExecInfo.getBizDt());
            pstmt.setLong(++iy, deferredExecInfo.getStartSeq());
            pstmt.setLong(++iy, deferredExecInfo.getEndSeq());
            pstmt.setString(++iy, deferredMainInfo.getDomainId());
            
            pstmt.executeUpdate();

            // The commit makes the status change visible and releases the lock at the same moment.
            lockConn.commit();
            
        } catch (Exception e) {
            try { if(lockConn != null) lockConn.rollback(); } catch (Exception e1) { logger.error(e1.getMessage());}
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            // Auto-commit is restored and the connection closed on every path, including the early
            // return above.
            try { if(lockConn != null) lockConn.setAutoCommit(true); } catch (Exception e) {}
            DeferredUtils.closeDbConn(lockConn, lockPstmt, lockRs);
            DeferredUtils.closeDbConn(null, pstmt, null);
        }
        
        return deferredExecInfo;
    }
}
