/*
 * Supplies the numbering hooks as no-ops: the pre-processing, post-processing and error
 * post-processing methods take the context header, the deferred main info and, for errors, the
 * exception, and return without acting on them.
 */
package bxm.deferred.numbering;

import bxm.deferred.data.IDeferredMainInfo;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNumberingPrePostProcessor implements INumberingPrePostProcessor {
	
	/** SLF4J Logging */
	private static Logger logger = LoggerFactory.getLogger(DefaultNumberingPrePostProcessor.class);
	

	public void numberingPreProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo) {
	}
	
	public void numberingPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo) {
	}
	
	public void numberingErrorPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, Exception e) {
	}
}
