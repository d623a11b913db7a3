/*
 * Lets a user compose and publish a piece of work with text, emotions, up to nine pictures and one
 * voice recording. Choosing a class loads that class's subjects into the subject spinner. Pictures
 * come from the camera or a content picker, are kept as files and are shown in a grid adapter, and
 * the recorder dialog supplies the voice file. Pressing publish checks the form and runs
 * SubmitTask. The task uploads each picture and the voice through one SOAP upload operation, calls
 * the add-work operation with the returned addresses, and closes the screen on success.
 */
package cn.alrino.ggs.work.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.model.Subject;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.dialog.EmotionDialog;
import cn.alrino.ggs.util.Base64;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.GridPicAdapter;
import cn.alrino.ggs.work.ClassEntry;
import cn.alrino.ggs.work.SubjectEntry;
import cn.alrino.ggs.work.dialog.RecordDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布作业的界面
 */
public class PostWorkActivity extends BaseActivity {
	/**
	 * These request codes let onActivityResult tell a camera result from a picker result; both
	 * paths end by adding a file to the picture grid.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_CHOOSE_PICTURE = 2;

	/**
	 * Passed to the grid adapter as its capacity, and quoted in the message shown when the grid is
	 * full.
	 */
	private static final int MAX_GRID_COUNT = 9;
	/**
	 * 科目加载项
	 */
	private Spinner mSubjectSpinner;
	/**
	 * 前置班级加载项
	 */
	private Spinner mClassSpinner;
	/**
	 * 作业文本内容
	 */
	private EditText mWorkContentEdit;
	/**
	 * 表情按钮
	 */
	private ImageView mEmotionButton;
	/**
	 * 照相按钮
	 */
	private ImageView mCameraButton;
	/**
	 * 录音按钮
	 */
	private ImageView mMicButton;
	/**
	 * 录音试听控件组
	 */
	private View mVoiceContainer;
	/**
	 * 录音试听时播放录音的按钮
	 */
	private ImageView mPlayVoiceButton;
	/**
	 * 录音时长文本
	 */
	private TextView mDurationText;
	/**
	 * 删除录音按钮
	 */
	private ImageView mCancelVoiceButton;
	/**
	 * 添加的图片预览GridView
	 */
	private GridView mPicGridView;
	/**
	 * 选择图片预览的适配器
	 */
	private GridPicAdapter mGridPicAdapter;

	/**
	 * 表情处理类，封装表情在作业文本框中的插入
	 */
	private EmotionHandler mEmotionHandler;

	/**
	 * 拍照时保存照片的临时文件
	 */
	private File mTempPhotoFile;

	/**
	 * 录音文件
	 */
	private File mVoiceFile;

	/**
	 * 播放器
	 */
	private MediaPlayer mPlayer = new MediaPlayer();

	/**
	 * 科目加载适配器，记录科目用户加载后显示到UI
	 * 在提交发布作业时，需要向服务器提交当前选中项
	 * 的科目ID
	 */
	private ArrayAdapter<SubjectEntry> mSubjectAdapter;

	/**
	 * 提交作业任务，用于与上传作业与图片等
	 */
	private SubmitTask mSubmitTask;

	/**
	 * Views must be found before listeners are attached, so initViews runs before setListeners.
	 * The temp photo path is restored because the activity may be recreated while the camera app
	 * is in front, and onActivityResult then needs that path to find the captured photo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		setListeners();
		if(savedInstanceState != null && savedInstanceState.getString("tempPhotoFile") != null) {
			mTempPhotoFile = new File(savedInstanceState.getString("tempPhotoFile"));
		}
	}

	/**
	 * Stores the pending camera output path so that a recreated activity can still read the photo;
	 * nothing is stored when no photo was requested.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mTempPhotoFile != null) {
			outState.putString("tempPhotoFile", mTempPhotoFile.getAbsolutePath());
		}
	}

	/**
	 * Only RESULT_OK results are handled. A camera result reuses the file that was passed as
	 * EXTRA_OUTPUT. A picker result is copied from its content URI into a new temp jpg file. In
	 * both cases the file must exist and be readable before it becomes a grid item; otherwise an
	 * error toast is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugUtils.activityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			File file = null;
			if(requestCode == REQUEST_CODE_TAKE_PHOTO) {
				file = mTempPhotoFile;
			} else if(requestCode == REQUEST_CODE_CHOOSE_PICTURE) {
				// A picker may return no URI; in that case nothing is added and no toast appears.
				Uri imageUri = data.getData();
				if(imageUri == null) {
					return ;
				}
				try {
					Context context = getContext();
					ContentResolver contentResolver = context.getContentResolver();
					InputStream in = contentResolver.openInputStream(imageUri);
					File tmpFile = FileUtils.createGGSTempFile("jpg");
					FileUtils.write(in, tmpFile);
					file = tmpFile;
				} catch(Exception e) {
					UIUtils.toast("读取图片出错");
				}
			}
			if(file == null || !file.canRead()) {
				UIUtils.toast("读取图片出错");
			} else {
				GridPicAdapter.PicItem item = new GridPicAdapter.PicItem(file);
				mGridPicAdapter.add(item);
			}
		}
	}

	/**
	 * Inflates the layout, wires the action bar, and creates the picture grid adapter and an
	 * emotion handler bound to the text field. The voice preview starts hidden and appears only
	 * once a recording is accepted.
	 */
	private void initViews() {
		setContentView(R.layout.activity_post_work);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mSubjectSpinner = (Spinner) findViewById(R.id.subjectSpinner);
		mClassSpinner = (Spinner) findViewById(R.id.classSpinner);
		mWorkContentEdit = (EditText) findViewById(R.id.workContentEdit);
		mEmotionButton = (ImageView) findViewById(R.id.emotionButton);
		mCameraButton = (ImageView) findViewById(R.id.cameraButton);
		mMicButton = (ImageView) findViewById(R.id.micButton);
		mVoiceContainer = findViewById(R.id.voiceContainer);
		mPlayVoiceButton = (ImageView) findViewById(R.id.playVoiceButton);
		mDurationText = (TextView) findViewById(R.id.durationText);
		mCancelVoiceButton = (ImageView) findViewById(R.id.cancelVoiceButton);
		mPicGridView = (GridView) findViewById(R.id.picGridView);

		mActionBar.setTitle("发布作业");
		mActionBar.setLeftActionButton(R.drawable.back, new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mActionBar.setRightTextActionButton("发布", new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing needs a loaded subject list with a selection, plus at least one of
				// text, a picture or a voice. The check counts a grid of one cell or fewer as
				// holding no pictures.
				int selectItem = mSubjectSpinner.getSelectedItemPosition();
				if(mSubjectAdapter == null || selectItem == -1) {
					UIUtils.toast("请选择科目");
				} else if(mWorkContentEdit.getText().length() == 0
						&& mGridPicAdapter.getCount() <= 1
						&& mVoiceFile == null) {
					UIUtils.toast("请填写作业内容");
				} else {
					mSubmitTask = new SubmitTask();
					exec(mSubmitTask);
				}
			}
		});
		mVoiceContainer.setVisibility(View.GONE);

		mGridPicAdapter = new GridPicAdapter(getContext(), MAX_GRID_COUNT);
		mPicGridView.setAdapter(mGridPicAdapter);

		mEmotionHandler = new EmotionHandler(mWorkContentEdit);
	}

	private void setListeners() {
		// The class list comes from ClassEntry.getAll(false, false). Each class selection starts a
		// request for that class's subjects. Its result replaces the subject adapter, so the
		// subject chosen before is lost.
		mClassSpinner.setAdapter(new ArrayAdapter<ClassEntry>(getContext(), R.layout.item_simple_spinner, ClassEntry.getAll(false, false)));
		mClassSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				Bundle args = new Bundle();
				args.putString("accesstoken", Cache.get(Key.ACCESS_TOKEN));
				args.putString("classcode", ((ClassEntry) mClassSpinner.getSelectedItem()).getID());
				exec(new GetSubjectByClassTask(args));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mPicGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Only the ADD cell reacts to taps. It opens any app that can supply an openable
				// image, and the result arrives under REQUEST_CODE_CHOOSE_PICTURE. Tapping a
				// picture cell does nothing here.
				GridPicAdapter.PicItem item = mGridPicAdapter.getItem(position);
				if(item == GridPicAdapter.PicItem.ADD) {
					try {
						Intent innerIntent = new Intent();
						innerIntent.setType("image/*");
						innerIntent.setAction(Intent.ACTION_GET_CONTENT);
						innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(innerIntent, REQUEST_CODE_CHOOSE_PICTURE);
					} catch(ActivityNotFoundException e) {
						UIUtils.toast("请安装用于选取图片的应用程序 (如文件管理器)");
					}
				}
			}
		});

		mCameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The grid is full once its last cell is a picture, not the ADD item.
				if(mGridPicAdapter.getItem(mGridPicAdapter.getCount() - 1) != GridPicAdapter.PicItem.ADD) {
					UIUtils.toast("最多可以上传" + MAX_GRID_COUNT + "张图片");
				} else {
					try {
						// A fresh temp file is created for each shot and kept in mTempPhotoFile,
						// which onActivityResult reads once the camera returns.
						mTempPhotoFile = FileUtils.createGGSTempFile("jpg");
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
						startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
					} catch(ActivityNotFoundException e) {
						UIUtils.toast("没有找到相机");
					}
				}
			}
		});

		mEmotionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected emotion's string and key go to the handler, which inserts them into
				// the text field, and then the dialog closes.
				EmotionDialog dialog = new EmotionDialog(new EmotionDialog.ResultListener() {

					@Override
					public void onEmotionSelected(EmotionDialog dialog, int key, String string) {
						mEmotionHandler.insert(string, key);
						dialog.dismiss();
					}
				});
				dialog.show(mFragmentManager, "emotion-dialog");
			}
		});

		mMicButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A recording is kept only if it lasts at least one second and its file is
				// readable. It then replaces any earlier recording, and the preview shows its
				// length, for example "5 秒".
				RecordDialog dialog = new RecordDialog(new RecordDialog.ResultListener() {

					@Override
					public void onResult(int duration, File result) {
						if(duration >= 1 && result != null && result.canRead()) {
							mDurationText.setText(duration + " 秒");
							mVoiceContainer.setVisibility(View.VISIBLE);
							mVoiceFile = result;
						}
					}
				});
				dialog.show(mFragmentManager, "record-dialog");
			}
		});

		mPlayVoiceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's selected state doubles as the playing flag, so a tap on a selected
				// button stops playback. reset returns the player to its idle state, so
				// setDataSource can be called again on the next tap.
				if(mPlayVoiceButton.isSelected()) {
					mPlayVoiceButton.setSelected(false);
					mPlayer.reset();
				} else {
					try {
						mPlayVoiceButton.setSelected(true);
						// The completion listener resets the player and the button when playback
						// ends on its own. Any failure during setup also resets both, so the next
						// tap starts from idle.
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mPlayer.reset();
								mPlayVoiceButton.setSelected(false);
								UIUtils.toast("播放结束");
							}
						});
						mPlayer.setDataSource(mVoiceFile.getAbsolutePath());
						mPlayer.prepare();
						mPlayer.start();
						UIUtils.toast("开始播放");
					} catch(Exception e) {
						UIUtils.toast("播放录音时出错");
						mPlayVoiceButton.setSelected(false);
						mPlayer.reset();
					}
				}
			}
		});

		mCancelVoiceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing mVoiceFile hides the preview and makes SubmitTask send an empty
				// workVoices.
				mVoiceFile = null;
				mVoiceContainer.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The player holds native resources, so it is released when the activity is destroyed.
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Every close reports RESULT_OK to the caller, including the back button and the close
		// after a successful post.
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * 提交作业任务，由于提交作业时，需要上传文件
	 * 因此采用此任务来完成几项动作
	 *
	 */
	class SubmitTask extends BaseTask {

		/**
		 * Shows a cancelable loading dialog. Cancelling it cancels this task with interruption;
		 * the background steps check for this between uploads, and an interrupted request turns
		 * into a null result.
		 */
		@Override
		protected void onPreExecute() {
			setLoading(true, "正在发布…", new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Upload addresses are collected in grid order and joined with commas into workPics.
			// For example, two pictures give "url1,url2".
			List<String> imageUrls = new ArrayList<String>();
			// Every grid item is offered for upload, and items whose write returns false are
			// skipped. A failed read aborts the whole post. A failed upload is logged and also
			// aborts the whole post.
			int count = mGridPicAdapter.getCount();
			for(int i = 0; i < count; ++i) {
				GridPicAdapter.PicItem item = mGridPicAdapter.getItem(i);
				// Each item writes its image bytes into memory, and those bytes are uploaded with
				// the jpg extension.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				boolean success = false;
				try {
					success = item.write(stream);
					stream.close();
				} catch (Exception e) {
					return null;
				}

				if(success) {
					try {
						String result = uploadFile(stream.toByteArray(), "jpg");
						imageUrls.add(result);
					} catch (InterruptedException e) {
						return null;
					} catch (Exception e) {
						DebugUtils.e(e);
						return null;
					}

					if(isCancelled()) {
						return null;
					}
				}
			}

			// Parameters are gathered in a Bundle and then copied one by one onto the SOAP
			// operation, so the Bundle keys serve as the request's parameter names.
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Key.ACCESS_TOKEN));
			args.putInt("subjectID", ((SubjectEntry) mSubjectSpinner.getSelectedItem()).getID());
			args.putString("workText", mWorkContentEdit.getText().toString());
			args.putString("workPics", TextUtils.implode(",", imageUrls.toArray(new String[0]), null));

			// Without a recording, workVoices is sent empty. If the voice upload fails, the post
			// is aborted.
			if(mVoiceFile == null) {
				args.putString("workVoices", "");
			} else {
				if(isCancelled()) {
					return null;
				}

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					// The recording is read fully into memory in 512-byte chunks and uploaded with
					// the wav extension. The returned address becomes workVoices.
					InputStream in = new FileInputStream(mVoiceFile);
					byte[] buffer = new byte[512];
					int len;
					while((len = in.read(buffer)) != -1) {
						stream.write(buffer, 0, len);
					}
					in.close();
					String result = uploadFile(stream.toByteArray(), "wav");

					args.putString("workVoices", result);
				} catch(InterruptedException e) {
					return null;
				} catch(Exception e) {
					DebugUtils.e(e);
					return null;
				}
			}

			// Checked once more before the add-work request, so a cancel during the voice upload
			// stops the post.
			if(isCancelled()) {
				return null;
			}

			args.putString("classID", ((ClassEntry) mClassSpinner.getSelectedItem()).getID());

			SoapOperation operation = new WSDLs.Work.AddWork();
			for(String key : args.keySet()) {
				operation.setParam(key, args.get(key));
			}

			String resultString = null;
			try {
				// The reply must parse as JSON. Any failure or interruption yields null, which
				// onPostExecute reports as a failed post.
				resultString = operation.invoke(Config.DEFAULT_REQUEST_TIME_OUT_SECONDS, TimeUnit.SECONDS);
				return new JSONObject(resultString);
			} catch(InterruptedException e) {
				return null;
			} catch (Exception e) {
				DebugUtils.e(e);
			}
			return null;
		}

		/**
		 * 上传文件，文件以Base64编码，返回服务器上的文件地址
		 */
		private String uploadFile(byte[] bytes, String ext) throws IOException, InterruptedException, TimeoutException {
			// Sends the bytes as Base64 text under a file name made of the current time in
			// milliseconds, a dot and the extension. The upload timeout is ten times the default.
			// The reply is wrapped in a TipsModel, and its raw "Obj" string is returned as the
			// file's server address. A JSON error is rethrown as an IOException with the cause
			// attached, so callers see only the declared exception types.
			String base64Bytes = Base64.encodeToString(bytes, 0);
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Key.ACCESS_TOKEN));
			args.putString("bytes", base64Bytes);
			args.putString("fileName", System.currentTimeMillis() + "." + ext);
			args.putInt("UploadType", 0);

			SoapOperation operation = new WSDLs.GGSFilesUpload.GetFile();
			for(String key : args.keySet()) {
				operation.setParam(key, args.get(key));
			}
			//上传文件的超时设为默认值的10倍
			String invokeResult = operation.invoke(Config.DEFAULT_REQUEST_TIME_OUT_SECONDS * 10, TimeUnit.SECONDS);
			DebugUtils.e(invokeResult);
			try {
				JSONObject result = new JSONObject(invokeResult);
				TipsModel model = new TipsModel(result);
				String url = model.getRaw().getString("Obj");
				return url;
			} catch (JSONException e) {
				IOException ioException = new IOException();
				ioException.initCause(e);
				throw ioException;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The loading dialog is closed first, whatever the outcome. A null result means an
			// upload or request failed or was cancelled. Otherwise the server's flag decides
			// between showing its message and closing the screen.
			setLoading(false, null, null);
			if(result == null) {
				UIUtils.toast("发布失败");
			} else {
				TipsModel model = new TipsModel(result);
				if(!model.getBoo()) {
					UIUtils.toast(model.getMess());
				} else {
					UIUtils.toast("发布成功");
					finish();
				}
			}
		}
	}

	/**
	 * 根据班级获得科目的任务
	 *
	 */
	class GetSubjectByClassTask extends SoapTask {

		/**
		 * Requests the subjects of the class named in the arguments, which carry the accesstoken
		 * and classcode keys.
		 */
		public GetSubjectByClassTask(Bundle arguments) {
			super(WSDLs.BaseData.GetSubjectByClass.class, arguments, true);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// Each reply builds a new adapter and stores it in mSubjectAdapter; the publish check
			// relies on that field to know subjects are loaded.
			Subject[] models = modelResult.getArray(Subject.class);
			mSubjectSpinner.setAdapter(mSubjectAdapter = new ArrayAdapter<SubjectEntry>(getContext(), R.layout.item_simple_spinner, SubjectEntry.of(models)));
		}
	}
}
