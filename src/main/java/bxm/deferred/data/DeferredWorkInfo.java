/*
 * Mutable bean behind IDeferredWorkInfo for a job's work range on a business date; setters store
 * values unchanged.
 */
package bxm.deferred.data;

/**
 * A work position of a job for a business date: a BXM_DEFERRED_WORK row.
 */
public class DeferredWorkInfo implements IDeferredWorkInfo {

	private String deferredId;
	private String bizDt;
	private int nodeNo;
	/**
	 * Both bounds are primitive longs that read 0 until set; nothing here checks that startSeq
	 * does not exceed endSeq.
	 */
	private long startSeq;
	private long endSeq;
	/**
	 * Reads false until set.
	 */
	private boolean endYn;

	public String getDeferredId() {
		return deferredId;
	}

	public void setDeferredId(String deferredId) {
		this.deferredId = deferredId;
	}

	public String getBizDt() {
		return bizDt;
	}

	public void setBizDt(String bizDt) {
		this.bizDt = bizDt;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public long getStartSeq() {
		return startSeq;
	}

	public void setStartSeq(long startSeq) {
		this.startSeq = startSeq;
	}

	public long getEndSeq() {
		return endSeq;
	}

	public void setEndSeq(long endSeq) {
		this.endSeq = endSeq;
	}

	public boolean isEndYn() {
		return endYn;
	}

	public void setEndYn(boolean endYn) {
		this.endYn = endYn;
	}
}
