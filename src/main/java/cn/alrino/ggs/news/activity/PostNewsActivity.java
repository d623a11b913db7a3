/*
 * Lets the user compose a text post of at most 140 characters with up to nine pictures and publish
 * it. Pictures come either from the camera, which writes into a temp file whose path survives
 * state saving, or from a content picker whose stream is copied into a temp file; both paths end
 * in the grid adapter. Teachers also get a notice option: ChooseNotifyClassesDialog reports back
 * through onResult or onCancelled, which fill the class and stay-top days. Publishing runs
 * SubmitTask, which uploads each picture in turn, collects the returned URLs, then calls the
 * teacher or parent SOAP operation; any failure yields null and a failure toast.
 */
package cn.alrino.ggs.news.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapOperation;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.dialog.ChooseNotifyClassesDialog;
import cn.alrino.ggs.news.dialog.EmotionDialog;
import cn.alrino.ggs.util.Base64;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.GridPicAdapter;
import cn.alrino.ggs.work.ClassEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布信息Activity
 *
 */
public class PostNewsActivity extends BaseActivity implements ChooseNotifyClassesDialog.ResultListener {

	private static final int MAX_GRID_COUNT = 9;
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_CHOOSE_PICTURE = 2;

	private ClassEntry mNotifyClasses;
	private int mStayTopDays;

	private EmotionHandler mEmotionHandler;
	private EditText mNewsContentEdit;
	private GridView mPicGridView;
	private ImageView mCameraButton;
	private ImageView mEmotionButton;
	private CheckBox mAsNoticeCheckBox;
	View mAsNoticeContainer;
	private TextView mAsNoticeResultText;
	private SubmitTask mSubmitTask;
	private File mTempPhotoFile;
	private GridPicAdapter mGridPicAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before initViews so that a camera result arriving after the activity was
		// recreated can still find the photo file.
		if (savedInstanceState != null) {
			String tempPhotoPath = savedInstanceState.getString("tempPhotoFile");
			if (tempPhotoPath != null) mTempPhotoFile = new File(tempPhotoPath);
		}
		initViews();
		setListeners();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera writes to the path passed in EXTRA_OUTPUT, so that path must outlive this
		// instance in case the activity is destroyed while the camera runs.
		if (mTempPhotoFile != null) outState.putString("tempPhotoFile", mTempPhotoFile.getPath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugUtils.activityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored without a message.
		if (resultCode == RESULT_OK) {
			File file = null;
			if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
				// With EXTRA_OUTPUT the camera returns the image in the file created before
				// launch, not in the intent; a null field here leads to the error toast below.
				file = mTempPhotoFile;
			} else if (requestCode == REQUEST_CODE_CHOOSE_PICTURE) {
				Uri uri = data.getData();
				// A picker result without a URI is dropped silently.
				if (uri == null) return;
				try {
					Context context = getContext();
					ContentResolver cr = context.getContentResolver();
					InputStream inputStream = cr.openInputStream(uri);
					// Copying into a local temp file lets the adapter hold a plain readable File
					// rather than a content URI.
					File tempFile = FileUtils.createGGSTempFile("jpg");
					FileUtils.write(inputStream, tempFile);
					file = tempFile;
				} catch (Exception e) {
					UIUtils.toast("读取图片出错");
				}
			}
			// Both sources meet here, and only a non-null readable file is added to the grid.
			if (file != null && file.canRead()) {
				GridPicAdapter.PicItem picItem = new GridPicAdapter.PicItem(file);
				mGridPicAdapter.add(picItem);
			} else {
				UIUtils.toast("读取图片出错");
			}
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_post_news);

		// mActionBar is not declared in this class, so it comes from BaseActivity.
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mActionBar.setTitle("发布消息");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PostNewsActivity.this.finish();
			}
		});
		mActionBar.setRightTextActionButton("发布", new View.OnClickListener() {
			@Override public void onClick(View v) {
				// An empty text blocks publishing even when pictures are attached.
				if (mNewsContentEdit.getText().length() == 0) {
					UIUtils.toast("请填写内容");
				} else {
					mSubmitTask = new SubmitTask();
					exec(mSubmitTask);
				}
			}
		});

		mNewsContentEdit = (EditText) findViewById(R.id.newsContentEdit);
		mEmotionButton = (ImageView) findViewById(R.id.emotionButton);
		mCameraButton = (ImageView) findViewById(R.id.cameraButton);
		mAsNoticeContainer = findViewById(R.id.asNoticeContainer);
		mAsNoticeCheckBox = (CheckBox) findViewById(R.id.asNoticeCheckbox);
		mAsNoticeResultText = (TextView) findViewById(R.id.asNoticeResultText);
		mPicGridView = (GridView) findViewById(R.id.picGridView);
		// The adapter is capped at MAX_GRID_COUNT, so at most nine pictures can be held.
		mGridPicAdapter = new GridPicAdapter(getContext(), MAX_GRID_COUNT);
		mPicGridView.setAdapter(mGridPicAdapter);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mNewsContentEdit.setText(bundle.getString("newsContent"));
		}

		// Emotion codes chosen in the dialog are inserted into this edit box through the handler,
		// so they count toward the 140-character limit.
		mEmotionHandler = new EmotionHandler(mNewsContentEdit);

		/**
		 * 限制包括表情总字数140：目前在这个地方已经做到了限制
		 */
		mNewsContentEdit.addTextChangedListener(new TextWatcher() {
			/**文本被改变时调用*/
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				if (s.length() > 140) {
					UIUtils.toast("内容不能超过140个字符！");
				}
			}

			/**文本被改变之前调用*/
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

				if (s.length() > 140) {
					UIUtils.toast("内容不能超过140个字符！");
				}
			}

			/**文本被改变之后调用，超过140个字符时截断*/
			public void afterTextChanged(Editable s) {

				if (s.length() > 140) {
					UIUtils.toast("内容不能超过140个字符！");
					// Keeps only the first 140 characters, so pasting 150 leaves characters 0 to
					// 139. The setText call fires the watcher again, but at length 140 no branch
					// triggers, so this does not repeat.
					String str = mNewsContentEdit.getText().toString().substring(0, 140);
					mNewsContentEdit.setText(str);
				}
			}
		});
	}

	private void setListeners() {
		mPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridPicAdapter.PicItem item = mGridPicAdapter.getItem(position);
				// Only the ADD tile opens the picker; tapping a picture does nothing.
				if (item == GridPicAdapter.PicItem.ADD) {
					try {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						// The openable category asks for content that openInputStream can read in
						// onActivityResult.
						startActivityForResult(intent, REQUEST_CODE_CHOOSE_PICTURE);
					} catch (ActivityNotFoundException e) {
						UIUtils.toast("请安装用于选取图片的应用程序 (如文件管理器)");
					}
				}
			}
		});
		// The camera path checks the last grid item, unlike the picker, which is reachable only
		// through the ADD tile itself.
		mCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Nine pictures push the ADD item out of the grid.
				if (mGridPicAdapter.getItem(mGridPicAdapter.getCount() - 1) != GridPicAdapter.PicItem.ADD) {
					UIUtils.toast("最多可以上传9张图片");
				} else {
					try {
						// The file is created before launch, and onActivityResult reads this same
						// field back when the camera returns.
						mTempPhotoFile = FileUtils.createGGSTempFile("jpg");
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
						startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
					} catch (ActivityNotFoundException e) {
						UIUtils.toast("没有找到相机");
					}
				}
			}
		});

		mEmotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmotionDialog dialog = new EmotionDialog(new EmotionDialog.ResultListener() {
					@Override
					public void onEmotionSelected(EmotionDialog dialog, int index, String content) {
						// index and content come straight from the dialog; the dialog is closed
						// after one insertion.
						mEmotionHandler.insert(content, index);
						dialog.dismiss();
					}
				});
				dialog.show(mFragmentManager, "emotion-dialog");
			}
		});

		LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
		PersonalModel personalModel = loginModel.getPersonalModel();
		// Only teachers get the notice option; for everyone else the whole row is hidden.
		if (personalModel.isTeacher()) {
			mAsNoticeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping anywhere on the row toggles the box, which then runs the checked
					// listener below.
					mAsNoticeCheckBox.toggle();
				}
			});
			mAsNoticeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// The box stays checked while the dialog is open; the choice comes back
						// through onResult, or through onCancelled, which unchecks it.
						ChooseNotifyClassesDialog dialog = new ChooseNotifyClassesDialog();
						dialog.show(mFragmentManager, "dialog");
					} else {
						renderAsNoticeResult();
					}
				}
			});
		} else {
			findViewById(R.id.asNoticeContainer).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResult(ClassEntry classEntry, int stayTopDays) {
		// The stored class and days are read by renderAsNoticeResult and later by SubmitTask. For
		// example, a class named A with 3 days shows "发布到A, 置顶3天".
		mNotifyClasses = classEntry;
		mStayTopDays = stayTopDays;
		renderAsNoticeResult();
	}

	@Override
	public void onCancelled() {
		// Unchecking also fires the checked listener's else branch, which hides the result text as
		// well.
		mAsNoticeCheckBox.setChecked(false);
		renderAsNoticeResult();
	}

	private void renderAsNoticeResult() {
		if (mAsNoticeCheckBox.isChecked()) {
			// Reads mNotifyClasses whenever the box is checked, so it relies on onResult having
			// run first.
			mAsNoticeResultText.setText(String.format("发布到%s, 置顶%d天", mNotifyClasses.getName(), mStayTopDays));
			mAsNoticeResultText.setVisibility(View.VISIBLE);
		} else {
			mAsNoticeResultText.setVisibility(View.GONE);
		}
	}

	@Override public void finish() {
		// Every exit sets RESULT_OK, both the back button and the finish after a successful post.
		setResult(RESULT_OK);
		super.finish();
	}

	class SubmitTask extends BaseTask {

		@Override protected void onPreExecute() {
			// Cancelling the loading dialog cancels the task with interruption, which the upload
			// and invoke handlers treat as a plain abort.
			PostNewsActivity.this.setLoading(true, "正在发布…", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			List<String> imageUrlList = new ArrayList<String>();
			int count = mGridPicAdapter.getCount();
			// Items run in grid order, so the URL list keeps the order in which the pictures were
			// shown.
			for (int i = 0; i < count; ++i) {
				GridPicAdapter.PicItem picItem = mGridPicAdapter.getItem(i);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				boolean succ;
				try {
					succ = picItem.write(out);
					out.close();
				} catch (Exception e) {
					// A picture that cannot be written aborts the whole post rather than skipping
					// that picture.
					return null;
				}
				// Items whose write reports false are skipped without an upload.
				if (succ) {
					try {
						String imageUrl = uploadFile(out.toByteArray(), "jpg");
						imageUrlList.add(imageUrl);
					} catch (InterruptedException e) {
						return null;
					} catch (Exception e) {
						// Any other upload failure is logged and aborts the whole post.
						DebugUtils.e(e);
						return null;
					}
					// Checked after each upload so that a cancel stops before the next picture is
					// sent.
					if (isCancelled()) return null;
				}
			}

			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("dynamicText", mNewsContentEdit.getText().toString());

			LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
			PersonalModel pm = loginModel.getPersonalModel();
			if (pm.isTeacher()) {
				// The uploaded URLs go to the server as one comma-separated string.
				args.putString("dynamicPic", TextUtils.implode(",", imageUrlList.toArray(new String[0]), null));
				args.putBoolean("isClassNotice", mAsNoticeCheckBox.isChecked());
				if (mNotifyClasses == null) {
					// With no class chosen, classID is empty and topdays stays at its default of
					// 0.
					args.putString("classID", "");
				} else {
					args.putString("classID", mNotifyClasses.getID());
				}
				args.putInt("topdays", mStayTopDays);
			} else {
				// Parents send an empty isGrowMoment in place of the teacher-only notice fields.
				args.putString("isGrowMoment", "");
				args.putString("dynamicPic", TextUtils.implode(",", imageUrlList.toArray(new String[0]), null));
			}

			if (isCancelled()) return null;

			SoapOperation operation;
			if (pm.isTeacher()) {
				operation = new WSDLs.DynamicPersonal.AddDynamicPersonalByTeacher();
			} else {
				operation = new WSDLs.DynamicPersonal.AddDynamicPersonalByParent();
			}
			// Every Bundle entry becomes a SOAP parameter under the same key, so the keys above
			// must match the operation's parameter names.
			for (String key : args.keySet()) {
				operation.setParam(key, args.get(key));
			}
			try {
				String json = operation.invoke(Config.DEFAULT_REQUEST_TIME_OUT_SECONDS, TimeUnit.SECONDS);
				return new JSONObject(json);
			} catch (InterruptedException e) {
			} catch (Exception e) {
				// An interrupt from cancel(true) falls through silently; other errors are logged.
				// Both end in null.
				DebugUtils.e(e);
			}
			return null;
		}

		private String uploadFile(byte[] bytes, String ext) throws IOException, InterruptedException, TimeoutException {
			// The picture bytes travel inside the SOAP request as a Base64 string.
			String base64 = Base64.encodeToString(bytes, 0);
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putString("bytes", base64);
			// The file name is the current time in milliseconds plus the extension, for example
			// "<millis>.jpg".
			args.putString("fileName", System.currentTimeMillis() + "." + ext);
			args.putInt("UploadType", 0);
			SoapOperation operation = new WSDLs.GGSFilesUpload.GetFile();
			for (String key : args.keySet()) {
				operation.setParam(key, args.get(key));
			}
			try {
				// Uploads get ten times the default timeout because the Base64 payload can be
				// large.
				String json = operation.invoke(Config.DEFAULT_REQUEST_TIME_OUT_SECONDS * 10, TimeUnit.SECONDS);
				JSONObject jsonObject = new JSONObject(json);
				TipsModel tipsModel = new TipsModel(jsonObject);
				// The uploaded file's URL is read from the "Obj" key of the raw response.
				String url = tipsModel.getRaw().getString("Obj");
				return url;
			} catch (JSONException e) {
				// JSON errors are wrapped in IOException so that callers see only the declared
				// exception types.
				IOException exception = new IOException();
				exception.initCause(e);
				throw exception;
			}
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// The loading dialog is closed before any toast, on success and on failure alike.
			PostNewsActivity.this.setLoading(false, null, null);
			if (jsonObject == null) {
				UIUtils.toast("发布失败");
				return;
			}
			TipsModel model = new TipsModel(jsonObject);
			// The server's flag decides the outcome; on failure its message is shown and the
			// screen stays open for another try.
			if (model.getBoo()) {
				UIUtils.toast("发布成功");
				PostNewsActivity.this.finish();
			} else {
				UIUtils.toast(model.getMess());
			}
		}
	}

}
