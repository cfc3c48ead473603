package bxm.deferred.sys.utils;

import bxm.deferred.db.vender.DatabaseType;

/**
 * Codes, SQL fragments and settings of the deferred module. The settings are plain statics that a
 * site sets before the module starts.
 */
public class DeferredConstants {

	/** Main status (DEFERRED_MAIN_STATUS_CD): 대기 */
	public static final String MAIN_STATUS_WAITING = "1";
	/** 진행중 */
	public static final String MAIN_STATUS_PROCEEDING = "2";
	/** 에러로 중지 */
	public static final String MAIN_STATUS_ERROR_STOP = "3";
	/** 진행중 에러 */
	public static final String MAIN_STATUS_PROCEEDING_ERROR = "4";
	/** 수행정보 적재 에러 */
	public static final String MAIN_STATUS_EXEC_INFO_LOAD_ERROR = "5";
	/** 후처리 에러 */
	public static final String MAIN_STATUS_POST_ERROR = "6";
	/** 노드 다운 */
	public static final String MAIN_STATUS_DOWN = "7";
	/** 비정상 중단 */
	public static final String MAIN_STATUS_UNEXPECTED_INTERRUPTION = "8";
	/** 중지 */
	public static final String MAIN_STATUS_STOP = "9";
	/** 일시중지 */
	public static final String MAIN_STATUS_PAUSE = "10";

	/** Exec status (BXM_DEFERRED_EXEC.DEFERRED_STATUS_CD) */
	public static final String EXEC_STATUS_PROCEEDING = "1";
	/**
	 * Exec status codes are a separate code set from the main statuses, so "2" here is complete,
	 * not proceeding.
	 */
	public static final String EXEC_STATUS_COMPLETE = "2";
	public static final String EXEC_STATUS_ERROR = "3";
	/** 기동시 미완료 수행정보 */
	public static final String EXEC_STATUS_INIT_CHG = "4";

	/** Executor kind of an exec row (DEFERRED_PROC_CD) */
	public static final String EXEC_PROC_NORMAL_EXECUTOR = "1";
	/**
	 * The normal executor writes exec rows with "1" and the error executor with "2"; tests read
	 * this code off each service call.
	 */
	public static final String EXEC_PROC_ERROR_EXECUTOR = "2";

	/** Error-log status (ERR_PROC_STATUS_CD) */
	public static final String ERROR_PROC_STATUS_INCOMPLETE = "1";
	/**
	 * An error-log row waits at "1" until a re-run moves it on, and ends at "2" once a re-run
	 * passes.
	 */
	public static final String ERROR_PROC_STATUS_COMPLETE = "2";
	public static final String ERROR_PROC_STATUS_RE_PROCEEDING = "3";
	/**
	 * A re-run that fails again leaves "4", which still counts as an open row.
	 */
	public static final String ERROR_PROC_STATUS_RE_ERROR = "4";

	/** Error-log type (ERR_PROC_TYPE_CD): the failed sequence only, or the range from it */
	public static final String ERROR_PROC_TYPE_ONLY_ERROR_SEQ = "1";
	/**
	 * With ERR_SKIP_YN "N" the failing sequence and the rest of its range are run again, and the
	 * row is logged with "2".
	 */
	public static final String ERROR_PROC_TYPE_FROM_ERROR_SEQ = "2";

	/** Service call (SVC_PROC_CD): once per sequence, or once per range */
	public static final String SVC_PROC_ONE = "1";
	/**
	 * With "2" the service gets the whole range in one call and no single sequence.
	 */
	public static final String SVC_PROC_ALL = "2";

	/** Transaction (DEFERRED_TRAN_CD): per sequence, or per range */
	public static final String MAIN_TRAN_ONE = "1";
	/**
	 * With "2" a failure at any sequence undoes the writes of every sequence in the range.
	 */
	public static final String MAIN_TRAN_ALL = "2";

	/** Start type (START_TYPE_CD) */
	public static final String START_TYPE_AUTO = "1";
	public static final String START_TYPE_MANUAL = "2";

	/** Re-run count of a job whose ERR_REPROC_CNT is negative */
	public static final int DEFAULT_ERROR_REPROC_COUNT = 3;

	/** Business-date column of a target table whose TARGET_STD_DT_NM is NULL */
	public static final String DEFAULT_STD_DT_NM = "BIZ_DT";

	public static final String TABLE_WORD_SEPARATE_VAL = "_";
	/**
	 * The leading space lets this be appended straight onto a WHERE clause, with the node number
	 * bound to the "?".
	 */
	public static final String WHERE_NODE_NO_SQL = " AND NODE_NO = ? ";
	/**
	 * Takes the business-date column name, e.g. String.format with "BIZ_DT" gives " AND BIZ_DT = ?
	 * ".
	 */
	public static final String WHERE_STD_DT_SQL = " AND %s = ? ";

	/** Status rows per node (NODE_NO of this node) instead of one shared row (NODE_NO 0) */
	public static boolean isNodeStatus = false;

	/** A day ends even while error-log rows are open */
	public static boolean isEndErrorSkip = false;

	/** Up to PARLL_EXEC_CNT error executors per job instead of one */
	public static boolean isMaxErrorExecutor = false;

	/** Error count at which an executor gives up; 0 turns the limit off */
	public static int deferredMaxErrCount = 0;

	/** Failed application lookups of a job before the failure is thrown */
	public static int appCheckCnt = 3;

	/**
	 * Set before start, like the other settings; the tests' SQL uses GROUP_CONCAT, which matches
	 * this default.
	 */
	public static DatabaseType databaseType = DatabaseType.MYSQL;
}
