/*
 * Account settings screen. onCreate parses the cached user JSON into obj and fills the rows. Each
 * row opens an editor or verifier activity with its own request code. onActivityResult writes the
 * returned value into obj, updates the row and stores obj back in the cache. Camera, gallery and
 * crop results (codes 0, 1, 6) go to AccountsManagerService. Logging out unbinds the push
 * registration when there is one, then always clears the token and finishes.
 */
package cn.alrino.ggs.news.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.service.AccountsManagerService;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsManagerActivity extends BaseActivity implements
		View.OnClickListener {
	// 退出按钮
	public TextView exitView;
	// 头像
	public ImageView portraitImageView;
	public TextView accountsNoTextView;
	public TextView nameTextView;
	public TextView sexTextView;
	public TextView verifyPhoneTextView;
	public TextView verifyEmailTextView;
	public TextView passwordTextView;
	public TextView privacyTextView;
	/**
	 * Working copy of the cached user profile; edits change it and onActivityResult writes it back
	 * to the cache.
	 */
	public JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_manager);
		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("帐号设置");
		// Back opens UserCenterActivity rather than finishing this activity.
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AccountsManagerActivity.this,
						UserCenterActivity.class));
			}
		});
		bar.hideRightActionButton();
		// A missing key or parse failure is only logged, and every view after the failing line is
		// left unbound with no listener.
		try {
			obj = new JSONObject(Cache.get(Cache.Key.USER_MODEL));
			// Kept for editPortrait when a cropped portrait comes back with request code 6.
			openid = obj.getString("eopenId");

			portraitImageView = (ImageView) findViewById(R.id.accounts_portrait);
			portraitImageView.setOnClickListener(this);
			// If the "face" URL is missing, bad or cannot be read, the default avatar is used. If that
			// also fails, the portrait keeps its picture.
			ImageLoaderUtils.showRound(portraitImageView, 50.0F, obj.optString("face"), Config.API_URL +
					"/Photos/100/default-g.jpg");

			accountsNoTextView = (TextView) findViewById(R.id.accounts_no);
			accountsNoTextView.setText(obj.getString("userOpenId"));
			nameTextView = (TextView) findViewById(R.id.accounts_name);
			nameTextView.setText(obj.getString("realName"));
			nameTextView.setOnClickListener(this);
			sexTextView = (TextView) findViewById(R.id.accounts_sex);
			sexTextView.setText(obj.getString("genderCustomName"));
			sexTextView.setOnClickListener(this);
			verifyPhoneTextView = (TextView) findViewById(R.id.accounts_verify_phone);
			// Only the exact text 未验证 is shown as is; any other status is rendered by verifyPass,
			// and onClick later reads this row's text to pick the verification screen.
			String verifyPhoneText = obj.getString("phoneStatusCustomName");
			if ("未验证".equals(verifyPhoneText)) {
				verifyPhoneTextView.setText(verifyPhoneText);
			} else {
				AccountsManagerService.verifyPass(this, verifyPhoneTextView);
			}
			verifyPhoneTextView.setOnClickListener(this);
			verifyEmailTextView = (TextView) findViewById(R.id.accounts_verify_email);
			String verifyEmailText = obj.getString("emailStatusCustomName");
			if ("未验证".equals(verifyEmailText)) {
				verifyEmailTextView.setText(verifyEmailText);
			} else {
				AccountsManagerService.verifyPass(this, verifyEmailTextView);
			}
			verifyEmailTextView.setOnClickListener(this);
			passwordTextView = (TextView) findViewById(R.id.accounts_password);
			passwordTextView.setOnClickListener(this);
			privacyTextView = (TextView) findViewById(R.id.accounts_privacy);
			privacyTextView.setOnClickListener(this);
			exitView = (TextView) findViewById(R.id.system_exit);
			exitView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field initialisers run at construction, so this is "" until onCreate reads the cached value,
	 * even though it is declared below.
	 */
	public String openid = "";

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// 头像上传
		case R.id.accounts_portrait:
			AccountsManagerService.showPortraitEditWindow(this,
					getLayoutInflater(), portraitImageView);
			break;
		// 真实名称
		case R.id.accounts_name:
			intent = new Intent(AccountsManagerActivity.this,
					EditAccountsNameActivity.class);
			intent.putExtra("accounts_name", nameTextView.getText().toString());
			// Request codes 2 to 5 match the cases in onActivityResult: name, sex, phone, email.
			startActivityForResult(intent, 2);
			break;
		// 性别
		case R.id.accounts_sex:
			intent = new Intent(AccountsManagerActivity.this,
					EditAccountsSexActivity.class);
			intent.putExtra("accounts_sex", sexTextView.getText().toString());
			startActivityForResult(intent, 3);
			break;
		// 手机验证
		case R.id.accounts_verify_phone:
			// The row text decides the path, not obj: 未验证 opens the new-phone flow with state
			// true, and anything else opens the change flow with the current number.
			if ("未验证".equals(verifyPhoneTextView.getText().toString())) {
				intent = new Intent(AccountsManagerActivity.this,
						EditAccountsVerifyNewPhoneActivity.class);
				intent.putExtra("state", true);
				startActivityForResult(intent, 4);
			} else {
				try {
					intent = new Intent(AccountsManagerActivity.this,
							EditAccountsVerifyPhoneActivity.class);
					String phone = obj.getString("phoneNumber");
					// An empty value, or one stored as the text null in any case, is sent as an
					// empty string.
					if (null == phone || "".equals(phone)
							|| "null".equalsIgnoreCase(phone)) {
						phone = "";
					}
					intent.putExtra("phone", phone);
					startActivityForResult(intent, 4);
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
			break;
		// 邮箱验证
		case R.id.accounts_verify_email:
			if ("未验证".equals(verifyEmailTextView.getText().toString())) {
				intent = new Intent(AccountsManagerActivity.this,
						EditAccountsVerifyNewEmailActivity.class);
				intent.putExtra("state", true);
				startActivityForResult(intent, 5);
			} else {
				try {
					intent = new Intent(AccountsManagerActivity.this,
							EditAccountsVerifyEmailActivity.class);
					String email = obj.getString("email");
					if (null == email || "".equals(email)
							|| "null".equalsIgnoreCase(email)) {
						email = "";
					}
					intent.putExtra("email", email);
					startActivityForResult(intent, 5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// 密码维护
		case R.id.accounts_password:
			intent = new Intent(AccountsManagerActivity.this,
					EditAccountsPassWordActivity.class);
			startActivity(intent);
			break;
		case R.id.accounts_privacy:
			intent = new Intent(AccountsManagerActivity.this,
					EditAccountsPrivacyActivity.class);
			startActivity(intent);
			break;
		// 退出
		case R.id.system_exit:
			// Only the confirm button logs out, and it always returns to the login screen; cancel
			// just closes the dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("提示");
			alertDialog.setMessage("您确认退出吗？");
			alertDialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							unbindAndLogout(true);
						}
					}).setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap head;
		try {
			switch (requestCode) {
			// 拍照
			case 0:
				// Camera result: the bitmap in the "data" extra goes to cropImage.
				if (data != null) {
					try {
						Bundle bundle = data.getExtras();
						head = (Bitmap) bundle.get("data");
						AccountsManagerService.cropImage(this, head);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// 从相册选择
			case 1:
				if (data != null) {
					ContentResolver resolver = getContentResolver();
					try {
						// Gallery result: the picked image is loaded from its content URI, then
						// cropped.
						head = MediaStore.Images.Media.getBitmap(resolver,
								data.getData());
						AccountsManagerService.cropImage(this, head);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// An intent with no data leaves obj and the row unchanged.
			case 2:
				if (data == null)
					break;
				String name = (String) data.getExtras().get("accounts_name");
				obj.put("realName", name);
				nameTextView.setText(name);
				UIUtils.toast("修改成功！");
				break;
			case 3:
				if (data == null)
					break;
				String sex = (String) data.getExtras().get("accounts_sex");
				obj.put("genderCustomName", sex);
				sexTextView.setText(sex);
				UIUtils.toast("修改成功！");
				break;
			case 4:
				if (data == null)
					break;
				// 如果验证信息成功要为未验证文本赋值
				AccountsManagerService.verifyPass(this, verifyPhoneTextView);
				String phone = (String) data.getExtras().get("verify_new_phone");
				obj.put("phoneNumber", phone);
				obj.put("phoneStatusCustomName", "已验证");
				UIUtils.toast("验证成功！");
				break;
			case 5:
				if (data == null)
					break;
				AccountsManagerService.verifyPass(this, verifyEmailTextView);
				String email = (String) data.getExtras().get("verify_new_email");
				obj.put("email", email);
				obj.put("emailStatusCustomName", "已验证");
				UIUtils.toast("验证成功！");
				break;
			// Crop result: the cropped bitmap is uploaded with openid and shown in the portrait.
			case 6:
				if (data != null) {
					Bundle bundle = data.getExtras();
					head = (Bitmap) bundle.get("data");
					AccountsManagerService.editPortrait(this,
							portraitImageView, head, openid);
				}
				break;
			default:
				break;
			}
			// Runs after every code, portrait and default ones included, so the cache holds obj
			// with all edits so far; a JSONException from put skips this write.
			Cache.put(Cache.Key.USER_MODEL, obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Either server outcome ends in logout, so the user is logged out locally even when unbinding
	 * fails.
	 */
	class UnbindDeviceAndLogoutTask extends SoapTask {
		private boolean mToLoginActivity;

		public UnbindDeviceAndLogoutTask(Bundle args, boolean toLoginActivity) {
			super(WSDLs.Push.unbindDevice.class, args, true, true);
			mToLoginActivity = toLoginActivity;
			setModalMessage("正在退出…");
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Chat disconnect and temp-file cleanup run on the background thread after the unbind
			// call, whatever it returned; chat errors are swallowed so the cleanup still happens.
			JSONObject result = super.doInBackground(params);
			try {
				ChatConn.getInstance().disconnect();
			} catch (Throwable ignored) {
			}
			FileUtils.clearGGSTempFiles();
			return result;
		}

		@Override
		protected void onError(String message) {
			logout(mToLoginActivity);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			logout(mToLoginActivity);
		}
	}

	/**
	 * Without a push registration ID there is nothing to unbind, so logout happens at once and the
	 * chat disconnect and file cleanup are skipped.
	 */
	public void unbindAndLogout(boolean toLoginActivity) {
		String registrationID = JPushInterface.getRegistrationID(getContext());
		DebugUtils.e("bind registration id: " + registrationID);

		if (TextUtils.isEmpty(registrationID)) {
			logout(toLoginActivity);
		} else {
			Bundle args = new Bundle();
			args.putString("token", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("device", registrationID);
			exec(new UnbindDeviceAndLogoutTask(args, toLoginActivity));
		}

	}

	private void logout(boolean toLoginActivity) {
		// Clearing the cached token ends the session; the activity then finishes, after first
		// opening the login screen if asked to.
		Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
		UIUtils.toast("已退出");
		if (toLoginActivity)
			startActivity(new Intent(getContext(), LoginActivity.class));
		finish();
	}
}
