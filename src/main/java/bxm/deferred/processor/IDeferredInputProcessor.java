/*
 * Declares writes that add and update input-log rows, each carrying an isUtilCall flag, and reads
 * that return one row or a list by sequence.
 */
package bxm.deferred.processor;

import bxm.deferred.data.DeferredInputInfo;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredInputInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.io.DeferredExecIO;

import java.util.List;

/**
 * Logs deferred input rows in BXM_DEFERRED_INPUT_&lt;day&gt; and follows their processing.
 */
public interface IDeferredInputProcessor {

	int addDeferredInputInfo(IDeferredInputInfo deferredInputInfo, boolean isUtilCall);

	int modityDeferredInputProcCmpl(String deferredId, long logSeq, String bizDt, boolean isUtilCall);

	int modityDeferredInputProcError(String deferredId, long logSeq, String bizDt, boolean isUtilCall);

	int modifyDeferredInputProcCd(String deferredId, long logSeq, String bizDt, String deferredProcCd, boolean isUtilCall);

	/**
	 * The range form of modifyDeferredInputProcCd: startSeq and endSeq take the place of the
	 * single logSeq.
	 */
	int modifyDeferredInputProcCdAll(String deferredId, long startSeq, long endSeq, String bizDt, String deferredProcCd, boolean isUtilCall);

	DeferredInputInfo getDeferredInputInfoOne(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, long procSeq);

	List<DeferredInputInfo> getDeferredInputInfoAll(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, long procSeq);

	/**
	 * Takes raw ids with both a procSeq and a startSeq-to-endSeq range, with isOne as a flag; it
	 * returns a list in every case.
	 */
	List<DeferredInputInfo> getDeferredInputInfo(boolean isOne, String deferredId, String bizDt, long procSeq, long startSeq, long endSeq);

	DeferredInputInfo getDeferredInputInfo(DeferredExecIO deferredExecIO, long logSeq);
}
