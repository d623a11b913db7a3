/*
 * Base for AsyncTask jobs that take no input and yield a JSONObject; onAttach sets the activity
 * that subclasses read through mActivity.
 */
package cn.alrino.ggs.data;

import android.os.AsyncTask;

import cn.alrino.ggs.activity.BaseActivity;

import org.json.JSONObject;

public abstract class BaseTask extends AsyncTask<Void, Void, JSONObject> {

	protected BaseActivity mActivity;
	
	public void onAttach(BaseActivity activity) {
		mActivity = activity;
	}
	
	@Override
	protected void onCancelled() {
		
	}
	
}
