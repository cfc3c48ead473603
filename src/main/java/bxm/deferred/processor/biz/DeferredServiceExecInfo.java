package bxm.deferred.processor.biz;

/**
 * Range that a table-reader bean hands back: whether there is one, and its start and end sequence.
 */
public class DeferredServiceExecInfo {

	/**
	 * When exist is false, startSeq and endSeq keep whatever was set, or 0 if never set.
	 */
	private boolean exist;
	private long startSeq;
	private long endSeq;

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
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
}
