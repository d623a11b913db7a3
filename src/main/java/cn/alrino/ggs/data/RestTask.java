/*
 * Runs one RestOperation request as a task with lifecycle hooks. onPreExecute may show a loading
 * dialog whose cancel cancels the task. doInBackground creates the operation, copies every Bundle
 * entry into it as a parameter, invokes it with the timeout and parses the reply as JSON.
 * onPostExecute wraps the JSON in a RestResult and routes it to onError or onResult. A null JSON
 * stands for any failure, and the finish-on-error flag also closes the activity when the task is
 * cancelled.
 */
package cn.alrino.ggs.data;

import android.content.DialogInterface;
import android.os.Bundle;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.UIUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RestTask extends BaseTask {

	/** 是否需要显示进度窗口 */
	private boolean mModal;
	private boolean mFinishActivityOnError;
	private boolean mDismissDialogOnSuccess;
	private String mModalMessage;
	private Class<? extends RestOperation> mRestClass;
	private Bundle mArgs;
	private int mTimeOutSeconds = Config.DEFAULT_REQUEST_TIME_OUT_SECONDS;

	/**
	 * 保证请求不会太过于频繁
	 */
	private boolean mNotTooFast = false;

	public RestTask(Class<? extends RestOperation> restClass, Bundle args,
			boolean modal, boolean finishActivityOnError,
			boolean dismissDialogOnSuccess) {
		mRestClass = restClass;
		mArgs = args;
		mModal = modal;
		mFinishActivityOnError = finishActivityOnError;
		this.mDismissDialogOnSuccess = dismissDialogOnSuccess;
	}

	public RestTask(Class<? extends RestOperation> restClass, Bundle args,
			boolean modal) {
		// Defaults: keep the activity open on error and hide the dialog once the request ends.
		this(restClass, args, modal, false, true);
	}

	public RestTask(Class<? extends RestOperation> restClass, Bundle args,
			boolean modal, boolean finishActivityOnError) {
		this(restClass, args, modal, finishActivityOnError, true);
	}

	/**
	 * 保证数据请求不会太过于频繁
	 */
	public void setNotTooFast(boolean notTooFast) {
		mNotTooFast = notTooFast;
	}

	protected void setModalMessage(String message) {
		mModalMessage = message;
	}

	public void setTimeOut(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException("negative seconds");
		}
		mTimeOutSeconds = seconds;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mFinishActivityOnError) {
			mActivity.finish();
		}
	}

	@Override
	protected void onPreExecute() {
		if (mModal) {
			mActivity.setLoading(true,
					mModalMessage == null ? "正在读取数据…" : mModalMessage,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog cancels the task, so doInBackground returns
							// null at its next cancellation check.
							cancel(true);
						}
					});
		}
	}

	@Override
	protected JSONObject doInBackground(Void... ignore) {
		long begin = System.nanoTime();
		RestOperation rpc;
		try {
			// The operation class needs an accessible no-argument constructor; any reflection
			// failure is rethrown unchecked rather than reported through onError.
			rpc = mRestClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		for (String key : mArgs.keySet()) {
			rpc.setParam(key, mArgs.get(key));
		}

		// Checked after parameter copying so a task cancelled early never starts the network call.
		if (isCancelled()) {
			return null;
		}

		JSONObject json = null;
		try {
			String resultString = rpc.invoke(mTimeOutSeconds,
					TimeUnit.SECONDS);
			DebugUtils.e(resultString);
			if (isCancelled()) {
				return null;
			}

			json = new JSONObject(resultString);

			// Pads the whole call to at least one second, counted from the start of
			// doInBackground; for example, a reply after 300 ms sleeps about 700 ms more.
			if (mNotTooFast) {
				long elapsedTime = System.nanoTime() - begin;
				long oneSecond = TimeUnit.SECONDS.toNanos(1);
				if (elapsedTime < oneSecond) {
					TimeUnit.NANOSECONDS.sleep(oneSecond - elapsedTime);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during the padding sleep throws away the already parsed reply, so it is
			// reported as a failure.
			json = null;
		} catch (Exception e) {
			DebugUtils.e(e);
		}
		return json;
	}

	@Override
	protected final void onPostExecute(JSONObject jsonResult) {
		// With mDismissDialogOnSuccess false, a successful result leaves the dialog showing for
		// onResult's code to close; the error branches below hide it regardless.
		if (mModal && mDismissDialogOnSuccess) {
			mActivity.setLoading(false, null, null);
		}

		if (jsonResult == null) {
			mActivity.setLoading(false, null, null);
			onError(mActivity.getString(R.string.fetch_server_data_failed));
			if (mFinishActivityOnError) {
				mActivity.finish();
			}
		} else {
			RestResult resultInfo = new RestResult(jsonResult);
			if (!resultInfo.success()) {
				mActivity.setLoading(false, null, null);
				onError(resultInfo.msg());
				if (mFinishActivityOnError) {
					mActivity.finish();
				}
			} else {
				onResult(resultInfo);
			}
		}
	}

	protected void onError(String msg) {
		UIUtils.toast(msg);
	}

	protected void onResult(RestResult resultInfo) {
	}

}
