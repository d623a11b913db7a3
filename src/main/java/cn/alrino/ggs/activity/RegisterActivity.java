/*
 * Runs the first registration step, where the user picks one of two roles by tapping btn_0 or
 * btn_1. Each tap swaps both buttons' top drawables to mark the choice and records "teacher" or
 * "parents". The next button saves the role under "role" with SharedpreferUtil, opens
 * RegisterPhoneActivity and finishes this screen; with no choice made it only shows a toast. Back
 * is disabled, and the action-bar left button opens LoginActivity.
 */
package cn.alrino.ggs.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

public class RegisterActivity extends BaseActivity {
	public Button n;
	public boolean roleFlag=false;
	public TextView btn_0;
	public TextView btn_1;
	public RadioGroup radioderGroup;
	public String roleName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhuce);
		n = (Button) findViewById(R.id.n);
		btn_0=(TextView) findViewById(R.id.btn_0);
		btn_1=(TextView) findViewById(R.id.btn_1);
		
		
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		mActionBar1.setTitle("注册");
		mActionBar1.hideRightActionButton();
		mActionBar1.setLeftActionButton(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(in);
			}
		});
		btn_0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				roleFlag = true;
				// Each tap resets both buttons, so only one appears selected. setBounds is
				// required because setCompoundDrawables draws a drawable using the bounds it
				// already has.
				Drawable top_0 = getResources().getDrawable(R.drawable.a);
				top_0.setBounds(0, 0, top_0.getMinimumWidth(),
						top_0.getMinimumHeight());
				btn_0.setCompoundDrawables(null, top_0, null, null);
				Drawable top_1 = getResources().getDrawable(R.drawable.d);
				top_1 .setBounds(0, 0, top_1.getMinimumWidth(),
						top_1.getMinimumHeight());
				btn_1.setCompoundDrawables(null, top_1, null, null);
				roleName="teacher";
			}
		});
		btn_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				roleFlag = true;
				Drawable top_1 = getResources().getDrawable(R.drawable.c);
				top_1.setBounds(0, 0, top_1.getMinimumWidth(),
						top_1.getMinimumHeight());
				btn_1.setCompoundDrawables(null, top_1, null, null);
				Drawable top_0 = getResources().getDrawable(R.drawable.b);
				top_0.setBounds(0, 0, top_0.getMinimumWidth(),
						top_0.getMinimumHeight());
				btn_0.setCompoundDrawables(null, top_0, null, null);
				roleName="parents";
			}
		});
		
		n.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are set together in each role handler, so any tap on btn_0 or btn_1
				// satisfies this test.
				if (roleFlag==true && roleName != null) {
					SharedpreferUtil su = new SharedpreferUtil(RegisterActivity.this);
					su.PutInfo("role", roleName);
					Intent in = new Intent(RegisterActivity.this,
							RegisterPhoneActivity.class);
					startActivity(in);
					
					finish();
					
				}else{
					UIUtils.toast("请选择您的用户角色！");
				}
				
			}
		});

	}

	/**
	 * The empty override swallows the back key, so leaving this screen goes through the action-bar
	 * button.
	 */
	@Override
	public void onBackPressed() {

	}
}
