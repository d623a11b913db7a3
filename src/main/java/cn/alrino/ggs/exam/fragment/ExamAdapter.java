/*
 * List adapter for exam results whose rows look and behave differently depending on the cached
 * current exam role. Items come from the TipsModel held by the base adapter and are read as an
 * array of the class given to the constructor. Teacher rows show a more-operations button that
 * opens a popup for score entry or details. Other rows show the child's score against the full
 * score and open the parent details screen on tap. New items are appended by rewriting the model's
 * array.
 */
package cn.alrino.ggs.exam.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.exam.activity.ExamDetailsParentActivity;
import cn.alrino.ggs.exam.activity.ExamDetailsTeacherActivity;
import cn.alrino.ggs.exam.activity.InputScoreActivity;
import cn.alrino.ggs.exam.dialog.ExamMoreOperationsPopup;
import cn.alrino.ggs.exam.model.ExamListResultItem;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.fragment.ModelAdapter;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.util.TextUtils;

import com.loopj.android.image.SmartImageView;

import java.text.SimpleDateFormat;

public class ExamAdapter extends ModelAdapter<ExamListResultItem> {
	private ListView mListView;
	/**
	 * Concrete item type passed to getArray, so the model hands items back as that
	 * ExamListResultItem subclass.
	 */
	private Class<? extends ExamListResultItem> mClass;
	/**
	 * The fragment, not the activity, starts score entry, so the fragment's onActivityResult
	 * receives request code 1.
	 */
	private BaseFragment mFragment;

	public ExamAdapter(BaseActivity activity, BaseFragment fragment, ListView listView, TipsModel dataModel, Class<? extends ExamListResultItem> clazz) {
		super(activity, dataModel);
		mFragment = fragment;
		mListView = listView;
		mClass = clazz;
	}

	@Override
	protected void add(ExamListResultItem addingItem, boolean scroll) {
		ExamListResultItem[] currItems = getItemArray();
		ExamListResultItem[] dstItems = new ExamListResultItem[currItems.length + 1];
		System.arraycopy(currItems, 0, dstItems, 0, currItems.length);
		dstItems[dstItems.length - 1] = addingItem;
		updateModel(dstItems);
		notifyDataSetChanged();

		if (scroll) {
			final int firstNewPosition = getCount() - 1;
			// Posted to run later on the list's message queue, after this data change has been
			// handed to the list.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(firstNewPosition);
				}
			});
		}
	}

	@Override
	protected ExamListResultItem[] getItemArray() {
		return mModel.getArray(mClass);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView;
		if (convertView == null) {
			itemView = createItemView();
		} else {
			itemView = convertView;
		}

		// Every row, new or recycled, carries the ViewHolder tag set in createItemView, so
		// rebinding needs no view lookups.
		ViewHolder holder = (ViewHolder) itemView.getTag();
		final ExamListResultItem item = getItem(position);

		// The role is read from Cache on each bind and every visibility is set each time, so a
		// recycled row never keeps an earlier state.
		UserRole role = Cache.get(Cache.Key.CURRENT_EXAM_ROLE, UserRole.class);
		boolean isTeacher = role.isTeacher();
		holder.progressBar.setVisibility(isTeacher ? View.INVISIBLE : View.VISIBLE);
		holder.childScore.setVisibility(isTeacher ? View.GONE : View.VISIBLE);
		holder.fullScore.setVisibility(isTeacher ? View.GONE : View.VISIBLE);
		holder.arrow.setVisibility(isTeacher ? View.GONE : View.VISIBLE);
		holder.moreOperationsButton.setVisibility(isTeacher ? View.VISIBLE : View.GONE);

		mImageLoader.displayImage(item.getSubject().getSubjectPic(), holder.subjectPic);
		holder.examName.setText(item.getExamName());
		String className = item.getExamClassName();
		// Month and day have no zero padding; a blank class name adds nothing, otherwise the class
		// name follows after one space.
		String examTimeAndClassName = new SimpleDateFormat("yyyy-M-d").format(item.getCreateTime()) + (TextUtils.isEmpty(className) ? "" : (' ' + className));
		holder.examTimeAndClassName.setText(examTimeAndClassName);

		if (isTeacher) {
			// Selected state marks rows whose scores are already entered.
			holder.moreOperationsButton.setSelected(item.hasInput());
			holder.moreOperationsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is built on each tap with the item captured from this bind, so a
					// recycled row acts on the item it currently shows.
					ExamMoreOperationsPopup morePopup = new ExamMoreOperationsPopup(mActivity, item.hasInput(), new ExamMoreOperationsPopup.OnClickListener() {
						@Override
						public void onInputClick() {
							Intent intent = new Intent(mActivity, InputScoreActivity.class);
							intent.putExtra("examSingleID", item.getExamSingleID());
							intent.putExtra("subjectName", item.getSubject().getSubjectName());
							intent.putExtra("examName", item.getExamName());
							intent.putExtra("hasInput", item.hasInput());
							// Request code 1 comes back to the fragment's onActivityResult.
							mFragment.startActivityForResult(intent, 1);
						}

						@Override
						public void onDetailsClick() {
							// The item's raw JSON is passed as a string extra.
							mActivity.startActivity(new Intent(mActivity, ExamDetailsTeacherActivity.class).putExtra("examItem", item.getRaw().toString()));
						}
					});
					morePopup.showAsDropDown(v);
				}
			});
		} else {
			int childScore = item.getChildScore();
			int fullScore = item.getFullScore();
			holder.childScore.setText(childScore + "");
			holder.fullScore.setText("/" + fullScore);
			// Max is the full score, so the bar fills by the score's share: a score of 90 out of
			// 120 fills three quarters.
			holder.progressBar.setMax(fullScore);
			holder.progressBar.setProgress(childScore);

			// The listener is replaced on each bind, so the row opens the item it currently shows.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.startActivity(new Intent(mActivity, ExamDetailsParentActivity.class).putExtra("examItem", item.getRaw().toString()));
				}
			});
		}
		return itemView;
	}

	private View createItemView() {
		View convertView = mInflater.inflate(R.layout.item_exam, null);
		ViewHolder holder = new ViewHolder();
		holder.subjectPic = (SmartImageView) convertView.findViewById(R.id.subjectPic);
		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
		holder.childScore = (TextView) convertView.findViewById(R.id.childScore);
		holder.fullScore = (TextView) convertView.findViewById(R.id.fullScore);
		holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		holder.moreOperationsButton = (ImageView) convertView.findViewById(R.id.moreOperationsButton);
		holder.examName = (TextView) convertView.findViewById(R.id.examName);
		holder.examTimeAndClassName = (TextView) convertView.findViewById(R.id.examTimeAndClassName);
		convertView.setTag(holder);
		return convertView;
	}

	static class ViewHolder {
		SmartImageView subjectPic;
		ProgressBar progressBar;
		TextView childScore, fullScore;
		ImageView arrow;
		ImageView moreOperationsButton;
		TextView examName;
		TextView examTimeAndClassName;
	}
}
