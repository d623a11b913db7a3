/*
 * Shows one student's score history in a class, for a chosen subject and period. The student comes
 * from the "item" extra; the subject spinner starts on the "subjectID" extra. loadData reads both
 * spinners, lets the selected QueryPeriod add its arguments and choose the SOAP operation, and
 * runs LoadDataTask. That task shows the mean score, draws a dated line chart and fills the list.
 * One listener shared by both spinners skips their first two selection callbacks, so only later
 * user changes reload the data. onCreate itself makes the first load.
 */
package cn.alrino.ggs.exam.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.model.CountDetail;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.work.SubjectEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人成绩分析
 */
public class ExamPersonalAnalysisActivity extends ExamBaseActivity {
    // 班级ID
    private String mClassID;
    // 学生考试信息
    private CountDetail mStudentItem;
    // 考试历史信息
    private CountDetail[] mExamItems;
    // 姓名
    private TextView mStudentNameText;
    // 科目列表
    private Spinner mSubjectSpinner;
    // 时间段
    private Spinner mPeriodSpinner;
    // "排序"切换按钮
    private ToggleButton mOrderButton;
    // 平均分
    private TextView mAvgScoreText;
    // 图表容器
    private FrameLayout mChartContainer;
    // 学生考试列表
    private LinearLayout mStudentList;
    // 排序比较器，保持原有顺序
    private Comparator<CountDetail> mComparator = new Comparator<CountDetail>() {
        // Returning 0 for every pair makes all items compare equal, so a stable sort leaves them
        // in the order the server sent.
        @Override
        public int compare(CountDetail lhs, CountDetail rhs) {
            // 不排序
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so that every findViewById call below finds its view.
        setContentView(R.layout.activity_exam_personal_analysis);

        // 初始化控件
        mActionBar = (ActionBar)findViewById(R.id.actionBar);
        mStudentNameText = (TextView)findViewById(R.id.studentNameText);
        mSubjectSpinner = (Spinner)findViewById(R.id.subjectSpinner);
        mPeriodSpinner = (Spinner)findViewById(R.id.periodSpinner);
        mAvgScoreText = (TextView)findViewById(R.id.avgScoreText);
        mChartContainer = (FrameLayout)findViewById(R.id.chartContainer);
        mOrderButton = (ToggleButton)findViewById(R.id.orderButton);
        mStudentList = (LinearLayout)findViewById(R.id.studentList);

        // 初始化ActionBar
        mActionBar.setTitle("个人成绩分析");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.hideRightActionButton();

        // 接收数据
        Bundle extras = getIntent().getExtras();
        String itemJSON = extras.getString("item");
        mClassID = extras.getString("classID");
        // Bundle.getInt returns 0 when "subjectID" is absent. If no subject matches, the loop
        // below leaves the first subject selected.
        int initialSubjectID = extras.getInt("subjectID");

        // 解析信息
        JSONObject json;
        try {
            // A malformed "item" string ends the activity with a RuntimeException.
            json = new JSONObject(itemJSON);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mStudentItem = new CountDetail(json);

        // 显示学生名称
        mStudentNameText.setText(mStudentItem.getShowName());

        // Spinner选择事件监听，第一次初始化不用加载数据
        AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
            // This countdown starts at 2, one for each spinner's initial selection callback. Those
            // two calls take it to 1 and then 0, and nothing loads. The first real user change
            // takes it to -1 and triggers loadData. This relies on each spinner reporting its
            // initial selection exactly once.
            int mInitializingSpinners = 2;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mInitializingSpinners--;
                if (mInitializingSpinners < 0) {
                    // 加载数据
                    loadData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        // 初始化查询周期Spinner
        ArrayAdapter<QueryPeriod> periodAdapter = new ArrayAdapter<QueryPeriod>(
            getContext(), // 上下文环境
            R.layout.item_simple_spinner, // 每个item的布局
            QueryPeriod.values() // 数据
        );

        // 初始化初始科目的选择
        int initialIndex = 0;
        // A linear search over all subjects. The first subject whose ID matches the extra becomes
        // the initial selection.
        SubjectEntry[] subjectItems = SubjectEntry.getAll();
        for (int i = 0; i < subjectItems.length; i++) {
            if (subjectItems[i].getID() == initialSubjectID) {
                initialIndex = i;
                break;
            }
        }
        // 初始化课程Spinner
        ArrayAdapter<SubjectEntry> subjectAdapter = new ArrayAdapter<SubjectEntry>(
            getContext(), // 上下文环境
            R.layout.item_simple_spinner, // 显示
            subjectItems // 数据
        );

        // The adapters and the initial selection are set before the listeners are attached.
        // Android still delivers the initial selection callbacks later, and the countdown above
        // absorbs them.
        mSubjectSpinner.setAdapter(subjectAdapter); // 设置科目
        mSubjectSpinner.setSelection(initialIndex); // 设置初始科目
        mPeriodSpinner.setAdapter(periodAdapter);   // 设置周期

        // 设置Spinner选择事件监听
        mPeriodSpinner.setOnItemSelectedListener(spinnerSelectedListener);
        mSubjectSpinner.setOnItemSelectedListener(spinnerSelectedListener);

        mOrderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 根据需要进行排序
                populateStudentList(mExamItems, mOrderButton,
                        mStudentList, mComparator);
            }
        });

        // 加载数据
        loadData();
    }

    /**
     * This reads the current spinner selections, so both adapters must already be set. That is why
     * onCreate calls it only after wiring the spinners.
     */
    private void loadData() {
        SubjectEntry subject = (SubjectEntry)mSubjectSpinner.getSelectedItem();
        QueryPeriod period = (QueryPeriod)mPeriodSpinner.getSelectedItem();

        Bundle args = new Bundle();
        // 访问令牌(Required)
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        // 班级ID
        args.putString("classID", mClassID);
        // 科目ID
        args.putInt("subjectID", subject.getID());
        // 学生ID
        args.putString("studentID", mStudentItem.getKey());
        // 时间段
        period.putArgs(args, true);

        // The selected period decides which SOAP operation class the task runs, as well as which
        // period arguments were added above.
        exec(new LoadDataTask(period.getSoapClass(true), args));
    }

    private class LoadDataTask extends SoapTask {
        public LoadDataTask(Class<? extends SoapOperation> soapClass, Bundle args) {
            super(soapClass, args, true);
        }

        @Override
        protected void onResult(TipsModel modelResult) {
            // The old chart is removed first, so reloading after a spinner change replaces the
            // chart instead of stacking a second one.
            mChartContainer.removeAllViews();
            mExamItems = modelResult.getArray(CountDetail.class);
            // 数据点
            CountDetail[] picPoints = mExamItems;
            // With an empty result, no chart is drawn and the average text is cleared. The list is
            // still repopulated, so it empties too.
            if (picPoints.length != 0) {
                double avgScore = 0;
                for (CountDetail point : picPoints) {
                    avgScore += point.getValuse();
                }
                // The mean is sum divided by count, rounded half-up by %.0f. For example, 80 and
                // 81 give 80.5, shown as "81"; 80, 85 and 90 show "85".
                mAvgScoreText.setText(String.format("平均成绩：%.0f", avgScore / picPoints.length));
                GraphicalView chartView = makeChart(picPoints);
                mChartContainer.addView(chartView);
            } else {
                mAvgScoreText.setText("");
            }
            // 根据需要进行排序
            populateStudentList(mExamItems, mOrderButton,
                    mStudentList, mComparator);
        }

        /**
         * Builds a single-series line chart. The points sit at evenly spaced x positions 1..n
         * whatever the real time between exams, and each position is labelled with its exam's
         * creation date.
         */
        private GraphicalView makeChart(CountDetail[] picPoints) {
            int pointCount = picPoints.length;
            double[] xValues = new double[pointCount];
            double[] yValues = new double[pointCount];
            // maxY starts at 0, so the y axis always includes 0 even if every score is negative.
            double maxY = 0;
            for (int i = 0; i < pointCount; i++) {
                xValues[i] = i + 1;
                yValues[i] = picPoints[i].getValuse();
                // 计算最大值，为了给Y轴留一些空间
                maxY = Math.max(yValues[i], maxY);
            }

            List<double[]> xMultiValues = new ArrayList<double[]>();
            xMultiValues.add(xValues);

            List<double[]> yMultiValues = new ArrayList<double[]>();
            yMultiValues.add(yValues);

            XYMultipleSeriesRenderer renderer = UIUtils.getDefaultChartRenderer();

            renderer.setXTitle("");
            renderer.setYTitle("分数");

            renderer.setXAxisMin(0);
            // The x range 0..n+1 leaves one empty slot on each side. For three points the axis
            // runs 0..4.
            renderer.setXAxisMax(pointCount + 1);
            renderer.setYAxisMin(0);
            // The 1.2 factor leaves headroom above the top point: a best score of 90 gives a y
            // axis up to 108.
            renderer.setYAxisMax(maxY * 1.2);

            // Y轴只显示5条刻度线
            renderer.setYLabels(5);

            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

            XYSeries series = new XYSeries("", 0);
            // 原点不显示标签
            renderer.addXTextLabel(0, "");
            // "M/d" prints the month and day without leading zeros, for example 3/7.
            SimpleDateFormat format = new SimpleDateFormat("M/d");
            for (int i = 0; i < pointCount; i++) {
                series.add(xValues[i], yValues[i]);
                renderer.addXTextLabel(i + 1, format.format(picPoints[i].getCreateTime()));
            }
            // setXLabels(0) turns off the renderer's numeric x labels, so only the date text
            // labels added above are drawn.
            renderer.setXLabels(0);
            dataset.addSeries(series);
            GraphicalView chartView = ChartFactory.getLineChartView(
                    ExamPersonalAnalysisActivity.this.getContext(), dataset, renderer);
            return chartView;
        }
    }

    @Override
    protected void populateStudentList(CountDetail[] studentItems, ToggleButton orderButton,
                                       LinearLayout studentList, Comparator<CountDetail> comparator) {
        // The base method builds the rows first; this override then walks the rows it added.
        super.populateStudentList(studentItems, orderButton, studentList, comparator);

        int childCount = studentList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View item = studentList.getChildAt(i);
            // setOnClickListener replaces any listener the base method set on the row. This one's
            // body is empty, so tapping a row runs no action.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }
}
