package bxm.deferred.sys.utils;

/**
 * Processing codes of a logged deferred input row (INPUT_PROC_CD).
 */
public class InputProcCd {

	/** 미처리 */
	public static final String INPUT_PROC_CD_INCMPL = "1";

	/** 처리완료 */
	public static final String INPUT_PROC_CD_CMPL = "2";

	/** 처리오류 */
	public static final String INPUT_PROC_CD_ERROR = "9";
}
