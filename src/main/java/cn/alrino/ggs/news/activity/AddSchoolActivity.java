/*
 * Lets a teacher join a class at a school picked on this screen, choosing school, class and
 * subject before submitting through OurClassService.addSchool. The school comes back from
 * ChooseItemActivity in onActivityResult, which saves its code for the class picker. The class and
 * subject pickers write into their TextViews. onCreate clears the static resultClassCode and
 * resultSubjectCode, so picks from another screen do not carry into this one.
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
import cn.alrino.ggs.news.service.OurClassService;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * 教师加入学校Activity
 *
 */
public class AddSchoolActivity extends BaseActivity implements OnClickListener{

    
    public TextView schoolTextView;         //选择的学校
    public TextView classTextView;          //选择的班级
    public TextView subjectTextView;        //选择的科目
    public Button submitBtu;                //提交请求
    
    /**
     * Set only by a RESULT_OK school pick. It is read each time the class picker opens.
     */
    private String schoolcode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_school);
        // nothing chosen yet on this screen
        OurClassService.resultClassCode = null;
        OurClassService.resultSubjectCode = null;

        ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
        bar.setTitle("加入班级");
        bar.setLeftActionButton(R.drawable.back, new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back starts OurClassActivity as a new activity instead of finishing this one.
                startActivity(new Intent(AddSchoolActivity.this, OurClassActivity.class));
            }
        });
        bar.hideRightActionButton();

        //学校
        schoolTextView = (TextView) findViewById(R.id.addschool_selectschool);
        schoolTextView.setOnClickListener(this);
        //班级
        classTextView = (TextView) findViewById(R.id.addschool_selectclass);
        classTextView.setOnClickListener(this);
        //科目
        subjectTextView = (TextView) findViewById(R.id.addschool_selectsubject);
        subjectTextView.setOnClickListener(this);
        submitBtu = (Button) findViewById(R.id.addschool_submit);
        submitBtu.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addschool_selectschool:
                //选择学校
                startActivityForResult(new Intent(this, ChooseItemActivity.class), 0);
                break;
            case R.id.addschool_selectclass:
                //选择班级
                Map<String, String> param = new HashMap<String, String>();
                // Null if no school has been picked yet, so a school should be chosen before the
                // class.
                param.put("SchoolCode", schoolcode);
                OurClassService.choseClass(this, classTextView, param);
                break;
            case R.id.addschool_selectsubject:
                //获取授课科目
                OurClassService.choseSubject(this, subjectTextView);
                break;
            case R.id.addschool_submit:
                //提交请求
                OurClassService.addSchool(this);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new school drops the class chosen in the earlier one; a cancelled pick leaves the
        // earlier school name and code in place.
        if(resultCode == RESULT_OK){
            schoolTextView.setText(data.getStringExtra("school"));
            schoolcode = data.getStringExtra("schoolcode");
            OurClassService.resultClassCode = null;
            // Only the class is reset. The chosen subject and resultSubjectCode stay as they were.
            classTextView.setText("");
        }
    }
}
