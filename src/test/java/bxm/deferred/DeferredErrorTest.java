/*
 * Makes the service fail through SAMPLE_TARGET's FAIL_YN flag and checks the error log, the main
 * status, the exec rows and the error processor's re-runs. Most checks compare one comma-joined
 * row; test data changes in the middle of a run (the flag, ERR_REPROC_CNT) drive each step.
 */
package bxm.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.deferred.container.DeferredContainer;
import bxm.deferred.sys.utils.DeferredRun;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Service failures: the error log, error stop, and the error processor's re-runs.
 */
public class DeferredErrorTest extends DeferredTestSupport {

	/**
	 * Columns in the order the expected strings use. For example, "3,1,5,1,1,SAMPLE_FAIL,0" is
	 * error seq 3 in range 1 to 5, status 1 (incomplete), type 1 (the failed seq only), and no
	 * re-runs yet.
	 */
	private static final String ERR_LOG_SQL = "SELECT ERR_SEQ, START_SEQ, END_SEQ, ERR_PROC_STATUS_CD, ERR_PROC_TYPE_CD, ERR_CD, CURR_ERR_REPROC_CNT"
			+ " FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = ?";

	/** Registers job id over seqs 1 to 5 of domain D1, updates its main row with mainUpdate, makes seq 3 fail and starts. */
	private void startWithSeq3Failing(String id, String mainUpdate) throws Exception {
		registerJob(id, "D1");
		update(mainUpdate);
		insertTargets("D1", TODAY, 1, 5);
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'Y' WHERE SEQ = 3");
		start();
	}

	/**
	 * ERR_REPROC_CNT 0 allows no re-run. The range closes with ERR_SEQ 3 in its history, the
	 * status becomes 4 (error while running), and the other four seqs are processed.
	 */
	@Test
	public void aFailureIsLoggedAndTheOtherSeqsGoOn() throws Exception {
		startWithSeq3Failing("E1", "UPDATE BXM_DEFERRED_MAIN SET ERR_REPROC_CNT = 0");

		await("1,5,3", "SELECT START_SEQ, END_SEQ, ERR_SEQ FROM BXM_DEFERRED_HIST");
		assertEquals("3,1,5,1,1,SAMPLE_FAIL,0", queryOne(ERR_LOG_SQL, "E1"));
		assertEquals("4", queryOne("SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS"));
		assertEquals("1,1,0,1,1", queryOne("SELECT GROUP_CONCAT(PROC_CNT ORDER BY SEQ) FROM SAMPLE_TARGET"));
		await("0", "SELECT COUNT(*) FROM BXM_DEFERRED_EXEC");
	}

	/**
	 * Two jobs fail at seq 2, and each log first reaches 4 (re-run error). After the flag is
	 * cleared, both logs reach 2 (complete), the last three status-history entries of each job are
	 * 4, 2, 1, and every row is processed once.
	 */
	@Test
	public void theErrorProcessorReRunsTheFailedSeqsOfEveryJob() throws Exception {
		for (String id : new String[] { "E2A", "E2B" }) {
			registerJob(id, id);
			insertTargets(id, TODAY, 1, 3);
		}
		// the error executor re-runs without a pause: room enough for the re-runs until the fix below
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_REPROC_CNT = 1000");
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'Y' WHERE SEQ = 2");
		start();

		for (String id : new String[] { "E2A", "E2B" }) {
			await("4", "SELECT ERR_PROC_STATUS_CD FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = ?", id);
		}
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'N'");
		for (String id : new String[] { "E2A", "E2B" }) {
			await("2", "SELECT ERR_PROC_STATUS_CD FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = ?", id);
			await("4,2,1", "SELECT SUBSTRING_INDEX(GROUP_CONCAT(DEFERRED_MAIN_STATUS_CD ORDER BY MODIFY_DTTM), ',', -3)"
					+ " FROM BXM_DEFERRED_STATUS_HIST WHERE DEFERRED_ID = ?", id);
		}
		assertEquals("1,1,1,1,1,1", queryOne("SELECT GROUP_CONCAT(PROC_CNT) FROM SAMPLE_TARGET"));
	}

	/**
	 * With ERR_REPROC_CNT 2, "all" and a list holding SAMPLE_FAIL re-run twice and end at 4. A
	 * list without that code, or null, leaves the log at 1 with no re-runs. After 3 s nothing has
	 * changed, and getErrorDeferred still returns all four jobs.
	 */
	@Test
	public void reRunsStopAtTheCountAndTakeOnlyTheListedCodes() throws Exception {
		String[][] jobs = { { "E3A", "all" }, { "E3B", "OTHER,SAMPLE_FAIL" }, { "E3C", "OTHER" }, { "E3D", null } };
		for (String[] job : jobs) {
			registerJob(job[0], job[0]);
			update("UPDATE BXM_DEFERRED_MAIN SET ERR_REPROC_CNT = 2, REPROC_ABLE_ERR_CD = ? WHERE DEFERRED_ID = ?", job[1], job[0]);
			insertTargets(job[0], TODAY, 1, 1);
		}
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'Y'");
		start();

		await("2", "SELECT CURR_ERR_REPROC_CNT FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = 'E3A'");
		await("2", "SELECT CURR_ERR_REPROC_CNT FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = 'E3B'");
		await("1,0", "SELECT ERR_PROC_STATUS_CD, CURR_ERR_REPROC_CNT FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = 'E3C'");
		await("1,0", "SELECT ERR_PROC_STATUS_CD, CURR_ERR_REPROC_CNT FROM BXM_DEFERRED_ERR_LOG WHERE DEFERRED_ID = 'E3D'");
		Thread.sleep(3000);
		assertEquals(Arrays.asList("E3A,4,2", "E3B,4,2", "E3C,1,0", "E3D,1,0"),
				query("SELECT DEFERRED_ID, ERR_PROC_STATUS_CD, CURR_ERR_REPROC_CNT FROM BXM_DEFERRED_ERR_LOG ORDER BY DEFERRED_ID"));
		assertEquals(4, DeferredContainer.getDeferredDBProcessor().getErrorDeferred().size());
	}

	/**
	 * With ERR_STOP_YN "Y" and FETCH_CNT 2, the failure at seq 5 sets both status codes to 3
	 * (error stop) and empties every slot before all 20 seqs are called. The log is type 2 (from
	 * the failed seq) over 5 to 6, and the exec row for 5 stays in error.
	 */
	@Test
	public void errorStopEndsTheJobsExecutors() throws Exception {
		registerJob("E4", "D1");
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_STOP_YN = 'Y', FETCH_CNT = 2");
		insertTargets("D1", TODAY, 1, 20);
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'Y' WHERE SEQ = 5");
		service.delayMillis = 100;
		start();

		await("3,3", "SELECT DEFERRED_MAIN_STATUS_CD, OTHER_NODE_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS");
		while (DeferredRun.getExecutorCount("E4-D1") > 0) {
			Thread.sleep(50);
		}
		int calls = service.calls.size();
		Thread.sleep(2000);

		assertEquals(calls, service.calls.size());
		assertTrue(calls < 20);
		assertEquals("5,5,6,1,2,SAMPLE_FAIL,0", queryOne(ERR_LOG_SQL, "E4"));
		assertEquals("3,5", queryOne("SELECT DEFERRED_STATUS_CD, ERR_SEQ FROM BXM_DEFERRED_EXEC WHERE START_SEQ = 5"));
	}

	/**
	 * ERR_SKIP_YN "N" holds the exec row in error at seq 3. Once the flag clears, the run resumes
	 * from seq 3, so seqs 2 and 4 are called only once, and the log closes as 2 (complete) with
	 * type 2.
	 */
	@Test
	public void withoutSkipTheExecutorTakesTheRowBackFromTheFailingSeq() throws Exception {
		startWithSeq3Failing("E5", "UPDATE BXM_DEFERRED_MAIN SET ERR_SKIP_YN = 'N'");

		await("3,3", "SELECT DEFERRED_STATUS_CD, ERR_SEQ FROM BXM_DEFERRED_EXEC");
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'N'");
		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST");

		assertEquals(1, Collections.frequency(calledSeqs(), "2"));
		assertEquals(1, Collections.frequency(calledSeqs(), "4"));
		assertEquals("1,1,1,1,1", queryOne("SELECT GROUP_CONCAT(PROC_CNT ORDER BY SEQ) FROM SAMPLE_TARGET"));
		assertEquals("2,2", queryOne("SELECT ERR_PROC_STATUS_CD, ERR_PROC_TYPE_CD FROM BXM_DEFERRED_ERR_LOG"));
	}

	@Test
	public void aWholeRangeFailureIsLoggedAndReRunAsTheRange() throws Exception {
		// no re-run until the first failure is read
		startWithSeq3Failing("E6", "UPDATE BXM_DEFERRED_MAIN SET SVC_PROC_CD = '2', ERR_REPROC_CNT = 0");

		// A per-range call that fails at seq 3 logs error seq 1 over 1 to 5 with type 2. After
		// re-runs are allowed, the log reaches 4; after the flag clears, the range has been called
		// at least three times and each seq ends processed once.
		await("1,1,5,1,2,SAMPLE_FAIL,0", ERR_LOG_SQL, "E6");
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_REPROC_CNT = 1000");
		await("4", "SELECT ERR_PROC_STATUS_CD FROM BXM_DEFERRED_ERR_LOG");
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'N'");
		await("2", "SELECT ERR_PROC_STATUS_CD FROM BXM_DEFERRED_ERR_LOG");

		assertTrue(Collections.frequency(calledSeqs(), "1-5") >= 3);
		await("1,1,1,1,1", "SELECT GROUP_CONCAT(PROC_CNT ORDER BY SEQ) FROM SAMPLE_TARGET");
	}

	@Test
	public void aWholeRangeTransactionIsRolledBackOnAnyFailedSeqAndReRunAsTheRange() throws Exception {
		// no re-run until the rolled-back range is read
		startWithSeq3Failing("E7", "UPDATE BXM_DEFERRED_MAIN SET DEFERRED_TRAN_CD = '2', ERR_REPROC_CNT = 0");

		// Per-range transaction: the history row is written, but every PROC_CNT is 0 after the
		// rollback, and the log holds error seq 3 over 1 to 5 with type 2. Clearing the flag and
		// allowing one re-run completes the log and processes all five seqs.
		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST");
		assertEquals("0,0,0,0,0", queryOne("SELECT GROUP_CONCAT(PROC_CNT ORDER BY SEQ) FROM SAMPLE_TARGET"));
		assertEquals("3,1,5,1,2,SAMPLE_FAIL,0", queryOne(ERR_LOG_SQL, "E7"));
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'N'");
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_REPROC_CNT = 1");
		await("2", "SELECT ERR_PROC_STATUS_CD FROM BXM_DEFERRED_ERR_LOG");
		await("1,1,1,1,1", "SELECT GROUP_CONCAT(PROC_CNT ORDER BY SEQ) FROM SAMPLE_TARGET");
	}

	@Test
	public void aReRunLeftInProgressIsDroppedOnceItsLogHasUsedUpItsReRuns() throws Exception {
		// N9 runs per node and left its re-run on this node; N12 left its re-run on node 2
		for (String id : new String[] { "N9", "N12" }) {
			registerJob(id, "D1");
			update("INSERT INTO BXM_DEFERRED_ERR_LOG (DEFERRED_ID, NODE_NO, BIZ_DT, ERR_SEQ, ERR_PROC_STATUS_CD, ERR_PROC_TYPE_CD, START_SEQ, END_SEQ, CURR_ERR_REPROC_CNT, DOMAIN_ID)"
					+ " VALUES (?, 1, ?, 3, '4', '1', 3, 3, 1, 'D1')", id, TODAY);
		}
		// no normal executor, so only the error processor takes the rows back
		update("UPDATE BXM_DEFERRED_MAIN SET PARLL_EXEC_CNT = 0, ERR_REPROC_CNT = 0");
		update("UPDATE BXM_DEFERRED_MAIN SET NODE_EXEC_YN = 'Y' WHERE DEFERRED_ID = 'N9'");
		String exec = "INSERT INTO BXM_DEFERRED_EXEC (DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, DEFERRED_STATUS_CD, DEFERRED_PROC_CD, START_SEQ, END_SEQ, ERR_SEQ, DOMAIN_ID)"
				+ " VALUES (?, ?, ?, 1, ?, '2', 3, 3, 3, 'D1')";
		// N9's exec row is a running error executor on node 1, and N12's is 4 (unfinished at
		// start) on node 2. Both logs have already used one re-run against ERR_REPROC_CNT 0, so
		// both exec rows are expected to be deleted without any call.
		update(exec, "N9", TODAY, 1, "1");
		update(exec, "N12", TODAY, 2, "4");
		start();

		await("0", "SELECT COUNT(*) FROM BXM_DEFERRED_EXEC");
		assertTrue(service.calls.isEmpty());
	}
}
