package bxm.deferred.numbering;

import bxm.deferred.data.IDeferredMainInfo;
import bxm.request.ContextHeader;

/**
 * Hooks run before and after numbering, and after a failure of it.
 */
public interface INumberingPrePostProcessor {

	void numberingPreProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo);

	void numberingPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo);

	/**
	 * Receives the exception that stopped numbering. numberingPostProcessor covers only the
	 * success path.
	 */
	void numberingErrorPostProcessor(ContextHeader cHeader, IDeferredMainInfo deferredMainInfo, Exception e);
}
