package bxm.instance;

/**
 * Stand-in for the host framework's checked exception with a cause.
 */
public class NestedCheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NestedCheckedException(String message, Throwable cause) {
		super(message, cause);
	}
}
