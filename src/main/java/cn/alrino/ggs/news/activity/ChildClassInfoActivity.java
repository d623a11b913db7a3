/*
 * Shows a class's school and its grade-plus-class name, parsed as a PersonalClass from the "data"
 * extra. Below them, two tabs switch between a StudentFragment and a TeacherFragment in one
 * container. Each fragment is created the first time its tab is selected and is afterwards only
 * hidden or shown, so both keep their state while the activity lives. The "isTeacher" extra
 * decides which class list back opens. Share builds an invitation from the cached LoginModel's
 * personal name.
 */
package cn.alrino.ggs.news.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.news.fragment.StudentFragment;
import cn.alrino.ggs.news.fragment.TeacherFragment;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级信息Activity
 *
 */
public class ChildClassInfoActivity extends BaseActivity implements OnClickListener{

	public TextView teaxhersTextView;   //教师标签
	public TextView studentsTextView;   //学生标签
	public FragmentManager fragmentManager; 
	/**
	 * Both fragments stay null until first selected. activateFragment adds each one once, then
	 * only hides and shows it.
	 */
	public StudentFragment studentFragment;
	public TeacherFragment teacherFragment;

	/**
	 * Stays null if the "data" extra fails to parse, since the JSONException is only printed.
	 */
	public PersonalClass personalClass=null; 

	//Activity入口
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_class_info);

		//返回父ACTIVITY
		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("班级成员");
		bar.setLeftActionButton(R.drawable.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The extra defaults to false, so without it back opens the parent class list.
				boolean isTeacher = getIntent().getBooleanExtra("isTeacher", false);
				if (isTeacher) {
					startActivity(new Intent(ChildClassInfoActivity.this, OurClassActivity.class));
				} else {
					startActivity(new Intent(ChildClassInfoActivity.this, ParentClassActivity.class));
				}
			}
		});
		//分享应用
		bar.setRightIconActionButton(R.drawable.share, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read from Cache at click time, so the name is that of the login cached at that
				// moment.
				LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
				boolean isTeacher = getIntent().getBooleanExtra("isTeacher", false);
				if (isTeacher) {
					share(loginModel.getPersonalModel().getPersonalName() + "， 邀您加入果果树", new String[0]);
				} else {
					share(loginModel.getPersonalModel().getPersonalName() + "， 邀您加入果果树", new String[0]);
				}
			}
		});
		
		//班级数据
		String data = getIntent().getStringExtra("data");
		try {
			personalClass = new PersonalClass(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//班级信息
		TextView schoolName = (TextView) findViewById(R.id.info_school_name);
		schoolName.setText(personalClass.getSchoolName());
		TextView className = (TextView) findViewById(R.id.info_class_name);
		className.setText(personalClass.getGradeName()+personalClass.getClassName());

		//初始化教师、学生fragment
		teaxhersTextView = (TextView) findViewById(R.id.info_class_teachers);
		teaxhersTextView.setOnClickListener(this);
		studentsTextView = (TextView) findViewById(R.id.info_class_students);
		studentsTextView.setOnClickListener(this);
		fragmentManager = getFragmentManager();
		// The student tab opens first. Both labels keep their layout styling until a tab is
		// clicked.
		activateFragment(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_class_teachers:
			// The selected tab gets green text and the bottom-border drawable, while the other is
			// reset to black with no background.
			teaxhersTextView.setTextColor(Color.parseColor("#1BBC9B"));
			teaxhersTextView.setBackgroundResource(R.drawable.checked_bottom_border);
			studentsTextView.setTextColor(Color.BLACK);
			studentsTextView.setBackground(null);
			activateFragment(1);
			break;
		case R.id.info_class_students:
			studentsTextView.setTextColor(Color.parseColor("#1BBC9B"));
			studentsTextView.setBackgroundResource(R.drawable.checked_bottom_border);
			teaxhersTextView.setTextColor(Color.BLACK);
			teaxhersTextView.setBackground(null);
			activateFragment(0);
			break;
		}
	}

	/**
	 * Index 0 selects students and 1 selects teachers; any other value commits an empty
	 * transaction. Example: tapping teachers calls activateFragment(1), which hides
	 * StudentFragment and adds a new TeacherFragment. Tapping students next calls
	 * activateFragment(0), which hides TeacherFragment and shows the existing StudentFragment
	 * without recreating it.
	 */
	public void activateFragment(int FragmentIndex) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (FragmentIndex) {
		case 0:
			if (null != teacherFragment) {
				transaction.hide(teacherFragment);
			}
			if (null == studentFragment) {
				studentFragment = new StudentFragment();
				transaction.add(R.id.info_fragment, studentFragment);
			} else {
				transaction.show(studentFragment);
			}
			break;

		case 1:
			if (null != studentFragment) {
				transaction.hide(studentFragment);
			}
			if (null == teacherFragment) {
				teacherFragment = new TeacherFragment();
				transaction.add(R.id.info_fragment, teacherFragment);
			} else {
				transaction.show(teacherFragment);
			}
			break;

		}
		// One commit per call, so the hide and the show or add are applied together.
		transaction.commit();
	}
	
}
