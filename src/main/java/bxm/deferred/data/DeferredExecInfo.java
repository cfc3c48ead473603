/*
 * Mutable bean behind IDeferredExecInfo for one execution range; setters store values as given and
 * getters return them unchanged.
 */
package bxm.deferred.data;

/**
 * A range of sequences in execution: a BXM_DEFERRED_EXEC row.
 */
public class DeferredExecInfo implements IDeferredExecInfo {

	private String deferredId;
	private String bizDt;
	private int nodeNo;
	private int parllProcSeq;
	private String deferredProcCd;
	private String deferredStatusCd;
	/**
	 * startSeq and endSeq are primitives and read 0 when never set; currSeq and errSeq are Long
	 * and read null.
	 */
	private long startSeq;
	private long endSeq;
	private Long currSeq;
	/**
	 * DeferredServiceExecutor rewrites an errSeq of 0 before running: to startSeq when currSeq is
	 * null or 0, and otherwise to currSeq. With startSeq 100 and currSeq 0 it becomes 100; with
	 * currSeq 140 it becomes 140. A null errSeq is left as it is.
	 */
	private Long errSeq;
	/**
	 * Kept as a string; nothing here parses it.
	 */
	private String startDttm;
	private String errCd;
	private String errMsgCtt;
	/**
	 * False until set; nothing in this class sets it on its own.
	 */
	private boolean errExec;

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

	public int getParllProcSeq() {
		return parllProcSeq;
	}

	public void setParllProcSeq(int parllProcSeq) {
		this.parllProcSeq = parllProcSeq;
	}

	public String getDeferredProcCd() {
		return deferredProcCd;
	}

	public void setDeferredProcCd(String deferredProcCd) {
		this.deferredProcCd = deferredProcCd;
	}

	public String getDeferredStatusCd() {
		return deferredStatusCd;
	}

	public void setDeferredStatusCd(String deferredStatusCd) {
		this.deferredStatusCd = deferredStatusCd;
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

	public Long getCurrSeq() {
		return currSeq;
	}

	public void setCurrSeq(Long currSeq) {
		this.currSeq = currSeq;
	}

	public Long getErrSeq() {
		return errSeq;
	}

	public void setErrSeq(Long errSeq) {
		this.errSeq = errSeq;
	}

	public String getStartDttm() {
		return startDttm;
	}

	public void setStartDttm(String startDttm) {
		this.startDttm = startDttm;
	}

	public String getErrCd() {
		return errCd;
	}

	public void setErrCd(String errCd) {
		this.errCd = errCd;
	}

	public String getErrMsgCtt() {
		return errMsgCtt;
	}

	public void setErrMsgCtt(String errMsgCtt) {
		this.errMsgCtt = errMsgCtt;
	}

	public boolean isErrExec() {
		return errExec;
	}

	public void setErrExec(boolean errExec) {
		this.errExec = errExec;
	}
}
