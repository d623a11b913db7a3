/*
 * Builds the "我" user-centre screen. onCreate inflates the layout and wires the action-bar
 * buttons. It then starts two asynchronous requests that share one params map carrying the cached
 * access token: one fills the name and avatar and caches the user model, the other fills the level
 * name and caches the integral. Next it reads the cached login model to pick the teacher entries
 * (class management, score) or the parent entries (parent class management, child attendance).
 * Every clickable view shares this activity as listener, and onClick maps the view id to the
 * screen to start.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.Options;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.ChildAttendanceActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.activity.IntegralManagerActivity;
import cn.alrino.ggs.integral.model.Integral;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.CircularImage;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 用户中心
public class UserCenterActivity extends BaseActivity implements
		View.OnClickListener {

	// 用户名
	public TextView userNameTextView;

	// 用户等级名称
	public TextView userLevelNameTextView;

	// 用户头像
	public CircularImage userImageView;

	// 我的主页
	public TextView myHomeTextView;

	// 我收藏的
	public TextView myCollectTextView;
	
	// 班级管理
	public TextView classTextView;
	
	// 家长班级管理
	public TextView parentClassTextView;
	
	// 家长儿童考勤情况
	public TextView childAttendanceTextViewInfo;
	
	// 家长孩子考勤 UI
	public View childAttendanceView;
	
	// 成绩管理
	public TextView scoreTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup would return null.
		setContentView(R.layout.activity_user_center);

		// 显示顶部 ActionBar
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("我");
		// Back starts MainActivity through a new Intent instead of finishing this activity, so
		// this screen stays below it on the back stack.
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserCenterActivity.this, MainActivity.class));
			}
		});
		actionBar.setRightTextActionButton("个人中心", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserCenterActivity.this, OwnCenterActivity.class));
			}
		});

		userNameTextView = (TextView) findViewById(R.id.user_username);

		userImageView = (CircularImage) findViewById(R.id.user_icon);
		// The avatar click goes through onClick, which opens AccountsManagerActivity.
		userImageView.setOnClickListener(this);

		// 请求用户信息
		Map<String, String> params = new HashMap<String, String>();
		// This map holds only the token and is passed unchanged to both requests below.
		params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));

		// A new Handler is created on the thread running onCreate and passed with the URL, params
		// and listener; the response text arrives in onCompleted.
		HttpUtils.getState(new Handler(), Config.API_URL + "/OpenApiUserAccount/GetUserCodeFullInfo", params, new IDataListener() {
			
			@Override
			public void onCompleted(String json) {
				// The response is expected as {"success": bool, "Models": {...}}. When success is
				// false nothing changes, and any parse error, such as a missing realName or face,
				// is only printed.
				try {
					JSONObject obj = new JSONObject(json);
					boolean success = obj.getBoolean("success");
					if (success) {
						JSONObject result = obj.getJSONObject("Models");
						
						// The whole Models object is cached as a string before its fields are
						// read, so it is stored even if realName or face later fails.
						Cache.put(Cache.Key.USER_MODEL, result.toString());
						
						userNameTextView.setText(result.getString("realName"));
						// The avatar URL comes from "face" and is loaded asynchronously into the
						// circular image with the shared list display options.
						ImageLoader.getInstance().displayImage(result.getString("face"), userImageView, Options.getListOptions());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// 请求当前积分和用户等级
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetCurrentIntegral", params, new IDataListener() {
			
			@Override
			public void onCompleted(String json) {
				try {
					JSONObject obj = new JSONObject(json);
					boolean success = obj.getBoolean("success");
					if (success) {
						// Here the payload is under "result" as a string, which is parsed a second
						// time into a JSONObject before Integral wraps it.
						Integral integral = new Integral(new JSONObject(obj.getString("result")));
						
						// The level view is looked up only inside this callback, so the field
						// stays null until this request succeeds.
						userLevelNameTextView = (TextView) findViewById(R.id.user_levelname);
						userLevelNameTextView.setText(integral.getLevelName());
						// The integral is cached only after its level name is shown, and only on
						// success.
						Cache.put(Cache.Key.INTEGRAL, integral);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		myHomeTextView = (TextView) findViewById(R.id.user_myhome);
		myHomeTextView.setOnClickListener(this);

		myCollectTextView = (TextView) findViewById(R.id.user_mycollect);
		myCollectTextView.setOnClickListener(this);
		
		// Assumes a LoginModel was cached before this screen opened; its PersonalModel decides the
		// branch.
		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		PersonalModel personalModel = loginModel.getPersonalModel();
		
		// Teachers get class management and the score entry made visible; the parent-only views
		// keep their layout visibility.
		if (personalModel.isTeacher()) {
			classTextView = (TextView) findViewById(R.id.class_manager);
			classTextView.setVisibility(View.VISIBLE);
			classTextView.setOnClickListener(this);
			
			scoreTextView = (TextView) findViewById(R.id.account_score);
			scoreTextView.setOnClickListener(this);
			scoreTextView.setVisibility(View.VISIBLE);
		} else {
			// Parents get their own class-management entry and child attendance, while the score
			// entry is set to GONE.
			parentClassTextView = (TextView) findViewById(R.id.parent_class_manager);
			parentClassTextView.setVisibility(View.VISIBLE);
			parentClassTextView.setOnClickListener(this);
			
			scoreTextView = (TextView) findViewById(R.id.account_score);
			scoreTextView.setOnClickListener(this);
			scoreTextView.setVisibility(View.GONE);

			childAttendanceView = findViewById(R.id.my_child_attendance);
			childAttendanceView.setVisibility(View.VISIBLE);
			childAttendanceView.setOnClickListener(this);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Each case starts one activity for the tapped view's id. Ids belonging to the hidden
		// branch cannot be tapped, and any other id falls to default and is ignored.
		switch (v.getId()) {
		case R.id.user_icon:
			startActivity(new Intent(this, AccountsManagerActivity.class));
			break;
		case R.id.user_myhome:
			startActivity(new Intent(this, PersonalHomepageActivity.class));
			break;
		case R.id.user_mycollect:
			startActivity(new Intent(this, MyCollectActivity.class));
			break;
		case R.id.class_manager:
			startActivity(new Intent(this, OurClassActivity.class));
			break;
		case R.id.parent_class_manager:
			startActivity(new Intent(this, ParentClassActivity.class));
			break;
		case R.id.account_score:
			startActivity(new Intent(this, IntegralManagerActivity.class));
			break;
		case R.id.my_child_attendance:
			startActivity(new Intent(this, ChildAttendanceActivity.class));
			break; 
		default:
			break;
		}
	}
}
