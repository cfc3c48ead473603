/*
 * Drives the deferred module through a job's table-reader bean, the input-log API and the table
 * reader's printed query, and checks the results with plain SQL. Two reader beans are plugged in
 * as DeferredTargetTableReader: one reads SAMPLE_TARGET two seqs at a time, and the other returns
 * whatever range the test sets. Each test relies on DeferredTestSupport emptying the tables before
 * and after it, and most call start() before using the module. The input-log tests also empty the
 * day's input table themselves, because clean() does not list it.
 */
package bxm.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bxm.container.ApplicationContextTrace;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.DeferredExecInfo;
import bxm.deferred.data.DeferredInputInfo;
import bxm.deferred.data.DeferredMainInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.deferred.processor.DefaultDeferredApTableReader;
import bxm.deferred.processor.DefaultDeferredInputProcessor;
import bxm.deferred.processor.biz.DeferredServiceExecInfo;
import bxm.deferred.processor.biz.DeferredTargetTableReader;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The table-reader bean, the input log API and the reader's query print.
 */
public class DeferredReaderInputTest extends DeferredTestSupport {

	/**
	 * TODAY is yyyyMMdd, so substring(6) keeps its last two digits, the day of the month; the
	 * input log table is named by that day.
	 */
	private static final String DAY_TABLE = "BXM_DEFERRED_INPUT_" + TODAY.substring(6);

	/** Reads SAMPLE_TARGET two rows at a time, and clears the bean name in the copy it gets. */
	public static class TwoAtATimeReader implements DeferredTargetTableReader {
		/**
		 * The module's executor threads call the reader, so the list is synchronized; it records
		 * each lastSeq the module passes in.
		 */
		final List<Long> lastSeqs = Collections.synchronizedList(new ArrayList<Long>());

		@Override
		public DeferredServiceExecInfo readTableInfo(IDeferredMainInfo deferredMainInfo, long lastSeq) {
			lastSeqs.add(lastSeq);
			// Clearing the name tests the copy: the test still expects every later range to come
			// from this bean.
			deferredMainInfo.setTableReaderBeanNm(null);
			DeferredServiceExecInfo range = new DeferredServiceExecInfo();
			try {
				// MIN and MAX over an empty set still give one row, which query() renders as
				// "null,null". With seqs 1 to 5: lastSeq 0 gives "1,2", 2 gives "3,4", 4 gives
				// "5,5", and 5 gives "null,null", so exist is false.
				String row = queryOne("SELECT MIN(SEQ), MAX(SEQ) FROM (SELECT SEQ FROM SAMPLE_TARGET WHERE DOMAIN_ID = ? AND SEQ > ?"
						+ " ORDER BY SEQ LIMIT 2) S", deferredMainInfo.getDomainId(), lastSeq);
				range.setExist(!row.startsWith("null"));
				if (range.isExist()) {
					range.setStartSeq(Long.parseLong(row.split(",")[0]));
					range.setEndSeq(Long.parseLong(row.split(",")[1]));
				}
			} catch (SQLException e) {
				// readTableInfo declares no checked exception, so the SQL failure is wrapped.
				throw new IllegalStateException(e);
			}
			return range;
		}
	}

	/** Hands out the range it is given. */
	public static class FixedRangeReader implements DeferredTargetTableReader {
		/**
		 * The test sets these between calls; volatile makes the new values visible to whichever
		 * thread calls the reader.
		 */
		volatile long startSeq;
		volatile long endSeq;

		@Override
		public DeferredServiceExecInfo readTableInfo(IDeferredMainInfo deferredMainInfo, long lastSeq) {
			DeferredServiceExecInfo range = new DeferredServiceExecInfo();
			// Exist is always true, whatever lastSeq is, so only the module's own check can refuse
			// a bad range.
			range.setExist(true);
			range.setStartSeq(startSeq);
			range.setEndSeq(endSeq);
			return range;
		}
	}

	@Test
	public void theServiceGetsTheRangesOfTheReaderBean() throws Exception {
		TwoAtATimeReader reader = new TwoAtATimeReader();
		application.addBean("TwoAtATimeReader", reader);
		registerJob("T1", "D1");
		update("UPDATE BXM_DEFERRED_MAIN SET TABLE_READER_BEAN_NM = 'TwoAtATimeReader'");
		insertTargets("D1", TODAY, 1, 5);
		start();

		// END_SEQ 5 shows the last range, 5 to 5, was taken into the work row.
		await("5", "SELECT END_SEQ FROM BXM_DEFERRED_WORK");
		// written by executor 1 after the reader found nothing after seq 5
		await("1", "SELECT COUNT(*) FROM BXM_DEFERRED_STATUS_HIST WHERE PARLL_PROC_SEQ = 1 AND DEFERRED_MAIN_STATUS_CD = '1'");
		assertEquals(Arrays.asList("1,2", "3,4", "5,5"), query("SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_HIST ORDER BY START_SEQ"));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), calledSeqs());
		// Only the first four are compared because the idle job may keep asking the reader after
		// seq 5. Each lastSeq is the end of the previous range: 0, 2, 4, then 5.
		assertEquals(Arrays.asList(0L, 2L, 4L, 5L), new ArrayList<Long>(reader.lastSeqs).subList(0, 4));
	}

	@Test
	public void aReaderRangeThatIsNotAfterTheLastSeqIsRefused() throws Exception {
		FixedRangeReader reader = new FixedRangeReader();
		application.addBean("FixedRangeReader", reader);
		insertMain("T2", "D1");
		// not in use, so the scheduler runs no executor of it and only the calls below take ranges
		update("UPDATE BXM_DEFERRED_MAIN SET TABLE_READER_BEAN_NM = 'FixedRangeReader', USE_YN = 'N'");
		// The work row ends at seq 10, the last seq against which each reader range below is
		// checked.
		update("INSERT INTO BXM_DEFERRED_WORK (DEFERRED_ID, BIZ_DT, NODE_NO, START_SEQ, END_SEQ, END_YN, DOMAIN_ID) VALUES ('T2', ?, 0, 1, 10, 'N', 'D1')", TODAY);
		start();
		DeferredMainInfo main = mainInfo("T2");
		// mainInfo() sets no reader bean, so the name is set here to route getApTableProcess to
		// this reader.
		main.setTableReaderBeanNm("FixedRangeReader");

		// 10-12 does not start after the last seq 10, and 12-11 ends before it starts; both must
		// be refused.
		for (long[] range : new long[][] { { 10, 12 }, { 12, 11 } }) {
			reader.startSeq = range[0];
			reader.endSeq = range[1];
			try {
				DeferredContainer.getDeferredApTableProcessor().getApTableProcess(main, DeferredContainer.getDeferredDBProcessor().loadDeferredWork(main), 1);
				fail("range " + range[0] + "-" + range[1]);
			} catch (IllegalStateException e) {
				// A refused range must leave the work row at 1 to 10.
				assertEquals("1,10", queryOne("SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_WORK"));
			}
		}
		reader.startSeq = 11;
		reader.endSeq = 12;
		DeferredContainer.getDeferredApTableProcessor().getApTableProcess(main, DeferredContainer.getDeferredDBProcessor().loadDeferredWork(main), 1);
		// An accepted range moves the work row and adds an exec row with status code 1.
		assertEquals("11,12", queryOne("SELECT START_SEQ, END_SEQ FROM BXM_DEFERRED_WORK"));
		assertEquals("11,12,1", queryOne("SELECT START_SEQ, END_SEQ, DEFERRED_STATUS_CD FROM BXM_DEFERRED_EXEC"));
	}

	@Test
	public void inputRowsAreLoggedChangedAndRead() throws Exception {
		update("DELETE FROM " + DAY_TABLE);
		start();
		DefaultDeferredInputProcessor inputProcessor = new DefaultDeferredInputProcessor();
		for (long seq = 1; seq <= 4; seq++) {
			DeferredInputInfo input = inputInfo(seq, 1);
			// Proc code 9 is set on purpose; the assertion below shows that adding stores code 1
			// instead.
			input.setInputProcCd("9");
			input.setInput1Data("data " + seq);
			inputProcessor.addDeferredInputInfo(input, false);
		}
		assertEquals("1,1,1,1", queryOne("SELECT GROUP_CONCAT(INPUT_PROC_CD ORDER BY LOG_SEQ) FROM " + DAY_TABLE));

		inputProcessor.modityDeferredInputProcCmpl("IN1", 1, TODAY, false);
		inputProcessor.modityDeferredInputProcError("IN1", 2, TODAY, false);
		// The call returns the number of rows it changed, 2 for seqs 3 and 4, and sets them to
		// code 2.
		assertEquals(2, inputProcessor.modifyDeferredInputProcCdAll("IN1", 3, 4, TODAY, "2", false));
		// Completing seq 1 gives code 2, and marking seq 2 as an error gives code 9.
		assertEquals("2,9,2,2", queryOne("SELECT GROUP_CONCAT(INPUT_PROC_CD ORDER BY LOG_SEQ) FROM " + DAY_TABLE));

		DeferredMainInfo main = mainInfo("IN1");
		IDeferredExecInfo exec = new DeferredExecInfo();
		exec.setBizDt(TODAY);
		exec.setStartSeq(2);
		exec.setEndSeq(3);
		assertEquals("guid-2", inputProcessor.getDeferredInputInfoOne(main, exec, 2).getGuid());
		// The exec range 2 to 3 holds two logged rows.
		assertEquals(2, inputProcessor.getDeferredInputInfoAll(main, exec, 0).size());
		DeferredExecIO io = new DeferredExecIO();
		io.setDeferredId("IN1");
		io.setBizDt(TODAY);
		DeferredInputInfo read = inputProcessor.getDeferredInputInfo(io, 3);
		// A row read by id, day and seq carries every field written by inputInfo(): loggingMills
		// 33 is 3 times 11, and proc code 2 comes from the bulk change above.
		assertEquals(Arrays.asList("IN1", "guid-3", "3", TODAY, "node-1", "1", "2", "data 3", "33"), Arrays.asList(read.getDeferredId(), read.getGuid(),
				String.valueOf(read.getLogSeq()), read.getBizDt(), read.getNodeNm(), String.valueOf(read.getNodeNo()), read.getInputProcCd(),
				read.getInput1Data(), String.valueOf(read.getLoggingMills())));
		assertNull(inputProcessor.getDeferredInputInfo(io, 5));
	}

	@Test
	public void utilityCallsWriteInTheServiceTransactionOnly() throws Exception {
		update("DELETE FROM " + DAY_TABLE);
		start();
		DefaultDeferredInputProcessor inputProcessor = new DefaultDeferredInputProcessor();
		// The finally block removes the thread-bound application, so later tests on this thread do
		// not see it.
		ApplicationContextTrace.setCurrentApplication(application);
		try {
			try {
				// With true, the add must fail when no transaction is active, and it must write
				// nothing.
				inputProcessor.addDeferredInputInfo(inputInfo(1, 1), true);
				fail("outside a transaction");
			} catch (RuntimeException e) {
				assertEquals("0", queryOne("SELECT COUNT(*) FROM " + DAY_TABLE));
			}
			PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
			TransactionStatus status = tm.getTransaction(TransactionAttributes.defaultTransactionAttributes());
			inputProcessor.addDeferredInputInfo(inputInfo(1, 1), true);
			// The rollback must take the added row with it.
			tm.rollback(status);
			assertEquals("0", queryOne("SELECT COUNT(*) FROM " + DAY_TABLE));

			status = tm.getTransaction(TransactionAttributes.defaultTransactionAttributes());
			inputProcessor.addDeferredInputInfo(inputInfo(1, 1), true);
			inputProcessor.modityDeferredInputProcCmpl("IN1", 1, TODAY, true);
			// Both calls join the same transaction, so after commit the row exists with the
			// completed code 2.
			tm.commit(status);
			assertEquals("2", queryOne("SELECT INPUT_PROC_CD FROM " + DAY_TABLE));
		} finally {
			ApplicationContextTrace.removeCurrentApplication();
		}
	}

	@Test
	public void theNextInputRangeIsReadWithinTheFetchCount() throws Exception {
		update("DELETE FROM " + DAY_TABLE);
		start();
		for (long seq = 1; seq <= 7; seq++) {
			// Seqs 1 to 3 are logged by this node (NODE_NO) and seqs 4 to 7 by node 2.
			new DefaultDeferredInputProcessor().addDeferredInputInfo(inputInfo(seq, seq <= 3 ? NODE_NO : 2), false);
		}
		DeferredMainInfo main = mainInfo("IN1");
		main.setFetchCnt(5);

		// With fetch count 5 and all nodes, the range after seq 0 is 1 to 5, then 6 to 7, and
		// there is none after 7.
		assertEquals("1-5", range(main, 0));
		assertEquals("6-7", range(main, 5));
		assertNull(DeferredContainer.getDeferredApTableReader().getDeferredInputInfo(main, 7));
		main.setNodeExecYn(true);
		// With node execution on, only this node's seqs 1 to 3 are taken.
		assertEquals("1-3", range(main, 0));
	}

	@Test
	public void mainPrintsTheInputQueryForADay() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main writes to System.out, so output is captured here, and the finally block restores
		// the stream even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			DefaultDeferredApTableReader.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The whole printed text is the failure message, so a mismatch shows what was printed.
		assertTrue(printed.toString(), printed.toString().contains("FROM BXM_DEFERRED_INPUT_12 "));
	}

	private static String range(DeferredMainInfo main, long lastSeq) {
		// The caller must know a range exists; null results are checked directly in the test
		// instead.
		IDeferredExecInfo exec = DeferredContainer.getDeferredApTableReader().getDeferredInputInfo(main, lastSeq);
		return exec.getStartSeq() + "-" + exec.getEndSeq();
	}

	private static DeferredMainInfo mainInfo(String deferredId) {
		// Built by hand with domain D1, TestApp and today, but with no reader bean or fetch count;
		// tests set those when needed.
		DeferredMainInfo main = new DeferredMainInfo();
		main.setDeferredId(deferredId);
		main.setDomainId("D1");
		main.setBxmAppId(APP_ID);
		main.setBizDt(TODAY);
		return main;
	}

	private static DeferredInputInfo inputInfo(long logSeq, int nodeNo) {
		DeferredInputInfo input = new DeferredInputInfo();
		input.setDeferredId("IN1");
		input.setGuid("guid-" + logSeq);
		input.setLogSeq(logSeq);
		input.setBizDt(TODAY);
		input.setNodeNm("node-" + nodeNo);
		input.setNodeNo(nodeNo);
		// loggingMills is seq times 11, so seq 3 gives 33, as checked above.
		input.setLoggingMills(logSeq * 11);
		return input;
	}
}
