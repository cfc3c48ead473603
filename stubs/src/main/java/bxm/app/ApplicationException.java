package bxm.app;

/**
 * Stand-in for the host framework's business exception: a service throws it with a message code.
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String messageCode;

	public ApplicationException(String messageCode, String message) {
		super(message);
		this.messageCode = messageCode;
	}

	public String getMessageCode() {
		return messageCode;
	}
}
