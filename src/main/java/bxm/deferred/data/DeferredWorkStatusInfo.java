package bxm.deferred.data;

/**
 * A work statistics of a job for a business date: a BXM_DEFERRED_WORK_STATUS row.
 */
public class DeferredWorkStatusInfo implements IDeferredWorkStatusInfo {

	private String deferredId;
	private String bizDt;
	private int nodeNo;
	private long lastSeq;
	private long incmplNumberingCnt;
	private long incmplDataCnt;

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

	public long getLastSeq() {
		return lastSeq;
	}

	public void setLastSeq(long lastSeq) {
		this.lastSeq = lastSeq;
	}

	public long getIncmplNumberingCnt() {
		return incmplNumberingCnt;
	}

	public void setIncmplNumberingCnt(long incmplNumberingCnt) {
		this.incmplNumberingCnt = incmplNumberingCnt;
	}

	public long getIncmplDataCnt() {
		return incmplDataCnt;
	}

	public void setIncmplDataCnt(long incmplDataCnt) {
		this.incmplDataCnt = incmplDataCnt;
	}
}
