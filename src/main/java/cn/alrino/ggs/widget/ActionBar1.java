/*
 * A title bar view that inflates a fixed layout into itself and exposes a title, a left icon
 * button and a right slot holding either an icon button or a text button. Construction inflates
 * the layout and caches the four child views, and each setter then writes text, image, listener or
 * visibility onto those cached views. The two right-hand buttons share one slot: showing one hides
 * the other, and hiding the right action hides both. Buttons are hidden with INVISIBLE, so they
 * keep their space in the layout.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;

public class ActionBar1 extends FrameLayout {
	private TextView mTitleView;
	private ImageView mLeftActionButton;
	private ImageView mRightIconActionButton;
	private Button mRightTextActionButton;

	public ActionBar1(Context context) {
		super(context);
		init();
	}

	public ActionBar1(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionBar1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflating with this view as root attaches the layout's views directly under this frame,
	 * which the lookups below depend on; every setter uses the cached fields, so they must be set
	 * here before any setter runs.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.activity_action_bar1,
				this);
		mTitleView = (TextView) findViewById(R.id.actionBarTitle1);
		mLeftActionButton = (ImageView) findViewById(R.id.leftActionButton1);
		mRightIconActionButton = (ImageView) findViewById(R.id.rightIconActionButton1);
		mRightTextActionButton = (Button) findViewById(R.id.rightTextActionButton1);
	}

	public void setTitle(int resId) {
		mTitleView.setText(resId);
	}

	public void setTitle(String text) {
		mTitleView.setText(text);
	}

	/**
	 * Forces the button visible after setting icon and listener, so it reappears after
	 * hideLeftActionButton.
	 */
	public void setLeftActionButton(int icon, OnClickListener listener) {
		mLeftActionButton.setImageResource(icon);
		mLeftActionButton.setOnClickListener(listener);
		mLeftActionButton.setVisibility(VISIBLE);
	}

	/**
	 * Keeps whatever image the button already has and only replaces the listener, also making it
	 * visible.
	 */
	public void setLeftActionButtonOnClickListener(OnClickListener listener) {
		mLeftActionButton.setOnClickListener(listener);
		mLeftActionButton.setVisibility(VISIBLE);
	}

	public void hideLeftActionButton() {
		mLeftActionButton.setVisibility(INVISIBLE);
	}
	
	public void hideRightActionButton() {
		mRightIconActionButton.setVisibility(INVISIBLE);
		mRightTextActionButton.setVisibility(INVISIBLE);
	}

	public void setRightIconActionButton(int resId, OnClickListener listener) {
		mRightIconActionButton.setImageResource(resId);
		mRightIconActionButton.setOnClickListener(listener);
		mRightIconActionButton.setVisibility(VISIBLE);
		mRightTextActionButton.setVisibility(INVISIBLE);
	}

	public void setRightTextActionButton(String text, OnClickListener listener) {
		mRightTextActionButton.setText(text);
		mRightTextActionButton.setOnClickListener(listener);
		mRightTextActionButton.setVisibility(VISIBLE);
		mRightIconActionButton.setVisibility(INVISIBLE);
	}
}
