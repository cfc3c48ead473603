package bxm.common.util.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import bxm.common.util.concurrent.ResourceTimedOutException;

/**
 * Stand-in for the host framework's task executor, handing on to a java.util.concurrent pool of
 * daemon threads. The pool grows as needed, so a task is never kept waiting for a thread.
 */
public class AsyncTaskExecutor {

	private final ExecutorService pool;

	public AsyncTaskExecutor(final String threadNamePrefix) {
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, threadNamePrefix + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void execute(Runnable task, long startTimeout) {
		try {
			pool.execute(task);
		} catch (RejectedExecutionException e) {
			throw new ResourceTimedOutException("Task is not accepted.", e);
		}
	}
}
