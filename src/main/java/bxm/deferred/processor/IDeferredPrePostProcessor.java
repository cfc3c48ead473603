/*
 * Declares the calls around one service run. deferredPreProcessor builds a DeferredExecIO, which,
 * as an IOmmObject, can be passed to executeDeferredService; the success hook and the error hook
 * follow.
 */
package bxm.deferred.processor;

import bxm.app.Application;
import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.data.IDeferredExecInfo;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.io.DeferredExecIO;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

/**
 * Builds the service input, calls the job's service and runs the hooks after it.
 */
public interface IDeferredPrePostProcessor {

	/**
	 * procSeq is a Long, so it may be null, matching the nullable procSeq of DeferredExecIO.
	 */
	DeferredExecIO deferredPreProcessor(ContextHeader cHeader, Application application, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Long procSeq);

	void executeDeferredService(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo, IOmmObject iOmmObject) throws NestedRuntimeException, NestedCheckedException;

	void deferredPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo);

	/**
	 * procNum is a long here, while DeferredPostProcessor.deferredErrorPostProcessor takes an int.
	 */
	void deferredErrorPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, IDeferredExecInfo deferredExecInfo, Exception exception, long procNum);
}
