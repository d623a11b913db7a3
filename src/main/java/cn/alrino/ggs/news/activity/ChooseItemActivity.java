/*
 * A step-by-step picker that goes province, city, optional area, then school, loading each level's
 * list from the server. It finishes with RESULT_OK and the chosen school's name and code in the
 * "school" and "schoolcode" extras. The field type holds the current level (0 to 3) and index
 * holds the last tapped row. The item click handler uses both to choose the next request. Each
 * response's JSONArray is stored so the next level can read the tapped row's "areaCode". At the
 * school level a search box appears and filters the stored school array into the two parallel
 * lists. The back button cancels with RESULT_CANCELED.
 */
package cn.alrino.ggs.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.widget.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择学校
 */
public class ChooseItemActivity extends Activity {

	private ActionBar bar;
	private ListView itemlist;
	private TextView txt_no;
	private EditText et_seach;

	/**
	 * type is 0 for province, 1 for city, 2 for area and 3 for school. Each get method sets it
	 * before its request goes out.
	 */
	private int type, index;

	// 城市地址添加
	private JSONArray province, city, area, school;
	/**
	 * The two lists run in parallel: a school's name and code sit at the same index, and the click
	 * handler reads both at the tapped position.
	 */
	private List<String> schoollsit = new ArrayList<String>();
	private List<String> schoolcodelsit = new ArrayList<String>();

	/**
	 * Only one progress dialog exists at a time. Each response callback dismisses it.
	 */
	private Dialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_item);
		bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooseItemActivity.this.setResult(RESULT_CANCELED, null);
				ChooseItemActivity.this.finish();
			}
		});
		bar.hideRightActionButton();
		et_seach = (EditText) findViewById(R.id.et_seach);
		et_seach.addTextChangedListener(mTextWatcher);
		txt_no = (TextView) findViewById(R.id.txt_no);
		itemlist = (ListView) findViewById(R.id.itemlist);
		itemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// index is stored before the next fetch because getCity and getArea read the
				// tapped row from it.
				index = position;
				if (type == 0) {
					getCity();
				} else if (type == 1) {
					try {
						// A city row whose "pinyinLetter" is "1" skips the area level and loads
						// schools directly with its own "areaCode". Any other value shows that
						// city's areas.
						if (city.getJSONObject(index).get("pinyinLetter").equals("1")) {
							getSchool(city.getJSONObject(index).getString("areaCode").toString());
						} else {
							getArea();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (type == 2) {
					try {
						getSchool(area.getJSONObject(index).getString("areaCode").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (type == 3) {
					Intent intent = new Intent();
					intent.putExtra("school", schoollsit.get(index).toString());
					intent.putExtra("schoolcode", schoolcodelsit.get(index).toString());
					ChooseItemActivity.this.setResult(Activity.RESULT_OK, intent);
					ChooseItemActivity.this.finish();
				}
			}
		});

		// The picker always starts at the province level.
		getProvince();
	}

	/**
	 * 获取省份
	 */
	private void getProvince() {

		showRequestDialog();
		bar.setTitle("选择省份");
		type = 0;
		Map<String, String> params = new HashMap<String, String>();
		// "PrentCode" is "0" for the top level; the lower levels send the tapped row's "areaCode"
		// instead.
		params.put("PrentCode", "0");
		HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "GetProvince", params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					// The dialog is dismissed before parsing, so it closes even when the response
					// cannot be parsed.
					mDialog.dismiss();
					JSONObject obj = new JSONObject(result);
					province = obj.getJSONObject("result").getJSONArray("Models");
					List<String> plist = new ArrayList<String>();
					// The adapter is rebuilt on every pass over the growing list, so once the loop
					// ends it holds every name. An empty array sets no adapter.
					for (int i = 0; i < province.length(); i++) {
						plist.add(province.getJSONObject(i).getString("areaName").toString());
						itemlist.setAdapter(new ArrayAdapter<String>(ChooseItemActivity.this,
								android.R.layout.simple_expandable_list_item_1, plist));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 获取城市
	 */
	private void getCity() {
		showRequestDialog();
		type = 1;
		bar.setTitle("选择城市");
		Map<String, String> params = new HashMap<String, String>();
		try {
			// If the tapped province has no "areaCode", the request is sent without "PrentCode".
			params.put("PrentCode", province.getJSONObject(index).getString("areaCode").toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Clearing the adapter removes the previous level's rows while the request runs, so no
		// stale row can be tapped under the new type.
		itemlist.setAdapter(null);
		HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "GetCity", params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					mDialog.dismiss();
					JSONObject obj = new JSONObject(result);
					city = obj.getJSONObject("result").getJSONArray("Models");
					List<String> plist = new ArrayList<String>();
					for (int i = 0; i < city.length(); i++) {
						plist.add(city.getJSONObject(i).getString("areaName").toString());
						itemlist.setAdapter(new ArrayAdapter<String>(ChooseItemActivity.this,
								android.R.layout.simple_expandable_list_item_1, plist));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 获取区域
	 */
	private void getArea() {
		showRequestDialog();
		type = 2;
		bar.setTitle("选择区域");
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("PrentCode", city.getJSONObject(index).getString("areaCode").toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		itemlist.setAdapter(null);
		HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "GetCityAllArea", params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					mDialog.dismiss();
					JSONObject obj = new JSONObject(result);
					area = obj.getJSONObject("result").getJSONArray("Models");
					List<String> plist = new ArrayList<String>();
					for (int i = 0; i < area.length(); i++) {
						plist.add(area.getJSONObject(i).getString("areaName").toString());
						itemlist.setAdapter(new ArrayAdapter<String>(ChooseItemActivity.this,
								android.R.layout.simple_expandable_list_item_1, plist));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取学校
	 */
	private void getSchool(String areacode) {
		showRequestDialog();
		type = 3;
		bar.setTitle("选择学校");
		// The search box is shown only at the school level, the only level whose list
		// afterTextChanged filters.
		et_seach.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("AreaCode", areacode);
		itemlist.setAdapter(null);
		HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "GetAreaSchools", params, new IDataListener() {

			@Override
			public void onCompleted(String result) {
				try {
					mDialog.dismiss();
					JSONObject obj = new JSONObject(result);
					school = obj.getJSONObject("result").getJSONArray("Models");
					// An empty school array shows the "no results" text and leaves the list blank.
					if (school.length() > 0) {
						for (int i = 0; i < school.length(); i++) {
							JSONObject objprovince = school.getJSONObject(i);
							schoollsit.add(objprovince.getString("schoolName").toString());
							schoolcodelsit.add(objprovince.getString("schoolCode").toString());
							itemlist.setAdapter(new ArrayAdapter<String>(ChooseItemActivity.this,
									android.R.layout.simple_expandable_list_item_1, schoollsit));
						}
					} else {
						txt_no.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void afterTextChanged(Editable s) {
			// Both lists are cleared and rebuilt from the full school array, so each keystroke
			// filters from scratch rather than narrowing the last result.
			schoollsit.clear();
			schoolcodelsit.clear();
			if (school.length() > 0) {
				for (int i = 0; i < school.length(); i++) {
					try {
						JSONObject objprovince = school.getJSONObject(i);
						// This is a plain substring match; for example "实验" matches "第一实验小学", and
						// empty text matches every school.
						if (objprovince.getString("schoolName").toString().indexOf(et_seach.getText().toString()) > -1) {
							schoollsit.add(objprovince.getString("schoolName").toString());
							schoolcodelsit.add(objprovince.getString("schoolCode").toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				if (schoollsit.size() > 0) {
					txt_no.setVisibility(View.GONE);
					itemlist.setAdapter(new ArrayAdapter<String>(ChooseItemActivity.this,
							android.R.layout.simple_expandable_list_item_1, schoollsit));
				} else {
					// When nothing matches, only the "no results" text is shown and no new adapter
					// is set.
					txt_no.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * 显示网络请求的进度提示
	 */
	private void showRequestDialog() {
		// Any earlier dialog is closed first, so a new request never stacks a second spinner.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mDialog = creatRequestDialog(this);
	}

	public static Dialog creatRequestDialog(Context context) {

		// setContentView is called after show(), because AlertDialog installs its own layout when
		// it is first shown and would replace one set earlier.
		AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(context).create();
		dialog.show();
		Window window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is 40% of the screen width; a 1080 px screen gives 432 px.
		lp.width = (int) (0.4 * getScreenWidth(context)); // 宽度
		window.setAttributes(lp);
		dialog.setContentView(R.layout.dialog_layout);

		return dialog;
	}

	/***
	 * 获取屏幕宽度
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Returns the pixel width of the default display.
		return display.getWidth();
	}
}
