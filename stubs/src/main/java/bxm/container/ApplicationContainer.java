package bxm.container;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import bxm.app.Application;
import bxm.request.DefaultContextHeader;

/**
 * Stand-in for the host framework's application container: this node's name, number and system
 * mode, its request header class, its message source and the applications deployed on it.
 */
public class ApplicationContainer {

	private static final Map<String, Application> applications = new ConcurrentHashMap<String, Application>();

	private final String containerName;
	private final int nodeNo;
	private final String systemMode;
	private final Properties messageSource = new Properties();

	public ApplicationContainer(String containerName, int nodeNo, String systemMode) {
		this.containerName = containerName;
		this.nodeNo = nodeNo;
		this.systemMode = systemMode;
	}

	public static void deploy(Application application) {
		applications.put(application.getApplicationName(), application);
	}

	public static Application lookupDeployedApplication(String applicationName) {
		return applicationName == null ? null : applications.get(applicationName);
	}

	/**
	 * Finds a bean by name among the deployed applications.
	 */
	public static Object getBean(String name) {
		for (Application application : applications.values()) {
			Object bean = application.getBean(name);
			if (bean != null) {
				return bean;
			}
		}
		throw new IllegalArgumentException("No bean named [" + name + "] is deployed.");
	}

	public String getContainerName() {
		return containerName;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public String getSystemMode() {
		return systemMode;
	}

	public Properties getMessageSource() {
		return messageSource;
	}

	public String getRequestHeaderClassName() {
		return DefaultContextHeader.class.getName();
	}
}
