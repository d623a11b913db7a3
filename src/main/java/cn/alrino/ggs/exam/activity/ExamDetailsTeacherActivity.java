/*
 * Shows a teacher's summary of one exam, parsed from the JSON in the "examItem" intent extra: the
 * name and class, rings for the highest, average and lowest scores, and a count, bar and
 * percentage for each of the excellent, pass and fail groups. onCreate fills all of this from
 * mExamItem, then calls loadData, which sends a GetExamDetail request built from the same exam's
 * ID. LoadDataTask stores the returned per-student array in mStudentItems and renders it through
 * the inherited populateStudentList. The order toggle re-renders that stored array with no new
 * request, so mStudentItems stays unset until the first result arrives.
 */
package cn.alrino.ggs.exam.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.exam.model.CountModel;
import cn.alrino.ggs.exam.model.ExamView;
import cn.alrino.ggs.model.CountDetail;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.ColorRingTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试详情-教师角色
 */
public class ExamDetailsTeacherActivity extends ExamBaseActivity {
    // 考试信息
    private ExamView mExamItem;
    // 学生考试列表;
    private CountDetail[] mStudentItems;
    // "排序"切换按钮
    private ToggleButton mOrderButton;
    // 学生考试列表
    private LinearLayout mStudentList;
    // 考试名称
    private TextView mExamNameText;
    // 班级名称
    private TextView mClassNameText;
    // 最高分
    private ColorRingTextView mMaxColorRing;
    // 平均分
    private ColorRingTextView mAvgColorRing;
    // 最低分
    private ColorRingTextView mMinColorRing;
    // 优秀人数
    private TextView mExcellentCountText;
    /**
     * The progress bars on this line and the next two groups share the student count as their
     * maximum, so each bar's fill is its group's share of the class.
     */
    private ProgressBar mExcellentProgressBar;
    // 优秀人数百分比
    private TextView mExcellentPercentText;
    // 及格人数
    private TextView mPassCountText;
    private ProgressBar mPassProgressBar;
    // 及格人数百分比
    private TextView mPassPercentText;
    // 不及格人数
    private TextView mFailCountText;
    private ProgressBar mFailProgressBar;
    // 不及格人数百分比
    private TextView mFailPercentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_exam_details_teacher);

        // 初始化控件
        mActionBar = (ActionBar)findViewById(R.id.actionBar);
        mExamNameText = (TextView)findViewById(R.id.examNameText);
        mClassNameText = (TextView)findViewById(R.id.classNameText);
        mMaxColorRing = (ColorRingTextView)findViewById(R.id.maxColorRing);
        mAvgColorRing = (ColorRingTextView)findViewById(R.id.avgColorRing);
        mMinColorRing = (ColorRingTextView)findViewById(R.id.minColorRing);
        mExcellentCountText = (TextView)findViewById(R.id.excellentCountText);
        mExcellentProgressBar = (ProgressBar)findViewById(R.id.excellentProgressBar);
        mExcellentPercentText = (TextView)findViewById(R.id.excellentPercentText);
        mPassCountText = (TextView)findViewById(R.id.passCountText);
        mPassProgressBar = (ProgressBar)findViewById(R.id.passProgressBar);
        mPassPercentText = (TextView)findViewById(R.id.passPercentText);
        mFailCountText = (TextView)findViewById(R.id.failCountText);
        mFailProgressBar = (ProgressBar)findViewById(R.id.failProgressBar);
        mFailPercentText = (TextView)findViewById(R.id.failPercentText);
        mOrderButton = (ToggleButton)findViewById(R.id.orderButton);
        mStudentList = (LinearLayout)findViewById(R.id.studentList);

        // 解析考试信息
        String examItemJSON = getIntent().getExtras().getString("examItem");
        // Malformed JSON ends the activity with a RuntimeException instead of showing a
        // half-filled screen.
        JSONObject json;
        try {
            json = new JSONObject(examItemJSON);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // mExamItem has to exist before the getters below and before loadData reads its exam
        // single ID.
        mExamItem = new ExamView(json);

        // 初始化ActionBar
        mActionBar.setTitle("考试详情");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.hideRightActionButton();

        // 设置考试名称
        mExamNameText.setText(mExamItem.getExamName());
        // 设置考试班级
        mClassNameText.setText(mExamItem.getExamClassName());

        // The int casts drop any fraction, so if the getter returns 89.6 the ring shows 89.
        int maxScore = (int)mExamItem.getMaxPoint(); // 最高分
        int avgScore = (int)mExamItem.getAveragePoint(); // 平均分
        int minScore = (int)mExamItem.getMinPoint(); // 最低分
        int fullScore = mExamItem.getFullScore(); // 满分

        // 显示三色圆圈中的数字
        mMaxColorRing.setText(String.valueOf(maxScore), "最高分");
        mAvgColorRing.setText(String.valueOf(avgScore), "平均分");
        mMinColorRing.setText(String.valueOf(minScore), "最低分");

        // 显示三色圆圈比例图
        mMaxColorRing.setPercentage(1f * maxScore / fullScore);
        mAvgColorRing.setPercentage(1f * avgScore / fullScore);
        mMinColorRing.setPercentage(1f * minScore / fullScore);

        // 学生人数
        int studentCount = mExamItem.getPersonalCount();
        // 设置进度条最大值
        mExcellentProgressBar.setMax(studentCount);
        mPassProgressBar.setMax(studentCount);
        mFailProgressBar.setMax(studentCount);
        // 优秀人数
        int excellentCount = mExamItem.getExcellentCount();
        mExcellentCountText.setText(String.valueOf(excellentCount));
        // 设置进度
        mExcellentProgressBar.setProgress(excellentCount);
        // 设置百分比
        mExcellentPercentText.setText(String.valueOf((int)(100f * excellentCount / studentCount)) + "%");
        // 及格人数
        int passCount = mExamItem.getPassCount();
        mPassCountText.setText(String.valueOf(passCount));
        // 设置进度
        mPassProgressBar.setProgress(passCount);
        // 设置百分比
        mPassPercentText.setText(String.valueOf((int)(100f * passCount / studentCount)) + "%");
        // 不及格人数
        int failCount = mExamItem.getLowCount();
        mFailCountText.setText(String.valueOf(failCount));
        // 设置进度
        mFailProgressBar.setProgress(failCount);
        // 设置百分比
        mFailPercentText.setText(String.valueOf((int)(100f * failCount / studentCount)) + "%");

        // Toggling reuses the cached mStudentItems and passes a null comparator, leaving the
        // choice of ordering to the base method.
        mOrderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 根据需要进行排序
                populateStudentList(mStudentItems, mOrderButton,
                                    mStudentList, null);
            }
        });

        // 加载数据
        loadData();
    }

    /**
     * The request needs the cached access token and the exam single ID, so mExamItem must be
     * parsed before this runs.
     */
    private void loadData() {
        Bundle args = new Bundle();
        // 访问令牌(Required)
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        // 考试单次ID
        args.putInt("examSingleID", mExamItem.getExamSingleID());

        exec(new LoadDataTask(args));
    }

    /**
     * A SOAP task bound to the GetExamDetail operation. Its result arrives in onResult, which
     * updates the student list.
     */
    private class LoadDataTask extends SoapTask {
        public LoadDataTask(Bundle args) {
            super(WSDLs.Exam.GetExamDetail.class, args, true);
        }

        @Override
        protected void onResult(TipsModel modelResult) {
            // The result is unpacked as a CountModel. Its personal-detail array is kept in a field
            // so the order toggle can re-render it later without another request.
            CountModel countModel = modelResult.getObj(CountModel.class);
            mStudentItems = countModel.getPersonalDetail();
            // 根据需要进行排序
            populateStudentList(mStudentItems, mOrderButton, mStudentList, null);
        }
    }
}
