/*
 * Lets the user pick one of two sex options and saves the choice to the server. onCreate builds
 * the action bar, wires the two option views and preselects one from the incoming "accounts_sex"
 * extra. The sexName field holds the state the three handlers share: the extra sets it first, each
 * tap overwrites it, and Save reads it. Save posts the gender to UpdateUserInfo. On success it
 * updates the cached login model, returns result code 3 with the chosen name, and finishes.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: EditAccountsSexActivity.java
 * @Package cn.alrino.ggs.news.activity
 * @Description: 选择性别
 */
public class EditAccountsSexActivity extends BaseActivity {
	/*“男”文本框*/
	public TextView menTextView;
	/*“女”文本框*/
	public TextView womanTextView;
	/*性别名*/
	public String sexName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_edit_sex);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("性别");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back starts the account manager page as a new activity without calling setResult
				// or finish, so this page sends no sex value back on this path.
				EditAccountsSexActivity.this.startActivity(new Intent(EditAccountsSexActivity.this, AccountsManagerActivity.class));
			}
		});
		actionBar.setRightTextActionButton("保存", new View.OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
				param.put("key", "gender");
				// The value maps "男" to "1" and every other string to "2". For example, "女", or an
				// unexpected extra such as "", both send "2".
				param.put("value", sexName.equals("男") ? "1" : "2");
				HttpUtils.getState(new Handler(), Config.API_URL+"OpenApiUser/UpdateUserInfo", param, new IDataListener() {

					/* (non-Javadoc)
					 * @see cn.alrino.ggs.util.IDataListener#onCompleted(java.lang.String)
					 */
					@Override
					public void onCompleted(String data) {
						try {
							JSONObject json = new JSONObject(data);
							// Only the string "1" under "resault" counts as success. A missing
							// field or a reply that is not JSON throws, and the page stays open
							// with the failure toast.
							if (json.getString("resault").equals("1")) {
								// The cached login model's personal model gets the new sex and is
								// written back into the login model through its raw form, so the
								// account page can read the updated value from it.
								LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
								PersonalModel model = loginModel.getPersonalModel();
								model.setPersonalSex(sexName);
								loginModel.setPersonalModel(model.getRaw());
								Intent intent = new Intent(EditAccountsSexActivity.this, AccountsManagerActivity.class);
								intent.putExtra("accounts_sex", sexName);
								// Result code 3 and the "accounts_sex" extra are what the caller's
								// onActivityResult receives before this page finishes.
								setResult(3, intent);
								finish();
							} else {
								UIUtils.toast("修改失败！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							UIUtils.toast("修改失败！");
						}
					}
				});
			}
		});
		menTextView = (TextView) findViewById(R.id.accounts_edit_sex_men);
		menTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selecting "男" sets the shared state, marks this view black with a right-hand
				// check drawable, and resets the other view to the unselected colour with no
				// drawable. Only one option looks checked at a time.
				sexName = "男";
				menTextView.setTextColor(Color.BLACK);
				Drawable right = getResources().getDrawable(R.drawable.checked);
				// setCompoundDrawables draws with the drawable's own bounds, so bounds must be set
				// first or the check icon would have zero size.
				right.setBounds(0, 0, right.getMinimumWidth(), right.getIntrinsicHeight());
				menTextView.setCompoundDrawables(null, null, right, null);
				womanTextView.setTextColor(Color.parseColor("#93A6A5"));
				womanTextView.setCompoundDrawables(null, null, null, null);
			}
		});
		// Both views are found here in onCreate before the user can tap, so each listener can
		// safely reach the other view.
		womanTextView = (TextView) findViewById(R.id.accounts_edit_sex_woman);
		womanTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sexName = "女";
				womanTextView.setTextColor(Color.BLACK);
				Drawable right = getResources().getDrawable(R.drawable.checked);
				right.setBounds(0, 0, right.getMinimumWidth(), right.getIntrinsicHeight());
				womanTextView.setCompoundDrawables(null, null, right, null);
				menTextView.setTextColor(Color.parseColor("#93A6A5"));
				menTextView.setCompoundDrawables(null, null, null, null);
			}
		});
		Intent intent = getIntent();
		// Without an "accounts_sex" key the default is "男".
		sexName= intent.getExtras().getString("accounts_sex", "男");
		// Only an exact "男" checks the men view. Any other value checks the women view. The
		// unchecked view keeps its layout styling.
		if (sexName.equals("男")) {
			menTextView.setTextColor(Color.BLACK);
			Drawable right = getResources().getDrawable(R.drawable.checked);
			right.setBounds(0, 0, right.getMinimumWidth(), right.getIntrinsicHeight());
			menTextView.setCompoundDrawables(null, null, right, null);
		} else {
			womanTextView.setTextColor(Color.BLACK);
			Drawable right = getResources().getDrawable(R.drawable.checked);
			right.setBounds(0, 0, right.getMinimumWidth(), right.getIntrinsicHeight());
			womanTextView.setCompoundDrawables(null, null, right, null);
		}
	}
}
