package bxm.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import bxm.transaction.TransactionManagerFactory;

/**
 * Stand-in for the host framework's deployed application: its name, its log level, its named data
 * sources and the beans (services and other components) deployed with it.
 */
public class Application {

	private final String applicationName;
	private final String logLevel;
	private final Map<String, ApplicationDataSource> dataSources = new ConcurrentHashMap<String, ApplicationDataSource>();
	private final Map<String, Object> beans = new ConcurrentHashMap<String, Object>();

	public Application(String applicationName, String logLevel) {
		this.applicationName = applicationName;
		this.logLevel = logLevel;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public ApplicationDataSource getDataSource(String name) {
		return dataSources.get(name);
	}

	/**
	 * Adds a data source under a name; the host's transaction manager is enlisted on it.
	 */
	public void addDataSource(String name, DataSource dataSource) {
		dataSources.put(name, new ApplicationDataSource(dataSource));
		TransactionManagerFactory.setDataSource(dataSource);
	}

	public Object getBean(String name) {
		return beans.get(name);
	}

	public void addBean(String name, Object bean) {
		beans.put(name, bean);
	}
}
