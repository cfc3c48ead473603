package bxm.instance;

/**
 * Stand-in for the host framework's unchecked exception with a cause.
 */
public class NestedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NestedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
