package bxm.deferred.data;

/**
 * A work statistics of a job for a business date: a BXM_DEFERRED_WORK_STATUS row.
 */
public interface IDeferredWorkStatusInfo {

	String getDeferredId();

	void setDeferredId(String deferredId);

	String getBizDt();

	void setBizDt(String bizDt);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	/**
	 * lastSeq and both counts are long, like the sequences of IDeferredWorkInfo.
	 */
	long getLastSeq();

	void setLastSeq(long lastSeq);

	long getIncmplNumberingCnt();

	void setIncmplNumberingCnt(long incmplNumberingCnt);

	long getIncmplDataCnt();

	void setIncmplDataCnt(long incmplDataCnt);
}
