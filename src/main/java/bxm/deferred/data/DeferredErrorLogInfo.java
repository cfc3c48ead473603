/*
 * Carries one error-log row's values as a mutable bean behind IDeferredErrorLogInfo; each setter
 * stores its argument as given, with no checks or conversion.
 */
package bxm.deferred.data;

/**
 * A failed sequence to re-run: a BXM_DEFERRED_ERR_LOG row.
 */
public class DeferredErrorLogInfo implements IDeferredErrorLogInfo {

	/**
	 * Fields start as null or 0 until set; the class has only the default constructor.
	 */
	private String deferredId;
	private int nodeNo;
	private String bizDt;
	/**
	 * A Long rather than a long, so an unset sequence reads as null, while startSeq and endSeq
	 * read as 0 when never set.
	 */
	private Long errSeq;
	private String errGuid;
	private String errProcStatusCd;
	private String errProcTypeCd;
	private long startSeq;
	private long endSeq;
	/**
	 * Date-times are kept as the strings they were set with; nothing here parses or formats them.
	 */
	private String errRegDttm;
	private String procEndDttm;
	private String errCd;
	private String errMsgCtnt;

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

	public Long getErrSeq() {
		return errSeq;
	}

	public void setErrSeq(Long errSeq) {
		this.errSeq = errSeq;
	}

	public String getErrGuid() {
		return errGuid;
	}

	public void setErrGuid(String errGuid) {
		this.errGuid = errGuid;
	}

	public String getErrProcStatusCd() {
		return errProcStatusCd;
	}

	public void setErrProcStatusCd(String errProcStatusCd) {
		this.errProcStatusCd = errProcStatusCd;
	}

	public String getErrProcTypeCd() {
		return errProcTypeCd;
	}

	public void setErrProcTypeCd(String errProcTypeCd) {
		this.errProcTypeCd = errProcTypeCd;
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

	public String getErrRegDttm() {
		return errRegDttm;
	}

	public void setErrRegDttm(String errRegDttm) {
		this.errRegDttm = errRegDttm;
	}

	public String getProcEndDttm() {
		return procEndDttm;
	}

	public void setProcEndDttm(String procEndDttm) {
		this.procEndDttm = procEndDttm;
	}

	public String getErrCd() {
		return errCd;
	}

	public void setErrCd(String errCd) {
		this.errCd = errCd;
	}

	public String getErrMsgCtnt() {
		return errMsgCtnt;
	}

	public void setErrMsgCtnt(String errMsgCtnt) {
		this.errMsgCtnt = errMsgCtnt;
	}
}
