/*
 * Shows the teacher's classes grouped by school in an expandable list whose groups cannot be
 * collapsed. Each onStart runs loadData, which shows the loading indicator and calls the
 * PersonalLogin SOAP service with the cached access token; the result is stored in Cache as the
 * LoginModel and showClass then reads it back. showClass groups the ClassSubject entries by school
 * code into TeacherSchoolModel objects built from JSON, sets a new adapter, expands every group
 * and hides the indicator. The action bar's back button opens UserCenterActivity and its add
 * button opens AddSchoolActivity.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.TeacherSchoolModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.adapter.OurClassListView;
import cn.alrino.ggs.widget.ActionBar;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的班级的activity.
 */
public class OurClassActivity extends BaseActivity{

	public String schoolCode;
	public ExpandableListView expandableListView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_manager);

		//头部的actionBar
		ActionBar actionBar=(ActionBar)findViewById(R.id.actionBar);

		actionBar.setTitle("班级管理");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts UserCenterActivity as a new screen rather than finishing, so this screen
				// stays on the back stack.
				startActivity(new Intent(OurClassActivity.this,UserCenterActivity.class));
			}
		});
		actionBar.setRightIconActionButton(R.drawable.add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OurClassActivity.this,AddSchoolActivity.class));
			}
		});

		expandableListView = (ExpandableListView)findViewById(R.id.class_list);
		// groups stay expanded
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Expanding again at once means tapping a group header has no visible effect.
				expandableListView.expandGroup(groupPosition);
			}
		});
	}



	public void loadData() {

		Bundle bundle = new Bundle();
		// The indicator is turned off at the end of showClass, after the list is built.
		setLoading(true, "正在加载...", null);
		bundle.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));

		this.exec(new SoapTask(WSDLs.Login.PersonalLogin.class, bundle, false){
			@Override
			protected void onResult(TipsModel modelResult) {

				LoginModel loginModel = modelResult.getObj(LoginModel.class);
				// 登录后对象存入缓存
				Cache.put(Cache.Key.LOGIN_MODEL, loginModel);
				showClass();
			}
		});
	}

	public void showClass(){

		// A TreeMap keyed by school code merges classes of the same school into one group and
		// orders groups by code; for codes B2, A1, B2 there are two groups, A1 then B2, and a
		// repeated code keeps the last school name seen.
		Map<String,String> map = new TreeMap<String,String>();

		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		// The cached model must hold a non-null class array, or the loop below throws.
		ClassSubject[] classSubjects = loginModel.getTeacherClass();

		for (ClassSubject item_class: classSubjects){
			PersonalClass personalClass = item_class.getPersonalClass();
			map.put(personalClass.getSchoolCode(),personalClass.getSchoolName());
		}


		int position = 0;
		TeacherSchoolModel[] teacherSchoolModels = null;
		teacherSchoolModels = new TeacherSchoolModel[map.size()];

		// one model per school, holding that school's classes
		for (Map.Entry<String, String> entry : map.entrySet()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("SchoolCode",entry.getKey());
				jsonObject.put("SchoolName",entry.getValue());

				JSONArray jsonArray_ClassSubjects = new JSONArray();
				// Each school rescans all classes, so the work grows with schools times classes.
				for (ClassSubject item_class: classSubjects){
					PersonalClass personalClass = item_class.getPersonalClass();
					String schoolCode = personalClass.getSchoolCode();
					String schoolName = personalClass.getSchoolName();

					// A class joins a group when its school code matches
					// that group's entry.
					if(schoolCode.equals(entry.getKey())){
						jsonArray_ClassSubjects.put(item_class.getRaw());
					}
				}
				jsonObject.put("ClassSubject",jsonArray_ClassSubjects);
				// Slots are filled in the TreeMap's order, which becomes the order of the groups.
				teacherSchoolModels[position++] = new TeacherSchoolModel(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		TextView bottomLine = new TextView(this);
		// setHeight takes pixels, giving a 24 px light-grey strip under the list.
		bottomLine.setHeight(24);
		bottomLine.setBackgroundColor(Color.parseColor("#F2F2F2"));
		// showClass runs after every onStart, so the footer is added only the first time.
		if (expandableListView.getFooterViewsCount() == 0) {
			expandableListView.addFooterView(bottomLine);
		}

		OurClassListView customListAdapter = new OurClassListView(this,R.layout.item_class_manager_parent,R.layout.item_class_manager_child,teacherSchoolModels);
		expandableListView.setAdapter(customListAdapter);
		// A freshly set adapter starts with all groups collapsed, so each one is expanded here.
		for (int i =0;i<customListAdapter.getGroupCount();i++){
			expandableListView.expandGroup(i);
		}
		this.setLoading(false, null, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start refreshes the list when the user comes back, for example from
		// AddSchoolActivity.
		loadData();
	}
}
