package cn.alrino.ggs.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.info.model.MyInformation;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.Subject;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.news.model.OptionsURL;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class LoginActivity extends BaseActivity {

	ActionBar1 mActionBar1;
	private WebView mWebView;
	private EditText username;
	private EditText pwd;
	public String user_name;
	public String user_pass;
	/**
	 * Shown just before the form is submitted and dismissed by whichever redirect or page-finished
	 * branch ends the attempt, so it stays null if the WebView redirects without a click.
	 */
	public ProgressDialog pd;
	Button button1;
	Button wangj;
	Button zhuce; // 注册

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a cached token no layout is set and mWebView is never assigned, so the later error
		// and guide handlers fall into their catch blocks and restart this activity.
		if (Cache.get(Cache.Key.ACCESS_TOKEN) == null) {
			setContentView(R.layout.activity_dengl);
			TextView ver = (TextView) findViewById(R.id.app_version);
			ver.setText("果果树 V " + getVersionName());

			// Removes cookies before the WebView loads the login page so no earlier web session
			// carries over.
			clearCookie();
			initView();
			wangj = (Button) findViewById(R.id.wangj);
			mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
			mActionBar1.setTitle("登录");
			mActionBar1.hideLeftActionButton();
			mActionBar1.hideRightActionButton();
			wangj.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(LoginActivity.this,
							ZhaomActivity.class);
					startActivity(in);
				}
			});
		} else {
			onLoginSuccess();
		}
	}

	private void initView() {
		username = (EditText) findViewById(R.id.name);
		username.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clears the field when the press lands on the right-hand drawable: with width
				// 600, right padding 20 and a 40-wide icon, any x of 540 or more clears it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 获得组件右边的图标
					Drawable drawable = username.getCompoundDrawables()[2]; // 0左边，1上边，2右边，3下边
					Rect bounds = drawable.getBounds(); // 获得组件的参数
					// 获得宽度
					if (event.getX() + bounds.width()
							+ username.getPaddingRight() >= username.getWidth()) {
						username.setText("");
					}
				}
				// Returning false lets the EditText still handle the touch normally, so focus and
				// cursor placement keep working.
				return false;
			}
		});
		pwd = (EditText) findViewById(R.id.password);
		pwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = pwd.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					if (event.getX() + bounds.width() + pwd.getPaddingRight() >= pwd
							.getWidth()) {
						pwd.setText("");
					}
				}
				return false;
			}
		});
		button1 = (Button) findViewById(R.id.butt1);

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				user_name = username.getText().toString().trim();
				user_pass = pwd.getText().toString().trim();
				// Both values were trimmed, so input of only spaces counts as empty here.
				if (user_name.equals("")) {
					UIUtils.toast("请输入邮箱/手机号码！");
				} else if (user_pass.equals("")) {
					UIUtils.toast("请输入密码！");
				} else {
					if(isOnline(LoginActivity.this)){
					pd = ProgressDialog.show(LoginActivity.this, null, "登录中...");
					// JSONObject.quote turns each value into a quoted, escaped JavaScript string,
					// so quotes or backslashes in the input cannot break the injected script that
					// fills and submits the first form.
					mWebView.loadUrl("javascript:document.getElementById('username').value="
							+ JSONObject.quote(user_name)
							+ ";"
							+ "document.getElementById('password').value="
							+ JSONObject.quote(user_pass) + ";"
							+ "document.forms[0].submit();");
					}else{
						UIUtils.toast("网络加载失败！");
					}
				}
			}
		});

		mWebView = (WebView) findViewById(R.id.webView1);

		// 设置WebView属性，可以直接使用
		WebSettings webSettings = mWebView.getSettings();
		// 取消Webview中输入框的记住密码功能
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true); // 设置支持javascript脚本

		mWebView.loadUrl(Config.LOGIN_URL);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Every branch returns true, so the WebView never navigates on its own; ordinary
				// URLs are reloaded by hand in the last branch.
				if (url.startsWith("data://result.html")) {

					if (pd != null) {
						pd.dismiss();
					}
					// The token may be null if the URL has no access_token piece, and it is cached
					// regardless before the data chain starts.
					String token = parseAccessToken(url);
					Cache.put(Cache.Key.ACCESS_TOKEN, token);
				onLoginSuccess();
				} else if (url.contains("GuideComplete")) {
					if (pd != null) {
						pd.dismiss();
					}
					onLoginSuccess();
				} else if (url.contains("MobileRegister")) {
					if (pd != null) {
						pd.dismiss(); 
					}
					// 注册页面
					Intent ins = new Intent(LoginActivity.this,
							RegisterActivity.class); 
					startActivity(ins);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The form posting back to this address with a finished page means the server
				// showed the form again instead of redirecting, which is taken as bad credentials.
				if ("http://login.app.example/AccountG/Login".equals(url)) {
					UIUtils.toast("用户名或者密码错误！");
					if (pd != null) {
						pd.dismiss();
					}
				}
			}
		});

		zhuce = (Button) findViewById(R.id.zhuce); // 注册页面
		zhuce.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
				Intent ins = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(ins);
			}
		});

	}

	private void clearCookie() {
		CookieSyncManager.createInstance(getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
 
	private void onLoginSuccess() { 
		Bundle args = new Bundle();
		// Each task in the chain reads the token fresh from Cache and passes it under the key
		// accesstoken.
		args.putString("accesstoken", (String)Cache.get(Cache.Key.ACCESS_TOKEN));
		exec(new GetOptionsURLTask(args));
	}

	private void onAllSubjectsFetched() {
		setLoading(false, null, null);
		goToMain();
	}

	/**
	 * Runs when any of the three chained tasks reports an error; the token is wiped so the next
	 * onCreate shows the form instead of retrying.
	 */
	private void onInitUserDataError() {
		clearCookie();
		Cache.put(Cache.Key.ACCESS_TOKEN, (String)null);
		try {
			mWebView.loadUrl(Config.LOGIN_URL);
		} catch (Exception e) {
			// Reached when mWebView was never set up; because the token was cleared first, the
			// restarted activity shows the login form.
			UIUtils.toast("用户名或密码已失效，请重新登录！");
			Intent ins = new Intent(this, LoginActivity.class);
			startActivity(ins);
			finish();
		}
	}

	private void onUserRoleEmpty() {
		try {
			OptionsURL optionsURL = Cache.get(Cache.Key.OPTIONS_URL, OptionsURL.class);
			// The guide page gets the cached token as a query parameter, and finishing it triggers
			// the GuideComplete branch.
			mWebView.loadUrl(optionsURL.getGuide() + "?access_token=" + (String)Cache.get(Cache.Key.ACCESS_TOKEN));
		} catch (Exception e) {
			Intent ins = new Intent(this, LoginActivity.class);
			startActivity(ins);
			finish();
		}
	}

	private void goToMain() {
		startActivity(new Intent(getContext(), MainActivity.class));
		finish();
	}

	protected String parseAccessToken(String url) {
		for (String p : url.split("&")) {
			if (p.startsWith("access_token")) {
				String token = p.split("=")[1];
				return token;
			}
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// Sends the user to the home screen rather than finishing, so the login screen stays on
		// the back stack.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	/**
	 * First link of the chain: caches the OptionsURL object that onUserRoleEmpty later reads, then
	 * starts PersonalLoginTask.
	 */
	class GetOptionsURLTask extends SoapTask {
		public GetOptionsURLTask(Bundle args) {
			super(WSDLs.Options.GetOptionsURL.class, args, true, false, false);
			setModalMessage("正在读取用户信息…");
		}
		@Override
		protected void onError(String message) {
			onInitUserDataError();
		}
		@Override
		protected void onResult(TipsModel modelResult) {
			OptionsURL optionsURL = modelResult.getObj(OptionsURL.class);
			Cache.put(Cache.Key.OPTIONS_URL, optionsURL);
			Bundle args = new Bundle();
			args.putString("accesstoken", (String)Cache.get(Cache.Key.ACCESS_TOKEN));
			exec(new PersonalLoginTask(args));
		}
	}
	class GetPersonalRSSTypeTask extends SoapTask{
		public GetPersonalRSSTypeTask(Bundle args){
			super(WSDLs.RSSInfo.GetPersonalRSSType.class, args, true, false, false);
		}
	}
	class PersonalLoginTask extends SoapTask {
		public PersonalLoginTask(Bundle args) {
			super(WSDLs.Login.PersonalLogin.class, args, true, false, false);
			setModalMessage("正在读取用户信息…");
		}
		@Override
		protected void onError(String message) {
			onInitUserDataError();
		}
		
		@Override
		protected void onResult(TipsModel modelResult) {
			LoginModel loginModel = modelResult.getObj(LoginModel.class);
			Cache.put(Cache.Key.LOGIN_MODEL, loginModel);
			// On a first login the app subscribes the user to the first RSS type returned, reusing
			// the same args bundle; the first-login flag is cleared only after AddPersonalRSSType
			// succeeds, so a failed attempt is tried again on the next login.
			if(Cache.isFirstLogin(LoginActivity.this)){
				Bundle args=new Bundle();
				args.putString("accesstoken", (String)Cache.get(Cache.Key.ACCESS_TOKEN));
				exec(new SoapTask(WSDLs.RSSInfo.GetRSSType.class, args, false){

					@Override
					protected void onResult(TipsModel modelResult) {
						MyInformation[] info=modelResult.getArray(MyInformation.class);
						if(info!=null&&info.length>0){
							MyInformation myInfo=info[0];
							args.putString("RSSTypeID",myInfo.getRSSTypeID());
							
							exec(new SoapTask(WSDLs.RSSInfo.AddPersonalRSSType.class, args, false){

								@Override
								protected void onResult(TipsModel modelResult) {
									Cache.setFirstLogin(LoginActivity.this);
								}
								
							});
						}
					}
				});
			}
			// These run without waiting for the RSS tasks above; for news, work and exam the first
			// role is cached, or a role built from an empty JSON object when the list is empty.
			Cache.put(Cache.Key.CURRENT_NEWS_ROLE, UserRole.getAllForNews().length==0?new UserRole(new JSONObject()): UserRole.getAllForNews()[0]);
			Cache.put(Cache.Key.CURRENT_WORK_ROLE, UserRole.getAllForWork().length==0?new UserRole(new JSONObject()): UserRole.getAllForWork()[0]);
			Cache.put(Cache.Key.CURRENT_EXAM_ROLE, UserRole.getAllForExam().length==0?new UserRole(new JSONObject()): UserRole.getAllForExam()[0]);
			Bundle args = new Bundle();
			args.putString("accesstoken", (String)Cache.get(Cache.Key.ACCESS_TOKEN));
			exec(new GetAllSubjectsTask(args));

		}
	}

	class GetAllSubjectsTask extends SoapTask {
		public GetAllSubjectsTask(Bundle args) {
			super(WSDLs.BaseData.GetAllSubject.class, args, true, false, false);
			setModalMessage("正在读取用户信息…");
		}

		@Override
		protected void onError(String message) {
			onInitUserDataError();
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// Caching the subjects is the last step, after which the loading state is dropped and
			// the main screen replaces this one.
			Subject[] allSubjects = modelResult.getArray(Subject.class);
			Cache.putArray(Cache.Key.ALL_SUBJECTS, allSubjects);
			onAllSubjectsFetched();
		}
	}
}
