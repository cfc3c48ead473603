package bxm.instance;

/**
 * Stand-in for the host framework's unchecked exception.
 */
public class NestedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
