/*
 * Base for chat screens: it builds the message history, the input bar and the emotion, picture and
 * voice inputs. Subclasses decide which messages belong on the screen and how each kind is sent.
 * onCreate runs in a fixed order: restore the pending photo path, bind views, call onParseExtras,
 * then onConfigureActionBar, load getChatRecords, and finally register a listener on the shared
 * ChatConn. Each loaded record and each accepted live message passes through appendMessage, which
 * builds one row and adds it to the upper or main list. Picture results arrive in onActivityResult
 * and are shrunk and confirmed before sendImageMessage is called. onDestroy removes the listener
 * and releases the player.
 */
package cn.alrino.ggs.interact.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.dialog.ImageDialog;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.news.dialog.EmotionDialog;
import cn.alrino.ggs.util.DateUtils;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.work.dialog.RecordDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * 聊天窗口的基类，提供公共特性和逻辑
 */
public abstract class SharedChatActivity extends BaseActivity {
    
    /**
     * Request codes tell onActivityResult whether the result came from the camera or from the
     * picture picker.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_CHOOSE_PICTURE = 2;
    /**
     * Bundle key that keeps the camera output path across activity recreation.
     */
    private static final String STATE_TEMP_PHOTO_PATH = "tempPhotoPath";
    
    private ScrollView mUpperListScroll;
    private LinearLayout mUpperList;
    private ScrollView mListScroll;
    private LinearLayout mList;
    private ImageView mEmotionButton;
    private ImageView mCameraButton;
    private ImageView mMicButton;
    private EditText mContentEdit;
    private Button mEnterButton;
    
    /**
     * Read once, when the activity object is constructed. appendMessage compares each sender id
     * with this user's id to pick the self or other row layout.
     */
    protected PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
    protected ChatConn mConn = ChatConn.getInstance();
    private LayoutInflater mInflater;
    private Handler mHandler = new Handler();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Target file handed to the camera. It must survive a recreation of the activity while the
     * camera app is in front, hence onSaveInstanceState and the restore in onCreate.
     */
    private File mTempPhotoFile;
    private EmotionHandler mEmotionHandler;
    // 语音播放器
    private final MediaPlayer mMessagePlayer = new MediaPlayer();
    /**
     * Content container of the voice row currently marked as playing. A tap on another row uses it
     * to unmark this one, since one player serves all rows.
     */
    private View mPlayingVoiceView;
    
    /**
     * 是否支持上层消息，子类为实现特定需求可重写此方法
     * 
     * @return 如果支持上层消息返回true，否则返回false，默认不支持
     */
    protected boolean isUpperMessageEnabled() {
        return false;
    }
    
    /**
     * 判断一条消息是否属于上层消息，子类为实现特定需求可重写此方法
     * 
     * @param message
     *            需要判断的消息对象
     * @return 如果消息属于上层消息返回true，否则返回false，默认均不是上层消息
     */
    protected boolean isUpperMessage(ChatMessage message) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file, so that a camera result delivered to a recreated
        // activity still finds the photo.
        if (savedInstanceState != null) {
            String tempPhotoPath = savedInstanceState.getString(STATE_TEMP_PHOTO_PATH);
            if (tempPhotoPath != null) {
                mTempPhotoFile = new File(tempPhotoPath);
            }
        }
        setContentView(R.layout.activity_chat);

        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mUpperListScroll = (ScrollView) findViewById(R.id.upperListScroll);
        mUpperList = (LinearLayout) findViewById(R.id.upperlist);
        mListScroll = (ScrollView) findViewById(R.id.listScroll);
        mList = (LinearLayout) findViewById(R.id.list);
        mEmotionButton = (ImageView) findViewById(R.id.emotionButton);
        mCameraButton = (ImageView) findViewById(R.id.cameraButton);
        mMicButton = (ImageView)findViewById(R.id.micButton);
        mContentEdit = (EditText) findViewById(R.id.contentEdit);
        mEnterButton = (Button) findViewById(R.id.enterButton);

        // mInflater must exist before the history rows are appended below. Extras are parsed
        // before onConfigureActionBar, so a subclass can use values read from them when setting up
        // the action bar.
        mInflater = LayoutInflater.from(this.getContext());
        // 解析传递的参数
        onParseExtras(getIntent().getExtras());
        // 配置Action bar
        onConfigureActionBar(mActionBar);
        // 判断是否支持上层消息，如果不支持则隐藏上层消息列表
        if (!isUpperMessageEnabled()) {
            // Only visibility changes. Rows would still be added to mUpperList if isUpperMessage
            // returned true.
            findViewById(R.id.upperListScroll).setVisibility(View.GONE);
        }

        // 初始化表情处理对象
        mEmotionHandler = new EmotionHandler(mContentEdit);

        // 绑定表情按钮
        mEmotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EmotionDialog(new EmotionDialog.ResultListener() {
                    @Override
                    public void onEmotionSelected(EmotionDialog dialog, int icon, String text) {
                        // The handler inserts the emotion's text together with its icon into
                        // mContentEdit.
                        mEmotionHandler.insert(text, icon);
                        dialog.dismiss();
                    }
                }).show(mFragmentManager, "emotion-dialog");
            }
        });
        // 绑定照相按钮
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setTitle("选择图片来源").setItems(new String[] { "拍照", "存储的图片" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // 拍摄照片
                                    try {
                                       // The camera writes the full picture into this file through
                                       // EXTRA_OUTPUT. onActivityResult then reads this file, not
                                       // the returned Intent.
                                       mTempPhotoFile = FileUtils.createGGSTempFile("jpg");
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
                                        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                                    } catch (ActivityNotFoundException e) {
                                        UIUtils.toast("没有找到相机");
                                    }
                                } else {
                                    // 选择照片（或其他类型多媒体）
                                    try {
                                        // Any app that can open an image document may answer. The
                                        // returned Uri is copied into a temp file in
                                        // onActivityResult.
                                        Intent intent = new Intent();
                                        intent.setType("image/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        startActivityForResult(intent, REQUEST_CODE_CHOOSE_PICTURE);
                                    } catch (ActivityNotFoundException e) {
                                        UIUtils.toast("请安装用于选取图片的应用程序 (如文件管理器)");
                                    }
                                }
                            }
                        }).show();
            }
        });
        // 绑定话筒按钮
        mMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordDialog dialog = new RecordDialog(new RecordDialog.ResultListener() {
                    @Override
                    public void onResult(int duration, File file) {
                        // 校验语音录制结果
                        if (duration < 1 || file == null || !file.canRead()) {
                            return;
                        }
                        try {
                            // The whole recording is loaded into memory and handed, with its
                            // length in seconds, to the subclass's sender.
                            byte[] fileData = FileUtils.readFully(file);
                            sendVoiceMessage(fileData, duration);
                        } catch (Exception e) {
                            DebugUtils.e(e);
                            UIUtils.toast("发送语音消息出错");
                        }
                    }
                });
                dialog.show(mFragmentManager, "record-dialog");
            }
        });
        // 绑定回车按钮
        mEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mContentEdit.getText().toString();
                // 如果内容为空则忽略
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // 发送消息
                sendTextMessage(content);
                // 清空输入框
                mContentEdit.setText("");
            }
        });

        // 加载聊天记录
        List<ChatMessage> messages = getChatRecords();
        // Records are appended in list order, so the first record ends up at the top.
        for (ChatMessage message : messages) {
            appendMessage(message);
        }
        
        // 加入实时聊天监听器
        mChatMessageListener = new ChatConn.ChatMessageListener() {
            @Override
            public void onMessageHappened(final ChatMessage message) {
                // acceptMessage runs on whatever thread ChatConn calls from. Only the view change
                // is posted through mHandler, which belongs to the thread that created the
                // activity, because views may only be touched there.
                if (acceptMessage(message)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appendMessage(message);
                        }
                    });
                }
            }
        };
        
        // Registered last, after the history rows are in place.
        mConn.addChatMessageListener(mChatMessageListener);
    }
    
    /**
     * Kept so that onDestroy can remove this same instance from the shared ChatConn.
     */
    private ChatConn.ChatMessageListener mChatMessageListener;
    
    /**
     * 判断是否应接收该消息
     * 
     * @param message
     *            接收到的聊天消息对象
     * @return 当该消息应被接受到时返回true，否则返回false
     */
    protected abstract boolean acceptMessage(ChatMessage message);
    
    /**
     * 用于发送文本消息
     * 
     * @param content 消息本文内容
     */
    protected abstract void sendTextMessage(String content);
    
    /**
     * 用于发送图片消息
     * 
     * @param imageData 图片数据
     */
    protected abstract void sendImageMessage(byte[] imageData);
    
    /**
     * 用于发送语音消息
     * 
     * @param voiceData 语音本身的数据
     * @param duration 语音的时长（秒）
     */
    protected abstract void sendVoiceMessage(byte[] voiceData, int duration);
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugUtils.activityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            File messageDataFile = null;
            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // For a camera result the picture is in the file passed as EXTRA_OUTPUT, not in
                // the returned Intent.
                messageDataFile = mTempPhotoFile;
            } else if (requestCode == REQUEST_CODE_CHOOSE_PICTURE) {
                Uri imageUri = data.getData();
                if (imageUri == null) {
                    return;
                }
                try {
                    Context context = getContext();
                    ContentResolver contentResolver = context.getContentResolver();
                    // The picked content is copied into a local temp file, so it can be checked
                    // and downsized the same way as a camera photo.
                    InputStream in = contentResolver.openInputStream(imageUri);
                    File tempPictureFile = FileUtils.createGGSTempFile("jpg");
                    FileUtils.write(in, tempPictureFile);
                    messageDataFile = tempPictureFile;
                } catch (Exception e) {
                    UIUtils.toast("读取图片出错");
                }
            }
            // Covers both sources: a null file (the copy failed or no photo was pending) or an
            // unreadable one stops here with a toast.
            if (messageDataFile == null || !messageDataFile.canRead()) {
                UIUtils.toast("读取图片出错");
                return;
            }
            DebugUtils.e("about to send image message: " + messageDataFile);
            // The image is shrunk within 800 by 800 before the confirm dialog opens, so the user
            // confirms the very file that will be read and sent.
            try {
                // 对要发送的图片进行缩小
                File sendImageFile = UIUtils.downsizeImage(800, 800, messageDataFile);
                // 弹出确认窗口
                new ConfirmDialog("是否发送所选图片？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The file is read only after the user confirms, and a failure here is
                            // reported apart from downsizing errors.
                            sendImageMessage(FileUtils.readFully(sendImageFile));
                        } catch (Exception e) {
                            DebugUtils.e(e);
                            UIUtils.toast("发送图片消息出错");
                        }
                    }
                }, null).show(mFragmentManager, "confirm-dialog");
            } catch (Exception e) {
                DebugUtils.e(e);
                UIUtils.toast("发送图片消息出错");
            }
        }
    }
    
    /**
     * 配置Action bar
     * 
     * @param actionBar
     *            Action bar 的用户接口
     */
    protected abstract void onConfigureActionBar(ActionBar actionBar);
    
    /**
     * 解析传递参数
     * 
     * @param extras 用户传递的附加参数
     */
    protected abstract void onParseExtras(Bundle extras);
    
    /**
     * 获取聊天记录，用于初始化聊天窗口
     * 
     * @return 一个List对象，包含所有聊天记录
     */
    protected abstract List<ChatMessage> getChatRecords();
    
    /**
     * Builds one row for a message and adds it to the upper or main list. NONE-type messages
     * produce no row. Rows are inflated without a parent and never recycled, so each list grows by
     * one view per message until clearList.
     */
    private void appendMessage(final ChatMessage message) {
        final ChatMessageType msgType = message.getType();
        if (msgType == ChatMessageType.NONE) {
            return;
        }
        // A message is shown on the self side only when its sender id equals the logged-in user's
        // personal id.
        boolean self = message.getFromUserId().equals(mCurrentUser.getPersonalID());
        View itemView;
        if (self) {
            itemView = mInflater.inflate(R.layout.item_chat_record_self, null);
        } else {
            itemView = mInflater.inflate(R.layout.item_chat_record_other, null);
        }
        
        TextView dateTimeText = (TextView) itemView.findViewById(R.id.dateTimeText);
        TextView userNameText = (TextView) itemView.findViewById(R.id.userNameText);
        ImageView avatarIcon = (ImageView) itemView.findViewById(R.id.avatarIcon);
        // 根据消息类型显示或隐藏消息内容
        final View contentContainer = itemView.findViewById(R.id.contentContainer);
        dateTimeText.setText(formatDateTime(message.getTimeSend()));
        userNameText.setText(message.getFromUserName());
        mImageLoader.displayImage(message.getFromUserFace(), avatarIcon);
        // 如果是文本消息
        if (msgType == ChatMessageType.TEXT) {
            TextView contentText = (TextView) itemView.findViewById(R.id.contentText);
            contentText.setText(EmotionHandler.parse(contentText, message.getContent()));
            contentText.setVisibility(View.VISIBLE);
        } else if (msgType == ChatMessageType.IMAGE) {
            // 如果是图片消息
            ImageView contentImage = (ImageView)itemView.findViewById(R.id.contentImage);
            // Image and voice messages both refer to a file named by getFileName inside the chat
            // data directory. The row only displays what is already stored there.
            final Uri imageUri = Uri.fromFile(new File(FileUtils.getChatDataDir(), message.getFileName()));
            mImageLoader.displayImage(imageUri.toString(), contentImage);
            contentImage.setVisibility(View.VISIBLE);
            
            // Tapping an image row opens the same local file in a full-size dialog.
            contentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImageDialog(imageUri.toString()).show(mFragmentManager, "image-dialog");
                }
            });
        } else if (msgType == ChatMessageType.VOICE) {
            // 如果是语音消息
            // 语音消息是点击方框后开始播放语音
            ImageView voiceIcon = (ImageView)itemView.findViewById(R.id.contentVoiceIcon);
            voiceIcon.setVisibility(View.VISIBLE);
            TextView voiceDurationText = (TextView)itemView.findViewById(R.id.voiceDurationText);
            // Shows the length followed by a double-prime mark; a value of 5 shows as 5″.
            voiceDurationText.setText(message.getTimeLen() + "″");
            voiceDurationText.setVisibility(View.VISIBLE);
            // The container's selected state marks the row whose voice is playing. Tapping that
            // row again stops playback. Tapping another row unmarks the old one and restarts the
            // single player on the new file.
            contentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 检查语音是否已选中，如果选中则说明正在播放该语音
                    if (v.isSelected()) {
                        v.setSelected(false);
                        mMessagePlayer.reset();
                        return;
                    }
                    // 尝试播放语音
                    try {
                        if (mPlayingVoiceView != null) {
                            mPlayingVoiceView.setSelected(false);
                        }
                        // A player still playing another row is put back to idle first.
                        mMessagePlayer.reset();
                        mPlayingVoiceView = v;
                        v.setSelected(true);
                        // Set on every tap, so completion unmarks the row that started this
                        // playback.
                        mMessagePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mMessagePlayer.reset();
                                v.setSelected(false);
                            }
                        });
                        File voiceFile = new File(FileUtils.getChatDataDir(), message.getFileName());
                        mMessagePlayer.setDataSource(voiceFile.getAbsolutePath());
                        // prepare is synchronous, so the file is loaded on the main thread before
                        // start.
                        mMessagePlayer.prepare();
                        mMessagePlayer.start();
                    } catch (Exception e) {
                        UIUtils.toast("播放录音时出错");
                        v.setSelected(false);
                        mMessagePlayer.reset();
                    }
                }
            });
        }

        // With the default isUpperMessage, every row goes to the main list.
        if (isUpperMessage(message)) {
            mUpperList.addView(itemView);
        } else {
            mList.addView(itemView);
        }
        // Scrolling waits 100 ms so the new row has been laid out before fullScroll. Both lists
        // scroll to the bottom, whichever one grew.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUpperListScroll.fullScroll(ScrollView.FOCUS_DOWN);
                mListScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }
    
    private String formatDateTime(Date date) {
        // Formats the send time with the project's pretty format, down to seconds.
        return DateUtils.PrettyDateFormat.TO_SECOND.format(date);
    }

    /**
     * 清空聊天记录显示
     */
    protected void clearList() {
        // Only the views are removed. The live listener stays registered, so later messages keep
        // being appended.
        mUpperList.removeAllViews();
        mList.removeAllViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a photo target exists. onCreate reads it back under the same key.
        if (mTempPhotoFile != null) {
            outState.putString(STATE_TEMP_PHOTO_PATH, mTempPhotoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the shared ChatConn from posting rows into a destroyed activity.
        // release frees the player, which must not be used afterwards.
        mConn.removeChatMessageListener(mChatMessageListener);
        mMessagePlayer.release();
        super.onDestroy();
    }
}
