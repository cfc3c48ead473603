package bxm.deferred.processor;

import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;

/**
 * Takes the next range from the table-reader bean that a job names.
 */
public interface IDeferredApTableReaderBeanCaller {

	/**
	 * The bean named by the job's getTableReaderBeanNm is called.
	 */
	IDeferredExecInfo callApTableReaderBean(IDeferredMainInfo deferredMainInfo, long lastSeq);
}
