/*
 * Gathers the module's static helpers: JDBC connections of its data source and their release,
 * time, day and Y/N conversions, stack-trace text, and loading of a job's business date. getBizDt
 * builds a request header and a service trace context for the job's application and puts them on
 * the current thread. It then runs the pre hook, IDeferredUtils.loadBizDt and the post hook, and
 * clears both thread-locals in its finally block. The remaining status and end-of-day methods
 * forward to the IDeferredUtils instance that DeferredContainer holds, so a site's implementation
 * decides their result.
 */
package bxm.deferred.sys.utils;

import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.utils.IDeferredBizDtPrePostProcessor;
import bxm.request.ContextHeader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers of the deferred module. The business rules are handed to the container's
 * IDeferredUtils.
 */
public class DeferredUtils {

	/**
	 * Logs close failures as warnings and a failed business-date load as an error.
	 */
	private static Logger logger = LoggerFactory.getLogger(DeferredUtils.class);

	/**
	 * Level used by getDefaultLogLevel when an application's level has no text.
	 */
	private static final String DEFAULT_LOG_LEVEL = "INFO";

	/**
	 * @return a connection of the module's data source, for the BXM_DEFERRED tables
	 */
	public static Connection getConnection() throws SQLException {
		// Each call borrows a new connection from the container's data source, and the caller owns
		// it; pair it with closeDbConn.
		return DeferredContainer.getDataSource().getConnection();
	}

	/**
	 * Closes the result set, then the statement, then the connection, each in its own try. A
	 * failure to close one is only logged, and the others still close; any argument may be null.
	 */
	public static void closeDbConn(Connection conn, Statement pstmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		try {
			if (pstmt != null) {
				pstmt.close();
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}

	/**
	 * @return yyyyMMddHHmmssSSS
	 */
	public static String getCurrentSystemTime() {
		// A new SimpleDateFormat per call, because the class is not thread-safe and executors on
		// the shared pool may call this at the same time; the result is always 17 digits.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	public static int getNodeNo() {
		return DeferredContainer.getApplicationContainer().getNodeNo();
	}

	/**
	 * @param bizDt yyyyMMdd
	 * @return the day of month, e.g. "12" for "20161212"
	 */
	public static String getDay(String bizDt) {
		// Needs at least 8 characters: a null or shorter value throws. The result is characters 6
		// and 7, counted from zero.
		return bizDt.substring(6, 8);
	}

	public static boolean parseBooleanYN(String yn) {
		// Case-insensitive, so "y" and "Y" give true; null, empty or any other text gives false.
		return "Y".equalsIgnoreCase(yn);
	}

	public static String parseStringYN(boolean yn) {
		return yn ? "Y" : "N";
	}

	/**
	 * @return the stack trace of the throwable, cut to maxLength characters
	 */
	public static String throwableToString(Throwable th, int maxLength) {
		StringWriter writer = new StringWriter();
		th.printStackTrace(new PrintWriter(writer));
		String text = writer.toString();
		// Cuts from the end, so the exception line and the top frames are kept: a 3000-character
		// trace with maxLength 2000 keeps its first 2000 characters.
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	public static String getDefaultLogLevel(String logLevel) {
		// When StringUtils.hasText rejects the given level, INFO is used instead.
		return StringUtils.hasText(logLevel) ? logLevel : DEFAULT_LOG_LEVEL;
	}

	/**
	 * Loads the business date of a job through IDeferredUtils.loadBizDt, between the biz-date
	 * hooks, in a header and trace context of the job's application.
	 */
	public static String getBizDt(IDeferredMainInfo deferredMainInfo) {
		// Fetched before the try so that the catch block can call its error hook. cHeader and the
		// trace context are still null there if the failure comes before they are built.
		IDeferredBizDtPrePostProcessor bizDtPrePostProcessor = DeferredContainer.getDeferredBizDtPrePostProcessor();
		ContextHeader cHeader = null;
		ServiceTraceContextImpl serviceTraceContextImpl = null;
		try {
			// The header class is named by the container, loaded through the thread's context
			// class loader and built with its no-arg constructor.
			cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader().loadClass(
					DeferredContainer.getRequestHeaderClassName()).newInstance();
			// The job's application becomes current for this thread, so the hooks and loadBizDt
			// run under it.
			Application application = DeferredContainer.lookupDeployedApplication(deferredMainInfo.getBxmAppId(), true);
			ApplicationContextTrace.setCurrentApplication(application);

			// A fresh GUID names this call made by the module. The user id and remote address come
			// from the header just built, and the start time is now.
			serviceTraceContextImpl = new ServiceTraceContextImpl(DeferredGuidGenerator.generateInitialGuid(),
					application.getApplicationName(), "loadBizDt", "loadBizDt",
					getDefaultLogLevel(application.getLogLevel()), cHeader.getUserId(),
					cHeader.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L,
					DeferredContainer.getName(), DeferredContainer.getContainerName(), DeferredContainer.getContainerName(),
					DeferredContainer.getSystemMode());
			serviceTraceContextImpl.setContextHeader(cHeader);
			serviceTraceContextImpl.setMessageSource(DeferredContainer.getMessageSource());
			// Marked RUNNING and set as the thread's local context before any hook runs.
			serviceTraceContextImpl.setCurrentStatus(ServiceStatus.RUNNING);
			ContextTrace.setLocalContext(serviceTraceContextImpl);

			// The order is pre hook, load, post hook. If the pre hook or loadBizDt throws, the
			// post hook is skipped and errorBizDtPostProcessor runs instead.
			bizDtPrePostProcessor.bizDtPreProcessor(cHeader, serviceTraceContextImpl, deferredMainInfo);
			String bizDt = DeferredContainer.getDeferredUtils().loadBizDt();
			bizDtPrePostProcessor.bizDtPostProcessor(cHeader, serviceTraceContextImpl, deferredMainInfo);
			return bizDt;
		} catch (Exception e) {
			// Any failure, such as a missing header class or application, is logged, passed to the
			// error hook and rethrown inside an IllegalStateException. Callers therefore see a
			// failure as an exception, not as a returned value.
			logger.error("Loading the biz date of [{}] is failed.", deferredMainInfo.getDeferredId(), e);
			bizDtPrePostProcessor.errorBizDtPostProcessor(cHeader, serviceTraceContextImpl, deferredMainInfo, e);
			throw new IllegalStateException(e);
		} finally {
			// Runs on success and on failure, so a pooled thread does not carry this job's context
			// or application into its next task.
			ContextTrace.removeLocalContext();
			ApplicationContextTrace.removeCurrentApplication();
		}
	}

	/**
	 * This method and the ones below look up DeferredContainer.getDeferredUtils() on each call and
	 * pass their arguments through unchanged.
	 */
	public static boolean isApEndYn(IDeferredMainInfo deferredMainInfo) {
		return DeferredContainer.getDeferredUtils().isApEndYn(deferredMainInfo);
	}

	public static String getGuid(ContextHeader header) {
		return DeferredContainer.getDeferredUtils().getGuid(header);
	}

	public static void decideApEndYn(IDeferredMainInfo deferredMainInfo, IDeferredWorkInfo deferredWorkInfo) {
		DeferredContainer.getDeferredUtils().decideApEndYn(deferredMainInfo, deferredWorkInfo);
	}

	/**
	 * The int counts are returned as the IDeferredUtils implementation gives them.
	 */
	public static int updateMainStatus(String destStatus, IDeferredMainInfo deferredMainInfo) {
		return DeferredContainer.getDeferredUtils().updateMainStatus(destStatus, deferredMainInfo);
	}

	public static int updateMainStatusIfPossible(String sourceStatus, String destStatus, IDeferredMainInfo deferredMainInfo) {
		return DeferredContainer.getDeferredUtils().updateMainStatusIfPossible(sourceStatus, destStatus, deferredMainInfo);
	}

	public static int putDeferredStatusHistoryIfPossible(int result, IDeferredMainInfo deferredMainInfo, int procNum) {
		return DeferredContainer.getDeferredUtils().putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum);
	}

	public static void applyProcessorExecutionInterval(IDeferredMainInfo deferredMainInfo) {
		DeferredContainer.getDeferredUtils().applyProcessorExecutionInterval(deferredMainInfo);
	}
}
