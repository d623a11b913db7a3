/*
 * Lists the classes a child has joined, taken from the ChildModel parsed out of the "data" extra,
 * and lets the parent leave one. One row per class is inflated into main_layout before
 * setContentView. Tapping a row opens a bottom popup with a mask behind it. The popup's exit
 * button calls ParentChildrenService.exitChildClass with the child's personal ID and that row's
 * class ID, while cancel hides the mask and closes the popup.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.news.service.ParentChildrenService;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长退出班级Activity
 *
 */
@SuppressLint("InflateParams")
public class ChildExitClassActivity extends BaseActivity{

	/**
	 * Stays null if the "data" extra fails to parse, since the JSONException is only printed.
	 */
	public ChildModel model;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with a null parent so the class rows can be added before setContentView
		// attaches the layout.
		RelativeLayout mainLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_child_exit_class, null);
		
		//已加入班级列表
		String data = getIntent().getStringExtra("data");
		try {
			model = new ChildModel(new JSONObject(data));
			PersonalClass[] personalClassList = model.getClassList();
			for(int i=0 ; i < personalClassList.length ; i++){
				RelativeLayout childExitClassLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_exit_child_class, null);
				// Final so the anonymous listener can capture it. Each loop pass has its own copy,
				// so each row opens the popup for its own class.
				final PersonalClass personalClass = personalClassList[i];
				TextView schoolTextView = (TextView) childExitClassLayout.findViewById(R.id.exit_school_name);
				schoolTextView.setText(personalClass.getSchoolName());
				TextView classTextView = (TextView) childExitClassLayout.findViewById(R.id.exit_class_name);
				classTextView.setText(personalClass.getGradeName()+personalClass.getClassName());
				RelativeLayout layout = (RelativeLayout) childExitClassLayout.findViewById(R.id.exit_layout);
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String classCode = personalClass.getClassID();
						showClassEditWindow(v, classCode);
					}
				});
				((LinearLayout)mainLayout.findViewById(R.id.main_layout)).addView(childExitClassLayout);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called after the rows are added, so the findViewById calls below search this inflated
		// layout.
		setContentView(mainLayout);

		//返回父Activity
		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("退出班级");
		bar.setLeftActionButton(R.drawable.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back starts ParentClassActivity as a new activity instead of finishing this one.
				startActivity(new Intent(ChildExitClassActivity.this, ParentClassActivity.class));
			}
		});
		bar.hideRightActionButton();

		//获取孩子姓名
		TextView childNameTextView = (TextView) findViewById(R.id.child_name);
		// Uses the model parsed above, so it depends on that parse having succeeded.
		childNameTextView.setText(model.getPersonalModel().getPersonalName());
	}

	/**
	 * Opens the exit/cancel popup for one class. classid is the ID later sent to exitChildClass.
	 */
	public void showClassEditWindow(View parent,final String classid) {
		// The mask stays visible behind the popup until the dismiss listener or cancel hides it.
		final TextView mask = (TextView) findViewById(R.id.mask);
		mask.setVisibility(View.VISIBLE);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View popupView = layoutInflater.inflate(R.layout.popup_exit_class, null);  
		// Focusable, so the popup takes focus. The dismiss listener hides the mask however the
		// popup is dismissed.
		final PopupWindow popupWindow = new PopupWindow(popupView,LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT ,true);  
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mask.setVisibility(View.GONE);
			}
		});
		popupWindow.setAnimationStyle(R.style.popupshow);
		// parent supplies only the window token. The popup sits at the bottom, centred
		// horizontally, with no offset.
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);  
		TextView exitView = (TextView)popupView.findViewById(R.id.exit_class);
		exitView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Re-parses the "data" extra at click time to get the child's personal ID,
					// instead of reading the model field.
					String data = getIntent().getStringExtra("data");
					ChildModel model = new ChildModel(new JSONObject(data));
					String sopenid = model.getPersonalModel().getPersonalID();
					ParentChildrenService.exitChildClass(ChildExitClassActivity.this, sopenid, classid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		TextView cancelView = (TextView)popupView.findViewById(R.id.edit_canel);
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler hides the mask and dismisses the popup. The exit handler does
				// neither.
				mask.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});
	}


}
