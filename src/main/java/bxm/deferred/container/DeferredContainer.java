/*
 * Keeps the module's parts as static singletons built when the class loads, together with the host
 * container and data source that start records for the getters. start clears the shutdown flag,
 * calls initializeDeferred once and launches a daemon scheduler thread. On each pass that thread
 * hands the jobs that may run now to the async pool, then runs the error processor's before, do
 * and after steps, and then pauses one second. stop sets the shared flag, interrupts the thread
 * and waits for it. Getters that read the host throw NullPointerException until start has run.
 */
package bxm.deferred.container;

import bxm.app.Application;
import bxm.container.ApplicationContainer;
import bxm.deferred.context.DeferredShutdownMode;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.processor.DefaultDeferredApTableProcessor;
import bxm.deferred.processor.DefaultDeferredApTableReader;
import bxm.deferred.processor.DefaultDeferredDBProcessor;
import bxm.deferred.processor.DefaultDeferredPreManager;
import bxm.deferred.processor.DefaultDeferredPrePostProcessor;
import bxm.deferred.processor.DefaultDeferredProcessor;
import bxm.deferred.processor.DefaultDeferredProcessorTask;
import bxm.deferred.processor.DeferredProcessor;
import bxm.deferred.processor.DeferredProcessorTask;
import bxm.deferred.processor.IDeferredApTableProcessor;
import bxm.deferred.processor.IDeferredApTableReader;
import bxm.deferred.processor.IDeferredDBProcessor;
import bxm.deferred.processor.IDeferredPreManager;
import bxm.deferred.processor.IDeferredPrePostProcessor;
import bxm.deferred.processor.error.DefaultDeferredErrorProcessor;
import bxm.deferred.processor.error.DeferredErrorProcessor;
import bxm.deferred.sys.utils.DefaultDeferredUtils;
import bxm.deferred.sys.utils.IDeferredUtils;
import bxm.deferred.task.DeferredAsyncTaskExecutorFactory;
import bxm.deferred.utils.DefaultDeferredBizDtPrePostProcessor;
import bxm.deferred.utils.IDeferredBizDtPrePostProcessor;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The deferred module as the host runs it: it holds the module's components and, between start
 * and stop, a scheduler that starts the executors of the registered jobs and the error processor.
 */
public class DeferredContainer {

	private static Logger logger = LoggerFactory.getLogger(DeferredContainer.class);

	/**
	 * Used both as the scheduler thread's name and as the value returned by getName.
	 */
	private static final String NAME = "DeferredContainer";

	/** 스케줄러 수행 주기 */
	private static final long SCHEDULE_INTERVAL_MILLIS = 1000L;

	/**
	 * Built once and never replaced, so the scheduler, the pooled executors and every getter
	 * caller share these instances and any state they hold.
	 */
	private static final IDeferredDBProcessor deferredDBProcessor = new DefaultDeferredDBProcessor();
	private static final IDeferredPreManager deferredPreManager = new DefaultDeferredPreManager();
	private static final IDeferredPrePostProcessor deferredPrePostProcessor = new DefaultDeferredPrePostProcessor();
	private static final IDeferredApTableProcessor deferredApTableProcessor = new DefaultDeferredApTableProcessor();
	private static final IDeferredApTableReader deferredApTableReader = new DefaultDeferredApTableReader();
	private static final IDeferredBizDtPrePostProcessor deferredBizDtPrePostProcessor = new DefaultDeferredBizDtPrePostProcessor();
	private static final IDeferredUtils deferredUtils = new DefaultDeferredUtils();
	private static final DeferredProcessor deferredProcessor = new DefaultDeferredProcessor();
	private static final DeferredProcessorTask deferredProcessorTask = new DefaultDeferredProcessorTask();
	private static final DeferredErrorProcessor deferredErrorProcessor = new DefaultDeferredErrorProcessor();

	/**
	 * Null until start runs; getRequestHeaderClassName, getContainerName, getSystemMode and
	 * getMessageSource call through it and so throw NullPointerException before then.
	 */
	private static ApplicationContainer applicationContainer;
	private static DataSource dataSource;
	/**
	 * Non-null only between start and the end of stop; stop resets it so a repeated stop skips the
	 * join.
	 */
	private static Thread scheduler;

	/**
	 * Called by the host: marks this node's unfinished exec rows for take-back, then runs the
	 * scheduler until stop.
	 * @param host the host's application container
	 * @param deferredDataSource the data source of the BXM_DEFERRED tables
	 */
	public static synchronized void start(ApplicationContainer host, DataSource deferredDataSource) {
		// Recorded before initializeDeferred and the scheduler run, so getters called from either
		// already return this host and data source.
		applicationContainer = host;
		dataSource = deferredDataSource;
		// Cleared so a start after a stop runs the loop again; left true, the new scheduler would
		// leave its loop at once.
		DeferredShutdownMode.isShutdown = false;

		int count = deferredDBProcessor.initializeDeferred();
		logger.info("Deferred container starts on node [{}]. Unfinished exec rows : [{}]", host.getNodeNo(), count);

		scheduler = new Thread(new Runnable() {
			@Override
			public void run() {
				// Read once per pass; stop both sets the flag and interrupts, so the thread ends
				// at this check or out of its sleep.
				while (!DeferredShutdownMode.isShutdown) {
					// Everything thrown in a pass, Errors included, is logged and the loop goes on
					// after the pause; without this catch one failure would end the thread, and no
					// job would be scheduled again until a restart.
					try {
						executeDeferredProcessors();
						// Runs after the normal jobs are handed out; if executeDeferredProcessors
						// throws, these three steps are skipped for that pass.
						deferredErrorProcessor.beforeExecuteDeferredErrorProcessor();
						deferredErrorProcessor.doExecuteDeferredErrorProcessor();
						deferredErrorProcessor.afterExecuteDeferredErrorProcessor();
					} catch (Throwable th) {
						logger.error(th.getMessage(), th);
					}
					try {
						// The pause starts when a pass ends, so passes begin at least one second
						// apart, and further apart when a pass is slow.
						Thread.sleep(SCHEDULE_INTERVAL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, NAME);
		// A daemon thread does not keep the JVM alive, so the process can exit without stop being
		// called.
		scheduler.setDaemon(true);
		scheduler.start();
	}

	/**
	 * Ends the scheduler; running executors end after their current range.
	 */
	public static synchronized void stop() {
		// Set before the interrupt so that a scheduler caught outside its sleep still leaves the
		// loop, and a running pass stops handing out jobs.
		DeferredShutdownMode.isShutdown = true;
		if (scheduler != null) {
			scheduler.interrupt();
			try {
				// Blocks until the current pass ends; because start and stop share the class lock,
				// no start can begin meanwhile.
				scheduler.join();
			} catch (InterruptedException e) {
				// join cleared the caller's interrupt status when it threw; this restores it.
				Thread.currentThread().interrupt();
			}
			scheduler = null;
		}
		logger.info("Deferred container is stopped.");
	}

	/**
	 * Starts an executor on the pool for each registered job that may run now.
	 */
	private static void executeDeferredProcessors() {
		// A null list means there is nothing to schedule this pass.
		List<IDeferredMainInfo> deferredMainInfos = deferredDBProcessor.getDeferredMainInfo();
		if (deferredMainInfos == null) {
			return;
		}
		for (final IDeferredMainInfo deferredMainInfo : deferredMainInfos) {
			// Checked before each job, so after stop no further executor is handed out, even if
			// the list is only partly walked.
			if (DeferredShutdownMode.isShutdown) {
				return;
			}
			if (deferredProcessor.isExecuteDeferredProcessor(deferredMainInfo)) {
				// The pass does not wait for the executor, so executors from earlier passes may
				// still be running when the next pass calls isExecuteDeferredProcessor for the
				// same job.
				DeferredAsyncTaskExecutorFactory.getAsyncTaskExecutor().execute(new Runnable() {
					@Override
					public void run() {
						deferredProcessor.doExecuteDeferredProcessor(deferredMainInfo.getDeferredId(), deferredMainInfo);
					}
				}, 0L);
			}
		}
	}

	/**
	 * @param isCheck whether an application that is not deployed is an error, rather than null
	 */
	public static Application lookupDeployedApplication(String applicationId, boolean isCheck) {
		Application application = ApplicationContainer.lookupDeployedApplication(applicationId);
		// With isCheck false, an application that is not deployed comes back as null; with isCheck
		// true it raises IllegalStateException naming the id.
		if (application == null && isCheck) {
			throw new IllegalStateException("Application is not deployed. [" + applicationId + "]");
		}
		return application;
	}

	public static DataSource getDataSource() {
		return dataSource;
	}

	public static ApplicationContainer getApplicationContainer() {
		return applicationContainer;
	}

	public static String getRequestHeaderClassName() {
		return applicationContainer.getRequestHeaderClassName();
	}

	public static String getName() {
		return NAME;
	}

	public static String getContainerName() {
		return applicationContainer.getContainerName();
	}

	public static String getSystemMode() {
		return applicationContainer.getSystemMode();
	}

	public static Object getMessageSource() {
		return applicationContainer.getMessageSource();
	}

	/**
	 * Each component getter returns the instance built at class load, the same one on every call.
	 */
	public static IDeferredDBProcessor getDeferredDBProcessor() {
		return deferredDBProcessor;
	}

	public static IDeferredPreManager getDeferredPreManager() {
		return deferredPreManager;
	}

	public static IDeferredPrePostProcessor getDeferredPrePostProcessor() {
		return deferredPrePostProcessor;
	}

	public static IDeferredApTableProcessor getDeferredApTableProcessor() {
		return deferredApTableProcessor;
	}

	public static IDeferredApTableReader getDeferredApTableReader() {
		return deferredApTableReader;
	}

	public static IDeferredBizDtPrePostProcessor getDeferredBizDtPrePostProcessor() {
		return deferredBizDtPrePostProcessor;
	}

	public static IDeferredUtils getDeferredUtils() {
		return deferredUtils;
	}

	public static DeferredProcessorTask getDeferredProcessorTask() {
		return deferredProcessorTask;
	}
}
