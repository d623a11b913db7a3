/*
 * Lets a teacher view and then enter or change every student's score for one exam sitting.
 * onCreate fetches the existing ExamPoint records with GetExamPointTask, which stores them in
 * mScoreItems and lays them out read-only. Tapping the edit button relays the same records with
 * text fields and adds a "保存修改" action. That action reads each row's tagged ExamPoint and typed
 * score, joins them into "$"-separated strings, and sends them with AddExamPointTask. Every exit
 * through finish returns RESULT_OK.
 */
package cn.alrino.ggs.exam.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.exam.model.ExamPoint;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 成绩录入页面
 */
public class InputScoreActivity extends BaseActivity {
    // 考试单次ID
    private int mExamSingleID;
    // 是否已录入
    private boolean mHasInput;
    // 考试成绩列表
    private ExamPoint[] mScoreItems;
    // 科目名称
    private TextView mSubjectNameText;
    // 考试题目
    private TextView mExamNameText;
    // 修改按钮
    private Button mEditButton;
    // 学生分数列表
    private LinearLayout mStudentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam_input_score);

        // 初始化控件
        mActionBar = (ActionBar)findViewById(R.id.actionBar);
        mSubjectNameText = (TextView)findViewById(R.id.subjectNameText);
        mExamNameText = (TextView)findViewById(R.id.examNameText);
        mEditButton = (Button)findViewById(R.id.editButton);
        mStudentList = (LinearLayout)findViewById(R.id.studentList);

        // 接收数据
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt gives 0 and getBoolean gives false when these extras are missing.
        mExamSingleID = extras.getInt("examSingleID");
        mSubjectNameText.setText(extras.getString("subjectName"));
        mExamNameText.setText(extras.getString("examName"));
        mHasInput = extras.getBoolean("hasInput");

        // 初始化ActionBar
        mActionBar.setTitle("成绩录入");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.hideRightActionButton();

        // 修改/录入按钮
        mEditButton.setText(mHasInput ? "修改" : "录入");
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击之后隐藏
                mEditButton.setVisibility(View.GONE);
                // 输入或修改分数
                layoutScoreItems(true);
                // 显示保存修改的菜单按钮
                mActionBar.setRightTextActionButton("保存修改", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 保存修改
                        // 考试单次ID$学生ID$学生姓名$分数$评分$其它
                        List<String> itemStrings = new ArrayList<>();
                        // Rows are read in list order. Each row's tag is the ExamPoint that
                        // layoutScoreItems attached, which supplies the ID, name and remark.
                        int childCount = mStudentList.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View itemView = mStudentList.getChildAt(i);
                            ExamPoint item = (ExamPoint)itemView.getTag();
                            EditText scoreEdit = (EditText)itemView.findViewById(R.id.scoreEdit);
                            String score = scoreEdit.getText().toString();
                            // Blank fields are skipped, so those students are left out of the
                            // request. Whatever text was typed is sent without being parsed.
                            if (!TextUtils.isEmpty(score)) {
                                // The field order follows the comment above. For example, exam
                                // single ID 12, personal ID 5 and score 88.5 with no remark give
                                // "12$5$Name$88.5$0$", where the last field is empty. The rating
                                // field is always 0.
                                StringBuilder itemString = new StringBuilder();
                                itemString.append(mExamSingleID).append("$");
                                itemString.append(item.getPersonalID()).append("$");
                                itemString.append(item.getPersonalName()).append("$");
                                itemString.append(score).append("$");
                                itemString.append(0).append("$");
                                if (!TextUtils.isEmpty(item.getRemark())) {
                                    itemString.append(item.getRemark());
                                }
                                itemStrings.add(itemString.toString());
                            }
                        }

                        Bundle args = new Bundle();
                        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
                        // toArray(new String[0]) allocates an array of the right size; if every
                        // field was blank, an empty array is sent.
                        args.putStringArray("points", itemStrings.toArray(new String[0]));
                        args.putInt("examSingleID", mExamSingleID);
                        // After saving, the rows stay in edit mode and are not fetched again.
                        exec(new AddExamPointTask(args));
                    }
                });
            }
        });
        // 获取考试成绩，如果成功则显示在UI上
        Bundle args = new Bundle();
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        args.putInt("examSingleID", mExamSingleID);
        // This is the only load. layoutScoreItems depends on the array this task stores.
        exec(new GetExamPointTask(args));
    }

    private class GetExamPointTask extends SoapTask {
        public GetExamPointTask(Bundle args) {
            super(WSDLs.Exam.GetExamPoint.class, args, true, true);
        }

        @Override
        protected void onResult(TipsModel modelResult) {
            // The stored array is the source for both the read-only layout here and the later
            // editable one.
            mScoreItems = modelResult.getArray(ExamPoint.class);
            layoutScoreItems(false);
        }
    }

    /**
     * Each call throws away all rows and builds new ones, so any text typed into earlier rows is
     * lost.
     */
    private void layoutScoreItems(boolean editable) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mStudentList.removeAllViews();
        for (ExamPoint item : mScoreItems) {
            // Inflating with a null parent means the layout_ attributes on the item's root are not
            // applied until the view is added.
            View itemView = inflater.inflate(R.layout.item_exam_input_score_student, null);
            // The tag ties each row to its record; the save handler reads it back.
            itemView.setTag(item);

            TextView numberText = (TextView)itemView.findViewById(R.id.no);
            TextView nameText = (TextView)itemView.findViewById(R.id.name);
            TextView scoreText = (TextView)itemView.findViewById(R.id.scoreText);
            EditText scoreEdit = (EditText)itemView.findViewById(R.id.scoreEdit);

            scoreText.setVisibility(editable ? View.GONE : View.VISIBLE);
            scoreEdit.setVisibility(editable ? View.VISIBLE : View.GONE);

            numberText.setText(item.getRemark()); // 编号一栏显示remark字段
            nameText.setText(item.getPersonalName());

            // EditText extends TextView, so a single setText path fills whichever view is visible.
            TextView visibleScoreText = (editable ? scoreEdit : scoreText);
            if (item.hasPoint()) {
                double score = item.getPoint();
                // String.valueOf(double) always shows a decimal: a score of 88 appears as "88.0".
                // In edit mode that text is sent back unchanged if it is not edited.
                visibleScoreText.setText(String.valueOf(score));
            } else {
                // In edit mode an empty field means this student is skipped when saving.
                visibleScoreText.setText(null); // 没成绩的不显示
            }
            mStudentList.addView(itemView);
        }
    }

    @Override
    public void finish() {
        // RESULT_OK is set on every exit, including the back button and exits without saving.
        setResult(RESULT_OK);
        super.finish();
    }

    private class AddExamPointTask extends SoapTask {
        public AddExamPointTask(Bundle args) {
            super(WSDLs.Exam.AddExamPoint.class, args, true, false);
        }

        @Override
        protected void onResult(TipsModel modelResult) {
            // A successful save only shows a toast; the list and the edit state stay as they are.
            UIUtils.toast("成绩保存成功");
        }
    }
}
