/*
 * Mutable bean behind IDeferredMainInfo for one job as seen from one node: its settings, followed
 * by its status fields on that node. Setters store values unchanged. clone gives a field-by-field
 * copy, and since every field is a String or a primitive, the copy shares nothing mutable with its
 * source. A caller can therefore change the copy, for instance its status or business date,
 * without affecting the original.
 */
package bxm.deferred.data;

/**
 * A registered deferred job: a BXM_DEFERRED_MAIN row joined with this node's BXM_DEFERRED_STATUS row.
 */
public class DeferredMainInfo implements IDeferredMainInfo, Cloneable {

	/**
	 * DeferredContainer passes this id next to the whole object when it hands a job to an
	 * executor.
	 */
	private String deferredId;
	private String domainId;
	private String trxCd;
	private String bxmAppId;
	private String svcNm;
	private String opNm;
	/**
	 * The Yn flags are held as booleans and read false until set.
	 */
	private boolean useYn;
	private boolean errStopYn;
	private boolean errSkipYn;
	/**
	 * Intervals and counts are ints that read 0 until set; nothing here rejects negative or zero
	 * values.
	 */
	private int execIntervalSec;
	private int delayIntervalSec;
	private int fetchCnt;
	private int parllExecCnt;
	private String startTypeCd;
	private String targetTableNm;
	private boolean dayTableYn;
	private String targetColumnNm;
	private String targetStdDtNm;
	private boolean nodeExecYn;
	private String deferredTranCd;
	/**
	 * DeferredServiceExecutor compares this with SVC_PROC_ONE and SVC_PROC_ALL and calls
	 * DefaultDeferredErrorProcessor.executeOne or executeAll. For any other value, null included,
	 * it calls neither and returns the exec row unchanged; the comparisons are made on the
	 * constant's side, so null does not throw.
	 */
	private String svcProcCd;
	private String tableReaderBeanNm;
	/**
	 * The table numbering application and bean names are stored whether or not this flag is set;
	 * nothing here checks that they agree.
	 */
	private boolean tableNumberingUseYn;
	private String tableNumberingBxmAppId;
	private String tableNumberingBeanNm;
	private int errRepocCnt;
	private String reprocAbleErrCd;
	/**
	 * From bizDt on, the fields match those of DeferredStatusInfo and hold the job's state on one
	 * node; the fields above hold its settings.
	 */
	private String bizDt;
	private String deferredStatusCd;
	private int nodeNo;
	private String modifyDttm;
	private String otherNodeMainStatusCd;

	public String getDeferredId() {
		return deferredId;
	}

	public void setDeferredId(String deferredId) {
		this.deferredId = deferredId;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getTrxCd() {
		return trxCd;
	}

	public void setTrxCd(String trxCd) {
		this.trxCd = trxCd;
	}

	public String getBxmAppId() {
		return bxmAppId;
	}

	public void setBxmAppId(String bxmAppId) {
		this.bxmAppId = bxmAppId;
	}

	public String getSvcNm() {
		return svcNm;
	}

	public void setSvcNm(String svcNm) {
		this.svcNm = svcNm;
	}

	public String getOpNm() {
		return opNm;
	}

	public void setOpNm(String opNm) {
		this.opNm = opNm;
	}

	public boolean isUseYn() {
		return useYn;
	}

	public void setUseYn(boolean useYn) {
		this.useYn = useYn;
	}

	public boolean isErrStopYn() {
		return errStopYn;
	}

	public void setErrStopYn(boolean errStopYn) {
		this.errStopYn = errStopYn;
	}

	public boolean isErrSkipYn() {
		return errSkipYn;
	}

	public void setErrSkipYn(boolean errSkipYn) {
		this.errSkipYn = errSkipYn;
	}

	public int getExecIntervalSec() {
		return execIntervalSec;
	}

	public void setExecIntervalSec(int execIntervalSec) {
		this.execIntervalSec = execIntervalSec;
	}

	public int getDelayIntervalSec() {
		return delayIntervalSec;
	}

	public void setDelayIntervalSec(int delayIntervalSec) {
		this.delayIntervalSec = delayIntervalSec;
	}

	public int getFetchCnt() {
		return fetchCnt;
	}

	public void setFetchCnt(int fetchCnt) {
		this.fetchCnt = fetchCnt;
	}

	public int getParllExecCnt() {
		return parllExecCnt;
	}

	public void setParllExecCnt(int parllExecCnt) {
		this.parllExecCnt = parllExecCnt;
	}

	public String getStartTypeCd() {
		return startTypeCd;
	}

	public void setStartTypeCd(String startTypeCd) {
		this.startTypeCd = startTypeCd;
	}

	public String getTargetTableNm() {
		return targetTableNm;
	}

	public void setTargetTableNm(String targetTableNm) {
		this.targetTableNm = targetTableNm;
	}

	public boolean isDayTableYn() {
		return dayTableYn;
	}

	public void setDayTableYn(boolean dayTableYn) {
		this.dayTableYn = dayTableYn;
	}

	public String getTargetColumnNm() {
		return targetColumnNm;
	}

	public void setTargetColumnNm(String targetColumnNm) {
		this.targetColumnNm = targetColumnNm;
	}

	public String getTargetStdDtNm() {
		return targetStdDtNm;
	}

	public void setTargetStdDtNm(String targetStdDtNm) {
		this.targetStdDtNm = targetStdDtNm;
	}

	public boolean isNodeExecYn() {
		return nodeExecYn;
	}

	public void setNodeExecYn(boolean nodeExecYn) {
		this.nodeExecYn = nodeExecYn;
	}

	public String getDeferredTranCd() {
		return deferredTranCd;
	}

	public void setDeferredTranCd(String deferredTranCd) {
		this.deferredTranCd = deferredTranCd;
	}

	public String getSvcProcCd() {
		return svcProcCd;
	}

	public void setSvcProcCd(String svcProcCd) {
		this.svcProcCd = svcProcCd;
	}

	public String getTableReaderBeanNm() {
		return tableReaderBeanNm;
	}

	public void setTableReaderBeanNm(String tableReaderBeanNm) {
		this.tableReaderBeanNm = tableReaderBeanNm;
	}

	public boolean isTableNumberingUseYn() {
		return tableNumberingUseYn;
	}

	public void setTableNumberingUseYn(boolean tableNumberingUseYn) {
		this.tableNumberingUseYn = tableNumberingUseYn;
	}

	public String getTableNumberingBxmAppId() {
		return tableNumberingBxmAppId;
	}

	public void setTableNumberingBxmAppId(String tableNumberingBxmAppId) {
		this.tableNumberingBxmAppId = tableNumberingBxmAppId;
	}

	public String getTableNumberingBeanNm() {
		return tableNumberingBeanNm;
	}

	public void setTableNumberingBeanNm(String tableNumberingBeanNm) {
		this.tableNumberingBeanNm = tableNumberingBeanNm;
	}

	public int getErrRepocCnt() {
		return errRepocCnt;
	}

	public void setErrRepocCnt(int errRepocCnt) {
		this.errRepocCnt = errRepocCnt;
	}

	public String getReprocAbleErrCd() {
		return reprocAbleErrCd;
	}

	public void setReprocAbleErrCd(String reprocAbleErrCd) {
		this.reprocAbleErrCd = reprocAbleErrCd;
	}

	public String getBizDt() {
		return bizDt;
	}

	public void setBizDt(String bizDt) {
		this.bizDt = bizDt;
	}

	public String getDeferredStatusCd() {
		return deferredStatusCd;
	}

	public void setDeferredStatusCd(String deferredStatusCd) {
		this.deferredStatusCd = deferredStatusCd;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getModifyDttm() {
		return modifyDttm;
	}

	public void setModifyDttm(String modifyDttm) {
		this.modifyDttm = modifyDttm;
	}

	public String getOtherNodeMainStatusCd() {
		return otherNodeMainStatusCd;
	}

	public void setOtherNodeMainStatusCd(String otherNodeMainStatusCd) {
		this.otherNodeMainStatusCd = otherNodeMainStatusCd;
	}

	/**
	 * Object.clone copies each field, and with only Strings and primitives here that copy is
	 * already complete; the result is typed as the interface, so callers need no cast.
	 */
	@Override
	public IDeferredMainInfo clone() {
		try {
			return (IDeferredMainInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable, since the class implements Cloneable and Object.clone throws this only
			// without it; it is wrapped unchecked so clone declares no checked exception.
			throw new IllegalStateException(e);
		}
	}
}
