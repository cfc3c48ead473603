package bxm.transaction;

/**
 * Stand-in for the host framework's transaction status, handing on to Spring's.
 */
public class TransactionStatus {

	private final org.springframework.transaction.TransactionStatus status;

	TransactionStatus(org.springframework.transaction.TransactionStatus status) {
		this.status = status;
	}

	org.springframework.transaction.TransactionStatus getStatus() {
		return status;
	}

	public boolean isCompleted() {
		return status.isCompleted();
	}
}
