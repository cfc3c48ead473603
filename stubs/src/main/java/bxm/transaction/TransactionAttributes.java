package bxm.transaction;

import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Stand-in for the host framework's transaction attributes, handing on to Spring's definition.
 */
public class TransactionAttributes extends DefaultTransactionDefinition {

	private static final long serialVersionUID = 1L;

	public static TransactionAttributes defaultTransactionAttributes() {
		return new TransactionAttributes();
	}

	public void setPropagationAttribute(Propagation propagation) {
		setPropagationBehavior(propagation.value());
	}
}
