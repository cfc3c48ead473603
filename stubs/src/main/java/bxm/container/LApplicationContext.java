package bxm.container;

/**
 * Stand-in for the host framework's bean lookup over the deployed applications.
 */
public class LApplicationContext {

	public static Object getBean(String name) {
		return ApplicationContainer.getBean(name);
	}
}
