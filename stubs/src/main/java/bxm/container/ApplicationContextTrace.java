package bxm.container;

import bxm.app.Application;

/**
 * Stand-in for the host framework's thread-bound current application.
 */
public class ApplicationContextTrace {

	private static final ThreadLocal<Application> currentApplication = new ThreadLocal<Application>();

	public static void setCurrentApplication(Application application) {
		currentApplication.set(application);
	}

	public static Application getCurrentApplication() {
		return currentApplication.get();
	}

	public static void removeCurrentApplication() {
		currentApplication.remove();
	}
}
