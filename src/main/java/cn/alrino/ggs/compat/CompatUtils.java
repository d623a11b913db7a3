package cn.alrino.ggs.compat;

import android.os.AsyncTask;

public class CompatUtils {

	/**
	 * Runs the task on the shared thread pool, so tasks do not wait for one another.
	 */
	public static void executeAsyncTask(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
