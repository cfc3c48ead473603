package bxm.transaction.support;

/**
 * Stand-in for the host framework's transaction state, handing on to Spring's.
 */
public class TransactionSynchronizationManager {

	public static boolean isActualTransactionActive() {
		return org.springframework.transaction.support.TransactionSynchronizationManager.isActualTransactionActive();
	}
}
