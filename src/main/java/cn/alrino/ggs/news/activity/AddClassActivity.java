/*
 * Lets a teacher add a class and subject at a school that is fixed by the launching intent's
 * "data" extra, parsed into a TeacherSchoolModel. OurClassService's class and subject pickers
 * write into the two TextViews. onCreate first clears the static resultClassCode and
 * resultSubjectCode, so picks made on another screen do not carry over. Submit hands the activity
 * to OurClassService.addClass.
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
import cn.alrino.ggs.model.TeacherSchoolModel;
import cn.alrino.ggs.news.service.OurClassService;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师加入新班级Activity
 *
 */
public class AddClassActivity extends BaseActivity implements OnClickListener{

    
    public TextView schoolTextView;         //学校
    public TextView classTextView;          //班级
    public TextView subjectTextView;        //所授科目
    public Button submitBtu;                //提交
    /**
     * Parsed in onCreate. Its school code is sent as SchoolCode to the class picker.
     */
    public TeacherSchoolModel model=null;   //数据模型

    
    //Activity入口
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_class);
        // nothing chosen yet on this screen
        OurClassService.resultClassCode = null;
        OurClassService.resultSubjectCode = null;

        //返回父类Activicty
        ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
        bar.setTitle("加入新把班级");
        bar.setLeftActionButton(R.drawable.back, new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back starts OurClassActivity as a new activity instead of finishing this one.
                startActivity(new Intent(AddClassActivity.this, OurClassActivity.class));
            }
        });
        bar.hideRightActionButton();
        
        //获取加入学校的数据模型
        String data = getIntent().getStringExtra("data");
        try {
            // If the extra is not valid JSON, the exception is only printed and model stays null.
            model = new TeacherSchoolModel(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //显示选择的学校
        schoolTextView = (TextView) findViewById(R.id.addclass_schoolname);
        schoolTextView.setText(model.getSchoolName());
        
        //班级
        classTextView = (TextView) findViewById(R.id.addclass_selectclass);
        classTextView.setOnClickListener(this);
        //科目
        subjectTextView = (TextView) findViewById(R.id.addclass_selectsubject);
        subjectTextView.setOnClickListener(this);
        submitBtu = (Button) findViewById(R.id.addclass_submit);
        submitBtu.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addclass_selectclass:
                //选择班级
                Map<String, String> param = new HashMap<String, String>();
                // The school cannot change on this screen, so the class list always uses the
                // school code from the intent.
                param.put("SchoolCode", model.getSchoolCode());
                OurClassService.choseClass(this, classTextView, param);
                break;
            case R.id.addclass_selectsubject:
                //获取授课科目
                OurClassService.choseSubject(this, subjectTextView);
                break;
             
            case R.id.addclass_submit:
                //提交请求
                OurClassService.addClass(this);
                break;
        }
    }
}
