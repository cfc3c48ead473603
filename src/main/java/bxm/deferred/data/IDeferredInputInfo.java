/*
 * Getter and setter pairs for a logged input row, implemented by DeferredInputInfo.
 */
package bxm.deferred.data;

/**
 * A logged deferred input: a BXM_DEFERRED_INPUT_<day> row.
 */
public interface IDeferredInputInfo {

	String getDeferredId();

	void setDeferredId(String deferredId);

	String getGuid();

	void setGuid(String guid);

	int getLinkSeq();

	void setLinkSeq(int linkSeq);

	/**
	 * logSeq is a long and linkSeq an int, so values outside the int range fit only logSeq.
	 */
	long getLogSeq();

	void setLogSeq(long logSeq);

	String getBizDt();

	void setBizDt(String bizDt);

	String getTrxDt();

	void setTrxDt(String trxDt);

	String getSysDt();

	void setSysDt(String sysDt);

	String getSysTime();

	void setSysTime(String sysTime);

	String getNodeNm();

	void setNodeNm(String nodeNm);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	String getInputProcCd();

	void setInputProcCd(String inputProcCd);

	/**
	 * A long like logSeq, while the date and time values beside it are strings.
	 */
	long getLoggingMills();

	void setLoggingMills(long loggingMills);

	String getInput1Data();

	void setInput1Data(String input1Data);

	String getInput2Data();

	void setInput2Data(String input2Data);

	String getInput3Data();

	void setInput3Data(String input3Data);
}
