/*
 * Static helpers for changing the user's portrait. The first step is a bottom popup whose camera
 * and album choices start activities with request codes 0 and 1. cropImage saves a bitmap and
 * starts a square crop with request code 6. editPortrait shows the chosen bitmap and uploads it.
 * The calling activity's onActivityResult must pass each result to the next step. cropImage and
 * editPortrait both write user.jpg in the external storage root, and the file is deleted only
 * after the upload reply arrives.
 */
package cn.alrino.ggs.news.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AccountsManagerService {

	/**
	 * 显示修改头像窗体
	 * 
	 * @param activity
	 * @param inflater
	 * @param layout
	 */
	public static void showPortraitEditWindow(final Activity activity, LayoutInflater inflater,
			View layout) {
		// The activity layout must contain a view with id mask. It is shown behind the popup, and
		// each of the three buttons hides it again before dismissing.
		final TextView mask = (TextView) activity.findViewById(R.id.mask);
		mask.setVisibility(View.VISIBLE);
		View view = inflater.inflate(R.layout.popup_edit_protrait, null);
		// Passing true as the last argument makes the popup focusable, so it takes key and touch
		// input while open.
		final PopupWindow popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupshow);
		popupWindow.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		TextView cancelView = (TextView) view
				.findViewById(R.id.edit_protrait_canel);
		cancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mask.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});
		TextView camera = (TextView) view
				.findViewById(R.id.edit_protrait_camera);
		camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mask.setVisibility(View.GONE);
				popupWindow.dismiss();
				Intent intentCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 0 marks a camera result. The album uses 1 and the crop uses 6, and
				// onActivityResult must tell them apart.
				activity.startActivityForResult(intentCamera, 0);
			}
		});
		TextView photoalBum = (TextView) view
				.findViewById(R.id.edit_protrait_photoalbum);
		photoalBum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mask.setVisibility(View.GONE);
				popupWindow.dismiss();
				Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				intentAlbum.setType("image/*");
				activity.startActivityForResult(intentAlbum, 1);
			}
		});
	}

	/**
	 * 图片裁切
	 * 
	 * @param activity
	 * @param bitmap
	 * @throws Exception
	 */
	public static void cropImage(final Activity activity, Bitmap bitmap) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Full-quality JPEG, written to the same user.jpg that editPortrait later overwrites.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		File file = new File(Environment.getExternalStorageDirectory(), "user.jpg");
		file.createNewFile();
		FileUtils.write(baos.toByteArray(), file);
		Uri uri = Uri.fromFile(file);
		// Asks for a 1:1 crop scaled to 100 by 100. With return-data set, the cropped bitmap is
		// expected in the result intent's extras and not in a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("outputFormat", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, 6);
	}

	/**
	 * 修改头像（上传服务器）
	 * 
	 * @param activity
	 * @param portraitImageView
	 * @param photo
	 * @param openid
	 */
	public static void editPortrait(final Activity activity,
			ImageView portraitImageView, Bitmap photo, String openid) {
		// The circular preview is shown before the upload, so it stays even if the upload later
		// fails.
		portraitImageView.setImageBitmap(UIUtils.circleBitmap(activity, photo, 10));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		FileOutputStream fos = null;
		final File file = new File(Environment.getExternalStorageDirectory(), "user.jpg");
		// Write errors are logged and reported, and the upload is not attempted.
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			UIUtils.toast("更新头像失败！");
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The token and openid go in the query string. The image file is passed separately to the
		// upload helper.
		String HTTP_URL = Config.API_URL + "OpenApiPic/UpdateFacePic?accesstoken="
				+ Cache.get(Cache.Key.ACCESS_TOKEN) + "&openid="
				+ openid;
		HttpUtils.getStateByUpLoadFile(new Handler(), HTTP_URL, file,
				new IDataListener() {

					@Override
					public void onCompleted(String result) {
						try {
							JSONObject obj = new JSONObject(result);
							// getBoolean throws if "success" is missing. The catch below logs that
							// case and shows no toast.
							if (!obj.getBoolean("success")) {
								UIUtils.toast("更新头像失败！");
							} else {
								// 刷新用户缓存
								((BaseActivity)activity).refreshUserCache();
								UIUtils.toast("更新头像成功！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Deletes the temporary file after success, failure or a parse error
							// alike.
							file.delete();
						}
					}
				});
	}

	/**
	 * 显示已验证状态
	 * 
	 * @param activity
	 * @param txtVerifyPass
	 */
	public static void verifyPass(final Activity activity,
			TextView txtVerifyPass) {
		txtVerifyPass.setText("已验证");
		Drawable drawable = activity.getResources().getDrawable(R.drawable.verify);
		// setCompoundDrawablesRelative draws nothing useful without bounds, so bounds are set here
		// from the minimum width and the intrinsic height.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getIntrinsicHeight());
		// Places the icon on the start side, which is left in left-to-right layouts and right in
		// right-to-left ones.
		txtVerifyPass.setCompoundDrawablesRelative(drawable, null, null, null);
	}
}
