/*
 * Runs the module against the database and checks how jobs move between business dates and main
 * statuses. Each test seeds main, status, work, exec and error-log rows, calls start(), then polls
 * with await or sleeps before it asserts. Results are read back from the BXM_DEFERRED tables and
 * from the calls recorded by the sample service.
 */
package bxm.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredRun;

import java.util.Arrays;

import org.junit.Test;

/**
 * Business date and end of day; operator stop and resume; statuses left behind.
 */
public class DeferredBizDtStatusTest extends DeferredTestSupport {

	/**
	 * END_YN of one business date's work row, which becomes "Y" once that day is closed.
	 */
	private static final String WORK_END_SQL = "SELECT END_YN FROM BXM_DEFERRED_WORK WHERE BIZ_DT = ?";

	/**
	 * Yesterday is first held open by another node's running exec row. After that row is deleted,
	 * it is still held by an error-log row in status 4 (re-run error) with ERR_SKIP_YN "N". Only
	 * isEndErrorSkip lets the day end; the status then moves to today, and seqs 1 to 3 run once
	 * under today's date.
	 */
	@Test
	public void aDrainedDayEndsAndTheJobMovesToTheNewBizDt() throws Exception {
		insertMain("B1", "D1");
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_SKIP_YN = 'N'");
		insertStatus("B1", "D1", 0, YESTERDAY, "1");
		update("INSERT INTO BXM_DEFERRED_WORK (DEFERRED_ID, BIZ_DT, NODE_NO, START_SEQ, END_SEQ, END_YN, DOMAIN_ID) VALUES ('B1', ?, 0, 1, 3, 'N', 'D1')", YESTERDAY);
		// what holds yesterday open: another node's exec row and an open error log
		update("INSERT INTO BXM_DEFERRED_EXEC (DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, DEFERRED_STATUS_CD, DEFERRED_PROC_CD, START_SEQ, END_SEQ, DOMAIN_ID)"
				+ " VALUES ('B1', ?, 2, 1, '1', '1', 1, 3, 'D1')", YESTERDAY);
		update("INSERT INTO BXM_DEFERRED_ERR_LOG (DEFERRED_ID, NODE_NO, BIZ_DT, ERR_SEQ, ERR_PROC_STATUS_CD, DOMAIN_ID) VALUES ('B1', 1, ?, 2, '4', 'D1')", YESTERDAY);
		insertTargets("D1", TODAY, 1, 3);
		start();

		// Each 2.5 s sleep gives the scheduler time to act while one blocker is in place. END_YN
		// must stay "N" both times, and no call may be made.
		Thread.sleep(2500);
		assertEquals("N", queryOne(WORK_END_SQL, YESTERDAY));
		update("DELETE FROM BXM_DEFERRED_EXEC");
		Thread.sleep(2500);
		assertEquals("N", queryOne(WORK_END_SQL, YESTERDAY));
		assertTrue(service.calls.isEmpty());

		// Lets the day end even though the error-log row is still open.
		DeferredConstants.isEndErrorSkip = true;
		await("Y", WORK_END_SQL, YESTERDAY);
		await(TODAY, "SELECT BIZ_DT FROM BXM_DEFERRED_STATUS");
		await("3", "SELECT END_SEQ FROM BXM_DEFERRED_WORK WHERE BIZ_DT = ?", TODAY);
		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST WHERE BIZ_DT = ?", TODAY);
		// PARLL_PROC_SEQ 0 lies below the executor slot numbers, which start at 1.
		assertEquals("1", queryOne("SELECT COUNT(*) FROM BXM_DEFERRED_STATUS_HIST WHERE BIZ_DT = ? AND PARLL_PROC_SEQ = 0", TODAY));
		assertEquals(Arrays.asList("1", "2", "3"), calledSeqs());
		assertEquals(TODAY, service.calls.get(0).getBizDt());
	}

	/**
	 * The same job id runs in two domains, and only DB has an open error log. DA's status moves to
	 * today, while DB's work row stays unended and its status stays on yesterday, so the
	 * end-of-day check is kept per domain.
	 */
	@Test
	public void aDomainsDayEndsWithoutEndingAnotherDomainOfTheSameJob() throws Exception {
		for (String domainId : new String[] { "DA", "DB" }) {
			insertMain("W1", domainId);
			insertStatus("W1", domainId, 0, YESTERDAY, "1");
			update("INSERT INTO BXM_DEFERRED_WORK (DEFERRED_ID, BIZ_DT, NODE_NO, START_SEQ, END_SEQ, END_YN, DOMAIN_ID) VALUES ('W1', ?, 0, 0, 0, 'N', ?)", YESTERDAY, domainId);
		}
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_SKIP_YN = 'N'");
		// what holds DB's yesterday open: its open error log
		update("INSERT INTO BXM_DEFERRED_ERR_LOG (DEFERRED_ID, NODE_NO, BIZ_DT, ERR_SEQ, ERR_PROC_STATUS_CD, DOMAIN_ID) VALUES ('W1', 1, ?, 2, '4', 'DB')", YESTERDAY);
		start();

		await(TODAY, "SELECT BIZ_DT FROM BXM_DEFERRED_STATUS WHERE DOMAIN_ID = 'DA'");
		assertEquals("N", queryOne("SELECT END_YN FROM BXM_DEFERRED_WORK WHERE DOMAIN_ID = 'DB'"));
		assertEquals(YESTERDAY, queryOne("SELECT BIZ_DT FROM BXM_DEFERRED_STATUS WHERE DOMAIN_ID = 'DB'"));
	}

	/**
	 * No status row is seeded. The run must create one for today with NODE_NO 0, the shared row
	 * used while isNodeStatus is false.
	 */
	@Test
	public void aJobWithoutAStatusRowGetsOneAndRuns() throws Exception {
		insertMain("N1", "D1");
		insertTargets("D1", TODAY, 1, 3);
		start();

		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST");
		assertEquals(TODAY + ",0", queryOne("SELECT BIZ_DT, NODE_NO FROM BXM_DEFERRED_STATUS"));
		assertEquals(Arrays.asList("1", "2", "3"), calledSeqs());
	}

	@Test
	public void jobsThatMayNotRunAreSkipped() throws Exception {
		// Each job has its own domain and one target row. Expected skips: a manual start type (2),
		// an unknown application, status 3 with ERR_STOP_YN "Y", and statuses 6, 8, 9 and 10. RUNS
		// is also in status 3, but without ERR_STOP_YN, so it still runs.
		String[][] jobs = { { "MANUAL", "1" }, { "NO_APP", "1" }, { "ERROR_STOP", "3" }, { "POST_ERROR", "6" },
				{ "INTERRUPTED", "8" }, { "STOPPED", "9" }, { "PAUSED", "10" }, { "RUNS", "3" } };
		for (String[] job : jobs) {
			insertMain(job[0], job[0]);
			insertStatus(job[0], job[0], 0, "MANUAL".equals(job[0]) ? null : TODAY, job[1]);
			insertTargets(job[0], TODAY, 1, 1);
		}
		update("UPDATE BXM_DEFERRED_MAIN SET START_TYPE_CD = '2' WHERE DEFERRED_ID = 'MANUAL'");
		update("UPDATE BXM_DEFERRED_MAIN SET BXM_APP_ID = 'NoSuchApp' WHERE DEFERRED_ID = 'NO_APP'");
		update("UPDATE BXM_DEFERRED_MAIN SET ERR_STOP_YN = 'Y' WHERE DEFERRED_ID = 'ERROR_STOP'");
		start();

		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST");
		// An extra 2 s after the first history row gives the other jobs time to run if they were
		// picked. The work table must then name only RUNS.
		Thread.sleep(2000);
		assertEquals("RUNS", queryOne("SELECT GROUP_CONCAT(DEFERRED_ID) FROM BXM_DEFERRED_WORK"));
		assertEquals(1, service.calls.size());
	}

	/**
	 * FETCH_CNT 1 and a 100 ms delay keep 30 seqs running long enough to stop midway.
	 * OTHER_NODE_MAIN_STATUS_CD 9 (stop) must become the main status and empty every slot, with no
	 * call for 2 s. Setting the status back to 1 (waiting) resumes the job to seq 30 with exactly
	 * 30 calls, so no seq repeats.
	 */
	@Test
	public void anOperatorStopEndsTheExecutorsUntilTheJobIsSetBackToWaiting() throws Exception {
		registerJob("S1", "D1");
		update("UPDATE BXM_DEFERRED_MAIN SET FETCH_CNT = 1");
		insertTargets("D1", TODAY, 1, 30);
		service.delayMillis = 100;
		start();
		while (service.calls.size() < 3) {
			Thread.sleep(50);
		}

		update("UPDATE BXM_DEFERRED_STATUS SET OTHER_NODE_MAIN_STATUS_CD = '9'");
		await("9", "SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS");
		while (DeferredRun.getExecutorCount("S1-D1") > 0) {
			Thread.sleep(50);
		}
		int calls = service.calls.size();
		Thread.sleep(2000);
		assertEquals(calls, service.calls.size());

		update("UPDATE BXM_DEFERRED_STATUS SET DEFERRED_MAIN_STATUS_CD = '1', OTHER_NODE_MAIN_STATUS_CD = NULL");
		await("30", "SELECT END_SEQ FROM BXM_DEFERRED_WORK");
		await("30", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST");
		assertEquals(30, service.calls.size());
	}

	/**
	 * Statuses 4 (error while running), 5 (exec-info load error) and 7 (node down) on the shared
	 * row are each expected to go back to 1 (waiting) after start.
	 */
	@Test
	public void statusesLeftByFailuresOrADownNodeAreRecovered() throws Exception {
		for (String status : new String[] { "4", "5", "7" }) {
			insertMain("R" + status, "D1");
			insertStatus("R" + status, "D1", 0, TODAY, status);
		}
		start();

		for (String status : new String[] { "4", "5", "7" }) {
			await("1", "SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS WHERE DEFERRED_ID = ?", "R" + status);
		}
	}

	/**
	 * Node 2 is down (7) while it still has a running exec row for 1 to 5. This node's row is
	 * expected to become 8 (unexpected interruption), and seqs 6 to 8 must not be called in the
	 * next 2 s.
	 */
	@Test
	public void anotherNodeDownWithARunningExecRowInterruptsThisNode() throws Exception {
		registerJob("U1", "D1");
		insertStatus("U1", "D1", 2, TODAY, "7");
		update("INSERT INTO BXM_DEFERRED_EXEC (DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, DEFERRED_STATUS_CD, DEFERRED_PROC_CD, START_SEQ, END_SEQ, DOMAIN_ID)"
				+ " VALUES ('U1', ?, 2, 1, '1', '1', 1, 5, 'D1')", TODAY);
		insertTargets("D1", TODAY, 6, 8);
		start();

		await("8", "SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS WHERE NODE_NO = 0");
		Thread.sleep(2000);
		assertTrue(service.calls.isEmpty());
	}
}
