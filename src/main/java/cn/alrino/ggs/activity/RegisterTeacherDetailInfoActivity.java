/*
 * Collects a teacher's real name, gender, subjects, school and class, then posts them with the
 * stored login name, password and gender to the server's AddTranTeacherAndInfoAndClassAndSubjects
 * endpoint. List data is fetched on background threads by getArealist, which stores the parsed
 * list in a field and posts a message code to handler. The handler then opens a selection dialog
 * on the main thread. The shared field link records which endpoint was last requested, and the
 * dialog's item click reads it to decide what a tap means. The school comes back from
 * ChooseItemActivity through onActivityResult, and class lookup is refused until that school code
 * is set.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.adapter.ProjectAdp;
import cn.alrino.ggs.model.MyArea;
import cn.alrino.ggs.model.MyClass;
import cn.alrino.ggs.model.MyProject;
import cn.alrino.ggs.model.MySchool;
import cn.alrino.ggs.news.activity.ChooseItemActivity;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;
import cn.alrino.ggs.widget.MarqueeText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册教师详细信息
 */
public class RegisterTeacherDetailInfoActivity extends BaseActivity {
	/**
	 * Submit button, bound to the view id button1, which starts the registration request.
	 */
	Button button4;
	/**
	 * Validation code passed in through the "Models" intent extra and sent unchanged as
	 * ValidateCode.
	 */
	String models="";
	EditText service_tel_et;
	TextView service_tel_xb,service_tel_km,service_tel_bj;
	MarqueeText service_tel_xx;
	ImageView service_tel_cancel;
	/**
	 * link holds the endpoint of the most recent list request; showDialog compares it against the
	 * Config constants to decide what a tapped row means.
	 */
	String uname=null,link;
	/**
	 * schoolcode is set only by onActivityResult and gates the class picker; name and pw are
	 * filled from SharedpreferUtil just before submitting.
	 */
	String schoolcode,vcode,name,pw;
	String schoolcode2,gender;
	TableRow rw_name,rw_sex,rw_project,rw_schoole,rw_class;
	/**
	 * projectId holds the checked subject ids joined with "|", and classId holds the chosen
	 * class's classCode.
	 */
	String projectId,classId,rname,className,msg,schoolName;
	String phone,classcode;
	/**
	 * Server State value for the last submit; 1 leads to the success screen and 0 to the failure
	 * toast.
	 */
	int code=0;
	/**
	 * These four lists are written on a worker thread before its message is sent, and read only by
	 * handler on the main thread.
	 */
	ArrayList<MyArea> arealist;
	ArrayList<MySchool> schoollist;
	ArrayList<MyProject> projectlist;
	ArrayList<MyClass> classlist;
	/**
	 * Dialog for single-choice lists; a field so the item listener can dismiss it.
	 */
	public AlertDialog ad;
	AlertDialog  ad2;
	boolean isEmail=false;
	/**
	 * Subject id to checked flag, shared with ProjectAdp; it lives on the activity, so earlier
	 * picks stay ticked when the subject dialog is reopened.
	 */
	Map<String, Boolean> checkMap = new HashMap<String, Boolean>();
	String subs,input;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regtcfo);
		
		button4 = (Button) findViewById(R.id.button1);
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		service_tel_et = (EditText) findViewById(R.id.service_tel_et);
		// 点击输入框右侧图标时清空内容
		service_tel_et.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                // Index 2 of getCompoundDrawables is the right-hand drawable, which acts as
	                // the clear icon.
	                Drawable drawable = service_tel_et.getCompoundDrawables()[2];
	                Rect bounds = drawable.getBounds();
	                // A touch counts as hitting the icon when it lands within icon width plus
	                // right padding of the right edge. For example, with width 600, padding 20 and
	                // icon 40, any x of 540 or more clears the text.
	                if (event.getX() + bounds.width() + service_tel_et.getPaddingRight() >= service_tel_et.getWidth()) {
	                	service_tel_et.setText("");
	                }
	            }
	            // Returning false lets the EditText still handle the touch normally for focus and
	            // cursor placement.
	            return false;
	        }
	    });
		service_tel_xb = (TextView) findViewById(R.id.service_tel_xb);
		service_tel_km = (TextView) findViewById(R.id.service_tel_km);
		service_tel_xx = (MarqueeText) findViewById(R.id.service_tel_xx);
		service_tel_bj = (TextView) findViewById(R.id.service_tel_bj);
		rw_name=(TableRow) findViewById(R.id.row1);
		rw_sex=(TableRow) findViewById(R.id.row2);
		rw_project=(TableRow) findViewById(R.id.row3);
		rw_schoole=(TableRow) findViewById(R.id.row4);
		rw_class=(TableRow) findViewById(R.id.row5);
		service_tel_cancel=(ImageView) findViewById(R.id.service_tel_cancel);
		mActionBar1.setTitle("注册");
		mActionBar1.hideRightActionButton();
	    // Selects whether the stored "Email" or "Phone" entry is sent as TeacherUserName.
	    isEmail=getIntent().getBooleanExtra("isEmail", false);
	    models=getIntent().getStringExtra("Models");
		button4.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The trimmed real name; empty input makes the button do nothing.
				uname=service_tel_et.getText().toString().trim();
				if(!uname.equals("")&&uname!=null){
					// The network call runs off the main thread; its outcome reaches the UI only
					// through handler codes 5 and 6.
					new Thread() {
						@Override
						public void run() {
							super.run();
							SharedpreferUtil su=new SharedpreferUtil(RegisterTeacherDetailInfoActivity.this);
							if(isEmail){
								name=su.GetInfo("Email");
							}else{
								name=su.GetInfo("Phone");
							}
							pw=su.GetInfo("PassWord");
							// Gender was stored as "1" or "2" by the gender dialog below.
							gender=su.GetInfo("Gender");
							Map<String, String>params=new HashMap<String, String>();
							params.put("TeacherUserName",name);
                            params.put("TeacherPassWord",pw);
                            params.put("TeacherRealName",uname);
                            params.put("TeacherGender",gender);
                            params.put("SchoolCode",schoolcode);
                            params.put("ClassCode",classId);
                            params.put("SubjectsIds",projectId);
                     		params.put("ValidateCode",models);
                     		String result=HttpUtils.postUrl(Config.API_URL_HTTP+"AddTranTeacherAndInfoAndClassAndSubjects",params);
                     		try {
            					JSONObject resultJson = new JSONObject(result)
            							.getJSONObject("result");
            					// State is read before the other keys, so a later missing key
            					// would otherwise leave it set; the catch resets it to 0.
            					code = resultJson.getInt("State");
            					// A JSON null is returned by getString as the text "null". The
            					// code prefers Message, then CustomMessage, and falls back to a
            					// fixed error text.
            					if(resultJson.getString("Message").equals("null")){
            						if(!resultJson.getString("CustomMessage").equals("null")){
            							msg = resultJson.getString("CustomMessage");
            						}else{
            							msg="未知异常错误导致失败";
            						}				
            					}else{
            						msg = resultJson.getString("Message");
            					}
            					JSONObject inputJson = resultJson.getJSONObject("InPutData");
            					// The echoed user name and password are kept for the success
            					// toast.
            					input="您的用户名："+inputJson.getString("TeacherUserName")+"密码："+inputJson.getString("TeacherPassWord");
            				} catch (JSONException e) {
            					code=0;
            				}
                     		if(result.equals(null)){
                     			code=0;
                     		}
                     		// Only State 0 and 1 send a message; any other value leaves the screen
                     		// unchanged.
                     		switch (code) {
            					case 0:
            						handler.sendEmptyMessage(5);
            						break;
            					case 1:
            						handler.sendEmptyMessage(6);		
            						break;
            					}
            				}
            			}.start();
            		
				}
			}
		});
		service_tel_cancel.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
			}
		});
		
		rw_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		rw_sex.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(RegisterTeacherDetailInfoActivity.this);
				builder.setTitle("");
				builder.setItems(new String[]{"男","女"}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedpreferUtil su=new SharedpreferUtil(RegisterTeacherDetailInfoActivity.this);
						// which is 0 for the first item, so male is stored as "1" and female as
						// "2".
						su.PutInfo("Gender",String.valueOf(which+1));
						
						switch (which) {
						case 0:
							service_tel_xb.setText("男");
							break;
						case 1:
							service_tel_xb.setText("女");
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		rw_project.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				link=Config.INTERFACE_GETPROJECT;
				// The subject list takes no parent code; getArealist sends no parameter for this
				// endpoint.
				getArealist(link, "");
			}
		});
		rw_schoole.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in =new Intent(RegisterTeacherDetailInfoActivity.this,ChooseItemActivity.class);
				// Request code 0; onActivityResult checks only the result code.
				startActivityForResult(in, 0);
			}
		});
		rw_class.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				link=Config.INTERFACE_GETSCHOOLCLASS;
				// Classes are listed per school, so the school must be chosen first.
				if(schoolcode!=null){
					getArealist(link, schoolcode);
				}else{
					UIUtils.toast("请先选择学校");
				}
			}
		});
		mActionBar1.setLeftActionButton(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because onBackPressed is empty, this action bar button is the way off this
				// screen; it returns to RegisterPhoneActivity.
				Intent in=new Intent(RegisterTeacherDetailInfoActivity.this,RegisterPhoneActivity.class);
				startActivity(in);
				finish();
			}
		});
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void showDialog(ArrayList<String> list) {
		View v = LayoutInflater.from(this).inflate(
				R.layout.dialog_listview, null);
		ListView lv_selectcontent = (ListView) v
				.findViewById(R.id.lv_selectcontent);
		ArrayAdapter<String> adp = new ArrayAdapter(this, R.layout.dialog_lv_item,
				list);
		lv_selectcontent.setAdapter(adp);
		// ad is assigned before the listener is attached so that a tap can dismiss it.
		ad = new AlertDialog.Builder(this).setView(v).show();
		lv_selectcontent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A school tap sets schoolcode and a class tap sets classId; any other list is
				// areas, which drill down by level.
				if(link.equals(Config.INTERFACE_GETAREASCHOOLS)){
					schoolcode = schoollist.get(position).getSchoolCode();
					service_tel_xx.setText(schoollist.get(position).getSchoolName());
					schoolName=service_tel_xx.getText().toString();
				}else if(link.equals(Config.INTERFACE_GETSCHOOLCLASS)){
					classId = classlist.get(position).getClassCode();
					service_tel_bj.setText(classlist.get(position).getGradeName()+classlist.get(position).getClassName());
					className=service_tel_bj.getText().toString();
				}else{
					MyArea area=arealist.get(position);
					// Level 1 fetches cities, 2 fetches a city's areas and 3 fetches schools, each
					// keyed by the tapped area's code. For example, tapping a level-2 area sets
					// link to INTERFACE_GETCITYALLAREA and the next dialog lists areas again.
					// Other levels only close the dialog.
					switch (Integer.parseInt(area.getAreaLevel())) {
					case 1:
						link=Config.INTERFACE_GETCITY;
						getArealist(link, area.getAreaCode());
						break;
					case 2:
						link=Config.INTERFACE_GETCITYALLAREA;
						getArealist(link, area.getAreaCode());
						break;
					case 3:
						link=Config.INTERFACE_GETAREASCHOOLS;
						getArealist(link, area.getAreaCode());
						break;

					default:
						break;
					}
				}				
				// The dialog closes right after the next fetch starts; the following dialog opens
				// when handler receives that fetch's result.
				ad.dismiss();
			}
		});
	}
	@SuppressWarnings({ "unchecked", "rawtypes"})
	public void showDialogForProject(final ArrayList<MyProject> list) {
		View v = LayoutInflater.from(this).inflate(
				R.layout.dialog_listview, null);
		ListView lv_selectcontent = (ListView) v
				.findViewById(R.id.lv_selectcontent);
		ProjectAdp adp = new ProjectAdp(this,list,checkMap);
		lv_selectcontent.setAdapter(adp);
		ad2 = new AlertDialog.Builder(this).setView(v).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//获取选中名字 和ID
				StringBuffer sbId = new StringBuffer();
				StringBuffer sbName = new StringBuffer();
				MyProject pro =null;
				// Checked subjects are joined in list order. For example, ticked ids 3 and 7 give
				// projectId "3|7", and their names are joined the same way for display.
				for (int i = 0; i < list.size(); i++) {
					pro = list.get(i);
				    Boolean checked = checkMap.get(pro.getId());
				    if(checked!=null&&checked){
				    	if(sbId.length() != 0){
				    		sbId.append("|");
				    		sbName.append("|");
				    	}
				    	sbId.append(pro.getId());
				    	sbName.append(pro.getSubjectName());
				    }
				}
				// Counts the ids by splitting on "|". With nothing ticked, "" splits to length 1,
				// so an empty selection is accepted and clears projectId.
				if(sbId.toString().split("\\|").length>28){
					UIUtils.toast("您选择你科目过多，最多选择28项！");
				}else{
					service_tel_km.setText(sbName.toString());
				   projectId = sbId.toString();
				   ad2.dismiss();
				}
			}
		}).show();
	}
	/**
	 * Created during activity construction on the main thread, so these messages run on the UI
	 * thread. Codes 0 to 3 open list dialogs, 5 shows the failure text and 6 opens the success
	 * screen.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SharedpreferUtil su= new SharedpreferUtil(RegisterTeacherDetailInfoActivity.this);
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
					strlist2.add(new String(schoollist.get(i).getSchoolName()));
				}
				showDialog(strlist2);
				break;
			case 2:
				showDialogForProject(projectlist);
				break;
			case 3:
				ArrayList<String> strlist3 = new ArrayList<String>();
				for (int i = 0; i < classlist.size(); i++) {
					strlist3.add(classlist.get(i).getGradeName()+classlist.get(i).getClassName());
				}
				showDialog(strlist3);
				break;
			case 5:
				// Qualified so that it reads the activity's msg field rather than the Message
				// parameter of the same name.
				UIUtils.toast(RegisterTeacherDetailInfoActivity.this.msg);
				break;
			case 6:
				UIUtils.toast("注册成功，请牢记信息为："+input);
				Intent in=new Intent(RegisterTeacherDetailInfoActivity.this,RegisterSuccessActivity.class);
				// name holds the stored phone or email, depending on isEmail.
				in.putExtra("phone", name);
				in.putExtra("schoolName", schoolName);
				in.putExtra("className", className);
				in.putExtra("userName", uname);
				in.putExtra("roleName", "teacher");
				startActivity(in);
				finish();
				break;
			}
		}
	};

	/**
	 * The parameter key depends on link: AreaCode for schools, SchoolCode for classes, none for
	 * subjects and PrentCode for every area level. The response is parsed into the matching list
	 * field, and message code 1, 2, 3 or 0 is sent to handler.
	 */
	public void getArealist(final String link, final String code) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<String, String>();
				if (link.equals(Config.INTERFACE_GETAREASCHOOLS)) {
					params.put("AreaCode", code);
				} else if (link.equals(Config.INTERFACE_GETSCHOOLCLASS)) {
					params.put("SchoolCode", code);
				} else if (!link.equals(Config.INTERFACE_GETPROJECT)) {
					params.put("PrentCode", code);
				}
				String result = HttpUtils.postUrl(link, params);
				System.out.println("11111" + result);
				Message msg = Message.obtain();
				if (link.equals(Config.INTERFACE_GETAREASCHOOLS)) {
					msg.what = 1;
					// The field is assigned before the message is sent so the handler sees the new
					// list.
					schoollist = parseSchool(result);
					handler.sendMessage(msg);
				} else if (link.equals(Config.INTERFACE_GETPROJECT)) {
					msg.what = 2;
					projectlist = parseProject(result);
					handler.sendMessage(msg);
				}else if (link.equals(Config.INTERFACE_GETSCHOOLCLASS)) {
					msg.what = 3;
					classlist = parseClass(result);
					System.out.println(classlist.toString());
					handler.sendMessage(msg);
				} else {
					msg.what = 0;
					arealist = parsePrent(result);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * Reads result.Models, where each item supplies areaCode, areaName and areaLevel. On a
	 * JSONException it returns the items parsed so far, which may be none.
	 */
	public ArrayList<MyArea> parsePrent(String result) {

		ArrayList<MyArea> list = new ArrayList<MyArea>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONObject("result")
					.getJSONArray("Models");
			list = new ArrayList<MyArea>();
			JSONObject jsonItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonItem = jsonArray.getJSONObject(i);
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
	/**
	 * Same layout as parsePrent, but each item supplies schoolCode and schoolName.
	 */
	public ArrayList<MySchool> parseSchool(String result) {
		ArrayList<MySchool> list = new ArrayList<MySchool>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONObject("result")
					.getJSONArray("Models");
			list = new ArrayList<MySchool>();
			JSONObject jsonItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonItem = jsonArray.getJSONObject(i);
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
	/**
	 * Each item supplies id and subjectName; the id is the key used in checkMap.
	 */
	public ArrayList<MyProject> parseProject(String result) {
		ArrayList<MyProject> list = new ArrayList<MyProject>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONObject("result")
					.getJSONArray("Models");
			list = new ArrayList<MyProject>();
			JSONObject jsonItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonItem = jsonArray.getJSONObject(i);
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

	/**
	 * Note that the key GradeName is capitalised, unlike the other keys. On a JSONException it
	 * returns the items parsed so far.
	 */
	public ArrayList<MyClass> parseClass(String result) {
		ArrayList<MyClass> list = new ArrayList<MyClass>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONObject("result")
					.getJSONArray("Models");
			list = new ArrayList<MyClass>();
			JSONObject jsonItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonItem = jsonArray.getJSONObject(i);
				MyClass myclass = new MyClass();
				myclass.setId(jsonItem.getString("id"));
				myclass.setClassCode(jsonItem.getString("classCode"));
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
	 * Empty on purpose in effect: the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 equals Activity.RESULT_OK; the chooser returns the display name as "school" and the
		// code as "schoolcode".
		if (resultCode == -1) {
			service_tel_xx.setText(data.getStringExtra("school"));
			schoolName=service_tel_xx.getText().toString();
			schoolcode=data.getStringExtra("schoolcode");
		}
	}
}
