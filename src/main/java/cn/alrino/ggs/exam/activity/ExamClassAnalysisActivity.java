/*
 * Shows one class's scores in one subject over a chosen period. Three spinners pick the subject,
 * period and class, and each later change reloads through a SoapTask built from the selected
 * QueryPeriod. The result's chart points produce an average-score line and a dated line chart. Its
 * personal details fill the student list through populateStudentList, which is overridden here so
 * that each row opens ExamPersonalAnalysisActivity. mStudentItems keeps the last loaded rows, so
 * the order toggle can redraw them without a reload.
 */
package cn.alrino.ggs.exam.activity;

import android.content.Intent;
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
import cn.alrino.ggs.work.ClassEntry;
import cn.alrino.ggs.work.SubjectEntry;
import cn.alrino.ggs.work.model.CountModel;
import cn.alrino.ggs.work.model.ShowValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ExamClassAnalysisActivity extends ExamBaseActivity {
	private Spinner mSubjectSpinner, mPeriodSpinner, mClassSpinner;
	private TextView mAvgScoreText;
	private FrameLayout mChartContainer;
	private ToggleButton mOrderButton;
	private LinearLayout mStudentList;
	/**
	 * This holds the last loaded rows and is null until the first result arrives.
	 */
	private CountDetail[] mStudentItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_class_analysis);
		
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mSubjectSpinner = (Spinner) findViewById(R.id.subjectSpinner);
		mPeriodSpinner = (Spinner) findViewById(R.id.periodSpinner);
		mClassSpinner = (Spinner) findViewById(R.id.classSpinner);
		mAvgScoreText = (TextView) findViewById(R.id.avgScoreText);
		mChartContainer = (FrameLayout) findViewById(R.id.chartContainer);
		mOrderButton = (ToggleButton) findViewById(R.id.orderButton);
		mStudentList = (LinearLayout) findViewById(R.id.studentList);
		
		mActionBar.setTitle("班级成绩分析");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.hideRightActionButton();
		
		// Skip the initial selection callback from each of the three spinners
		AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
			// One listener object serves all three spinners, so this counter is shared. Setting an
			// adapter makes each spinner report its initial selection once. Starting at 3 swallows
			// those three callbacks, because onCreate already loads directly.
			int mInitializingSpinners = 3;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The three initial callbacks take the counter through 2, 1 and 0 without loading.
				// The fourth takes it to -1, and it and every later selection call loadData.
				if (--mInitializingSpinners < 0) {
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		// The adapters must be in place before the loadData call at the end of onCreate, because
		// it reads getSelectedItem from all three spinners.
		mPeriodSpinner.setAdapter(new ArrayAdapter<QueryPeriod>(getContext(),
				R.layout.item_simple_spinner, QueryPeriod.values()));
		mClassSpinner.setAdapter(new ArrayAdapter<ClassEntry>(getContext(),
				R.layout.item_simple_spinner, ClassEntry.getAll(false, false)));
		SubjectEntry[] allSubjects = SubjectEntry.getAll();
		mSubjectSpinner.setAdapter(new ArrayAdapter<SubjectEntry>(getContext(),
				R.layout.item_simple_spinner, allSubjects));
		mPeriodSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		mClassSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		mSubjectSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		
		mOrderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This re-sorts and redraws the cached rows in the new order. The call goes to the
				// override below, so the click handlers are attached again.
				populateStudentList(mStudentItems, mOrderButton, mStudentList, null);
			}
		});
		
		// The first load uses the default first item of each spinner, since the spinner callbacks
		// skip this round.
		loadData();
	}

	private void loadData() {
		SubjectEntry selectedSubject = (SubjectEntry)mSubjectSpinner.getSelectedItem();
		QueryPeriod selectedPeriod = (QueryPeriod)mPeriodSpinner.getSelectedItem();
		ClassEntry selectedClass = (ClassEntry)mClassSpinner.getSelectedItem();
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("classID", selectedClass.getID());
		args.putInt("subjectID", selectedSubject.getID());
		// The same false flag goes to putArgs and to getSoapClass, which keeps the arguments and
		// the operation class matched.
		selectedPeriod.putArgs(args, false);
		exec(new LoadDataTask(selectedPeriod.getSoapClass(false), args));
	}

	private class LoadDataTask extends SoapTask {

		public LoadDataTask(Class<? extends SoapOperation> soapClass,
				Bundle args) {
			super(soapClass, args, true);
		}
		
		@Override
		protected void onResult(TipsModel modelResult) {
			// The old chart is cleared first, so an empty result leaves no stale chart behind.
			mChartContainer.removeAllViews();
			CountModel countModel = modelResult.getObj(CountModel.class);
			ShowValue[] picPoints = countModel.getPicPoint();
			if (picPoints.length != 0) {
				// The average is the mean of the point values: 80, 90 and 100 give 90. The %.0f
				// format rounds, so 85.5 shows as 86.
				double avgScore = 0;
				for (ShowValue sv : picPoints) {
					avgScore += sv.getValue();
				}
				avgScore /= picPoints.length;
				mAvgScoreText.setText(String.format("平均成绩：%.0f", avgScore));
				GraphicalView chartView = makeChart(picPoints);
				mChartContainer.addView(chartView);
			} else {
				mAvgScoreText.setText("");
			}
			// The rows are stored before the list is populated, so a later toggle reorders this
			// same data.
			mStudentItems = countModel.getPersonalDetail();
			populateStudentList(mStudentItems, mOrderButton, mStudentList, null);
		}
		
		/**
		 * Points are plotted at x = 1..n, with x 0 and n+1 left as empty margins. The y axis runs
		 * from 0 to 20% above the highest value, so a top value of 80 gives a y max of 96. Each
		 * point's label is its showName, parsed as a date and reformatted as month/day.
		 */
		private GraphicalView makeChart(ShowValue[] picPoints) {
			int pointCount = picPoints.length;
			double maxY = 0d;
			double[] xValues = new double[pointCount];
			double[] yValues = new double[pointCount];
			for (int i = 0; i < pointCount; ++i) {
				xValues[i] = i + 1;
				yValues[i] = picPoints[i].getValue();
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
			
			SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
			SimpleDateFormat labelFormat = new SimpleDateFormat("M/d");
			XYSeries series = new XYSeries("", 0);
			// An empty label at x 0 keeps the left margin blank. setXLabels(0) below turns off the
			// numeric labels, so only these text labels are drawn.
			renderer.addXTextLabel(0, "");
			for (int i = 0; i < pointCount; ++i) {
				series.add(xValues[i], yValues[i]);
				Date date;
				try {
					// A showName that does not match yyyy-M-d H:m:s throws, and the whole result
					// then fails.
					date = parseFormat.parse(picPoints[i].getShowName());
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
				renderer.addXTextLabel(i + 1, labelFormat.format(date));
			}
			renderer.setXLabels(0);
			dataset.addSeries(series);
			
			GraphicalView chartView = ChartFactory.getLineChartView(
					ExamClassAnalysisActivity.this.getContext(), dataset, renderer);
			return chartView;
		}
		
	}

	/**
	 * The base population runs first. Then each row gets a click handler that opens
	 * ExamPersonalAnalysisActivity with the row's CountDetail, read from its tag in raw string
	 * form, and the selected subject and class IDs.
	 */
	@Override
	protected void populateStudentList(CountDetail[] studentItems,
			ToggleButton orderButton, LinearLayout studentList,
			Comparator<CountDetail> comparator) {
		super.populateStudentList(studentItems, orderButton, studentList, comparator);
		int childCount = studentList.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = studentList.getChildAt(i);
			child.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The spinner selections are read when the row is clicked, not when it was
					// built.
					SubjectEntry selectedSubject = (SubjectEntry)mSubjectSpinner.getSelectedItem();
					ClassEntry selectedClass = (ClassEntry)mClassSpinner.getSelectedItem();
					CountDetail item = (CountDetail) v.getTag();
					Intent intent = new Intent(getContext(), ExamPersonalAnalysisActivity.class);
					intent.putExtra("item", item.getRaw().toString());
					intent.putExtra("subjectID", selectedSubject.getID());
					intent.putExtra("classID", selectedClass.getID());
					startActivity(intent);
				}
			});
		}
	}
}
