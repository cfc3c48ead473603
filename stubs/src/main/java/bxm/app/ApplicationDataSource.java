package bxm.app;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

/**
 * Stand-in for the host framework's application data source. The XA data source hands out the
 * connection of the host's current transaction when one is active.
 */
public class ApplicationDataSource {

	private final DataSource xaDatasource;

	public ApplicationDataSource(DataSource dataSource) {
		this.xaDatasource = new TransactionAwareDataSourceProxy(dataSource);
	}

	public DataSource getXaDatasource() {
		return xaDatasource;
	}
}
