package bxm.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import bxm.app.Application;
import bxm.instance.NestedCheckedException;
import bxm.omm.root.IOmmObject;

/**
 * Stand-in for the host framework's service call: runs operation opNm of the service bean svcNm of
 * a deployed application with the input. What the service throws is the cause of the exception
 * that reaches the caller.
 */
public class ServiceExecutor {

	public static Object execute(String applicationName, String serviceName, String operationName, IOmmObject input)
			throws NestedCheckedException {
		Application application = ApplicationContainer.lookupDeployedApplication(applicationName);
		Object service = application == null ? null : application.getBean(serviceName);
		if (service == null) {
			throw new NestedCheckedException("Service is not deployed. [" + applicationName + "/" + serviceName + "]", null);
		}
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(operationName) && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0].isInstance(input)) {
				try {
					return method.invoke(service, input);
				} catch (InvocationTargetException e) {
					throw new NestedCheckedException("Service failed. [" + serviceName + "." + operationName + "]", e.getTargetException());
				} catch (IllegalAccessException e) {
					throw new NestedCheckedException(e.getMessage(), e);
				}
			}
		}
		throw new NestedCheckedException("Operation is not found. [" + serviceName + "." + operationName + "]", null);
	}
}
