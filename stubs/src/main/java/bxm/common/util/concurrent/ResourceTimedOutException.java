package bxm.common.util.concurrent;

/**
 * Stand-in for the host framework's exception for a task the pool could not take.
 */
public class ResourceTimedOutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ResourceTimedOutException(String message, Throwable cause) {
		super(message, cause);
	}
}
