/*
 * Shows homework finish-time analysis on three spinners: subject, period and class. The spinners
 * are filled before loadData runs, because loadData reads their current selections to build SOAP
 * arguments. A LoadDataTask carries those arguments, and its result fills three things: an
 * average-time text, a line chart of the time points and a per-student bar list. A shared listener
 * ignores the selection events caused by setup. Any later change reloads the data. Tapping a
 * student opens the per-student analysis with the same class and subject.
 */
package cn.alrino.ggs.work.activity;

import android.content.Intent;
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
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.ListItemChangeObserver;
import cn.alrino.ggs.widget.ListLinearLayout;
import cn.alrino.ggs.work.ClassEntry;
import cn.alrino.ggs.work.SubjectEntry;
import cn.alrino.ggs.work.model.CountModel;
import cn.alrino.ggs.work.model.ShowValue;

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

public class FinishTimeAnalysisActivity extends BaseActivity {

	private Spinner mSubjectSpinner, 
		mPeriodSpinner,
		mClassSpinner;
	
	private TextView mAvgFinishTimeText;
	private FrameLayout mChartContainer;
	
	private ListLinearLayout mStudentList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_finish_time_analysis);
		
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mSubjectSpinner = (Spinner) findViewById(R.id.subjectSpinner);
		mPeriodSpinner = (Spinner) findViewById(R.id.periodSpinner);
		mClassSpinner = (Spinner) findViewById(R.id.classSpinner);
		
		mAvgFinishTimeText = (TextView) findViewById(R.id.avgFinishTimeText);
		mChartContainer = (FrameLayout) findViewById(R.id.chartContainer);
		mStudentList = (ListLinearLayout) findViewById(R.id.studentList);

		mActionBar.setTitle("作业");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.hideRightActionButton();
		
		// The class list has no all-classes entry, so every class id sent is a single class id.
		// The subject list holds the user's subjects followed by the other known subjects.
		mPeriodSpinner.setAdapter(new ArrayAdapter<QueryPeriod>(getContext(), R.layout.item_simple_spinner, QueryPeriod.values()));
		mClassSpinner.setAdapter(new ArrayAdapter<ClassEntry>(getContext(), R.layout.item_simple_spinner, ClassEntry.getAll(false, false)));
		SubjectEntry[] subjects = SubjectEntry.getAll();
		mSubjectSpinner.setAdapter(new ArrayAdapter<SubjectEntry>(getContext(), R.layout.item_simple_spinner, subjects));
		
		// The first selection event of each of the three spinners comes from initialization and is skipped
		AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
			// This is one count for each spinner. The setup events take it to 2, 1 and then 0
			// without loading, and the fourth event takes it to -1 and triggers a reload.
			int mInitializingSpinners = 3;
			
			@Override public void onNothingSelected(AdapterView<?> parent) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (--mInitializingSpinners < 0) {
					loadData();
				}
			}
		};
		mPeriodSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		mClassSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		mSubjectSpinner.setOnItemSelectedListener(spinnerSelectedListener);
		
		// The spinners' own setup events are ignored, so the first load must be started here.
		loadData();
	}
	
	private void loadData() {		
		SubjectEntry selectedSubject = (SubjectEntry) mSubjectSpinner.getSelectedItem();
		QueryPeriod selectedPeriod = (QueryPeriod) mPeriodSpinner.getSelectedItem();
		ClassEntry selectedClass = (ClassEntry) mClassSpinner.getSelectedItem();
		
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putInt("subjectID", selectedSubject.getID());
		args.putString("classID", selectedClass.getID());
		
		// The chosen period adds its own query arguments and picks which SOAP operation class to
		// run.
		selectedPeriod.putArgs(args);
		
		exec(new LoadDataTask(selectedPeriod.getSoapClass(false), args));
	}
	
	private class LoadDataTask extends SoapTask {
		public LoadDataTask(Class<? extends SoapOperation> soapClass, Bundle args) {
			super(soapClass, args, true);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// The old chart is cleared first, so repeated loads never stack charts and an empty
			// result leaves no stale chart behind.
			mChartContainer.removeAllViews();
			CountModel c = modelResult.getObj(CountModel.class);
			ShowValue[] pic = c.getPicPoint();
			
			if (pic.length != 0) {
				// This is the arithmetic mean, cut down to whole minutes for display. For example,
				// 10 and 15 give 12.5, which shows as 12.
				double avg = 0;
				for (ShowValue v : pic) {
					avg += v.getValue();
				}
				avg /= pic.length;
				
				mAvgFinishTimeText.setText(String.format("平均完成时间：%d分钟", (int)avg));
				
				GraphicalView chart = makeChart(pic);
				mChartContainer.addView(chart);
			} else {
				mAvgFinishTimeText.setText("");
			}
			
			// This holds the largest truncated student time, starting from 0. It becomes every
			// bar's maximum and the base for the highlight threshold.
			int max = 0;
			final CountDetail[] dets = c.getPersonalDetail();
			for (final CountDetail item : dets) {
				max = Math.max((int)item.getValuse(), max);
			}
			final int maxFinishTime = max;
			
			// A fresh adapter is built for each result and bound to this result's detail array, so
			// the observer hooks do nothing.
			ListLinearLayout.ListAdapter adapter = new ListLinearLayout.ListAdapter() {
				@Override public void unregisterListItemChangeObserver() { }
				@Override public void registerListItemChangeObserver(ListItemChangeObserver o) { }
				
				@Override
				public View getView(int position, View view) {
					// A new row is inflated on each call and the passed view is ignored, so each
					// row starts from the default bar drawable.
					view = LayoutInflater.from(getContext()).inflate(R.layout.item_work_finish_time_analysis, null);
					TextView studentNameText = (TextView) view.findViewById(R.id.studentNameText);
					ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
					TextView finishTimeText = (TextView) view.findViewById(R.id.finishTimeText);
					
					final CountDetail item = getItem(position);
					
					// Pad the name with full-width spaces to at least 4 characters
					String name = item.getShowName();
					// Names shorter than four characters get full-width spaces added so the
					// columns line up. For example, a two-character name gets two spaces, and
					// longer names are left as they are.
					while (name.length() < 4) {
						name += "　";
					}
					
					// Rows are numbered from 1 in array order.
					studentNameText.setText((position + 1) + ". " + name);
					
					int finishTime = (int)item.getValuse();
					// A bar is highlighted when its time is above 80% of the maximum. For example,
					// a maximum of 50 gives a threshold of 40, so 41 is highlighted and 40 is not.
					if (finishTime > maxFinishTime * 0.8) {
						progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.work_finish_time_analysis_progress_bar_highlight));
					}
					
					// The maximum is set before the progress so that the new value is not clamped
					// against an earlier maximum.
					progressBar.setMax(maxFinishTime);
					progressBar.setProgress(finishTime);
					finishTimeText.setText(String.format("%d 分钟", (int)item.getValuse()));
					
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The click reads the spinners as they are at click time, not as they
							// were when the list loaded.
							Bundle extras = new Bundle();
							extras.putString("studentName", item.getShowName());
							extras.putString("personalID", item.getKey());
							extras.putString("classID", ((ClassEntry) mClassSpinner.getSelectedItem()).getID());
							extras.putInt("subjectID", ((SubjectEntry) mSubjectSpinner.getSelectedItem()).getID());
							Intent intent = new Intent(getContext(), PersonalFinishTimeAnalysisActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
						}
					});
					return view;
				}
				
				@Override public CountDetail getItem(int position) { return dets[position]; }
				@Override public int getCount() { return dets.length; }
			};
			mStudentList.setAdapter(adapter);
		}
		
		@SuppressWarnings("deprecation")
		private GraphicalView makeChart(ShowValue[] pic) {
			int len = pic.length;
			double[] xValues = new double[len];
			double[] yValues = new double[len];
			double yMax = 0;
			
			int i;
			for (i = 0; i < len; i++) {
				// The points are placed at x = 1 to len, and the axis runs from 0 to len + 1,
				// which leaves an empty slot at each edge.
				xValues[i] = (int) (i + 1);
				yValues[i] = pic[i].getValue();
				yMax = Math.max(yValues[i], yMax);
			}
			
			List<double[]> chartXValues = new ArrayList<double[]>();
			chartXValues.add(xValues);
			List<double[]> chartYValues = new ArrayList<double[]>();
			chartYValues.add(yValues);
			
			XYMultipleSeriesRenderer renderer = UIUtils.getDefaultChartRenderer();
			renderer.setXTitle("");
			renderer.setYTitle("用时");
			renderer.setXAxisMin(0);
			renderer.setXAxisMax(len + 1);
			renderer.setYAxisMin(0);
			// The y axis reaches 20% above the highest point. For example, a peak of 30 gives an
			// axis top of 36.
			renderer.setYAxisMax(yMax * 1.2);
			renderer.setYLabels(5);

			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			
			// sdf reads each point's name as a date-time, and fmtled writes it back as month/day
			// for the x labels.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m:s"), fmtled = new SimpleDateFormat("M/d");
			XYSeries series = new XYSeries("", 0);
			// Position 0 gets a blank label to match the empty left slot.
			renderer.addXTextLabel(0, "");
			for(i = 0; i < len; i++) {
				series.add(xValues[i], yValues[i]);
				
				Date date;
				try {
					date = sdf.parse(pic[i].getShowName());
				} catch (ParseException ex) {
					// A point name that cannot be parsed stops the chart build with an unchecked
					// exception.
					throw new RuntimeException(ex);
				}
				renderer.addXTextLabel(i + 1, fmtled.format(date));
			}
			// Setting the count of numeric x labels to zero leaves only the text labels added
			// above.
			renderer.setXLabels(0);
			
			dataset.addSeries(series);
			// One series is drawn as a line chart in this activity's context.
			GraphicalView chart = ChartFactory.getLineChartView(getContext(), dataset, renderer);
			return chart;
		}
	}
}
