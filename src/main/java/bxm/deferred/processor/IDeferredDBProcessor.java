package bxm.deferred.processor;

/**
 * All database work of the module behind one face: the methods of the six DB processors.
 */
public interface IDeferredDBProcessor extends IDeferredDBMainProcessor, IDeferredDBStatusProcessor,
		IDeferredDBWorkProcessor, IDeferredDBExecProcessor, IDeferredDBHistProcessor, IDeferredDBErrLogProcessor {

}
