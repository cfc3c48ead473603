/*
 * Mutable bean behind IDeferredInputInfo holding one logged input; each setter stores its argument
 * unchanged, and unset fields read as null or 0.
 */
package bxm.deferred.data;

/**
 * A logged deferred input: a BXM_DEFERRED_INPUT_<day> row.
 */
public class DeferredInputInfo implements IDeferredInputInfo {

	private String deferredId;
	private String guid;
	/**
	 * linkSeq and logSeq are separate numbers, an int and a long; nothing here ties one to the
	 * other or checks their ranges.
	 */
	private int linkSeq;
	private long logSeq;
	/**
	 * The dates and the time are kept as strings, never parsed here, so any format is accepted.
	 */
	private String bizDt;
	private String trxDt;
	private String sysDt;
	private String sysTime;
	private String nodeNm;
	/**
	 * nodeNo is held as an int and nodeNm as a string; the class does not check that they match.
	 */
	private int nodeNo;
	private String inputProcCd;
	/**
	 * Held as a long and reads 0 when unset.
	 */
	private long loggingMills;
	/**
	 * The three input data fields are independent strings; any of them may stay null while the
	 * others are set.
	 */
	private String input1Data;
	private String input2Data;
	private String input3Data;

	public String getDeferredId() {
		return deferredId;
	}

	public void setDeferredId(String deferredId) {
		this.deferredId = deferredId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getLinkSeq() {
		return linkSeq;
	}

	public void setLinkSeq(int linkSeq) {
		this.linkSeq = linkSeq;
	}

	public long getLogSeq() {
		return logSeq;
	}

	public void setLogSeq(long logSeq) {
		this.logSeq = logSeq;
	}

	public String getBizDt() {
		return bizDt;
	}

	public void setBizDt(String bizDt) {
		this.bizDt = bizDt;
	}

	public String getTrxDt() {
		return trxDt;
	}

	public void setTrxDt(String trxDt) {
		this.trxDt = trxDt;
	}

	public String getSysDt() {
		return sysDt;
	}

	public void setSysDt(String sysDt) {
		this.sysDt = sysDt;
	}

	public String getSysTime() {
		return sysTime;
	}

	public void setSysTime(String sysTime) {
		this.sysTime = sysTime;
	}

	public String getNodeNm() {
		return nodeNm;
	}

	public void setNodeNm(String nodeNm) {
		this.nodeNm = nodeNm;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getInputProcCd() {
		return inputProcCd;
	}

	public void setInputProcCd(String inputProcCd) {
		this.inputProcCd = inputProcCd;
	}

	public long getLoggingMills() {
		return loggingMills;
	}

	public void setLoggingMills(long loggingMills) {
		this.loggingMills = loggingMills;
	}

	public String getInput1Data() {
		return input1Data;
	}

	public void setInput1Data(String input1Data) {
		this.input1Data = input1Data;
	}

	public String getInput2Data() {
		return input2Data;
	}

	public void setInput2Data(String input2Data) {
		this.input2Data = input2Data;
	}

	public String getInput3Data() {
		return input3Data;
	}

	public void setInput3Data(String input3Data) {
		this.input3Data = input3Data;
	}
}
