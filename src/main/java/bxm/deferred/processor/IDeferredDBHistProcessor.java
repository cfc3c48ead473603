/*
 * Declares one write that adds a history entry from a job and one exec record and returns an int.
 */
package bxm.deferred.processor;

import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;

/**
 * Database work on BXM_DEFERRED_HIST.
 */
public interface IDeferredDBHistProcessor {

	int putDeferredExecHist(IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo);
}
