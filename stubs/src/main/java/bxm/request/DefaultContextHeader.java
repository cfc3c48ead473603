package bxm.request;

import bxm.omm.root.IOmmObject;

/**
 * Stand-in for the host framework's request header class, the one it names for its requests.
 */
public class DefaultContextHeader implements ContextHeader, IOmmObject {

	private String uuid;
	private String userId;
	private String remoteAddr;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
}
