/*
 * Compares one exam score with others over a date range, in three tabs: class, grade and area. The
 * exam arrives as JSON in the intent. The range starts as the exam's creation day, and the date
 * pickers change it. The class and grade tabs query at once through loadData, on tab change and
 * after each date change. The area tab needs a chain of steps: it loads areas once, each area
 * selection loads that area's schools, and the user picks up to 10 schools in
 * MultipleChoiceDialog. The query button then sends the grade/area request. Each SoapTask subclass
 * fills and reveals its result panel in onResult, using the shared dates, areas and schools held
 * in fields.
 */
package cn.alrino.ggs.exam.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.MultipleChoiceDialog;
import cn.alrino.ggs.exam.model.ClassCompareItem;
import cn.alrino.ggs.exam.model.ExamCompar;
import cn.alrino.ggs.exam.model.ExamSinglePoint_View;
import cn.alrino.ggs.model.Area;
import cn.alrino.ggs.model.School;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CompareActivity extends BaseActivity {

	/**
	 * Parsed once in onCreate; its score, subject, class, school and grade feed every request.
	 */
	private ExamSinglePoint_View mExamItem;

	private ScrollView mScrollWrapContainer;
	private TextView mScoreText;
	private View mFromDateView;
	private TextView mFromYearMonthText;
	private TextView mFromDayText;
	private View mToDateView;
	private TextView mToYearMonthText;
	private TextView mToDayText;
	private RadioGroup mCompareTabs;
	private View mGradeAreaResultView;
	private TextView mSubjectNameText;
	private TextView mAvgScoreText;
	private TextView mHeadcountText;
	private TextView mRankingText;
	private View mClassResultView;
	private LinearLayout mStudentList;
	private View mAreaSchoolView;
	private Spinner mAreaSpinner;
	private TextView mSchoolFakeSpinner;
	private Button mQueryButton;

	private Calendar mFromDate = Calendar.getInstance();
	private Calendar mToDate = Calendar.getInstance();
	private DateFormat mYearMonthFormat = new SimpleDateFormat("yyyy年M月");
	private DateFormat mDayFormat = new SimpleDateFormat("d");
	private ArrayAdapter<Area> mAreaAdapter;
	/**
	 * Schools of the currently selected area; replaced on each area selection.
	 */
	private School[] mSchools;
	/**
	 * The user's current pick from mSchools; null or empty means nothing chosen yet.
	 */
	private School[] mSelectedSchools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent must carry an "examItem" JSON string; bad JSON is rethrown unchecked
		// and stops creation.
		String examItemJSON = getIntent().getExtras().getString("examItem");

		try {
			mExamItem = new ExamSinglePoint_View(new JSONObject(examItemJSON));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		setContentView(R.layout.activity_exam_compare);

		mActionBar = (ActionBar) findViewById(R.id.actionBar);

		mScrollWrapContainer = (ScrollView) findViewById(R.id.scrollWrapContainer);
		mScoreText = (TextView) findViewById(R.id.scoreText);
		mFromDateView = findViewById(R.id.fromDateView);
		mFromYearMonthText = (TextView) findViewById(R.id.fromYearMonthText);
		mFromDayText = (TextView) findViewById(R.id.fromDayText);
		mToDateView = findViewById(R.id.toDateView);
		mToYearMonthText = (TextView) findViewById(R.id.toYearMonthText);
		mToDayText = (TextView) findViewById(R.id.toDayText);
		mCompareTabs = (RadioGroup) findViewById(R.id.compareTabs);
		mGradeAreaResultView = findViewById(R.id.gradeAreaResultView);
		mSubjectNameText = (TextView) findViewById(R.id.subjectNameText);
		mAvgScoreText = (TextView) findViewById(R.id.avgScoreText);
		mHeadcountText = (TextView) findViewById(R.id.headcountText);
		mRankingText = (TextView) findViewById(R.id.rankingText);
		mClassResultView = findViewById(R.id.classResultView);
		mStudentList = (LinearLayout) findViewById(R.id.studentList);
		mAreaSchoolView = findViewById(R.id.areaSchoolView);
		mAreaSpinner = (Spinner) findViewById(R.id.areaSpinner);
		mSchoolFakeSpinner = (TextView) findViewById(R.id.schoolSpinner);
		mQueryButton = (Button) findViewById(R.id.queryButton);

		// Both result panels stay hidden until a task receives data for them.
		mGradeAreaResultView.setVisibility(View.GONE);
		mClassResultView.setVisibility(View.GONE);

		mActionBar.setTitle("比一比");
		mActionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		mActionBar.hideRightActionButton();
		mScoreText.setText(mExamItem.getChildScore() + "");

		// The range spans the exam's creation day, from 00:00 to 23:59; seconds and milliseconds
		// keep the creation time's values.
		mFromDate.setTime(mExamItem.getCreateTime());
		mFromDate.set(Calendar.HOUR_OF_DAY, 0);
		mFromDate.set(Calendar.MINUTE, 0);
		mToDate.setTime(mExamItem.getCreateTime());
		mToDate.set(Calendar.HOUR_OF_DAY, 23);
		mToDate.set(Calendar.MINUTE, 59);
		mFromDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(getContext(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Only the date fields change, so the from date keeps 00:00 and
								// the to date keeps 23:59 after a pick; the picker's month is
								// zero-based, like Calendar's.
								mFromDate.set(year, monthOfYear, dayOfMonth);
								updateDateText();
								// The area tab waits for the query button, since it also needs a
								// school selection.
								if (mCompareTabs.getCheckedRadioButtonId() != R.id.areaTab)
									loadData();
							}
						}, mFromDate.get(Calendar.YEAR), mFromDate
								.get(Calendar.MONTH), mFromDate
								.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		mToDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(getContext(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mToDate.set(year, monthOfYear, dayOfMonth);
								updateDateText();
								if (mCompareTabs.getCheckedRadioButtonId() != R.id.areaTab)
									loadData();
							}
						}, mToDate.get(Calendar.YEAR), mToDate
								.get(Calendar.MONTH), mToDate
								.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		updateDateText();

		mCompareTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab hides the panels of the others; its own result panel is shown only when
				// its task returns.
				if (checkedId == R.id.classTab) {
					mAreaSchoolView.setVisibility(View.GONE);
					mGradeAreaResultView.setVisibility(View.GONE);
					loadData();
				} else if (checkedId == R.id.gradeTab) {
					mClassResultView.setVisibility(View.GONE);
					mAreaSchoolView.setVisibility(View.GONE);
					loadData();
				} else if (checkedId == R.id.areaTab) {
					mClassResultView.setVisibility(View.GONE);
					mGradeAreaResultView.setVisibility(View.GONE);
					mAreaSchoolView.setVisibility(View.VISIBLE);
					// Areas are fetched only on the first visit to this tab; later visits reuse
					// the loaded adapter.
					if (mAreaAdapter == null) {
						Bundle args = new Bundle();
						args.putString("accesstoken", Cache
								.get(Cache.Key.ACCESS_TOKEN));
						args.putString("schoolcode", mExamItem.getSchoolCode());
						exec(new GetAreaBySchoolTask(args));
					}
				}
			}
		});

		// Each area selection fetches that area's schools. The spinner also reports its first item
		// once GetAreaBySchoolTask sets the adapter, so schools load without any user action.
		mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle args = new Bundle();
				args.putString("accesstoken", Cache
						.get(Cache.Key.ACCESS_TOKEN));
				args.putString("areacode", mAreaAdapter.getItem(position)
						.getAreaCode());
				exec(new GetSchoolByAreaTask(args));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mSchoolFakeSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current selection is passed back as the ticked items, so reopening shows the
				// earlier choice; the dialog refuses more than 10.
				MultipleChoiceDialog<School> dialog = new MultipleChoiceDialog<School>(
						"选择学校 (最多 10 所)", mSchools, mSelectedSchools, 10,
						"最多允许选择 10 所学校进行排名, 请重新选择",
						new MultipleChoiceDialog.ResultListener<School>() {
							@Override
							public void onResult(School[] selectedItems) {
								// The dialog builds the array with the element type of mSchools,
								// so this is a real School[].
								mSelectedSchools = selectedItems;
								if (mSelectedSchools.length == 0) {
									mSchoolFakeSpinner
											.setText("请选择学校进行排名");
								} else {
									mSchoolFakeSpinner.setText("已选择 "
											+ mSelectedSchools.length + " 所学校进行排名");
								}
							}
						});

				dialog.show(mFragmentManager, "school-dialog");
			}
		});

		mQueryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked in chain order: a non-empty area list first, then at least one chosen
				// school.
				if (mAreaAdapter == null || mAreaAdapter.getCount() == 0) {
					UIUtils.toast("请选择区域");
				} else if (mSelectedSchools == null
						|| mSelectedSchools.length == 0) {
					UIUtils.toast("请选择学校");
				} else {
					Bundle args = new Bundle();
					putSharedArgs(args);
					// All chosen schools go in one request as a single comma-separated string of
					// school codes.
					args.putString("schoolCode", TextUtils.implode(",",
							mSelectedSchools, "getSchoolCode"));
					args.putInt("gradeID", mExamItem.getGradeID());
					exec(new LoadGradeAreaComparationTask(args));
				}
			}
		});

		mSubjectNameText.setText("所有类型的"
				+ mExamItem.getSubject().getSubjectName() + "考试");

		((RadioButton) mCompareTabs.findViewById(R.id.classTab))
				.setChecked(true);
	}

	/**
	 * Sends the query for the checked tab; the area tab has no case here, because its query runs
	 * from the query button.
	 */
	private void loadData() {
		int checkedId = mCompareTabs.getCheckedRadioButtonId();

		if (checkedId == R.id.classTab) {
			Bundle args = new Bundle();
			putSharedArgs(args);
			args.putString("classID", mExamItem.getClassID());
			exec(new LoadClassComparationTask(args));
		} else if (checkedId == R.id.gradeTab) {
			Bundle args = new Bundle();
			putSharedArgs(args);
			args.putString("schoolCode", mExamItem.getSchoolCode());
			args.putInt("gradeID", mExamItem.getGradeID());
			exec(new LoadGradeAreaComparationTask(args));
		}
	}

	private void updateDateText() {
		mFromYearMonthText.setText(mYearMonthFormat
				.format(mFromDate.getTime()));
		mFromDayText.setText(mDayFormat.format(mFromDate.getTime()));
		mToYearMonthText
				.setText(mYearMonthFormat.format(mToDate.getTime()));
		mToDayText.setText(mDayFormat.format(mToDate.getTime()));
	}

	/**
	 * Fields common to all three comparison requests; the range is sent as full timestamps, e.g.
	 * the from date at 00:00 formats its time part as 00:00 plus the kept seconds.
	 */
	private void putSharedArgs(Bundle args) {
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putInt("subjectID", mExamItem.getSubjectID());
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		args.putString("beginTime", dateFormat.format(mFromDate.getTime()));
		args.putString("endTime", dateFormat.format(mToDate.getTime()));
		args.putInt("point", mExamItem.getChildScore());
	}

	private class GetAreaBySchoolTask extends SoapTask {
		public GetAreaBySchoolTask(Bundle args) {
			super(WSDLs.BaseData.GetAreaBySchool.class, args, true, false,
					false);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// Setting this adapter makes the spinner select its first area, which starts
			// GetSchoolByAreaTask through the listener.
			Area[] areas = modelResult.getArray(Area.class);

			mAreaAdapter = new ArrayAdapter<Area>(CompareActivity.this.getContext(),
					R.layout.item_simple_spinner, areas);
			mAreaSpinner.setAdapter(mAreaAdapter);
		}
	}

	private class GetSchoolByAreaTask extends SoapTask {
		public GetSchoolByAreaTask(Bundle args) {
			super(WSDLs.BaseData.GetSchoolByArea.class, args, true);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// A new school list clears the old selection, so schools from another area are never
			// queried.
			mSchools = modelResult.getArray(School.class);
			mSchoolFakeSpinner.setText("请选择学校进行排名");
			mSelectedSchools = null;
		}
	}

	private class LoadClassComparationTask extends SoapTask {
		public LoadClassComparationTask(Bundle args) {
			super(WSDLs.Exam.GetStudentComparByClass.class, args, true);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			ExamCompar compareResult = modelResult.getObj(ExamCompar.class);
			// With no result, the previous list and panel are left as they were.
			if (compareResult == null)
				return;
			// Cleared first so repeated loads replace the rows rather than append to them.
			mStudentList.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(CompareActivity.this.getContext());
			ClassCompareItem[] items = compareResult.getShowList();

			for (ClassCompareItem item : items) {
				View itemView = inflater.inflate(
						R.layout.item_exam_class_compare, null);

				TextView nameText = (TextView) itemView
						.findViewById(R.id.name);
				TextView rankingText = (TextView) itemView
						.findViewById(R.id.ranking);
				TextView scoreText = (TextView) itemView
						.findViewById(R.id.score);

				String name = item.getPersonalName();

				// "$" marks the current student's own entry
				if (name.equals("$")) {
					name = mExamItem.getPersonalName();
				}

				nameText.setText(name);
				rankingText.setText("第" + item.getRanking() + "名");
				// The point is cast to int, which drops the fraction: 89.5 shows as "89".
				scoreText.setText((int) item.getPoint() + "");
				mStudentList.addView(itemView);
			}

			mClassResultView.setVisibility(View.VISIBLE);
		}
	}

	private class LoadGradeAreaComparationTask extends SoapTask {
		public LoadGradeAreaComparationTask(Bundle args) {
			super(WSDLs.Exam.GetStudentComparByOther.class, args, true);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			ExamCompar compareResult = modelResult.getObj(ExamCompar.class);

			if (compareResult != null) {
				// Truncated the same way as class scores: an average of 76.8 shows as "76".
				mAvgScoreText.setText((int) compareResult.getAveragePoint()
						+ "");
				mHeadcountText.setText("总人数：" + compareResult.getPersonalCount()
						+ " 人");
				mRankingText.setText(compareResult.getSingleRanking() + "");
				mGradeAreaResultView.setVisibility(View.VISIBLE);

				// Posted so the scroll runs after the newly visible panel is laid out; scrolling
				// to Integer.MAX_VALUE is clamped to the bottom, bringing the results into view.
				mScrollWrapContainer.post(new Runnable() {
					@Override
					public void run() {
						mScrollWrapContainer.smoothScrollTo(0, Integer.MAX_VALUE);
					}
				});
			}
		}
	}
}
