/*
 * Adds an existing child to a class at a chosen school; the child is passed as JSON in the "data"
 * extra and parsed into a ChildModel. The school comes back from ChooseItemActivity in
 * onActivityResult, which stores its code for the class picker and clears the class. Submit passes
 * the child's personal ID to OurClassService.addChildClass. onCreate resets the static
 * resultClassCode so a class picked on another screen does not carry over.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.news.service.OurClassService;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长加入新班级
 *
 */
public class ChildAddClassActivity extends BaseActivity implements
		OnClickListener {

	public TextView childNameTextView;
	public TextView schoolTextView;
	public TextView classTextView;
	public Button submitBtu;
	/**
	 * Null until a school pick returns RESULT_OK. It is sent as SchoolCode when the class picker
	 * opens.
	 */
	private String schoolcode;

	/**
	 * Stays null if the "data" extra fails to parse, since the JSONException is only printed.
	 */
	public PersonalModel personalModel;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_add_class);
		// nothing chosen yet on this screen
		OurClassService.resultClassCode = null;

		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("加入新班级");
		bar.setLeftActionButton(R.drawable.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back starts ParentClassActivity as a new activity instead of finishing this one.
				startActivity(new Intent(ChildAddClassActivity.this,
						ParentClassActivity.class));
			}
		});
		bar.hideRightActionButton();

		String data = getIntent().getStringExtra("data");
		try {
			ChildModel childModel = new ChildModel(new JSONObject(data));
			personalModel = childModel.getPersonalModel();
			// The name view is looked up inside the try. On a parse failure, childNameTextView
			// stays null and the view keeps its layout text.
			childNameTextView = (TextView) findViewById(R.id.child_name);
			childNameTextView.setText(personalModel.getPersonalName());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		schoolTextView = (TextView) findViewById(R.id.child_school);
		schoolTextView.setOnClickListener(this);
		classTextView = (TextView) findViewById(R.id.child_class);
		classTextView.setOnClickListener(this);
		submitBtu = (Button) findViewById(R.id.child_submit);
		submitBtu.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.child_school:
			startActivityForResult(new Intent(this, ChooseItemActivity.class),
					0);
			break;
		case R.id.child_class:
			Map<String, String> param = new HashMap<String, String>();
			// schoolcode is null here if no school has been picked yet.
			param.put("SchoolCode", schoolcode);
			OurClassService.choseClass(this, classTextView, param);
			break;
		case R.id.child_submit:
			OurClassService.addChildClass(this, personalModel.getPersonalID());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes the school, and drops the class chosen in the earlier one. Any
		// request code is accepted.
		if (resultCode == RESULT_OK) {
			schoolTextView.setText(data.getStringExtra("school"));
			schoolcode = data.getStringExtra("schoolcode");
			OurClassService.resultClassCode = null;
			classTextView.setText("");
		}
	}

}
