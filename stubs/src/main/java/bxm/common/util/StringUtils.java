package bxm.common.util;

/**
 * Stand-in for the host framework's string helper, handing on to Spring's.
 */
public class StringUtils {

	public static boolean hasText(String str) {
		return org.springframework.util.StringUtils.hasText(str);
	}

	public static boolean isEmpty(String str) {
		return !org.springframework.util.StringUtils.hasLength(str);
	}
}
