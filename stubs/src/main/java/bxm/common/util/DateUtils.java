package bxm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host framework's date helper. Format 2 is yyyyMMdd, the one the module asks for.
 */
public class DateUtils {

	public static String getCurrentDate(int format) {
		if (format != 2) {
			throw new IllegalArgumentException("Unsupported date format : " + format);
		}
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
