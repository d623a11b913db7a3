/*
 * Edits a child's name. The field starts with the "name" extra, and a tap on its right icon clears
 * it. Submit sends the trimmed, non-empty name together with the "eopenid" extra to
 * ParentChildrenService.updateChild. The back button restarts the child info screen, passing the
 * "backData" extra on as "data".
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.news.service.ParentChildrenService;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

@SuppressLint("ClickableViewAccessibility")
public class EditChildNameActivity extends BaseActivity{
	public EditText childName;
	public Button submitBtu;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_child_name);
        
        ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
        bar.setTitle("修改孩子姓名");
        bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(EditChildNameActivity.this,ChildInfoActivity.class);
				intent.putExtra("data", getIntent().getStringExtra("backData"));
				startActivity(intent);
			}
		});
        bar.hideRightActionButton();
        
        // Declared final so the submit listener below can capture them.
        final String name=getIntent().getStringExtra("name");
        final String eopenid=getIntent().getStringExtra("eopenid");
        
        childName=(EditText) findViewById(R.id.edit_child_name);
        childName.setText(name);
        childName.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {            	
                    Drawable drawable = childName
                            .getCompoundDrawables()[2];
                    //如果不是按在图片上，不再处理
                    Rect rect = drawable.getBounds();
                    
                    // Same hit test as the other edit screens: x plus icon width plus right
                    // padding at or beyond the view width means the icon was pressed; e.g. width
                    // 500, padding 16, icon 48 clears from x 436 on.
                    if (event.getX() + rect.width() + childName.getPaddingRight() >= childName.getWidth()) {
                    	childName.setText("");
                    }

                }
                // Returning false keeps the EditText's normal touch handling, so typing and cursor
                // placement still work.
                return false;
            }
        });
        
        submitBtu=(Button) findViewById(R.id.edit_child_submit);
        submitBtu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A name of only spaces is rejected; the value sent is the same trimmed text that
            	// was checked.
            	if("".equals(childName.getText().toString().trim())){
            		UIUtils.toast("请填写孩子的姓名！");
            	}else{
            		ParentChildrenService.updateChild(EditChildNameActivity.this,1,childName.getText().toString().trim(), eopenid);
            	}
            }
        });
	}
}
