package bxm.deferred.data;

/**
 * A status of a job on a node: a BXM_DEFERRED_STATUS row.
 */
public interface IDeferredStatusInfo {

	/**
	 * These fields match the status part of IDeferredMainInfo, from getBizDt on.
	 */
	String getDeferredId();

	void setDeferredId(String deferredId);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	String getBizDt();

	void setBizDt(String bizDt);

	String getDeferredStatusCd();

	void setDeferredStatusCd(String deferredStatusCd);

	String getModifyDttm();

	void setModifyDttm(String modifyDttm);

	String getOtherNodeMainStatusCd();

	void setOtherNodeMainStatusCd(String otherNodeMainStatusCd);
}
