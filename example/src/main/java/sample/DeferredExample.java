package sample;

import bxm.app.Application;
import bxm.container.ApplicationContainer;
import bxm.deferred.container.DeferredContainer;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Plays the host's part for the sample job of sample-job.sql: it deploys application SampleApp
 * with SampleService on data source MainDS, starts the deferred module on this node and runs
 * until it is stopped (Ctrl-C).
 *
 * Settings (system properties): deferred.db.url (jdbc:mariadb://localhost:3306/deferred, read committed),
 * deferred.db.user (deferred), deferred.db.password (deferred), deferred.node.no (1).
 */
public class DeferredExample {

	/**
	 * The isolation level is part of the URL, so deferred.db.url replaces it along with the rest.
	 * An override must carry its own transactionIsolation setting.
	 */
	public static final String DB_URL = "jdbc:mariadb://localhost:3306/deferred?transactionIsolation=READ-COMMITTED";

	public static void main(String[] args) throws Exception {
		Application application = new Application("SampleApp", "INFO");
		application.addDataSource("MainDS", createDataSource());
		application.addBean("SampleService", new SampleService());
		// The application is deployed before the module starts, so it is already there when the
		// scheduler first looks it up.
		ApplicationContainer.deploy(application);

		ApplicationContainer host = new ApplicationContainer("SampleNode", Integer.getInteger("deferred.node.no", 1), "LOCAL");
		// This is a second data source instance for the module's own tables. By default it points
		// at the same database as MainDS.
		DeferredContainer.start(host, createDataSource());

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// stop returns only after the scheduler thread has ended its current pass.
				DeferredContainer.stop();
			}
		});
		// The scheduler runs as a daemon thread, so this never-ending join is what keeps the JVM
		// alive until the shutdown hook runs.
		Thread.currentThread().join();
	}

	/**
	 * The module's SQL expects read committed, as Oracle runs it: under MariaDB's repeatable read
	 * its select-for-update-then-insert of status history takes gap locks that deadlock.
	 */
	public static DataSource createDataSource() throws SQLException {
		MariaDbDataSource dataSource = new MariaDbDataSource(System.getProperty("deferred.db.url", DB_URL));
		dataSource.setUser(System.getProperty("deferred.db.user", "deferred"));
		dataSource.setPassword(System.getProperty("deferred.db.password", "deferred"));
		return dataSource;
	}
}
