/*
 * Shows one exam result for a single student. The exam item arrives as a JSON string extra and is
 * wrapped in ExamSinglePoint_View. It fills in the names, the child's score, max/average/min rings
 * scaled to the full score, and excellent/pass/fail counts with bars and percentages of the
 * student count. A period spinner drives loadData, which fetches the student's score history and
 * draws it as a line chart. Buttons open PostNewsActivity with a prepared sentence, or
 * CompareActivity with the exam item's raw form.
 */
package cn.alrino.ggs.exam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.exam.model.ExamSinglePoint_View;
import cn.alrino.ggs.model.CountDetail;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.activity.PostNewsActivity;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.ColorRingTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamDetailsParentActivity extends BaseActivity {
	private TextView mExamNameText, mSubjectNameText, mChildScoreText, mShareAsNewsButton;
	private ProgressBar mExcellentProgressBar, mPassProgressBar, mFailProgressBar;
	private TextView mExcellentCountText, mExcellentPercentText, mPassCountText, mPassPercentText, mFailCountText, mFailPercentText;
	private ColorRingTextView mMaxColorRing, mAvgColorRing, mMinColorRing;
	private Spinner mPeriodSpinner;
	private FrameLayout mChartContainer;
	private Button mCompareButton;
	
	/**
	 * The exam item is parsed once in onCreate and is then read by every listener and by loadData.
	 */
	private ExamSinglePoint_View mExamItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_details_parent);
		
		mActionBar = (ActionBar)findViewById(R.id.actionBar);
		mExamNameText = (TextView)findViewById(R.id.examNameText);
		mSubjectNameText = (TextView)findViewById(R.id.subjectNameText);
		mChildScoreText = (TextView)findViewById(R.id.childScoreText);
		mShareAsNewsButton = (TextView)findViewById(R.id.shareAsNewsButton);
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
		mPeriodSpinner = (Spinner) findViewById(R.id.periodSpinner);
		mChartContainer = (FrameLayout) findViewById(R.id.chartContainer);
		mCompareButton = (Button) findViewById(R.id.compareButton);
		
		// The extra must be present and must be valid JSON; otherwise onCreate fails with an
		// exception.
		String examItemJSON = getIntent().getExtras().getString("examItem");
		JSONObject json;
		try {
			json = new JSONObject(examItemJSON);
		} catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		mExamItem = new ExamSinglePoint_View(json);
		
		mActionBar.setTitle("成绩");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.hideRightActionButton();
		mExamNameText.setText(mExamItem.getExamName());
		mSubjectNameText.setText(mExamItem.getSubject().getSubjectName());
		mChildScoreText.setText(new StringBuilder().append(mExamItem.getChildScore()).toString());
		mShareAsNewsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This builds the draft news text as a sentence of the form "<name> scored <score>
				// points in <exam>".
				String content = new StringBuilder()
						.append(mExamItem.getPersonalName()).append("在").append(mExamItem.getExamName())
						.append("中考了").append(mExamItem.getChildScore()).append("分")
						.toString();
				startActivity(new Intent(getContext(), PostNewsActivity.class)
						.putExtra("newsContent", content));
			}
		});
		
		// The casts truncate, so a max of 97.5 shows as 97.
		int maxScore = (int) mExamItem.getMaxPoint();
		int avgScore = (int) mExamItem.getAveragePoint();
		int minScore = (int) mExamItem.getMinPoint();
		int fullScore = mExamItem.getFullScore();
		mMaxColorRing.setText(new StringBuilder().append(maxScore).toString(), "最高分");
		mAvgColorRing.setText(new StringBuilder().append(avgScore).toString(), "平均分");
		mMinColorRing.setText(new StringBuilder().append(minScore).toString(), "最低分");
		// Each ring shows a share of the full score: 90 of 120 gives 0.75. The 1.0f factor forces
		// float division, because integer 90/120 would give 0.
		mMaxColorRing.setPercentage(1.0f * maxScore / fullScore);
		mAvgColorRing.setPercentage(1.0f * avgScore / fullScore);
		mMinColorRing.setPercentage(1.0f * minScore / fullScore);
		
		int studentCount = mExamItem.getPersonalCount();
		// All three bars use the student count as their maximum, so their lengths can be compared
		// directly.
		mExcellentProgressBar.setMax(studentCount);
		mPassProgressBar.setMax(studentCount);
		mFailProgressBar.setMax(studentCount);
		
		int excellentCount = mExamItem.getExcellentCount();
		mExcellentCountText.setText(new StringBuilder().append(excellentCount).toString());
		mExcellentProgressBar.setProgress(excellentCount);
		// The percentage is truncated to a whole number: 7 of 30 is 23.33…, shown as 23%.
		mExcellentPercentText.setText(new StringBuilder().append((int)(excellentCount * 100.0f / studentCount)).append("%").toString());
		
		int passCount = mExamItem.getPassCount();
		mPassCountText.setText(new StringBuilder().append(passCount).toString());
		mPassProgressBar.setProgress(passCount);
		mPassPercentText.setText(new StringBuilder().append((int)(passCount * 100.0f / studentCount)).append("%").toString());
		
		int failCount = mExamItem.getLowCount();
		mFailCountText.setText(new StringBuilder().append(failCount).toString());
		mFailProgressBar.setProgress(failCount);
		mFailPercentText.setText(new StringBuilder().append((int)(failCount * 100.0f / studentCount)).append("%").toString());
		
		mPeriodSpinner.setAdapter(new ArrayAdapter<QueryPeriod>(getContext(),
				R.layout.item_simple_spinner, QueryPeriod.values()));
		// Skip the initial selection callback from the spinner
		mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Starting at 1 skips the spinner's initial selection callback, because onCreate loads
			// directly. Every later selection reloads.
			int mInitializingSpinners = 1;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (--mInitializingSpinners < 0) {
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mCompareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CompareActivity.class);
				intent.putExtra("examItem", mExamItem.getRaw().toString());
				startActivity(intent);
			}
		});
		
		// The first load uses the spinner's default first period.
		loadData();
	}
	
	private void loadData() {
		QueryPeriod selectedPeriod = (QueryPeriod)mPeriodSpinner.getSelectedItem();
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		// The student, class and subject IDs come from the exam item rather than from any spinner.
		args.putString("studentID", mExamItem.getPersonalID());
		args.putString("classID", mExamItem.getClassID());
		args.putInt("subjectID", mExamItem.getSubjectID());
		// The true flag goes to both putArgs and getSoapClass, so the arguments match the
		// operation class.
		selectedPeriod.putArgs(args, true);
		exec(new LoadDataTask(selectedPeriod.getSoapClass(true), args));
	}
	
	private class LoadDataTask extends SoapTask {

		public LoadDataTask(Class<? extends SoapOperation> soapClass,
				Bundle args) {
			super(soapClass, args, true);
		}
		
		@Override
		protected void onResult(TipsModel modelResult) {
			// The old chart is cleared first, so an empty result leaves the area blank instead of
			// showing a stale chart.
			mChartContainer.removeAllViews();
			CountDetail[] picPoints = modelResult.getArray(CountDetail.class);
			if (picPoints.length != 0) {
				GraphicalView chartView = makeChart(picPoints);
				mChartContainer.addView(chartView);
			}
		}

		/**
		 * The layout matches the class chart: x = 1..n with empty margins at 0 and n+1, and y from
		 * 0 to 20% above the top score, so a top score of 80 gives 96. The labels format each
		 * entry's creation time as month/day directly, so no date parsing happens here.
		 */
		private GraphicalView makeChart(CountDetail[] picPoints) {
			int pointCount = picPoints.length;
			double maxY = 0d;
			double[] xValues = new double[pointCount];
			double[] yValues = new double[pointCount];
			for (int i = 0; i < pointCount; ++i) {
				xValues[i] = i + 1;
				yValues[i] = picPoints[i].getValuse();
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
			renderer.setXAxisMax(pointCount + 1);
			renderer.setYAxisMin(0);
			renderer.setYAxisMax(maxY * 1.2);
			renderer.setYLabels(5);
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

			XYSeries series = new XYSeries("", 0);
			// An empty label at x 0 keeps the left margin blank.
			renderer.addXTextLabel(0, "");
			SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");
			for (int i = 0; i < pointCount; ++i) {
				series.add(xValues[i], yValues[i]);
				renderer.addXTextLabel(i + 1, dateFormat.format(picPoints[i].getCreateTime()));
			}
			// This turns off the numeric x labels, so only the month/day text labels appear.
			renderer.setXLabels(0);
			dataset.addSeries(series);
			
			GraphicalView chartView = ChartFactory.getLineChartView(
					ExamDetailsParentActivity.this.getContext(), dataset, renderer);
			return chartView;
		}
		
	}
}
