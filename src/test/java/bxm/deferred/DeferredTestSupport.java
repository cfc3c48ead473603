/*
 * Base for the deferred module tests. Once per class it creates the schema and sample job, then
 * deploys application TestApp with a RecordingService bean on the example's data source. It also
 * gives subclasses helpers to register jobs, insert targets and run SQL. Before each test, the
 * eight BXM_DEFERRED_ tables in clean() and SAMPLE_TARGET are emptied and the recorder is reset.
 * After each test the container is stopped, the support waits until no executor of the test's jobs
 * runs, and the tables are emptied again. That wait knows only jobs added through insertMain.
 */
package bxm.deferred;

import static org.junit.Assert.assertEquals;

import bxm.app.Application;
import bxm.common.util.DateUtils;
import bxm.container.ApplicationContainer;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import sample.DeferredExample;
import sample.SampleService;

/**
 * Joins the module as the example does: application TestApp with a recording SampleService on the
 * MariaDB data source, node 1, and jobs registered over SAMPLE_TARGET.
 */
public abstract class DeferredTestSupport {

	protected static final String APP_ID = "TestApp";
	protected static final int NODE_NO = 1;
	/**
	 * Format 2 is yyyyMMdd, the same format used for YESTERDAY below.
	 */
	protected static final String TODAY = DateUtils.getCurrentDate(2);
	protected static final String YESTERDAY = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));

	protected static DataSource dataSource;
	/**
	 * One recorder is shared by every test; clean() clears its calls and delay.
	 */
	protected static final RecordingService service = new RecordingService();
	protected static Application application;

	/**
	 * Holds deferredId-domainId keys of the jobs this test registered; stopContainer waits on
	 * their executors.
	 */
	private final List<String> jobKeys = new ArrayList<String>();

	/** Records every call, and waits delayMillis in each, before doing the sample's work. */
	public static class RecordingService extends SampleService {
		/**
		 * Executor threads add to it; calledSeqs locks it while iterating.
		 */
		public final List<DeferredExecIO> calls = Collections.synchronizedList(new ArrayList<DeferredExecIO>());
		public volatile long delayMillis;

		@Override
		public void process(DeferredExecIO input) throws SQLException {
			calls.add(input);
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the call still goes on to the sample's work.
				Thread.currentThread().interrupt();
			}
			super.process(input);
		}
	}

	@BeforeClass
	public static void loadSchema() throws Exception {
		dataSource = DeferredExample.createDataSource();
		String url = System.getProperty("deferred.db.url", DeferredExample.DB_URL);
		// allowMultiQueries lets each script run in a single execute; the parameter is joined with
		// & if the URL already has a query string.
		Connection conn = DriverManager.getConnection(url + (url.contains("?") ? "&" : "?") + "allowMultiQueries=true",
				System.getProperty("deferred.db.user", "deferred"), System.getProperty("deferred.db.password", "deferred"));
		try {
			conn.createStatement().execute(read("src/main/resources/bxm-deferred-schema.sql"));
			// SAMPLE_TARGET is dropped before sample-job.sql runs.
			conn.createStatement().execute("DROP TABLE IF EXISTS SAMPLE_TARGET; DELETE FROM BXM_DEFERRED_MAIN; DELETE FROM BXM_DEFERRED_STATUS;");
			conn.createStatement().execute(read("example/sample-job.sql"));
		} finally {
			conn.close();
		}
		application = new Application(APP_ID, "INFO");
		application.addDataSource("MainDS", dataSource);
		application.addBean("SampleService", service);
		// The recorder is deployed as SampleService, the service every registered job calls.
		ApplicationContainer.deploy(application);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	@Before
	public void clean() throws Exception {
		// This runs before each test and again after it; the input log day tables are not in this
		// list.
		for (String table : new String[] { "MAIN", "STATUS", "STATUS_HIST", "WORK", "WORK_STATUS", "EXEC", "HIST", "ERR_LOG" }) {
			update("DELETE FROM BXM_DEFERRED_" + table);
		}
		update("DELETE FROM SAMPLE_TARGET");
		service.calls.clear();
		service.delayMillis = 0;
		// Resets the module-wide static flag, which a test may have changed.
		DeferredConstants.isEndErrorSkip = false;
	}

	@After
	public void stopContainer() throws Exception {
		DeferredContainer.stop();
		// Waits until no executor of this test's jobs has run for half a second, then empties the tables.
		long quietSince = System.currentTimeMillis();
		// Checks every 100 ms, and only leaves once the test's jobs have had no running or error
		// executor for a full 500 ms.
		while (System.currentTimeMillis() - quietSince < 500L) {
			Thread.sleep(100);
			for (String key : jobKeys) {
				if (DeferredRun.getExecutorCount(key) + DeferredRun.getErrorExecutorCount(key) > 0) {
					quietSince = System.currentTimeMillis();
				}
			}
		}
		clean();
	}

	protected void start() {
		// The node is named TestNode, with number NODE_NO and system mode TEST.
		DeferredContainer.start(new ApplicationContainer("TestNode", NODE_NO, "TEST"), dataSource);
	}

	/**
	 * Registers a job over SAMPLE_TARGET rows of its domain: seq five at a time, one executor,
	 * one call and one transaction per seq, errors skipped and re-run up to 3 times.
	 */
	protected void insertMain(String deferredId, String domainId) throws SQLException {
		// Recorded before the insert, so stopContainer waits on this job even if the test fails
		// afterwards.
		jobKeys.add(deferredId + "-" + domainId);
		update("INSERT INTO BXM_DEFERRED_MAIN (DEFERRED_ID, DOMAIN_ID, BXM_APP_ID, SVC_NM, OP_NM, USE_YN, ERR_STOP_YN, ERR_SKIP_YN,"
				+ " EXEC_INTERVAL_SEC, FETCH_CNT, PARLL_EXEC_CNT, START_TYPE_CD, TARGET_TABLE_NM, TARGET_COLUMN_NM,"
				+ " DEFERRED_TRAN_CD, SVC_PROC_CD, ERR_REPROC_CNT, REPROC_ABLE_ERR_CD)"
				+ " VALUES (?, ?, ?, 'SampleService', 'process', 'Y', 'N', 'Y', 0, 5, 1, '1', 'SAMPLE_TARGET', 'SEQ', '1', '1', 3, 'all')",
				deferredId, domainId, APP_ID);
	}

	protected void insertStatus(String deferredId, String domainId, int nodeNo, String bizDt, String statusCd) throws SQLException {
		update("INSERT INTO BXM_DEFERRED_STATUS (DEFERRED_ID, NODE_NO, BIZ_DT, DEFERRED_MAIN_STATUS_CD, DOMAIN_ID) VALUES (?, ?, ?, ?, ?)",
				deferredId, nodeNo, bizDt, statusCd, domainId);
	}

	protected void registerJob(String deferredId, String domainId) throws SQLException {
		insertMain(deferredId, domainId);
		// The status row uses node 0 and the waiting code for today.
		insertStatus(deferredId, domainId, 0, TODAY, DeferredConstants.MAIN_STATUS_WAITING);
	}

	protected void insertTargets(String domainId, String bizDt, long fromSeq, long toSeq) throws SQLException {
		for (long seq = fromSeq; seq <= toSeq; seq++) {
			update("INSERT INTO SAMPLE_TARGET (SEQ, BIZ_DT, DOMAIN_ID) VALUES (?, ?, ?)", seq, bizDt, domainId);
		}
	}

	protected static int update(String sql, Object... args) throws SQLException {
		// Each call takes its own connection and closes it, so it runs apart from any transaction
		// of the module.
		Connection conn = dataSource.getConnection();
		try {
			return prepare(conn, sql, args).executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** The rows of a query, each row's columns joined with commas. */
	protected static List<String> query(String sql, Object... args) throws SQLException {
		Connection conn = dataSource.getConnection();
		try {
			ResultSet rs = prepare(conn, sql, args).executeQuery();
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A SQL NULL column is appended as the text null, which TwoAtATimeReader
					// relies on.
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
			return rows;
		} finally {
			conn.close();
		}
	}

	protected static String queryOne(String sql, Object... args) throws SQLException {
		List<String> rows = query(sql, args);
		// Returns null when the query gives no rows.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Waits up to 30 seconds for the query's first row to read as expected. */
	protected static void await(String expected, String sql, Object... args) throws Exception {
		long deadline = System.currentTimeMillis() + 30000L;
		String actual = queryOne(sql, args);
		while (!String.valueOf(expected).equals(actual) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			actual = queryOne(sql, args);
		}
		// On timeout, the failure message is the SQL that was polled every 200 ms.
		assertEquals(sql, expected, actual);
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			// Arguments bind in order to the 1-based parameters.
			pstmt.setObject(i + 1, args[i]);
		}
		return pstmt;
	}

	/** The seq of each recorded call, or its start-end for a range call. */
	protected static List<String> calledSeqs() {
		List<String> seqs = new ArrayList<String>();
		synchronized (service.calls) {
			for (DeferredExecIO call : service.calls) {
				// A call without procSeq is a range call, so it is shown as start-end.
				seqs.add(call.getProcSeq() != null ? String.valueOf(call.getProcSeq()) : call.getStartSeq() + "-" + call.getEndSeq());
			}
		}
		Collections.sort(seqs, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Sorting is numeric on the part before '-', so 10 comes after 9; the order of the
				// threads' calls does not matter.
				return Long.valueOf(a.split("-")[0]).compareTo(Long.valueOf(b.split("-")[0]));
			}
		});
		return seqs;
	}
}
