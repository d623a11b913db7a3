/*
 * Collects a parent's and a student's registration details, lets the user pick genders, a school
 * and a class, then posts everything in one request and moves to a success screen. Row taps open
 * gender dialogs or start selection flows; list fetches and the final registration run on
 * background threads that store results in fields and post a Handler message for the UI to act on.
 * The field link is shared state: it selects which endpoint getArealist calls and also tells
 * showDialog how to read a tapped item, so it must still hold the endpoint of the list on screen.
 * Gender choices are written to SharedpreferUtil, not kept in fields, and are read back only on
 * submit.
 */
package cn.alrino.ggs.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.model.MyArea;
import cn.alrino.ggs.model.MyClass;
import cn.alrino.ggs.model.MyProject;
import cn.alrino.ggs.model.MySchool;
import cn.alrino.ggs.news.activity.ChooseItemActivity;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterParentsDetailInfoActivity extends BaseActivity {
	EditText service_tel_et;//--设置家长名称
	TextView service_tel_xb;//--家长性别
	EditText eit_sname;//---设置学生名称
	TextView txt_sex;
	TextView txt_xx;
	TextView txt_bj;
	public AlertDialog ad;
	// 家长姓名__家长性别__学生姓名__学生性别__学校__学生班级
	TableRow r1, r2, r3, r4, r5, r6;
	Button bt1;
	/**
	 * link here is the endpoint of the list currently shown, read later by showDialog; the submit
	 * thread uses its own local link, so submitting does not change it.
	 */
	String name,pw,rname,gender,srname,sgender,sbirthday,schoolcode,classcode,vcode,link;//家长，孩子，登录姓名
	/**
	 * Class code of the picked class, set only in showDialog when the class list is active, and
	 * sent as ClassCode on submit.
	 */
	String classId;
	String phone;
	/**
	 * schoolcode above is the value that matters: row6 checks it, and onActivityResult or a school
	 * pick sets it.
	 */
	String schoolcode2;
	/**
	 * Only 1 leads to the success screen; a JSON error forces 0, and any other State value sends
	 * no message, so the user gets no feedback.
	 */
	int code = 0;//--读取网络返回状态进行判断
	/**
	 * Error text for the failure toast; the handler reaches it as
	 * RegisterParentsDetailInfoActivity.this.msg because local variables named msg shadow it.
	 */
	String msg;
	/**
	 * Username and password text from the server's InPutData, shown in the success toast.
	 */
	String input;
	ArrayList<MyArea> arealist;

	ArrayList<MySchool> schoollist;
	ArrayList<MyClass> classlist;
	ArrayList<MyProject> projectlist;
	boolean isEmail=false;
	String models="";
	String schoolName;
	String className;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerptfo);
		isEmail=getIntent().getBooleanExtra("isEmail",false);
		models=getIntent().getStringExtra("Models");
		mActionBar1 = (ActionBar1)findViewById(R.id.actionBar1);	
		mActionBar1.hideRightActionButton();
		service_tel_et=(EditText) findViewById(R.id.service_tel_et);
		service_tel_et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getAction()) {
					// Index 2 is the right-hand compound drawable, which this handler needs to be
					// present.
					Drawable drawable = service_tel_et.getCompoundDrawables()[2];
					//判断触摸区域是否在图标区域
					Rect bounds = drawable.getBounds();
					//判断该图标的宽度
					int width = bounds.width();

					//触摸点横坐标+图标的宽度+右内边距，达到控件宽度即视为点中右侧图标
					if (event.getX() + width + service_tel_et
							.getPaddingRight() >= service_tel_et.getWidth()) {
						service_tel_et.setText("");
					}
				}
				// Returning false leaves the event unconsumed, so focus and cursor placement still
				// happen after a clear.
				return false;
			}
		});//--清空家长昵称
		service_tel_xb=(TextView) findViewById(R.id.service_tel_xb);//--家长性别
		eit_sname=(EditText) findViewById(R.id.p_name);
		// Same tap-to-clear rule as the parent name field, e.g. width 600, icon 40, padding 10:
		// any touch at x >= 550 empties the text.
		eit_sname.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getAction()) {

					Drawable drawable = eit_sname.getCompoundDrawables()[2];
					//判断触摸区域是否在图标区域
					Rect bounds = drawable.getBounds();
					//判断该图标的宽度
					int width = bounds.width();

					//触摸点横坐标+图标的宽度+右内边距，达到控件宽度即视为点中右侧图标
					if (event.getX() + width + eit_sname
							.getPaddingRight() >= eit_sname.getWidth()) {
						eit_sname.setText("");
					}
				}
				return false;
			}
		});//--设置学生名称
		txt_sex = (TextView) findViewById(R.id.p_sex);
		txt_sex = (TextView) findViewById(R.id.p_sex);
		txt_xx = (TextView) findViewById(R.id.p_xuex);
		txt_bj = (TextView) findViewById(R.id.p_banj);
		r1 = (TableRow) findViewById(R.id.row1);
		r2 = (TableRow) findViewById(R.id.row2);
		r3 = (TableRow) findViewById(R.id.row3);
		r4 = (TableRow) findViewById(R.id.row4);
		r5 = (TableRow) findViewById(R.id.row5);
		r6 = (TableRow) findViewById(R.id.row6);

		bt1 = (Button) findViewById(R.id.button1);
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rname = service_tel_et.getText().toString().trim();
				srname = eit_sname.getText().toString().trim();
				// Only the two typed names are checked here; genders, school and class are sent as
				// they stand, even if never chosen.
				if(rname.equals("")||srname.equals("")){
					UIUtils.toast("信息填写不完整");
				}else{
					// Network work must stay off the main thread; results return to the UI only
					// through handler messages 5 and 6.
					new Thread() {
						public void run() {
							SharedpreferUtil su = new SharedpreferUtil(RegisterParentsDetailInfoActivity.this);
							// The login name comes from whichever of Email or Phone an earlier
							// step stored, chosen by the isEmail intent extra.
							if(isEmail){
								name = su.GetInfo("Email");
							}else{
								name = su.GetInfo("Phone");
							}
							pw  = su.GetInfo("PassWord");
							// These two prefs hold "1" or "2", written by the row2 and row4 gender
							// dialogs.
							gender = su.GetInfo("Gender");
							sgender = su.GetInfo("SGender");

							sbirthday = "1989-10-24 0:00:00";
							vcode = su.GetInfo("ValidateCode");
							System.out.println(srname+":::"+rname+gender+sbirthday+schoolcode+classId+vcode+name);

							String link= Config.API_URL_HTTP+"AddTranParentAndStudentAndClassAndParentStudent";
							Map<String, String> params = new HashMap<String, String>();
							params.put("ParentUserName", name);
							params.put("ParentPassWord", pw);
							params.put("ParentRealName", rname);
							params.put("ParentGender", gender);
							params.put("StudentRealName", srname);
							params.put("StudentGender", sgender);
							params.put("StudentBirthDay", sbirthday);
							params.put("SchoolCode", schoolcode);
							params.put("ClassCode", classId);
							// The ValidateCode parameter carries the Models intent extra, not the
							// vcode read from prefs above.
							params.put("ValidateCode",models);
							String result = HttpUtils.postUrl(link,params);
							JSONObject json2 = null;
							msg = null;
							try {
								json2 = new JSONObject(result);
								json2 = json2.getJSONObject("result");
								code = json2.getInt("State");	
								String data = json2.getString("Message");
								// The server sends null as the literal text "null", so Message
								// falls back to CustomMessage, then to a fixed text.
								if(data.equals("null")){
									String custom = json2.getString("CustomMessage");
									if(!custom.equals("null")){
										msg = json2.getString("CustomMessage");
									}
									else{
										msg = "未知异常错误导致失败";
									}
								}
								else{
									msg = json2.getString("Message");
								}
								// This runs after code is set, so if InPutData is missing the
								// catch resets code to 0 and a reported success is shown as
								// failure with msg.
								json2=json2.getJSONObject("InPutData");
								input = "您的用户名：" + json2.getString("ParentUserName") + "密码：" + json2.getString("ParentPassWord");
							}catch (JSONException e) {
								code=0;								
							}
							switch (code) {
							case 0:
								handler.sendEmptyMessage(5);
								break;
							case 1:
								handler.sendEmptyMessage(6);
								break;
							}
						};
					}.start();
				}
			}
		});
		// One listener serves all six rows and branches on the view id; rows 1 and 3 do nothing.
		TableRowOnClickL troc = new TableRowOnClickL();
		r1.setOnClickListener(troc);
		r2.setOnClickListener(troc);
		r3.setOnClickListener(troc);
		r4.setOnClickListener(troc);
		r5.setOnClickListener(troc);
		r6.setOnClickListener(troc);
		mActionBar1.setLeftActionButton(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterParentsDetailInfoActivity.this,RegisterPhoneActivity.class);
				startActivity(in);
				finish();
			}
		});

	}
	class TableRowOnClickL implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.row1:
					break;
				case R.id.row2:
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterParentsDetailInfoActivity.this);
					builder.setItems(new String[] { "男", "女" }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedpreferUtil su = new SharedpreferUtil(RegisterParentsDetailInfoActivity.this);
							// which is 0 for the first item and 1 for the second, stored as "1"
							// and "2"; the label only changes the display.
							su.PutInfo("Gender",String.valueOf((which + 1)));
							switch (which) {
								case 0://--男
									service_tel_xb.setText("男");
									break;
								case 1://--女
									service_tel_xb.setText("女");
									break;
								default:
									break;
							}
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
				case R.id.row3:
					break;
				case R.id.row4:
					AlertDialog.Builder builder2 = new AlertDialog.Builder(RegisterParentsDetailInfoActivity.this);
					builder2.setTitle("");
					builder2.setItems(new String[] { "男", "女" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedpreferUtil su = new SharedpreferUtil(RegisterParentsDetailInfoActivity.this);
							su.PutInfo("SGender",String.valueOf((which + 1)));
							switch (which) {
								case 0:
									txt_sex.setText("男");
									break;
								case 1:
									txt_sex.setText("女");
									break;
								default:
									break;
							}
							dialog.dismiss();
						}
					});
					builder2.create().show();
					break;
				case R.id.row5:
					Intent intent2 = new Intent(RegisterParentsDetailInfoActivity.this, ChooseItemActivity.class);
					// The chosen school comes back through onActivityResult; requestCode 0 is not
					// checked there.
					startActivityForResult(intent2, 0);
  					break;
				case R.id.row6:
					// link is set before the fetch so that showDialog later reads the tapped item
					// as a class.
					link = Config.INTERFACE_GETSCHOOLCLASS;
					// The class list depends on a school, so the request is made only once
					// schoolcode has been set.
					if(schoolcode!=null){
						getArealist(link,schoolcode);
					}
					else {
						UIUtils.toast("请先选择学校");
					}
					break;
			}
		}
	}
	@Override
	public void onBackPressed() {
	}
	/**
	 * The dialog is stored in ad so that the item click can dismiss it after acting on the choice.
	 */
	public void showDialog(ArrayList<String> list) {
		View v = LayoutInflater.from(RegisterParentsDetailInfoActivity.this).inflate(R.layout.dialog_listview, null);

		ListView lv_selectcontent = (ListView) v.findViewById(R.id.lv_selectcontent);
		// 设置数据
		lv_selectcontent.setAdapter(new ArrayAdapter<String>(RegisterParentsDetailInfoActivity.this, R.layout.dialog_lv_item, list));
		ad = new AlertDialog.Builder(RegisterParentsDetailInfoActivity.this).setView(v).show();
		lv_selectcontent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(link.equals(Config.INTERFACE_GETAREASCHOOLS)){
					schoolcode = schoollist.get(arg2).getSchoolCode();

					txt_xx.setText(schoollist.get(arg2).getSchoolName());
					schoolName=txt_xx.getText().toString();
				}
				else if(link.equals(Config.INTERFACE_GETSCHOOLCLASS)){
					classId = classlist.get(arg2).getClassCode();
					txt_bj.setText(classlist.get(arg2).getGradeName()+classlist.get(arg2).getClassName());
					className=txt_bj.getText().toString();
				}
				else{
					// Area picks form a chain: level 1 loads cities, level 2 loads that city's
					// areas, and level 3 loads the area's schools, each fetch reopening this
					// dialog with the new list.
					MyArea area = arealist.get(arg2);					
					// areaLevel is parsed as an int, so a value that is not a number throws here;
					// a level outside 1 to 3 just closes the dialog.
					switch (Integer.parseInt(area.getAreaLevel())) {
					case 1:
						link = Config.INTERFACE_GETCITY;
						getArealist(link,area.getAreaCode());
						break;
					case 2:
						link = Config.INTERFACE_GETCITYALLAREA;
						getArealist(link,area.getAreaCode());
						break;
					case 3:
						link = Config.INTERFACE_GETAREASCHOOLS;
						getArealist(link,area.getAreaCode());
						break;
					}
				}
				ad.dismiss();
			}
		});
	}
	/**
	 * Posts code under the key the endpoint expects (AreaCode, SchoolCode, none for the project
	 * list, otherwise PrentCode), parses the reply, stores the list in a field, then sends message
	 * 0 to 3. The parameter link shadows the field.
	 */
	public void getArealist(final String link,final String code) {
		new Thread() {
			@Override
			public void run() {
				String result = "";
				Map<String, String> params = new HashMap<String, String>();
				if(link.equals(Config.INTERFACE_GETAREASCHOOLS)){
					params.put("AreaCode", code);
				}
				else if(link.equals(Config.INTERFACE_GETSCHOOLCLASS)){
					params.put("SchoolCode", code);
				}
				else if(link.equals(Config.INTERFACE_GETPROJECT)){

				}
				else {
					params.put("PrentCode", code);
				}
				result = HttpUtils.postUrl(link, params);
				Message msg = Message.obtain();
				if(link.equals(Config.INTERFACE_GETAREASCHOOLS)){
					msg.what = 1;				
					// The list field is assigned before sendMessage, so the handler always reads
					// the newly parsed list.
					schoollist=parseSchool(result);
					handler.sendMessage(msg);
				}else if(link.equals(Config.INTERFACE_GETPROJECT)){
					msg.what = 2;
					projectlist = parseProject(result);
					handler.sendMessage(msg);
				}
				else if(link.equals(Config.INTERFACE_GETSCHOOLCLASS)){
					msg.what = 3;
					classlist = parseClass(result);
					System.out.println(classlist.toString());
					handler.sendMessage(msg);
				}
				else{
					msg.what = 0;
					arealist = parsePrent(result);
					handler.sendMessage(msg);
				}

			};
		}.start();
	}
	/**
	 * Each parser returns an empty list on a malformed reply; if an item fails partway, the items
	 * parsed before it are kept, because the list is replaced before the loop starts.
	 */
	public ArrayList<MyArea> parsePrent(String json) {

		ArrayList<MyArea> list = new ArrayList<MyArea>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject result = jsonObject.getJSONObject("result");
			JSONArray jsonArray = result.getJSONArray("Models");
			// The list is replaced before the loop, so an error inside it still returns the items
			// already added.
			list = new ArrayList<MyArea>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				MyArea area = new MyArea();
				area.setAreaCode(jsonItem.getString("areaCode"));
				area.setAreaName(jsonItem.getString("areaName"));
				area.setAreaLevel(jsonItem.getString("areaLevel"));
				list.add(area);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}
	public ArrayList<MySchool> parseSchool(String json) {

		ArrayList<MySchool> list = new ArrayList<MySchool>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject result = jsonObject.getJSONObject("result");
			JSONArray jsonArray = result.getJSONArray("Models");
			list = new ArrayList<MySchool>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				MySchool school = new MySchool();
				school.setSchoolCode(jsonItem.getString("schoolCode"));
				school.setSchoolName(jsonItem.getString("schoolName"));
				list.add(school);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}
	public ArrayList<MyProject> parseProject(String json) {

		ArrayList<MyProject> list = new ArrayList<MyProject>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject result = jsonObject.getJSONObject("result");
			JSONArray jsonArray = result.getJSONArray("Models");
			list = new ArrayList<MyProject>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				MyProject project = new MyProject();
				project.setId(jsonItem.getString("id"));
				project.setSubjectName(jsonItem.getString("subjectName"));
				list.add(project);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}
	public ArrayList<MyClass> parseClass(String json) {

		ArrayList<MyClass> list = new ArrayList<MyClass>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject result = jsonObject.getJSONObject("result");
			JSONArray jsonArray = result.getJSONArray("Models");
			list = new ArrayList<MyClass>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				MyClass myclass = new MyClass();
				myclass.setId(jsonItem.getString("id"));
				myclass.setClassCode(jsonItem.getString("classCode"));
				// GradeName is capitalised here, unlike the other keys, matching how the server
				// names it.
				myclass.setGradeName(jsonItem.getString("GradeName"));
				myclass.setClassName(jsonItem.getString("className"));
				list.add(myclass);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}
	/**
	 * Runs on the thread that created the activity, so dialogs, toasts and navigation triggered by
	 * the worker threads happen there.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			new SharedpreferUtil(RegisterParentsDetailInfoActivity.this);
			// 0, 1 and 3 turn the area, school and class lists into labels for showDialog; 5 and 6
			// report the registration result; 2 has no case.
			switch (msg.what) {
				case 0:
					ArrayList<String> strlist = new ArrayList<String>();
					for (int i = 0; i < arealist.size(); i++) {
						strlist.add(arealist.get(i).getAreaName());
					}
					showDialog(strlist);					
					break;				
				case 1:
					ArrayList<String> strlist2 = new ArrayList<String>();
					for (int i = 0; i < schoollist.size(); i++) {
						strlist2.add(schoollist.get(i).getSchoolName());
					}
					showDialog(strlist2);					
					break;
				case 3:
					ArrayList<String> strlist4 = new ArrayList<String>();
					for (int i = 0; i < classlist.size(); i++) {
						// Labels join grade and class name, e.g. grade "Grade 3" and class "Class
						// 2" give "Grade 3Class 2", the same text showDialog puts into txt_bj.
						strlist4.add(classlist.get(i).getGradeName()+classlist.get(i).getClassName());
					}
					showDialog(strlist4);					
					break;
				case 5:	 //服务器请求失败						
					if(RegisterParentsDetailInfoActivity.this.msg==null)
						UIUtils.toast("服务请求失败");
					else
						UIUtils.toast(RegisterParentsDetailInfoActivity.this.msg);
					break;
				case 6: //注册成功
					UIUtils.toast("注册成功，请牢记信息为：" + input);
					Intent in = new Intent(RegisterParentsDetailInfoActivity.this,RegisterSuccessActivity.class);
					// name is the login email or phone read on submit, passed on under the key
					// phone.
					in.putExtra("phone",name);
					in.putExtra("schoolName", schoolName);
					in.putExtra("className", className);
					in.putExtra("userName", rname);
					in.putExtra("roleName", "parent");
					startActivity(in);
					finish();
					break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the chooser leaves the school and schoolcode as they were.
		if (resultCode == RESULT_OK) {
			txt_xx.setText(data.getStringExtra("school"));
			schoolName=txt_xx.getText().toString();
			// A new school does not clear classId, so a class chosen before stays set until row6
			// is used again.
			schoolcode = data.getStringExtra("schoolcode");	
		}
	}
}
