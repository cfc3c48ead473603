/*
 * Mutable bean behind IDeferredStatusInfo for one job's status on one node; setters store values
 * unchanged.
 */
package bxm.deferred.data;

/**
 * A status of a job on a node: a BXM_DEFERRED_STATUS row.
 */
public class DeferredStatusInfo implements IDeferredStatusInfo {

	private String deferredId;
	/**
	 * An int that reads 0 until set, so an unset node number cannot be told apart from node 0.
	 */
	private int nodeNo;
	/**
	 * Date and date-time values stay strings; nothing here parses them.
	 */
	private String bizDt;
	private String deferredStatusCd;
	private String modifyDttm;
	/**
	 * These fields share their names with the trailing fields of DeferredMainInfo.
	 */
	private String otherNodeMainStatusCd;

	public String getDeferredId() {
		return deferredId;
	}

	public void setDeferredId(String deferredId) {
		this.deferredId = deferredId;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getBizDt() {
		return bizDt;
	}

	public void setBizDt(String bizDt) {
		this.bizDt = bizDt;
	}

	public String getDeferredStatusCd() {
		return deferredStatusCd;
	}

	public void setDeferredStatusCd(String deferredStatusCd) {
		this.deferredStatusCd = deferredStatusCd;
	}

	public String getModifyDttm() {
		return modifyDttm;
	}

	public void setModifyDttm(String modifyDttm) {
		this.modifyDttm = modifyDttm;
	}

	public String getOtherNodeMainStatusCd() {
		return otherNodeMainStatusCd;
	}

	public void setOtherNodeMainStatusCd(String otherNodeMainStatusCd) {
		this.otherNodeMainStatusCd = otherNodeMainStatusCd;
	}
}
