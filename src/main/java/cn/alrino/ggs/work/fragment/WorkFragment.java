/*
 * Shows the homework list for the role stored in the cache, inside a pull-to-refresh view under a
 * custom action bar. loadWorkList builds the web service arguments from that role and runs a
 * SoapTask. The task's result goes to onWorkModelFetched, which either replaces the adapter or
 * appends a page. onWorkModelFetched also compares the first fetched item's creation time with a
 * timestamp kept in the cache. When the item is newer, it broadcasts a work message and beeps or
 * vibrates using the MediaPlayer prepared in initBeep. The role chooser, a returned post and the
 * pull gestures all reload through loadWorkList.
 */
package cn.alrino.ggs.work.fragment;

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
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.PullToRefreshView;
import cn.alrino.ggs.work.activity.FinishTimeAnalysisActivity;
import cn.alrino.ggs.work.activity.PersonalFinishTimeAnalysisActivity;
import cn.alrino.ggs.work.activity.PostWorkActivity;
import cn.alrino.ggs.work.model.Work;

public class WorkFragment extends BaseFragment {

    private static int REQUEST_CODE_POST_WORK = 1;

    protected ActionBar mActionBar;

    protected PullToRefreshView mPullToRefreshView;

    private WorkAdapter mAdapter;

    private Button mPostButton;

    private ListView mWorkList;

    /**
     * Created with the fragment, loaded and prepared by initBeep, started by alertIncomingMessage
     * and released in onDestroy.
     */
    private final MediaPlayer mBeepPlayer = new MediaPlayer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(inflater.getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);

        mActionBar = (ActionBar) inflater.inflate(R.layout.action_bar, container, false);
        rootView.addView(mActionBar);
        onConfigureActionBar(mActionBar);

        // The list content is inflated separately so the anonymous PullToRefreshView below can
        // return it from its onCreateView.
        final View contentView = inflater.inflate(R.layout.fragment_work, container, false);
        mPostButton = (Button) contentView.findViewById(R.id.postButton);
        mWorkList = (ListView) contentView.findViewById(android.R.id.list);
        // The role is read once here, so the post button's visibility reflects the role at view
        // creation; choosing another role later reloads only the list.
        UserRole currentRole = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
        if (currentRole.isTeacher()) {
            mPostButton.setVisibility(View.VISIBLE);
            mPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(
                            new Intent(mActivity, PostWorkActivity.class),
                            REQUEST_CODE_POST_WORK);
                }
            });
        } else {
            mPostButton.setVisibility(View.GONE);
        }

        // Pull-down reloads from the first page; pull-up appends the page after the last listed
        // item.
        mPullToRefreshView = new PullToRefreshView(inflater.getContext()) {
            @Override
            protected View onCreateView(Context context) {
                return contentView;
            }

            @Override
            public void onPullDownToRefresh() {
                loadWorkList(false);
            }

            @Override
            public void onPullUpToRefresh() {
                loadWorkList(true);
            }
        };
        mPullToRefreshView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(mPullToRefreshView);

        return rootView;
    }

    /**
     * Receives each fetched page. With append and an existing adapter the items are added to it;
     * otherwise, including an append before any adapter exists, a new adapter replaces the list
     * contents.
     */
    protected void onWorkModelFetched(TipsModel workModel, boolean append) {
        if (append && mAdapter != null) {
            Work[] workItems = workModel.getArray(Work.class);
            mAdapter.addAll(workItems);
        } else {
            mAdapter = new WorkAdapter(this, mActivity, mWorkList, workModel);
            mWorkList.setAdapter(mAdapter);
        }

        // The first item's creation time is compared with the timestamp stored under WORK_NEW. If
        // nothing is stored yet, the time is only saved, so the first load never alerts. Example:
        // with 1000 stored and a first item at 1500, a type 0 broadcast is sent, 1500 is stored
        // and the alert plays; a first item at 1000 or earlier does nothing.
        Work[] works = workModel.getArray(Work.class);
        if (works.length > 0) {
            long nowTime = works[0].getCreateTime().getTime();
            String lastTimeStr = Cache.get(Cache.Key.WORK_NEW);
            if (lastTimeStr == null || lastTimeStr.equals(""))
                Cache.put(Cache.Key.WORK_NEW, String.valueOf(nowTime));
            else {
                long lastTime = Long.parseLong(lastTimeStr);
                if (nowTime > lastTime) {
                    Intent intent = new Intent("cn.alrino.ggs.action.WORK_MESSAGE");
                    intent.putExtra("type", 0);
                    mActivity.sendBroadcast(intent);
                    Cache.put(Cache.Key.WORK_NEW, String.valueOf(nowTime));
                    alertIncomingMessage();
                }
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible a type 1 work message is broadcast, while
        // onWorkModelFetched sends type 0 for newly arrived work.
        if (isVisibleToUser) {
            Intent intent = new Intent("cn.alrino.ggs.action.WORK_MESSAGE");
            intent.putExtra("type", 1);
            mActivity.sendBroadcast(intent);
        }
    }

    protected void loadWorkList(final boolean append) {
        Bundle args = new Bundle();
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        UserRole currentRole = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
        // Parents query by the student's personal ID, teachers by class with subject 0; the same
        // parent check picks which service exec runs.
        if (currentRole.isParent()) {
            args.putString("studentID", currentRole.getPersonalID());
        }
        if (currentRole.isTeacher()) {
            args.putString("classID", currentRole.getClassID());
            args.putInt("subjectID", 0);
        }
        // wrokID is the paging cursor: 0 requests from the start, otherwise the last listed item's
        // WorkID is sent. Example: 20 items whose last WorkID is 57 sends 57; an append with an
        // empty or absent adapter sends 0.
        if (append) {
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            if (count == 0) {
                args.putInt("wrokID", 0);
            } else {
                Work last = mAdapter.getItem(count - 1);
                int lastID = last.getWorkID();
                args.putInt("wrokID", lastID);
            }
        } else {
            args.putInt("wrokID", 0);
        }
        args.putInt("topCount", Config.DEFAULT_TOP_COUNT);
        args.putInt("replyCount", Integer.MAX_VALUE);
        mActivity.exec(new SoapTask(currentRole.isParent() ? WSDLs.Work.GetWorkListByStudent.class : WSDLs.Work.GetWorkListByTeacherChange.class,
                args, false) {

            {
                setNotTooFast(true);
            }

            @Override
            protected void onPreExecute() {
                // The refresh indicator is turned on only for a full reload; appends pass false.
                mPullToRefreshView.setRefreshing(!append);
            }

            @Override
            protected void onError(String message) {
                super.onError(message);
                System.out.println("message=" + message);
                // Both the error and result paths end the refresh, so the pull view does not stay
                // in its loading state.
                mPullToRefreshView.onRefreshComplete();
            }

            @Override
            protected void onResult(TipsModel modelResult) {
                onWorkModelFetched(modelResult, append);
                mPullToRefreshView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the first page and prepares the beep player that alertIncomingMessage starts when
        // new work arrives.
        loadWorkList(false);
        initBeep();
    }

    protected void onConfigureActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.tab_work);
        actionBar.setLeftActionButton(R.drawable.edit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserRole[] items = UserRole.getAllForWork();
                ChooseRoleDialog dialog = new ChooseRoleDialog(items, new ChooseRoleDialog.ResultListener() {
                    @Override
                    public void onRoleSelected(UserRole role) {
                        // Picking a role stores it as the current work role and reloads from the
                        // first page.
                        Cache.put(Cache.Key.CURRENT_WORK_ROLE, role);
                        //重新请求数据
                        loadWorkList(false);
                    }
                });
                dialog.show(getFragmentManager(), "role-dialog");
            }
        });
        UserRole currentRole = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
        // Teachers get the class-wide finish-time analysis; other roles open the personal
        // analysis.
        if (currentRole.isTeacher()) {
            actionBar.setRightIconActionButton(R.drawable.issue_time, new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     startActivity(new Intent(mActivity, FinishTimeAnalysisActivity.class));
                 }
             });
        } else {
            actionBar.setRightIconActionButton(R.drawable.issue_time, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    // The role is read again from the cache at click time, so it reflects any role
                    // picked since the bar was set up.
                    UserRole role = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
                    extras.putString("studentName", role.getStudentName());
                    extras.putString("personalID", role.getPersonalID());
                    extras.putString("classID", role.getClassID());
                    extras.putInt("subjectID", -1);
                    Intent intent = new Intent(mActivity, PersonalFinishTimeAnalysisActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources; the player cannot be used after this.
        mBeepPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from PostWorkActivity reloads the list from the start.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_POST_WORK) {
                loadWorkList(false);
            }
        }
    }

    private void initBeep() {
        try {
            // Hardware volume keys on the activity adjust the music stream, the same stream the
            // beep plays on.
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mBeepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // After each play the player seeks back to 0, so the next start plays the sound from
            // its beginning.
            mBeepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    try {
                        player.seekTo(0);
                    } catch (Exception e) {
                        DebugUtils.e(e);
                    }
                }
            });
            // The raw resource is read through its file descriptor with offset and length because
            // it lives inside the packaged app file; the descriptor is closed once the data source
            // is set.
            AssetFileDescriptor beepFile = this.getResources().openRawResourceFd(R.raw.beep);
            mBeepPlayer.setDataSource(beepFile.getFileDescriptor(), beepFile.getStartOffset(), beepFile.getLength());
            beepFile.close();
            mBeepPlayer.setVolume(1.0f, 1.0f);
            // Prepared synchronously; an exception at any step of this setup is logged and skips
            // the remaining steps.
            mBeepPlayer.prepare();
        } catch (Exception e) {
            DebugUtils.e(e);
        }
    }

    private void alertIncomingMessage() {
        if (mActivity != null) {
            try {
                AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audio.getRingerMode();
                // Normal ringer mode plays the beep, vibrate mode vibrates for 500 ms, and silent
                // mode does nothing; any failure is only logged.
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    mBeepPlayer.start();
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(500);
                }
            } catch (Exception e) {
                DebugUtils.e(e);
            }
        }
    }

}
