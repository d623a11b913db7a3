/*
 * Lists one school's classes so the user can leave one. onCreate parses the "data" extra into a
 * TeacherSchoolModel and builds one white row with an arrow per ClassSubject. The rows go into
 * main_layout before that layout becomes the content view, and the school name is shown. Tapping a
 * row opens a bottom popup over a dim mask. Its exit action calls OurClassService.deleteClass with
 * that row's class ID, and cancel hides the mask and closes the popup.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.TeacherSchoolModel;
import cn.alrino.ggs.news.service.OurClassService;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ExitClassActivity extends BaseActivity {
	public TeacherSchoolModel model = null;
	public TextView schoolTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String data = getIntent().getStringExtra("data");

		try {
			// A parse error is only logged, leaving model null.
			model = new TeacherSchoolModel(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final ClassSubject[] classSubject = model.getClassSubjectArray();

		// Inflated without a parent so rows can be added before setContentView; lookups on the
		// activity, such as the ActionBar below, work only after setContentView.
		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.activity_exit_class, null);

		for (int i = 0; i < classSubject.length; i++) {
			TextView text = new TextView(this);
			PersonalClass personalClass = classSubject[i].getPersonalClass();
			// The leading "" makes this string concatenation, e.g. grade "Grade 3" and class
			// "Class 2" give "Grade 3Class 2".
			text.setText("" + personalClass.getGradeName()
					+ personalClass.getClassName());

			text.setTextSize(18);
			text.setBackgroundColor(Color.WHITE);
			text.setPadding(24, 24, 24, 24);
			/** 设置右侧箭头 */
			Drawable rightDrawable = getResources().getDrawable(
					R.drawable.ic_small_arrow);
			// A compound drawable is drawn at its bounds, so they are set to its minimum size
			// before it is attached.
			rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
					rightDrawable.getMinimumHeight());
			text.setCompoundDrawables(null, null, rightDrawable, null);

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 2-pixel bottom margin leaves a small gap between stacked rows.
			params1.setMargins(0, 0, 0, 2);
			text.setLayoutParams(params1);

			// Copying i into a final local gives each listener its own row index to read later.
			final int index = i;
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String classid = classSubject[index].getPersonalClass()
							.getClassID();
					showClassEditWindow(v, classid);
				}
			});

			LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.main_layout);
			mainLayout.addView(text);
		}
		setContentView(layout);

		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("选择要退出的班级");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ExitClassActivity.this,
						OurClassActivity.class));
			}
		});
		bar.hideRightActionButton();

		schoolTextView = (TextView) findViewById(R.id.exitclass_schoolname);
		schoolTextView.setText(model.getSchoolName());
	}

	/** 弹出退出班级窗体 */
	public void showClassEditWindow(View parentView, final String classid) {
		// The mask is shown before the popup and is hidden again only by the cancel action.
		final TextView mask = (TextView) findViewById(R.id.mask);
		mask.setVisibility(View.VISIBLE);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_exit_class, null);
		// Full-width popup as tall as its content; the true flag makes it focusable.
		final PopupWindow popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		/** 设置动画效果 */
		popupWindow.setAnimationStyle(R.style.popupshow);
		/** 设置窗体显示位置 */
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		TextView exitView = (TextView) popupView.findViewById(R.id.exit_class);
		exitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OurClassService.deleteClass(ExitClassActivity.this, classid);
			}
		});

		TextView cancelView = (TextView) popupView.findViewById(R.id.edit_canel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mask.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});
	}
}
