package bxm.deferred.sys.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers per deferred id whether error-log rows were found to re-run, so the count query is not
 * run on every call.
 */
public class DeferredErrLogUtils {

	/**
	 * A ConcurrentHashMap, so executor threads can read and write it without a lock.
	 */
	private static final Map<String, Boolean> allErrorLogExist = new ConcurrentHashMap<String, Boolean>();

	public static boolean isAllErrorLogExist(String deferredId) {
		// An id that was never put reads as false, the same as a put of false.
		return Boolean.TRUE.equals(allErrorLogExist.get(deferredId));
	}

	public static void putAllErrorLogExist(String deferredId, boolean isExist) {
		allErrorLogExist.put(deferredId, isExist);
	}
}
