package bxm.transaction;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Stand-in for the host framework's transaction manager factory: one manager over the data source
 * of the deployed applications, in place of the host's JTA manager.
 */
public class TransactionManagerFactory {

	private static volatile PlatformTransactionManager transactionManager;

	public static void setDataSource(DataSource dataSource) {
		transactionManager = new PlatformTransactionManager(new DataSourceTransactionManager(dataSource));
	}

	public static PlatformTransactionManager getPlatformJtaTransactionManager() {
		return transactionManager;
	}
}
