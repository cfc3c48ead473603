/*
 * Getter and setter pairs for an error-log row, implemented by DeferredErrorLogInfo, so code that
 * handles these rows can work through this type.
 */
package bxm.deferred.data;

/**
 * A failed sequence to re-run: a BXM_DEFERRED_ERR_LOG row.
 */
public interface IDeferredErrorLogInfo {

	String getDeferredId();

	void setDeferredId(String deferredId);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	String getBizDt();

	void setBizDt(String bizDt);

	/**
	 * Boxed, so implementations can report an absent error sequence as null, unlike the primitive
	 * range bounds.
	 */
	Long getErrSeq();

	void setErrSeq(Long errSeq);

	String getErrGuid();

	void setErrGuid(String errGuid);

	String getErrProcStatusCd();

	void setErrProcStatusCd(String errProcStatusCd);

	String getErrProcTypeCd();

	void setErrProcTypeCd(String errProcTypeCd);

	long getStartSeq();

	void setStartSeq(long startSeq);

	long getEndSeq();

	void setEndSeq(long endSeq);

	String getErrRegDttm();

	void setErrRegDttm(String errRegDttm);

	String getProcEndDttm();

	void setProcEndDttm(String procEndDttm);

	String getErrCd();

	void setErrCd(String errCd);

	String getErrMsgCtnt();

	void setErrMsgCtnt(String errMsgCtnt);
}
