package bxm.deferred.sys.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Executor slots per job key ("deferredId-domainId"): a normal executor or an error executor holds
 * a number from 1 to the job's maximum while it runs.
 */
public class DeferredRun {

	/**
	 * These HashMaps are not thread-safe. They are only touched inside the synchronized add,
	 * remove and count, which share one class lock.
	 */
	private static final Map<String, Set<Integer>> executors = new HashMap<String, Set<Integer>>();
	private static final Map<String, Set<Integer>> errorExecutors = new HashMap<String, Set<Integer>>();

	/**
	 * @return the lowest free number from 1 to maxCount, or -1 when all are taken
	 */
	public static int addExecutor(String key, int maxCount) {
		return add(executors, key, maxCount);
	}

	public static void removeExecutor(String key, int procNum) {
		remove(executors, key, procNum);
	}

	public static int getExecutorCount(String key) {
		return count(executors, key);
	}

	public static int addErrorExecutor(String key, int maxCount) {
		return add(errorExecutors, key, maxCount);
	}

	public static void removeErrorExecutor(String key, int procNum) {
		remove(errorExecutors, key, procNum);
	}

	public static int getErrorExecutorCount(String key) {
		return count(errorExecutors, key);
	}

	private static synchronized int add(Map<String, Set<Integer>> slots, String key, int maxCount) {
		Set<Integer> taken = slots.get(key);
		if (taken == null) {
			taken = new HashSet<Integer>();
			slots.put(key, taken);
		}
		// Gives the lowest free number, so a freed number is used again: with 1 and 3 taken and
		// maxCount 3, the next add gets 2.
		for (int procNum = 1; procNum <= maxCount; procNum++) {
			if (taken.add(procNum)) {
				return procNum;
			}
		}
		// A maxCount of 0 or less always ends here.
		return -1;
	}

	private static synchronized void remove(Map<String, Set<Integer>> slots, String key, int procNum) {
		Set<Integer> taken = slots.get(key);
		// Removing a number that is not held, or using an unknown key, does nothing.
		if (taken != null) {
			taken.remove(procNum);
		}
	}

	private static synchronized int count(Map<String, Set<Integer>> slots, String key) {
		Set<Integer> taken = slots.get(key);
		// The count can exceed a lowered maxCount, because add never takes back numbers already
		// handed out.
		return taken == null ? 0 : taken.size();
	}
}
