/*
 * Checks start and stop of DeferredContainer against the database. It covers work-row creation,
 * the ranges handed to the service, calls and transactions per seq or per range, and how executors
 * react to a lowered parallel count, USE_YN "N" and stop(). Results come from the BXM_DEFERRED
 * tables, SAMPLE_TARGET's PROC_CNT and the recorded calls; executor counts come from DeferredRun.
 */
package bxm.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.DeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.deferred.sys.utils.DeferredRun;

import java.util.Arrays;

import org.junit.Test;

/**
 * Start and stop of the module, and new target-table rows handed to the service.
 */
public class DeferredContainerTest extends DeferredTestSupport {

	/**
	 * The first call inserts a work row with END_SEQ 0. The second call reads back the row that
	 * was changed by hand, and only one row exists.
	 */
	@Test
	public void loadDeferredWorkInsertsTheWorkRowOnceAndFindsItAfter() throws Exception {
		start();
		DeferredMainInfo main = new DeferredMainInfo();
		main.setDeferredId("WORK_JOB");
		main.setDomainId("D1");
		main.setBizDt(TODAY);

		IDeferredWorkInfo work = DeferredContainer.getDeferredDBProcessor().loadDeferredWork(main);
		assertEquals(0L, work.getEndSeq());
		update("UPDATE BXM_DEFERRED_WORK SET END_SEQ = 7 WHERE DEFERRED_ID = 'WORK_JOB'");
		work = DeferredContainer.getDeferredDBProcessor().loadDeferredWork(main);

		assertEquals(7L, work.getEndSeq());
		assertEquals("1", queryOne("SELECT COUNT(*) FROM BXM_DEFERRED_WORK WHERE DEFERRED_ID = 'WORK_JOB'"));
	}

	@Test
	public void newRowsGoToTheServiceOneByOneRangeByRange() throws Exception {
		insertMain("J1", "D1");
		// not in use until the take-back mark is read
		update("UPDATE BXM_DEFERRED_MAIN SET PARLL_EXEC_CNT = 2, USE_YN = 'N'");
		insertTargets("D1", TODAY, 1, 12);
		// range 1-5 was left in progress at seq 3 when this node went down
		update("INSERT INTO BXM_DEFERRED_EXEC (DEFERRED_ID, BIZ_DT, NODE_NO, PARLL_PROC_SEQ, DEFERRED_STATUS_CD, DEFERRED_PROC_CD,"
				+ " START_SEQ, END_SEQ, CURR_SEQ, START_DTTM, DOMAIN_ID) VALUES ('J1', ?, 1, 1, '1', '1', 1, 5, 3, '20260101000000000', 'D1')", TODAY);
		update("INSERT INTO BXM_DEFERRED_WORK (DEFERRED_ID, BIZ_DT, NODE_NO, START_SEQ, END_SEQ, END_YN, DOMAIN_ID)"
				+ " VALUES ('J1', ?, 0, 1, 5, 'N', 'D1')", TODAY);

		// start() itself must mark the leftover exec row 4 (unfinished at start) before the status
		// row and USE_YN "Y" make the job runnable.
		start();
		assertEquals("4", queryOne("SELECT DEFERRED_STATUS_CD FROM BXM_DEFERRED_EXEC"));
		insertStatus("J1", "D1", 0, TODAY, "1");
		update("UPDATE BXM_DEFERRED_MAIN SET USE_YN = 'Y'");

		// With PARLL_EXEC_CNT 2, the ranges come out as 1-5 (resumed), 6-10 and 11-12. The resumed
		// range restarts at CURR_SEQ 3, so seqs 1 and 2 keep PROC_CNT 0 and are never called. The
		// status history shows 2 (proceeding) and then 1 (waiting).
		await("12", "SELECT END_SEQ FROM BXM_DEFERRED_WORK");
		await("2,1", "SELECT GROUP_CONCAT(DEFERRED_MAIN_STATUS_CD ORDER BY MODIFY_DTTM) FROM BXM_DEFERRED_STATUS_HIST");
		assertEquals(Arrays.asList("1,5", "6,10", "11,12"), query("SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_HIST ORDER BY START_SEQ"));
		assertEquals(Arrays.asList("3", "4", "5", "6", "7", "8", "9", "10", "11", "12"), calledSeqs());
		assertEquals("0", queryOne("SELECT COUNT(*) FROM BXM_DEFERRED_EXEC"));
		assertEquals("1", queryOne("SELECT DEFERRED_MAIN_STATUS_CD FROM BXM_DEFERRED_STATUS"));
		assertEquals("0,0,1,1,1,1,1,1,1,1,1,1", queryOne("SELECT GROUP_CONCAT(PROC_CNT ORDER BY SEQ) FROM SAMPLE_TARGET"));
		// The first call is seq 3. It carries the job, date, domain, table and column names, node
		// 1 and proc code 1 (normal executor), and no start seq because calls are made per seq.
		DeferredExecIO call = service.calls.get(0);
		assertEquals(Arrays.asList("J1", TODAY, "D1", "SAMPLE_TARGET", "SEQ", "1", "1"), Arrays.asList(call.getDeferredId(), call.getBizDt(),
				call.getDomainId(), call.getTargetTableNm(), call.getTargetColumnNm(), String.valueOf(call.getNodeNo()), call.getDeferredProcCd()));
		assertNull(call.getStartSeq());

		// Rows added later are taken as a new range 13-14, with no call repeated.
		insertTargets("D1", TODAY, 13, 14);
		await("13,14", "SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_HIST ORDER BY START_SEQ DESC");
		assertEquals(12, service.calls.size());
	}

	/**
	 * SVC_PROC_CD 2 calls the service once per range, for 1-5 and 6-7, and leaves the proc seq
	 * unset.
	 */
	@Test
	public void wholeRangeServiceIsCalledOncePerRange() throws Exception {
		registerJob("J2", "D1");
		update("UPDATE BXM_DEFERRED_MAIN SET SVC_PROC_CD = '2'");
		insertTargets("D1", TODAY, 1, 7);
		start();

		await("2", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST");
		assertEquals(Arrays.asList("1-5", "6-7"), calledSeqs());
		assertNull(service.calls.get(0).getProcSeq());
	}

	/**
	 * PER_ITEM commits each seq, so only seq 3 stays at PROC_CNT 0. PER_RANGE (DEFERRED_TRAN_CD 2,
	 * no skip) rolls back all of 1 to 5 and leaves its exec row in error at seq 3. Once nothing
	 * fails, the range reruns and each seq ends at 1.
	 */
	@Test
	public void aFailedCallUndoesTheWritesOfItsTransaction() throws Exception {
		registerJob("PER_ITEM", "DI");
		registerJob("PER_RANGE", "DR");
		update("UPDATE BXM_DEFERRED_MAIN SET DEFERRED_TRAN_CD = '2', ERR_SKIP_YN = 'N' WHERE DEFERRED_ID = 'PER_RANGE'");
		insertTargets("DI", TODAY, 1, 5);
		insertTargets("DR", TODAY, 1, 5);
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'Y' WHERE SEQ = 3");
		start();

		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST WHERE DEFERRED_ID = 'PER_ITEM'");
		assertEquals(Arrays.asList("1,1", "2,1", "3,0", "4,1", "5,1"), query("SELECT SEQ, PROC_CNT FROM SAMPLE_TARGET WHERE DOMAIN_ID = 'DI' ORDER BY SEQ"));

		await("3,3", "SELECT DEFERRED_STATUS_CD, ERR_SEQ FROM BXM_DEFERRED_EXEC WHERE DEFERRED_ID = 'PER_RANGE'");
		assertEquals("0", queryOne("SELECT SUM(PROC_CNT) FROM SAMPLE_TARGET WHERE DOMAIN_ID = 'DR'"));
		update("UPDATE SAMPLE_TARGET SET FAIL_YN = 'N' WHERE DOMAIN_ID = 'DR'");
		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_HIST WHERE DEFERRED_ID = 'PER_RANGE'");
		assertEquals("5,1", queryOne("SELECT SUM(PROC_CNT), MAX(PROC_CNT) FROM SAMPLE_TARGET WHERE DOMAIN_ID = 'DR'"));
	}

	/**
	 * Three slots fill. Lowering PARLL_EXEC_CNT to 1 must bring them down to one and keep them
	 * there for 2 s while calls go on. USE_YN "N" then empties the last slot, and no call follows
	 * for 1.5 s, before all 150 seqs are done.
	 */
	@Test
	public void lowerParallelCountOrUseNStopsRunningExecutors() throws Exception {
		registerJob("J5", "D1");
		update("UPDATE BXM_DEFERRED_MAIN SET PARLL_EXEC_CNT = 3, FETCH_CNT = 1");
		insertTargets("D1", TODAY, 1, 150);
		service.delayMillis = 100;
		start();
		awaitExecutors("J5-D1", 3);

		update("UPDATE BXM_DEFERRED_MAIN SET PARLL_EXEC_CNT = 1");
		awaitExecutors("J5-D1", 1);
		int calls = service.calls.size();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			assertTrue(DeferredRun.getExecutorCount("J5-D1") <= 1);
		}
		// COUNT(*) > ? gives 1 once there are more history rows than the calls counted before.
		await("1", "SELECT COUNT(*) > ? FROM BXM_DEFERRED_HIST", calls);
		assertTrue(service.calls.size() > calls);

		update("UPDATE BXM_DEFERRED_MAIN SET USE_YN = 'N'");
		awaitExecutors("J5-D1", 0);
		calls = service.calls.size();
		Thread.sleep(1500);
		assertEquals(calls, service.calls.size());
		assertTrue(calls < 150);
	}

	/**
	 * After stop(), executors finish the range in hand and leave. Calls stop, END_SEQ equals the
	 * number of calls made, and no exec row is left.
	 */
	@Test
	public void stopEndsTheSchedulerAndTheExecutorsAfterTheirRange() throws Exception {
		registerJob("J6", "D1");
		insertTargets("D1", TODAY, 1, 100);
		service.delayMillis = 100;
		start();
		while (service.calls.size() < 3) {
			Thread.sleep(50);
		}

		DeferredContainer.stop();
		awaitExecutors("J6-D1", 0);
		int calls = service.calls.size();
		Thread.sleep(1500);

		assertEquals(calls, service.calls.size());
		assertEquals(String.valueOf(calls), queryOne("SELECT END_SEQ FROM BXM_DEFERRED_WORK"));
		assertEquals("0", queryOne("SELECT COUNT(*) FROM BXM_DEFERRED_EXEC"));
		assertTrue(calls < 100);
	}

	/**
	 * Polls every 50 ms for up to 30 s, then asserts, so a timeout fails with the count it saw.
	 */
	private static void awaitExecutors(String key, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000L;
		while (DeferredRun.getExecutorCount(key) != count && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(count, DeferredRun.getExecutorCount(key));
	}
}
