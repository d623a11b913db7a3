/*
 * Screen for entering a new exam's name, subject, class, type and full score and sending it to the
 * exam web service. onCreate wires the views and action bar and fills the subject, class and
 * full-score spinners from local data. It then starts a request for exam types, whose result fills
 * the type spinner. Tapping the right action button checks the form and sends the add request. On
 * success it opens score entry for the new exam and closes this screen.
 */
package cn.alrino.ggs.exam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.exam.model.ExamType;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.work.ClassEntry;
import cn.alrino.ggs.work.SubjectEntry;

import org.json.JSONException;

public class PostExamActivity extends BaseActivity {
	private EditText mExamNameEdit;
	private Spinner mSubjectSpinner;
	private Spinner mClassSpinner;
	private Spinner mExamTypeSpinner;
	private Spinner mExamFullScoreSpinner;
	private EditText mExamFullScoreEdit;
	/**
	 * Filled only when the exam-type request returns; until then the type spinner has no adapter,
	 * so the submit check rejects the form.
	 */
	private ExamType[] mExamTypes;
	/**
	 * Preset choices for the full-score spinner; a number typed into mExamFullScoreEdit overrides
	 * whichever preset is selected.
	 */
	private Integer[] mDefaultExamFullScores = new Integer[] { 100, 120, 150 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_exam);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mExamNameEdit = (EditText) findViewById(R.id.examNameEdit);
		mSubjectSpinner = (Spinner) findViewById(R.id.subjectSpinner);
		mClassSpinner = (Spinner) findViewById(R.id.classSpinner);
		mExamTypeSpinner = (Spinner) findViewById(R.id.examTypeSpinner);
		mExamFullScoreSpinner = (Spinner) findViewById(R.id.examFullScoreSpinner);
		mExamFullScoreEdit = (EditText) findViewById(R.id.examFullScoreEdit);

		mActionBar.setTitle("发布成绩");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.setRightTextActionButton("录入", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String examName = mExamNameEdit.getText().toString();
				if (TextUtils.isEmpty(examName)) {
					UIUtils.toast("请输入考试名称");
					return;
				}
				// Null until GetExamTypeAllTask has filled the spinner or when the server returned
				// no types, so this check also stops a submit made before the types arrive.
				ExamType selectedExamType = (ExamType) mExamTypeSpinner.getSelectedItem();
				if (selectedExamType == null) {
					UIUtils.toast("请选择考试类型");
					return;
				}
				ClassEntry selectedClass = (ClassEntry) mClassSpinner.getSelectedItem();
				SubjectEntry selectedSubject = (SubjectEntry) mSubjectSpinner.getSelectedItem();

				Bundle params = new Bundle();
				params.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
				params.putString("examName", examName);
				params.putInt("examTypeID", selectedExamType.getExamTypeID());
				params.putString("classID", selectedClass.getID());
				params.putInt("subjectID", selectedSubject.getID());
				// Starts from the selected preset and is replaced by the typed value when the edit
				// box is not empty: choosing 150 and typing 80 sends 80.
				int fullScore = (Integer) mExamFullScoreSpinner.getSelectedItem();
				String customFullScoreText = mExamFullScoreEdit.getText().toString();
				if (!TextUtils.isEmpty(customFullScoreText)) {
					fullScore = Integer.valueOf(customFullScoreText);
				}
				params.putInt("fullPoint", fullScore);
				exec(new AddExamTask(params));
			}
		});

		mSubjectSpinner.setAdapter(new ArrayAdapter<SubjectEntry>(getContext(), R.layout.item_simple_spinner, SubjectEntry.getAll()));
		mClassSpinner.setAdapter(new ArrayAdapter<ClassEntry>(getContext(), R.layout.item_simple_spinner, ClassEntry.getAll(false, false)));
		mExamFullScoreSpinner.setAdapter(new ArrayAdapter<Integer>(getContext(), R.layout.item_simple_spinner, mDefaultExamFullScores));

		// Every spinner except the type spinner already has an adapter here; the type list comes
		// from the server, requested with the cached access token.
		Bundle params = new Bundle();
		params.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		exec(new GetExamTypeAllTask(params));
	}

	/**
	 * Fetches the exam types and makes them the type spinner's choices, replacing any earlier
	 * adapter.
	 */
	class GetExamTypeAllTask extends SoapTask {
		public GetExamTypeAllTask(Bundle params) {
			super(WSDLs.Exam.GetExamTypeAll.class, params, true, true);
			setModalMessage("正在获取考试类型…");
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			mExamTypes = modelResult.getArray(ExamType.class);
			mExamTypeSpinner.setAdapter(new ArrayAdapter<ExamType>(PostExamActivity.this.getContext(), R.layout.item_simple_spinner, mExamTypes));
		}
	}

	/**
	 * Posts the form built in the submit handler and, on success, moves straight on to score
	 * entry.
	 */
	class AddExamTask extends SoapTask {

		public AddExamTask(Bundle params) {
			super(WSDLs.Exam.AddExam.class, params, true);
			setModalMessage("正在上传考试信息…");
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			int examSingleID;
			try {
				// The reply's Obj field is a string split on '$', and the second piece is parsed
				// as the new exam's ID, so a value of a$42 gives 42.
				examSingleID = Integer.parseInt(modelResult.getRaw().getString("Obj").split("\\$")[1]);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			Intent intent = new Intent(PostExamActivity.this.getContext(), InputScoreActivity.class);
			intent.putExtra("examSingleID", examSingleID);
			// Subject and exam name are read again from the form, which still holds what was
			// submitted.
			intent.putExtra("subjectName", mSubjectSpinner.getSelectedItem().toString());
			intent.putExtra("examName", mExamNameEdit.getText().toString());
			// The score entry's result goes on to the exam list, which reloads.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			// Finishing here, together with the forward-result flag, lets the score screen answer
			// whoever started this activity.
			finish();
		}
	}
}
