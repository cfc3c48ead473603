package bxm.deferred.utils;

import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.request.ContextHeader;

/**
 * Hooks run before and after a job's business date is loaded, and after a failure to load it.
 */
public interface IDeferredBizDtPrePostProcessor {

	void bizDtPreProcessor(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo);

	/**
	 * Runs instead of bizDtPostProcessor. cHeader and serviceTraceContextImpl may be null when the
	 * failure came before they were made.
	 */
	void errorBizDtPostProcessor(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo, Exception exception);

	/**
	 * Runs only after loadBizDt returns normally.
	 */
	void bizDtPostProcessor(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo);
}
