/*
 * Base for the app's screens that ties network tasks, one shared loading dialog and a
 * forced-logout signal to the activity's life. onCreate registers a receiver for
 * ACTION_FORCE_LOGOUT that calls onForceLogout, and onDestroy unregisters it. onDestroy also
 * cancels every task started through exec that is still reachable. exec attaches a BaseTask to
 * this activity, tracks it by weak reference and starts it; refreshUserCache and the two share
 * helpers all go through it. ShareTask and ShareTaskAsk use setLoading to show the dialog while
 * they download pictures and to hide it when they finish.
 */
package cn.alrino.ggs.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.alrino.ggs.GGSApplication;
import cn.alrino.ggs.R;
import cn.alrino.ggs.compat.CompatUtils;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.ActionBar1;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {
	public static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static int count = 0;
	protected ActionBar mActionBar;
	protected FragmentManager mFragmentManager;
	protected LoaderManager mLoaderManager;
	protected ActionBar1 mActionBar1;
	protected ProgressDialog mLoadingProgressDialog;
	/**
	 * Weak references let finished tasks be collected while onDestroy can still cancel live ones.
	 * Entries are only added here and never removed.
	 */
	private final List<WeakReference<BaseTask>> mExecutedTasks = new ArrayList<WeakReference<BaseTask>>();
	/**
	 * Every BaseActivity registers for this action in onCreate, so one broadcast closes all open
	 * screens.
	 */
	public static final String ACTION_FORCE_LOGOUT = "cn.alrino.ggs.action.FORCE_LOGOUT";
	public static final String ACTION_MESSAGE_COUNT = "cn.alrino.ggs.action.MESSAGE_COUNT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = getSupportFragmentManager();
		mLoaderManager = getSupportLoaderManager();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FORCE_LOGOUT);
		// Paired with unregisterReceiver in onDestroy; leaving out either side breaks that
		// pairing.
		registerReceiver(mForceLogoutReceiver, filter);
	}

	/**
	 * Hides the loading dialog before finish so it is not left attached to a finishing window.
	 * Subclasses may override this to react differently to a forced logout.
	 */
	protected void onForceLogout() {
		setLoading(false, null, null);
		finish();
	}

	public final ActionBar getGGSActionBar() {
		return mActionBar;
	}

	/**
	 * Double-press window in milliseconds; touchTime holds the time of the last press that showed
	 * the toast.
	 */
	public long waitTime = 2000;
	public long touchTime = 0;

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		// Example: with touchTime 0, a press at 10000 ms shows the toast and stores 10000, and a
		// press at 11500 is 1500 ms later, so MainActivity starts. super is never called, so back
		// never finishes this screen directly.
		if ((currentTime - touchTime) >= waitTime) {
			Toast.makeText(this, "再按一次返回主页！", Toast.LENGTH_SHORT).show();
			touchTime = currentTime;
		} else {
			Intent in = new Intent(BaseActivity.this, MainActivity.class);
			startActivity(in);
		}
	}

	/**
	 * On confirm, the broadcast is posted through UIUtils.post and sent from the application
	 * context, so every registered BaseActivity runs onForceLogout.
	 */
	private void showTips() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("提示");
		alertDialog.setMessage("您确认退出果果树吗？");
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UIUtils.post(new Runnable() {
					@Override
					public void run() {
						GGSApplication.get().sendBroadcast(
								new Intent(BaseActivity.ACTION_FORCE_LOGOUT));
					}
				});
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		alertDialog.show();
	}

	/**
	 * Sends the cached access token to the login service and replaces the cached LoginModel with
	 * the one the server returns.
	 */
	public void refreshUserCache() {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		exec(new SoapTask(WSDLs.Login.PersonalLogin.class, args, false) {

			@Override
			protected void onResult(TipsModel modelResult) {
				LoginModel loginModel = modelResult
						.getObj(LoginModel.class);
				Cache.put(Cache.Key.LOGIN_MODEL, loginModel);
			}
		});

	}

	/**
	 * Keeps a single dialog. If it is already showing, only the message and cancel listener
	 * change. Passing false dismisses it and clears the field, so the next show builds a fresh
	 * dialog.
	 */
	public void setLoading(boolean loading, String message,
			DialogInterface.OnCancelListener listener) {
		if (loading) {
			if (mLoadingProgressDialog == null
					|| !mLoadingProgressDialog.isShowing()) {
				mLoadingProgressDialog = ProgressDialog.show(getContext(),
						null, message);
				mLoadingProgressDialog.setCancelable(true);
				mLoadingProgressDialog.setCanceledOnTouchOutside(false);
				mLoadingProgressDialog.setOnCancelListener(listener);
			} else {
				mLoadingProgressDialog.setTitle(null);
				mLoadingProgressDialog.setMessage(message);
				mLoadingProgressDialog.setOnCancelListener(listener);
			}
		} else {
			if (mLoadingProgressDialog != null) {
				mLoadingProgressDialog.dismiss();
				mLoadingProgressDialog = null;
			}
		}
	}

	public void exec(BaseTask task) {
		// Attaching before execution sets the task's activity before onPreExecute runs, which the
		// share tasks need to reach setLoading.
		task.onAttach(this);
		mExecutedTasks.add(new WeakReference<BaseTask>(task));
		CompatUtils.executeAsyncTask(task);
	}

	@Override
	protected void onStop() {
		DebugUtils.e("BaseActivity.onStop");
		super.onStop();
	}

	private BroadcastReceiver mForceLogoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_FORCE_LOGOUT.equals(intent.getAction())) {
				DebugUtils.e("I am " + getLocalClassName()
						+ ",now finishing myself...");
				onForceLogout();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mForceLogoutReceiver);
		// cancel(true) also interrupts a running background thread, so its stop checks return
		// early.
		for (WeakReference<BaseTask> ref : mExecutedTasks) {
			BaseTask task = ref.get();
			if (task != null) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Hook used by setLoading as the dialog's context; subclasses may return another context.
	 */
	protected Context getContext() {
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * the network list is null.
	 */
	protected static boolean isOnline(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo networkInfo[] = conn.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void share(String content, String[] picUrls) {
		exec(new ShareTask(content, picUrls));
	}

	/**
	 * Downloads each picture URL into a temporary jpg in the background, then on the UI thread
	 * hides the dialog and shares the text with the saved file paths.
	 */
	class ShareTask extends BaseTask {

		ShareTask(String content, String[] picUrls) {
			mContent = content;
			mPicUrls = picUrls;
		}

		/**
		 * Filled on the background thread and read in onPostExecute, which AsyncTask runs only
		 * after doInBackground returns.
		 */
		ArrayList<String> mPicPathes = new ArrayList<String>();
		String mContent;
		String[] mPicUrls;

		@Override
		protected void onPreExecute() {
			mActivity.setLoading(true, "正在分享…",
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							ShareTask.this.cancel(true);
						}
					});
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// Each URL has its own try, so one failed download is logged and skipped. A failed
				// copy never adds its path because the add comes after the copy.
				for (String url : mPicUrls) {
					try {
						File tmpFile = FileUtils.createGGSTempFile("jpg");
						FileOutputStream tmpOut = new FileOutputStream(tmpFile);
						InputStream in = null;
						try {
							URLConnection conn = new URL(url).openConnection();
							in = conn.getInputStream();
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) != -1) {
								// Checked on each 1024-byte chunk. Returning null after
								// cancellation makes AsyncTask call onCancelled instead of
								// onPostExecute.
								if (isCancelled()) {
									return null;
								}
								tmpOut.write(buf, 0, len);
							}
						} finally {
							// The nested finally closes the file stream even when closing the
							// network stream throws.
							try {
								if (in != null) {
									in.close();
								}
							} finally {
								tmpOut.close();
							}
						}
						mPicPathes.add(tmpFile.getAbsolutePath());
						if (isCancelled()) {
							return null;
						}
					} catch (Exception e) {
						DebugUtils.e(e);
					}
				}
				// An empty object only marks success; onPostExecute never reads the result.
				return new JSONObject();
			} catch (Exception e) {
				DebugUtils.e(e);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			UIUtils.toast("操作取消");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mActivity.setLoading(false, null, null);
			try {
				// Example: with zero URLs, or all downloads failing, the bundled icon is copied to
				// a temporary png, so the share always has at least one image.
				if (mPicPathes.isEmpty()) {
					InputStream ggsIconInputStream = mActivity.getResources()
							.openRawResource(R.raw.ggs);
					byte[] data = FileUtils.readFully(ggsIconInputStream);
					File ggsIconFile = FileUtils.createGGSTempFile("png");
					FileUtils.write(data, ggsIconFile);
					mPicPathes.add(ggsIconFile.getAbsolutePath());
				}
				UIUtils.share(mActivity, mContent, mPicPathes);
			} catch (Exception e) {
				DebugUtils.e(e);
				UIUtils.toast("分享出错");
			}
		}
	}
	
	public void shareT(String content, String[] picUrls){
		exec(new ShareTaskAsk(content, picUrls));
	}
	/**
	 * An empty URL array means no downloads, so only the bundled icon is attached.
	 */
	public void shareT(String content) {
		shareT(content, new String[0]);
	}
	/**
	 * Same download-then-share flow as ShareTask; only the final call differs, going to
	 * UIUtils.shareT.
	 */
	class ShareTaskAsk extends BaseTask{
		ShareTaskAsk(String content, String[] picUrls) {
			mContent = content;
			mPicUrls = picUrls;
		}
		ArrayList<String> mPicPathes = new ArrayList<String>();
		String mContent;
		String[] mPicUrls;

		@Override
		protected void onPreExecute() {
			mActivity.setLoading(true, "正在分享…",
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							ShareTaskAsk.this.cancel(true);
						}
					});
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				for (String url : mPicUrls) {
					try {
						File tmpFile = FileUtils.createGGSTempFile("jpg");
						FileOutputStream tmpOut = new FileOutputStream(tmpFile);
						InputStream in = null;
						try {
							URLConnection conn = new URL(url).openConnection();
							in = conn.getInputStream();
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) != -1) {
								if (isCancelled()) {
									return null;
								}
								tmpOut.write(buf, 0, len);
							}
						} finally {
							try {
								if (in != null) {
									in.close();
								}
							} finally {
								tmpOut.close();
							}
						}
						mPicPathes.add(tmpFile.getAbsolutePath());
						if (isCancelled()) {
							return null;
						}
					} catch (Exception e) {
						DebugUtils.e(e);
					}
				}
				return new JSONObject();
			} catch (Exception e) {
				DebugUtils.e(e);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			UIUtils.toast("操作取消");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mActivity.setLoading(false, null, null);
			try {
				if (mPicPathes.isEmpty()) {
					InputStream ggsIconInputStream = mActivity.getResources()
							.openRawResource(R.raw.ggs);
					byte[] data = FileUtils.readFully(ggsIconInputStream);
					File ggsIconFile = FileUtils.createGGSTempFile("png");
					FileUtils.write(data, ggsIconFile);
					mPicPathes.add(ggsIconFile.getAbsolutePath());
				}
				// Differs from ShareTask only in handing the paths to UIUtils.shareT.
				UIUtils.shareT(mActivity, mContent, mPicPathes);
			} catch (Exception e) {
				DebugUtils.e(e);
				UIUtils.toast("分享出错");
			}
		}
		
	}
	/**
	 * Falls back to "0.0" when the package lookup fails.
	 */
	protected  String getVersionName() {  
        // 获取packagemanager的实例  
        String version = "0.0";  
        PackageManager packageManager = getPackageManager();  
        try {  
        	PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
        	version = packInfo.versionName;  
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();  
        }  
        return version;  
	}

}
