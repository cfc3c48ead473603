/*
 * Holds the input that IDeferredPrePostProcessor.deferredPreProcessor returns. Because it is an
 * IOmmObject, it can be passed to executeDeferredService. The fields are plain, with getters and
 * setters and no checks, so any combination of values can be set.
 */
package bxm.deferred.data.io;

import bxm.omm.root.IOmmObject;

/**
 * Input of a job's business service: the sequence to process (procSeq), or the range (startSeq to
 * endSeq) when the service takes a whole range at once.
 */
public class DeferredExecIO implements IOmmObject {

	private String deferredId;
	private String bizDt;
	/**
	 * procSeq, startSeq and endSeq are Long, so each can stay null when unset; unboxing a null one
	 * into a long throws NullPointerException.
	 */
	private Long procSeq;
	private Long startSeq;
	private Long endSeq;
	/**
	 * These share their names with the targetTableNm and targetColumnNm properties of
	 * IDeferredMainInfo; nothing here copies them, so whoever builds this object must set them.
	 */
	private String targetTableNm;
	private String targetColumnNm;
	/**
	 * nodeNo and parllProcSeq are primitive ints and read as 0 until set.
	 */
	private int nodeNo;
	private String deferredProcCd;
	private int parllProcSeq;
	private String domainId;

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

	public Long getProcSeq() {
		return procSeq;
	}

	public void setProcSeq(Long procSeq) {
		this.procSeq = procSeq;
	}

	public Long getStartSeq() {
		return startSeq;
	}

	public void setStartSeq(Long startSeq) {
		this.startSeq = startSeq;
	}

	public Long getEndSeq() {
		return endSeq;
	}

	public void setEndSeq(Long endSeq) {
		this.endSeq = endSeq;
	}

	public String getTargetTableNm() {
		return targetTableNm;
	}

	public void setTargetTableNm(String targetTableNm) {
		this.targetTableNm = targetTableNm;
	}

	public String getTargetColumnNm() {
		return targetColumnNm;
	}

	public void setTargetColumnNm(String targetColumnNm) {
		this.targetColumnNm = targetColumnNm;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getDeferredProcCd() {
		return deferredProcCd;
	}

	public void setDeferredProcCd(String deferredProcCd) {
		this.deferredProcCd = deferredProcCd;
	}

	public int getParllProcSeq() {
		return parllProcSeq;
	}

	public void setParllProcSeq(int parllProcSeq) {
		this.parllProcSeq = parllProcSeq;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
}
