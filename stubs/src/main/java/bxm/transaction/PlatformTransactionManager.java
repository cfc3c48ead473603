package bxm.transaction;

/**
 * Stand-in for the host framework's transaction manager, handing on to Spring's.
 */
public class PlatformTransactionManager {

	private final org.springframework.transaction.PlatformTransactionManager transactionManager;

	PlatformTransactionManager(org.springframework.transaction.PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public TransactionStatus getTransaction(TransactionAttributes attributes) {
		return new TransactionStatus(transactionManager.getTransaction(attributes));
	}

	public void commit(TransactionStatus status) {
		transactionManager.commit(status.getStatus());
	}

	public void rollback(TransactionStatus status) {
		transactionManager.rollback(status.getStatus());
	}
}
