/*
 * Prepares the context header before the business date is loaded, giving it a local remote
 * address, a new initial GUID and a fixed userId. The error and post hooks are empty bodies for
 * business code to fill in.
 */
package bxm.deferred.utils;

import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.sys.utils.DeferredGuidGenerator;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDeferredBizDtPrePostProcessor implements IDeferredBizDtPrePostProcessor {
	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredBizDtPrePostProcessor.class);

	@Override
	public void bizDtPreProcessor(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo) {
		cHeader.setRemoteAddr("localhost");
		// Each call makes a fresh GUID, and DefaultDeferredUtils.getGuid returns it for this
		// header. The next line casts the header to IOmmObject so that userId can be set by field
		// name.
		cHeader.setUuid(DeferredGuidGenerator.generateInitialGuid());
		((IOmmObject) cHeader).set("userId", "loadBizDt");
	}

	@Override
	public void errorBizDtPostProcessor(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo, Exception exception) {
		//Implement business logic
	}

	@Override
	public void bizDtPostProcessor(ContextHeader cHeader, ServiceTraceContextImpl serviceTraceContextImpl, IDeferredMainInfo deferredMainInfo) {
		//Implement business logic
	}
}
