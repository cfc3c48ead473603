package bxm.common;

import bxm.container.ServiceTraceContextImpl;

/**
 * Stand-in for the host framework's thread-bound service trace context.
 */
public class ContextTrace {

	private static final ThreadLocal<ServiceTraceContextImpl> localContext = new ThreadLocal<ServiceTraceContextImpl>();

	public static void setLocalContext(ServiceTraceContextImpl serviceTraceContext) {
		localContext.set(serviceTraceContext);
	}

	public static void removeLocalContext() {
		localContext.remove();
	}
}
