/*
 * Getter and setter pairs for an execution range, implemented by DeferredExecInfo and used by
 * DeferredServiceExecutor, which reads and rewrites errSeq through it.
 */
package bxm.deferred.data;

/**
 * A range of sequences in execution: a BXM_DEFERRED_EXEC row.
 */
public interface IDeferredExecInfo {

	String getDeferredId();

	void setDeferredId(String deferredId);

	String getBizDt();

	void setBizDt(String bizDt);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	int getParllProcSeq();

	void setParllProcSeq(int parllProcSeq);

	String getDeferredProcCd();

	void setDeferredProcCd(String deferredProcCd);

	String getDeferredStatusCd();

	void setDeferredStatusCd(String deferredStatusCd);

	long getStartSeq();

	void setStartSeq(long startSeq);

	long getEndSeq();

	void setEndSeq(long endSeq);

	/**
	 * currSeq and errSeq are boxed and may be null; callers compare them with null before
	 * unboxing, as DeferredServiceExecutor does.
	 */
	Long getCurrSeq();

	void setCurrSeq(Long currSeq);

	Long getErrSeq();

	void setErrSeq(Long errSeq);

	String getStartDttm();

	void setStartDttm(String startDttm);

	String getErrCd();

	void setErrCd(String errCd);

	String getErrMsgCtt();

	void setErrMsgCtt(String errMsgCtt);

	boolean isErrExec();

	void setErrExec(boolean errExec);
}
