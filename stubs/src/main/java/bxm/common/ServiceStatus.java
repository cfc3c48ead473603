package bxm.common;

/**
 * Stand-in for the host framework's service states.
 */
public enum ServiceStatus {
	STARTED, RUNNING
}
