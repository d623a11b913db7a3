/*
 * Shows the exam list for the role cached under CURRENT_EXAM_ROLE, loading pages from a SOAP
 * service into an ExamAdapter inside a pull-to-refresh view. Pulling down replaces the list, and
 * pulling up appends the next page keyed by the last row's exam single ID. Returning from
 * PostExamActivity reloads as many rows as are shown. Each result also compares the newest item's
 * creation time with the time stored under EXAM_MSG; when it is newer, the fragment broadcasts a
 * new-message intent and beeps or vibrates. The teacher role gets a post button and a class
 * analysis action, and the beep player is prepared once the activity exists and released in
 * onDestroy.
 */
package cn.alrino.ggs.exam.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.ChooseRoleDialog;
import cn.alrino.ggs.exam.activity.ExamClassAnalysisActivity;
import cn.alrino.ggs.exam.activity.PostExamActivity;
import cn.alrino.ggs.exam.model.ExamListResultItem;
import cn.alrino.ggs.exam.model.ExamSinglePoint_View;
import cn.alrino.ggs.exam.model.ExamView;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.PullToRefreshView;

public class ExamFragment extends BaseFragment {

	/**
	 * Request code for PostExamActivity; a RESULT_OK reply with this code triggers a reload in
	 * onActivityResult.
	 */
	protected static final int REQUEST_CODE_INPUT_SCORE = 1;

	protected ActionBar mActionBar;
	protected PullToRefreshView mPullToRefreshView;

	private Button mPostButton;
	private ListView mExamList;

	/**
	 * Null until the first result arrives; onExamModelFetched replaces it on non-append loads and
	 * appends to it otherwise.
	 */
	private ExamAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout rootView = new LinearLayout(inflater.getContext());
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setBackgroundColor(Color.WHITE);

		// Inflated without attaching so it can be added to the vertical root above the list;
		// onConfigureActionBar then sets its title and buttons.
		mActionBar = (ActionBar) inflater.inflate(R.layout.action_bar, container, false);
		rootView.addView(mActionBar);
		onConfigureActionBar(mActionBar);

		final View contentView = inflater.inflate(R.layout.fragment_exam, container, false);
		mPostButton = (Button) contentView.findViewById(R.id.postButton);
		mExamList = (ListView) contentView.findViewById(android.R.id.list);

		// The role is read once here, so the post button's visibility follows the role cached when
		// the view is created.
		UserRole currentRole = Cache.get(Cache.Key.CURRENT_EXAM_ROLE,
				UserRole.class);
		if (currentRole.isTeacher()) {
			mPostButton.setVisibility(View.VISIBLE);
			mPostButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(mActivity, PostExamActivity.class), REQUEST_CODE_INPUT_SCORE);
				}
			});
		} else {
			mPostButton.setVisibility(View.GONE);
		}

		// Wraps the content view inflated above: onCreateView hands it back, pull-down reloads
		// from the start and pull-up appends the next page.
		mPullToRefreshView = new PullToRefreshView(inflater.getContext()) {

			@Override
			protected View onCreateView(Context context) {
				return contentView;
			}

			@Override
			public void onPullDownToRefresh() {
				loadExamList(false);
			}

			@Override
			public void onPullUpToRefresh() {
				loadExamList(true);
			}
		};
		mPullToRefreshView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		rootView.addView(mPullToRefreshView);

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtils.e("ExamFragment.onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Reloading with the adapter's current count keeps the list at the length already paged
		// to, e.g. 30 loaded rows fetch 30 again from the start instead of the default page size.
		if (requestCode == REQUEST_CODE_INPUT_SCORE && resultCode == Activity.RESULT_OK) {
			if (mAdapter != null) {
				loadExamList(false, mAdapter.getCount());
			}
		}
	}

	/**
	 * Builds or extends the list from a service result, then runs the new-message check on that
	 * same result.
	 */
	protected void onExamModelFetched(TipsModel examModel, boolean append) {
		// An append that arrives before any adapter exists falls through to building a new one.
		if (append && mAdapter != null) {
			ExamView[] examItems = examModel.getArray(ExamView.class);
			mAdapter.addAll(examItems);
		} else {
			UserRole role = Cache.get(Cache.Key.CURRENT_EXAM_ROLE, UserRole.class);
			// Teachers get rows parsed as ExamView, every other role gets ExamSinglePoint_View.
			mAdapter = new ExamAdapter(mActivity, ExamFragment.this, mExamList,
					examModel, role.isTeacher()?ExamView.class:ExamSinglePoint_View.class);
			mExamList.setAdapter(mAdapter);
		}
		
		/* 新消息提醒 */
		ExamView[] newsItems = examModel.getArray(ExamView.class);

		// Only the first item's creation time is compared, in epoch milliseconds, and the items
		// are parsed as ExamView here whatever the role.
		if (newsItems.length > 0) {
			long nowTime = newsItems[0].getCreateTime().getTime();

			String lastTimeStr = Cache.get(Cache.Key.EXAM_MSG);
			// With no stored time the current newest is recorded silently, so the first load never
			// alerts.
			if (lastTimeStr == null || lastTimeStr.equals("")) {
				Cache.put(Cache.Key.EXAM_MSG, String.valueOf(nowTime));
			} else {
				long lastTime = Long.parseLong(lastTimeStr);
				// Example: stored 1000 and newest 2000 broadcast type 0, store 2000 and alert; a
				// later result whose newest is still 2000 does nothing.
				if (nowTime > lastTime) {
					Intent intent = new Intent("cn.alrino.ggs.action.NEW_MESSAGE");
					intent.putExtra("type", 0);
					mActivity.sendBroadcast(intent);
					Cache.put(Cache.Key.EXAM_MSG, String.valueOf(nowTime));
					
					alertIncomingMessage();
					
				}
			}
		}
		/* 新消息提醒 */
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){//获取焦点
			// Sends the same action with type 1 each time the page becomes visible to the user.
			Intent intent = new Intent("cn.alrino.ggs.action.NEW_MESSAGE");
			intent.putExtra("type", 1);
            mActivity.sendBroadcast(intent);
		}
	}
	
	/**
	 * Uses Config.DEFAULT_TOP_COUNT as the page size.
	 */
	protected void loadExamList(boolean append) {
		loadExamList(append, Config.DEFAULT_TOP_COUNT);
	}

	/**
	 * Builds the request from the cached access token and role, then runs a SoapTask whose
	 * callbacks drive the refresh indicator and pass the result to onExamModelFetched.
	 */
	protected void loadExamList(boolean append, int topCount) {

		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));

		// When appending, continue after the last loaded item
		int examSingleID = 0;
		if (append) {
			// A missing or empty adapter gives cursor 0, the same as a fresh load.
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			if (count == 0) {
				examSingleID = 0;
			} else {
				ExamListResultItem last = mAdapter.getItem(count - 1);
				examSingleID = last.getExamSingleID();
			}
		}

		UserRole currentRole = Cache.get(Cache.Key.CURRENT_EXAM_ROLE,
				UserRole.class);
		// Teachers query by class with subject 0; every other role queries by its own personal ID
		// sent as studentID.
		if (currentRole.isTeacher()) {
			args.putInt("examSingleID", examSingleID);
			args.putString("classID", currentRole.getClassID());
			args.putInt("subjectID", 0);
		} else {
			args.putString("studentID", currentRole.getPersonalID());
			args.putInt("examSingleID", examSingleID);
		}
		args.putInt("topCount", topCount);

		// The parent role calls GetExamListByStudent; all other roles, students included, call
		// GetExamList.
		mActivity.exec(new SoapTask(currentRole.isParent() ? WSDLs.Exam.GetExamListByStudent.class
				: WSDLs.Exam.GetExamList.class, args, false) {
			{
				setNotTooFast(true);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Refreshing on pulling down
				mPullToRefreshView.setRefreshing(!append);
			}

			@Override
			protected void onError(String message) {
				super.onError(message);
				// Ends the refresh indicator on failure as well, leaving the list unchanged.
				mPullToRefreshView.onRefreshComplete();
			}

			@Override
			protected void onResult(TipsModel modelResult) {
				// The list is updated before the indicator is cleared.
				onExamModelFetched(modelResult, append);
				mPullToRefreshView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load replaces the list; initBeep then prepares the alert sound.
		loadExamList(false);
		
		initBeep();
	}

	/**
	 * Called once from onCreateView, so the right button is chosen from the role cached at that
	 * moment.
	 */
	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle(R.string.tab_exam);
		actionBar.setLeftActionButton(R.drawable.edit,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						UserRole[] items = UserRole.getAllForExam();
						ChooseRoleDialog dialog = new ChooseRoleDialog(items,
								new ChooseRoleDialog.ResultListener() {

									@Override
									public void onRoleSelected(UserRole role) {
										// Stores the chosen role before reloading, since
										// loadExamList and onExamModelFetched both read it from
										// the cache.
										Cache.put(Cache.Key.CURRENT_EXAM_ROLE, role);
										loadExamList(false);
									}
								});
						dialog.show(getFragmentManager(), "role-dialog");
					}
				});
		UserRole currentRole = Cache.get(Cache.Key.CURRENT_EXAM_ROLE, UserRole.class);
		if (currentRole.isTeacher()) {
			actionBar.setRightIconActionButton(R.drawable.issue_time,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(mActivity,
									ExamClassAnalysisActivity.class));
						}
					});
		} else {
			actionBar.hideRightActionButton();
		}
	}

	//////////////// SHAKE Beep ///////
	private final MediaPlayer mBeepPlayer = new MediaPlayer();
	
	/**
	 * Prepares the beep synchronously so alertIncomingMessage can call start directly; any failure
	 * is logged and leaves the player unprepared.
	 */
	private void initBeep() {
		try {
			//设置音量控制模式
			mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mBeepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			

			mBeepPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					try {
						// Rewinds after each play so the next start begins at the top of the
						// sound.
						player.seekTo(0);
					} catch(Exception ignored) {
						DebugUtils.e(ignored);
					}
				}
			});

			// The descriptor is closed in finally once setDataSource has read its offset and
			// length, even if that call throws.
			AssetFileDescriptor beepFile = getResources().openRawResourceFd(R.raw.beep);
			try {
				mBeepPlayer.setDataSource(beepFile.getFileDescriptor(), beepFile.getStartOffset(),
						beepFile.getLength());
			} finally {
				beepFile.close();
			}
			mBeepPlayer.setVolume(1f, 1f);
			mBeepPlayer.prepare();
			
		} catch (Exception ignored) {
			DebugUtils.e(ignored);
		}
	}
	
	@Override
	public void onDestroy() {
		// Frees the player; the field is final and is not re-created, so a later start throws and
		// is caught in alertIncomingMessage.
		mBeepPlayer.release();
		super.onDestroy();
	}

	/**
	 * Plays the beep in normal ringer mode, vibrates for 500 ms in vibrate mode and does nothing
	 * in silent mode; errors are logged and swallowed.
	 */
	private void alertIncomingMessage() {
		if(mActivity!=null){
			try {
				AudioManager audio = (AudioManager) mActivity.getSystemService(Activity.AUDIO_SERVICE);
				int mode = audio.getRingerMode();
				if (mode==AudioManager.RINGER_MODE_NORMAL) {
					/** 响铃模式 **/
					mBeepPlayer.start();
				} else if (mode==AudioManager.RINGER_MODE_VIBRATE) {
					/** 震动模式 **/
					Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(500) ;
				}
			} catch (Exception ignored) {
				DebugUtils.e(ignored);
			}
		}
	}
}
