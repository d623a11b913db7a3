/*
 * Collects a new child's name, sex, birthday, school and class, then submits them through
 * ParentChildrenService.addchild. Sex and birthday come from ParentChildrenService popups that
 * write into the given TextViews. The school comes back from ChooseItemActivity in
 * onActivityResult, which stores the school code that is sent as SchoolCode when the class picker
 * opens. The class code sent on submit is read from the static OurClassService.resultClassCode, so
 * onCreate and each new school reset it.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.news.service.OurClassService;
import cn.alrino.ggs.news.service.ParentChildrenService;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * 家长新增孩子信息Activity
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class AddChildActivity extends BaseActivity implements OnClickListener{

    
    public EditText childName;          //孩子姓名
    public Button submitBtu;        //提交
    public TextView childSex;       //孩子性别
    public TextView childBirthday;  //孩子生日
    public TextView childSchool;    //孩子学校
    public TextView childClass;     //孩子班级

    /**
     * Null until a school pick returns RESULT_OK. It is read both when the class picker opens and
     * on submit.
     */
    private String schoolcode;
    
    /**
     * Request code for the school picker. onActivityResult never checks it, because this is the
     * only request the screen starts.
     */
    private int RESULT_FOR_SCHOOL = 0;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child);
        // nothing chosen yet on this screen
        OurClassService.resultClassCode = null;

        ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
        bar.setTitle("新增孩子信息");
        bar.setLeftActionButton(R.drawable.back, new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back starts ParentClassActivity as a new activity instead of calling finish().
                startActivity(new Intent(AddChildActivity.this, ParentClassActivity.class));
            }
        });
        bar.hideRightActionButton();
        
        childName = (EditText) findViewById(R.id.add_child_name);
        // Makes the field's right-hand icon work as a clear button. Returning false still lets the
        // EditText handle the touch, so focus and the cursor behave as usual.
        childName.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 of getCompoundDrawables() is the right drawable. Example: with a 600
                    // px field, 20 px right padding and a 40 px icon, any touch at x >= 540 clears
                    // the text, since 540 + 40 + 20 >= 600.
                    Drawable drawable = childName.getCompoundDrawables()[2];
                    //点击右侧图标时清空输入
                    if (event.getX() + drawable.getBounds().width() + childName.getPaddingRight() >= childName.getWidth()) {
                        childName.setText("");
                    }
                }
                return false;
            }
        });
        childSex = (TextView) findViewById(R.id.add_child_sex);
        childSex.setOnClickListener(this);
        childBirthday = (TextView) findViewById(R.id.add_child_birthday);
        childBirthday.setOnClickListener(this);
        childSchool = (TextView) findViewById(R.id.add_child_school);
        childSchool.setOnClickListener(this);
        childClass = (TextView) findViewById(R.id.add_child_class);
        childClass.setOnClickListener(this);
        submitBtu = (Button) findViewById(R.id.add_child_submit);
        submitBtu.setOnClickListener(this);
    }
    
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.add_child_sex:
                //弹窗获取孩子性别
                ParentChildrenService.showSexChose(this, childSex, false, null);
                break;
                
            case R.id.add_child_birthday:
                //弹窗获取孩子生日
                ParentChildrenService.showBirthdayChose(this, childBirthday, false, null);
                break;
                
            case R.id.add_child_school:
                //选择学校
                startActivityForResult(new Intent(this, ChooseItemActivity.class), RESULT_FOR_SCHOOL);
                break;
                
            case R.id.add_child_class:
                //选择班级
                Map<String, String> param = new HashMap<String, String>();
                // schoolcode is still null here if no school has been chosen yet.
                param.put("SchoolCode", schoolcode);
                OurClassService.choseClass(this, childClass, param);
                break;
                
            case R.id.add_child_submit:
                //提交信息
                if("".equals(childName.getText().toString().trim())){
                    UIUtils.toast("请填写孩子姓名！");
                }else if("".equals(childSex.getText().toString())){
                    UIUtils.toast("请选择孩子性别！");
                }else if("".equals(childBirthday.getText().toString())){
                    UIUtils.toast("请选择孩子生日！");
                }else if("".equals(childSchool.getText().toString())){
                    UIUtils.toast("请选择所在学校！");
                }else if("".equals(childClass.getText().toString())){
                    UIUtils.toast("请选择所在班级！");
                }else {
                    // The name is sent as typed, including any surrounding spaces. The class code
                    // comes from the static field, not from the class label.
                    ParentChildrenService.addchild(this, schoolcode, OurClassService.resultClassCode, childName.getText().toString(), childSex.getText().toString(), childBirthday.getText().toString());
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK updates the school, and drops the class chosen in the earlier one. A
        // cancelled pick keeps the earlier school name and code.
        if(resultCode == RESULT_OK){
            childSchool.setText(data.getStringExtra("school"));
            schoolcode = data.getStringExtra("schoolcode");
            OurClassService.resultClassCode = null;
            // Emptying the label also makes the submit check ask for a class again.
            childClass.setText("");
        }
    }
    
    
}
