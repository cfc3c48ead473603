package bxm.deferred.sys.utils;

import java.util.UUID;

/**
 * Makes the GUID of a call that the module starts itself.
 */
public class DeferredGuidGenerator {

	public static String generateInitialGuid() {
		// A UUID's text without its four hyphens, giving 32 lowercase hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
