package bxm.omm.root;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Stand-in for the host framework's message object: a field is set by its name, handing on to
 * Spring's bean wrapper.
 */
public interface IOmmObject {

	default void set(String name, Object value) {
		new BeanWrapperImpl(this).setPropertyValue(name, value);
	}
}
