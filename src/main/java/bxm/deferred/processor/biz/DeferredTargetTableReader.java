package bxm.deferred.processor.biz;

import bxm.deferred.data.IDeferredMainInfo;

/**
 * A bean of a business application, named in TABLE_READER_BEAN_NM, that finds a job's next range
 * in place of the target-table query.
 */
public interface DeferredTargetTableReader {

	/**
	 * @param deferredMainInfo a copy of the job
	 * @param lastSeq the last sequence handed out
	 * @return the next range, or null or a range that does not exist when there is none
	 */
	DeferredServiceExecInfo readTableInfo(IDeferredMainInfo deferredMainInfo, long lastSeq);
}
