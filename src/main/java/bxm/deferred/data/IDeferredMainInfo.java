/*
 * Declares a mutable property bag for one job: a getter and setter for each value, flags as
 * primitive booleans, counts and intervals as ints, and a clone. The Yn-named values are typed
 * boolean here, so a caller cannot represent an unset flag; each one reads as true or false.
 */
package bxm.deferred.data;

/**
 * A registered deferred job: a BXM_DEFERRED_MAIN row joined with this node's BXM_DEFERRED_STATUS row.
 */
public interface IDeferredMainInfo {

	/**
	 * deferredId together with domainId is the pair of keys that
	 * IDeferredDBMainProcessor.getDeferredMainInfo(String, String) takes.
	 */
	String getDeferredId();

	void setDeferredId(String deferredId);

	String getDomainId();

	void setDomainId(String domainId);

	String getTrxCd();

	void setTrxCd(String trxCd);

	String getBxmAppId();

	void setBxmAppId(String bxmAppId);

	String getSvcNm();

	void setSvcNm(String svcNm);

	String getOpNm();

	void setOpNm(String opNm);

	boolean isUseYn();

	void setUseYn(boolean useYn);

	boolean isErrStopYn();

	void setErrStopYn(boolean errStopYn);

	boolean isErrSkipYn();

	void setErrSkipYn(boolean errSkipYn);

	int getExecIntervalSec();

	void setExecIntervalSec(int execIntervalSec);

	int getDelayIntervalSec();

	void setDelayIntervalSec(int delayIntervalSec);

	int getFetchCnt();

	void setFetchCnt(int fetchCnt);

	int getParllExecCnt();

	void setParllExecCnt(int parllExecCnt);

	String getStartTypeCd();

	void setStartTypeCd(String startTypeCd);

	/**
	 * DeferredExecIO has properties with the same names as targetTableNm and targetColumnNm.
	 */
	String getTargetTableNm();

	void setTargetTableNm(String targetTableNm);

	boolean isDayTableYn();

	void setDayTableYn(boolean dayTableYn);

	String getTargetColumnNm();

	void setTargetColumnNm(String targetColumnNm);

	String getTargetStdDtNm();

	void setTargetStdDtNm(String targetStdDtNm);

	boolean isNodeExecYn();

	void setNodeExecYn(boolean nodeExecYn);

	String getDeferredTranCd();

	void setDeferredTranCd(String deferredTranCd);

	String getSvcProcCd();

	void setSvcProcCd(String svcProcCd);

	String getTableReaderBeanNm();

	void setTableReaderBeanNm(String tableReaderBeanNm);

	boolean isTableNumberingUseYn();

	void setTableNumberingUseYn(boolean tableNumberingUseYn);

	String getTableNumberingBxmAppId();

	void setTableNumberingBxmAppId(String tableNumberingBxmAppId);

	String getTableNumberingBeanNm();

	void setTableNumberingBeanNm(String tableNumberingBeanNm);

	int getErrRepocCnt();

	void setErrRepocCnt(int errRepocCnt);

	String getReprocAbleErrCd();

	void setReprocAbleErrCd(String reprocAbleErrCd);

	/**
	 * bizDt, deferredStatusCd, nodeNo, modifyDttm and otherNodeMainStatusCd repeat properties of
	 * IDeferredStatusInfo, which also shares deferredId.
	 */
	String getBizDt();

	void setBizDt(String bizDt);

	String getDeferredStatusCd();

	void setDeferredStatusCd(String deferredStatusCd);

	int getNodeNo();

	void setNodeNo(int nodeNo);

	String getModifyDttm();

	void setModifyDttm(String modifyDttm);

	String getOtherNodeMainStatusCd();

	void setOtherNodeMainStatusCd(String otherNodeMainStatusCd);

	/**
	 * Redeclared with this interface as the return type, so callers get a copy without a cast; how
	 * deep the copy goes depends on the implementing class.
	 */
	IDeferredMainInfo clone();
}
