/*
 * Shows the class and subjects from the "classsInfo" extra and lets the user leave that class. The
 * right "退出" action asks for confirmation, then calls OurClassService.deleteClass with the class
 * ID. Back restarts the class list and passes the "data" extra through, which that screen needs to
 * rebuild its rows.
 */
package cn.alrino.ggs.news.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.Subject;
import cn.alrino.ggs.news.service.OurClassService;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitClassInfoActivity extends BaseActivity {
	
	/**
	 * Filled in onCreate from the "classsInfo" extra; the exit dialog reads it only after the user
	 * confirms.
	 */
	public ClassSubject classSubject=null;
	public TextView className;
	public TextView subjectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit_class_info);

		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("退出班级信息");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExitClassInfoActivity.this,
						ExitClassActivity.class);
				intent.putExtra("data", getIntent().getStringExtra("data"));
				startActivity(intent);
			}
		});
		bar.setRightTextActionButton("退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						ExitClassInfoActivity.this);
				dialog.setTitle("提示");
				dialog.setMessage("您确认退出此班级吗？");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The class ID is read only when the positive button is pressed, not when
						// the dialog opens.
						String classCode = classSubject.getPersonalClass().getClassID();
						OurClassService.deleteClass(ExitClassInfoActivity.this, classCode);
					}
				});
				// The negative button does nothing more than the dialog's own dismissal.
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.create().show();
			}
		});

		String data = getIntent().getStringExtra("classsInfo");
		try {
			classSubject = new ClassSubject(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		className=(TextView) findViewById(R.id.exit_Info_classname);
		PersonalClass personalClass=classSubject.getPersonalClass();
		className.setText(personalClass.getGradeName()+personalClass.getClassName());
		
		subjectName=(TextView) findViewById(R.id.exit_Info_subjectname);
		Subject[] subject=classSubject.getSubject();
		StringBuilder names=new StringBuilder();
		// Joins subject names with "/"; e.g. "Math" and "Art" build "Math/Art/", and the trailing
		// slash is then removed. With no subjects the builder stays empty and the view keeps its
		// layout text.
		for (int i = 0; i < subject.length; i++) {
			names.append(subject[i].getSubjectName()+"/");
		}
		if(names.length()>0){
			subjectName.setText(names.deleteCharAt(names.length()-1));	
		}
	}
}
