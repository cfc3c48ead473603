package bxm.transaction;

import org.springframework.transaction.TransactionDefinition;

/**
 * Stand-in for the host framework's transaction propagation, mapped on Spring's.
 */
public enum Propagation {
	REQUIRES_NEW(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

	private final int value;

	Propagation(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
