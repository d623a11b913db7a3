/*
 * Shows the school and the grade plus class of one class, taken from the "data" extra, and lets
 * the user take a child out of that class. The "backData" extra holds the child's JSON and is used
 * in two ways. The back button passes it on unchanged to ChildExitClassActivity. The "退出" button
 * parses it for the child's personal ID and sends that with this class's ID to
 * ParentChildrenService.exitChildClass. The buttons are wired before parsing, but their handlers
 * only run on a later click.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.news.service.ParentChildrenService;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildExitClassInfoActivity extends BaseActivity {

	/**
	 * Parsed from the "data" extra in onCreate. The exit handler reads its class ID when the
	 * button is clicked.
	 */
	public PersonalClass personalClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_exit_class_info);
		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("班级信息");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChildExitClassInfoActivity.this, ChildExitClassActivity.class);
				// The child JSON goes back under "data", the key this screen's caller reads, so
				// that screen can rebuild itself.
				intent.putExtra("data", getIntent().getStringExtra("backData"));
				startActivity(intent);
			}
		});
		bar.setRightTextActionButton("退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject obj;
				try {
					// The child JSON is parsed again on each click. If parsing fails, the stack
					// trace is printed and nothing is sent.
					obj = new JSONObject(getIntent().getStringExtra("backData"));
					ChildModel model = new ChildModel(obj);
					String sopenid = model.getPersonalModel().getPersonalID();
					String classCode = personalClass.getClassID();
					ParentChildrenService.exitChildClass(ChildExitClassInfoActivity.this, sopenid, classCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		String data = getIntent().getStringExtra("data");
		try {
			personalClass = new PersonalClass(new JSONObject(data));
			TextView schoolTextView = (TextView) findViewById(R.id.exit_info_school_name);
			schoolTextView.setText(personalClass.getSchoolName());
			TextView classTextView = (TextView) findViewById(R.id.exit_info_class_name);
			// The grade and class names are joined with no separator; for example "三年级" and "2班"
			// display as "三年级2班".
			classTextView.setText(new StringBuilder(String.valueOf(personalClass.getGradeName()))
					.append(personalClass.getClassName()).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
