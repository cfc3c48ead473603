package bxm.request;

/**
 * Stand-in for the host framework's request header.
 */
public interface ContextHeader {

	String getUuid();

	void setUuid(String uuid);

	String getUserId();

	String getRemoteAddr();

	void setRemoteAddr(String remoteAddr);
}
