/*
 * Shows one student's homework finish times. It reads the student, class and subject from the
 * launching intent, lets the user pick a subject and a query period, and fetches the times through
 * a SOAP task. Each result replaces the line chart, recomputes the average text and rebuilds the
 * row list, where each bar is scaled to the longest time. loadData reads the current spinner
 * selections, so both spinners need their adapters before the first load.
 */
package cn.alrino.ggs.work.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.model.CountDetail;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.ListItemChangeObserver;
import cn.alrino.ggs.widget.ListLinearLayout;
import cn.alrino.ggs.work.SubjectEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class PersonalFinishTimeAnalysisActivity extends BaseActivity {
	private TextView mTitleText;
	private Spinner mSubjectSpinner;
	private Spinner mPeriodSpinner;
	private TextView mAvgFinishTimeText;
	private FrameLayout mChartContainer;
	private ListLinearLayout mStudentList;
	/**
	 * Taken from the intent extras once in onCreate and sent with every query.
	 */
	private String mPersonalID;
	private String mClassID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_personal_finish_time_analysis);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mTitleText = (TextView) findViewById(R.id.titleText);
		mSubjectSpinner = (Spinner) findViewById(R.id.subjectSpinner);
		mPeriodSpinner = (Spinner) findViewById(R.id.periodSpinner);
		mAvgFinishTimeText = (TextView) findViewById(R.id.avgFinishTimeText);
		mChartContainer = (FrameLayout) findViewById(R.id.chartContainer);
		mStudentList = (ListLinearLayout) findViewById(R.id.studentList);

		mActionBar.setTitle("作业");
		mActionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		mActionBar.hideRightActionButton();
		// The launching intent must carry these extras; with no extras, args is null and the next
		// call throws.
		Bundle args = getIntent().getExtras();
		mPersonalID = args.getString("personalID");
		mClassID = args.getString("classID");
		int subjectID = args.getInt("subjectID");
		mTitleText.setText("学生：" + args.getString("studentName"));

		SubjectEntry subjects[] = SubjectEntry.getAll();
		// If no subject matches the passed ID, index stays 0 and the first subject is selected.
		int index =0;
		for(int i = 0;i < subjects.length;i++){
			if (subjects[i].getID() == subjectID){
				index = i; break;
			}
		}
		mSubjectSpinner.setAdapter(new ArrayAdapter<SubjectEntry>(getContext(), 
				R.layout.item_simple_spinner, subjects));
		mSubjectSpinner.setSelection(index);
		mPeriodSpinner.setAdapter(new ArrayAdapter<QueryPeriod>(getContext(),
				R.layout.item_simple_spinner, QueryPeriod.values()));

		// Skips the initial selection callbacks of the spinners shown; the subject spinner, hidden
		// for teachers below, is not laid out and sends none
		AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
			// For a student the counter starts at 2: the two initial callbacks take it to 1 and
			// then 0 without reloading, and the first user change takes it to -1 and calls
			// loadData.
			int mInitializingSpinners = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class).isTeacher() ? 1 : 2;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The counter is shared by the spinners, so their initial selection callbacks are
				// absorbed whichever spinner sends them, and every later change reloads.
				if (--mInitializingSpinners < 0) {
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		mSubjectSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		mPeriodSpinner.setOnItemSelectedListener(spinnerSelectedListener);

		// Hiding the subject spinner does not clear its selection, so teacher queries still send
		// the subject chosen from the intent.
		UserRole role = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
		if (role.isTeacher()) {
			mSubjectSpinner.setVisibility(View.GONE);
		}
		// The first load is started here directly, because the spinners' initial callbacks are
		// absorbed by the listener.
		loadData();
	}

	private void loadData() {
		QueryPeriod period = (QueryPeriod) mPeriodSpinner.getSelectedItem();
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("personalID", mPersonalID);
		args.putString("classID", mClassID);
		args.putInt("subjectID", ((SubjectEntry)mSubjectSpinner.getSelectedItem()).getID());
		// The period adds its own query arguments and picks which SOAP operation runs, so one task
		// type serves every period.
		period.putArgs(args);

		exec(new LoadDataTask(period.getSoapClass(true), args));
	}

	/**
	 * Runs the chosen SOAP operation with the built arguments; onResult then redraws the average,
	 * the chart and the list from the returned details.
	 */
	class LoadDataTask extends SoapTask {

		public LoadDataTask(Class<? extends SoapOperation> soapClass, Bundle args) {
			super(soapClass, args, true);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// Cleared on every result so reloads never stack charts; with an empty result the
			// container stays empty.
			mChartContainer.removeAllViews();

			CountDetail points[] = modelResult.getArray(CountDetail.class);
			if (points.length != 0) {
				double avgFinishTime = 0;
				for (CountDetail point : points) {
					avgFinishTime += point.getValuse();
				}
				// For values 10, 20 and 35 the sum is 65 and the mean is 21.67, which the int cast
				// shows as 21 minutes.
				avgFinishTime /= points.length;
				mAvgFinishTimeText.setText(String.format("平均完成时间：%d分钟",
						(int)avgFinishTime));
				GraphicalView chart = makeChart(points);
				mChartContainer.addView(chart);
			} else {
				mAvgFinishTimeText.setText("");
			}

			// Also truncated to int; with no points it stays 0 and the list gets no rows.
			int maxFinishTime = 0;
			final CountDetail personItems[] = points;
			for (CountDetail item : personItems) {
				int finishTime = (int) item.getValuse();
				maxFinishTime = Math.max(finishTime, maxFinishTime);
			}

			final int maxFinishTime_ = maxFinishTime;
			// A new adapter is set on each result, and its observer methods do nothing, so the
			// list only changes when a new adapter replaces it.
			ListLinearLayout.ListAdapter adapter = new ListLinearLayout.ListAdapter() {

				@Override
				public View getView(int position, View convertView) {
					// A fresh row is inflated on every call; convertView is not reused.
					View v = LayoutInflater.from(getContext()).inflate(
									R.layout.item_work_finish_time_analysis,
									null);
					TextView studentNameText = (TextView) v.findViewById(R.id.studentNameText);
					ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
					progressBar.setVisibility(View.INVISIBLE);
					TextView finishTimeText = (TextView) v.findViewById(R.id.finishTimeText);

					CountDetail item = getItem(position);
					// Pad the name with full-width spaces so the columns line up
					String name = item.getShowName();
					// A two-character name gets two full-width spaces to reach four; names of four
					// or more characters are left as they are.
					while (name.length() < 4){
						name += "　";
					}
					studentNameText.setText(name);
					int finishTime = (int) item.getValuse();
					// With a maximum of 50 the threshold is 40: a 45-minute row gets the highlight
					// drawable, and a 40-minute row does not, since the test is strict.
					if (finishTime > maxFinishTime_ * 0.8) {
						progressBar.setProgressDrawable(getResources()
								.getDrawable(
										R.drawable.work_finish_time_analysis_progress_bar_highlight));
					}
					progressBar.setMax(maxFinishTime_);
					progressBar.setProgress(finishTime);
					finishTimeText.setText(String.format("%d 分钟", (int)item.getValuse()));

					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
					return v;
				}
				
				@Override
				public int getCount() {
					return personItems.length;
				}

				@Override
				public CountDetail getItem(int position) {
					return personItems[position];
				}

				@Override
				public void unregisterListItemChangeObserver() {

				}

				@Override
				public void registerListItemChangeObserver(ListItemChangeObserver observer) {

				}
			};
			mStudentList.setAdapter(adapter);
		}

		/**
		 * Plots the points at x = 1..n in array order. The x axis runs from 0 to n+1 so the end
		 * points stay off the edges, and the y axis tops out at 1.2 times the largest value, for
		 * example 60 for a maximum of 50.
		 */
		private GraphicalView makeChart(CountDetail points[]) {
			int n = points.length;
			double[] x = new double[n];
			double[] y = new double[n];
			double maxY = 0;
			for (int i = 0; i < n; i++) {
				x[i] = i + 1;
				y[i] = points[i].getValuse();
				maxY = Math.max(y[i], maxY);
			}
			List<double[]> xValues = new ArrayList<double[]>();
			xValues.add(x);
			List<double[]> yValues = new ArrayList<double[]>();
			yValues.add(y);
			XYMultipleSeriesRenderer renderer = UIUtils.getDefaultChartRenderer();
			renderer.setXTitle("");
			renderer.setYTitle("用时");
			renderer.setXAxisMin(0);
			renderer.setXAxisMax((n+1));
			renderer.setYAxisMin(0);
			renderer.setYAxisMax(maxY * 1.2);
			renderer.setYLabels(5);

			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-M-d");
			SimpleDateFormat sdf2 = new SimpleDateFormat("M/d");
			XYSeries xySeries = new XYSeries("", 0);
			Date date;

			// Position 0 gets a blank label. Each point's label comes from its show name read as
			// year-month-day and rewritten as month/day. A name that does not parse throws a
			// RuntimeException out of onResult.
			renderer.addXTextLabel(0, "");
			for (int i = 0; i < n; i++) {
				xySeries.add(x[i], y[i]);
				try {
					date = sdf1.parse(points[i].getShowName());
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
				renderer.addXTextLabel(i + 1, sdf2.format(date));
			}
			// Zero numeric labels leaves only the text labels added above on the x axis.
			renderer.setXLabels(0);
			dataset.addSeries(xySeries);

			GraphicalView gv = ChartFactory.getLineChartView(getContext(), dataset, renderer);

			return gv;
		}
	}
}
