/*
 * Lets the user pick one of four visibility options for a single privacy item. onCreate registers
 * the four option views, records their ids in viewIdList, and preselects the option whose text
 * equals the label passed in. Each click reselects through the int overload of chosePrivacy. Both
 * overloads mark the match black with a check icon, grey out the rest, and store its label in
 * privacyName. Save returns that label under PRIVACY_NAME_STRING, with a result code equal to the
 * incoming type or PRIVACY_NAME by default.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人空间隐私设置分类
 */
public class EditAccountsPrivacyChoseActivity extends BaseActivity implements
		View.OnClickListener {

	/** 所有人可见 */
	public TextView allVisibleTextView;
	/** 自己可见 */
	public TextView oneselfVisibleTextView;
	/** 监内老师可见 */
	public TextView teacherVisibleTextView;
	/** 监内家长可见 */
	public TextView patriarchVisibleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_privacy_chose);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("选择分享范围");
		actionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Back starts the privacy screen rather than finishing, so the save path
						// is the only one here that calls setResult.
						startActivity(new Intent(
								EditAccountsPrivacyChoseActivity.this,
								EditAccountsPrivacyActivity.class));
					}
				});

		actionBar.setRightTextActionButton("保存", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						EditAccountsPrivacyChoseActivity.this,
						EditAccountsPrivacyActivity.class);
				Intent i = getIntent();
				// The type comes from the launching intent; without it the result code falls back
				// to PRIVACY_NAME (1).
				int type = i.getIntExtra(EditAccountsPrivacyActivity.PRIVACY_TYPE,
						EditAccountsPrivacyActivity.PRIVACY_NAME);
				// privacyName is "" if the incoming label matched no option and nothing was
				// tapped; in that case the caller's row is set to empty text.
				setResult(type, intent.putExtra(
						EditAccountsPrivacyActivity.PRIVACY_NAME_STRING,
						privacyName));
				finish();
			}
		});

		allVisibleTextView = (TextView) findViewById(R.id.accounts_privacy_all_visible);
		allVisibleTextView.setOnClickListener(this);

		oneselfVisibleTextView = (TextView) findViewById(R.id.accounts_privacy_oneself_visible);
		oneselfVisibleTextView.setOnClickListener(this);

		teacherVisibleTextView = (TextView) findViewById(R.id.accounts_privacy_teacher_visible);
		teacherVisibleTextView.setOnClickListener(this);

		patriarchVisibleTextView = (TextView) findViewById(R.id.accounts_privacy_patriarch_visible);
		patriarchVisibleTextView.setOnClickListener(this);

		// The ids must be in viewIdList before chosePrivacy(str) runs below, since both overloads
		// only touch views listed here.
		viewIdList.add(R.id.accounts_privacy_all_visible);
		viewIdList.add(R.id.accounts_privacy_oneself_visible);
		viewIdList.add(R.id.accounts_privacy_teacher_visible);
		viewIdList.add(R.id.accounts_privacy_patriarch_visible);

		Intent intent = getIntent();
		String str = intent
				.getStringExtra(EditAccountsPrivacyActivity.PRIVACY_NAME_STRING);
		// A null or unmatched label selects nothing: every option is greyed and privacyName stays
		// empty.
		chosePrivacy(str);
	}

	@Override
	public void onClick(View v) {
		// Each case passes its own id, so each of the four views selects itself; other ids do
		// nothing.
		switch (v.getId()) {
		case R.id.accounts_privacy_all_visible:
			chosePrivacy(R.id.accounts_privacy_all_visible);
			break;
		case R.id.accounts_privacy_oneself_visible:
			chosePrivacy(R.id.accounts_privacy_oneself_visible);
			break;
		case R.id.accounts_privacy_teacher_visible:
			chosePrivacy(R.id.accounts_privacy_teacher_visible);
			break;
		case R.id.accounts_privacy_patriarch_visible:
			chosePrivacy(R.id.accounts_privacy_patriarch_visible);
			break;
		}
	}

	/** 存储所有隐私权限的id */
	public List<Integer> viewIdList = new ArrayList<Integer>();

	/**
	 * Label of the currently selected option, returned to the caller on save; empty until an
	 * option is selected.
	 */
	public String privacyName = "";

	/**
	 * 选择隐私权限
	 * 
	 * @param viewId
	 *            选择的隐私权限view的id值
	 */
	public void chosePrivacy(int viewId) {
		// Walks every listed option so that only the one whose id equals viewId is highlighted and
		// the others are reset; an id not in the list clears every highlight and leaves
		// privacyName as it was.
		for (Integer i : viewIdList) {
			TextView view = (TextView) findViewById(i);
			if (viewId == i) {
				privacyName = view.getText().toString();
				view.setTextColor(Color.BLACK);
				// setCompoundDrawables draws the icon with its existing bounds, so they are set
				// first from the drawable's minimum width and intrinsic height; without this the
				// icon would have empty bounds.
				Drawable drawable = getResources().getDrawable(R.drawable.checked);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getIntrinsicHeight());
				view.setCompoundDrawables(null, null, drawable, null);
			} else {
				// Unselected options get the grey text colour and lose any check icon from an
				// earlier selection.
				view.setTextColor(Color.parseColor("#bdc4c7"));
				view.setCompoundDrawables(null, null, null, null);
			}
		}
	}

	/**
	 * 选择隐私权限
	 * 
	 * @param str
	 *            选择的隐私权限view内容
	 */
	public void chosePrivacy(String str) {
		// Same highlighting as the int overload but matched on text; if two options had equal
		// text, both would be checked and privacyName would hold that text.
		for (Integer i : viewIdList) {
			TextView view = (TextView) findViewById(i);
			if (view.getText().toString().equals(str)) {
				privacyName = view.getText().toString();
				view.setTextColor(Color.BLACK);
				Drawable drawable = getResources().getDrawable(R.drawable.checked);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getIntrinsicHeight());
				view.setCompoundDrawables(null, null, drawable, null);
			} else {
				view.setTextColor(Color.parseColor("#bdc4c7"));
				view.setCompoundDrawables(null, null, null, null);
			}
		}
	}
}
