package bxm.container;

import bxm.common.ServiceStatus;
import bxm.request.ContextHeader;

/**
 * Stand-in for the host framework's trace context of one service call.
 */
public class ServiceTraceContextImpl {

	private final String guid;
	private final String applicationName;
	private final String serviceName;
	private final String operationName;
	private final String logLevel;
	private final String userId;
	private final long startedTime;
	private final String instanceName;
	private final String containerName;
	private final String systemMode;
	private String remoteAddr;
	private String nodeName;
	private ServiceStatus currentStatus;
	private ContextHeader contextHeader;
	private Object messageSource;
	private long operationStartedTime;

	public ServiceTraceContextImpl(String guid, String applicationName, String serviceName, String operationName,
			String logLevel, String userId, String remoteAddr, ServiceStatus currentStatus, long startedTime,
			long endedTime, long elapsedTime, String instanceName, String containerName, String nodeName, String systemMode) {
		this.guid = guid;
		this.applicationName = applicationName;
		this.serviceName = serviceName;
		this.operationName = operationName;
		this.logLevel = logLevel;
		this.userId = userId;
		this.remoteAddr = remoteAddr;
		this.currentStatus = currentStatus;
		this.startedTime = startedTime;
		this.instanceName = instanceName;
		this.containerName = containerName;
		this.nodeName = nodeName;
		this.systemMode = systemMode;
	}

	public String getGUID() {
		return guid;
	}

	public void setContextHeader(ContextHeader contextHeader) {
		this.contextHeader = contextHeader;
	}

	public void setMessageSource(Object messageSource) {
		this.messageSource = messageSource;
	}

	public void setCurrentStatus(ServiceStatus currentStatus) {
		this.currentStatus = currentStatus;
	}

	public void setOperationStartedTime(long operationStartedTime) {
		this.operationStartedTime = operationStartedTime;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
}
