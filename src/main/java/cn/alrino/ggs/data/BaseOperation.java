/*
 * Runs one blocking piece of work on a worker thread with a deadline. Callers set request
 * parameters with setParam and then call invoke. Subclasses implement invoke by passing a Callable
 * to executeInterruptably, which gives each call its own single-thread executor built by
 * NamedThreadFactory.
 */
package cn.alrino.ggs.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseOperation {

	protected final Map<String, Object> mParams = new HashMap<String, Object>();

	public BaseOperation setParam(String key, Object value) {
		mParams.put(key, value);
		return this;
	}
	
	public abstract String invoke(long timeout, TimeUnit unit) throws IOException, InterruptedException, TimeoutException;

	/**
	 * Waits at most timeout for the result. TimeoutException and InterruptedException pass through
	 * unchanged, while any failure inside the action comes out as an IOException.
	 */
	protected static <T> T executeInterruptably(Callable<T> action, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, IOException {
		ExecutorService exec = newExec();
		Future<T> result = exec.submit(action);
		
		try {
			return result.get(timeout, unit);
		} catch(ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException)cause;
			}
			IOException ioe = new IOException();
			ioe.initCause(cause);
			throw ioe;
		} finally {
			// Cancelling with interrupt stops a worker that is still running after a timeout or
			// interrupt. Shutdown then lets that thread end, since each executor is used only
			// once.
			result.cancel(true);
			exec.shutdown();
		}
	}

	private static ExecutorService newExec() {
		return Executors.newSingleThreadExecutor(new NamedThreadFactory());
	}
	
	static class NamedThreadFactory implements ThreadFactory {

		final static AtomicInteger sThreadNumber = new AtomicInteger();
		
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "[Neil]Int-Exec-" + sThreadNumber.getAndIncrement());
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
			return t;
		}
		
	}
	
}
