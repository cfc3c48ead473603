package bxm.deferred.data;

/**
 * A work position of a job for a business date: a BXM_DEFERRED_WORK row.
 */
public interface IDeferredWorkInfo {

	String getDeferredId();

	void setDeferredId(String deferredId);

	String getBizDt();

	void setBizDt(String bizDt);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	/**
	 * DeferredProcessorTask creates a new work object each round, so these values do not carry
	 * over between rounds.
	 */
	long getStartSeq();

	void setStartSeq(long startSeq);

	long getEndSeq();

	void setEndSeq(long endSeq);

	boolean isEndYn();

	void setEndYn(boolean endYn);
}
