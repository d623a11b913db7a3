/*
 * Shows one child's portrait, name, sex, birthday and list of classes, all read from the JSON in
 * the "data" extra, and opens an editor for whichever field is tapped. onCreate parses that JSON
 * into model and personalModel, which the list adapter, the click handlers and the "more" button
 * read later. The "more" button pairs the logged-in user's "eopenId" from the cache with the
 * child's ID to open the delete window. Editors report back through onActivityResult: codes 0 and
 * 1 pass a bitmap to cropImage, code 2 brings a new name, and code 6 brings a portrait bitmap for
 * editPortrait.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.news.service.AccountsManagerService;
import cn.alrino.ggs.news.service.ParentChildrenService;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 孩子信息
 */
@SuppressLint("InflateParams")
public class ChildInfoActivity extends BaseActivity implements View.OnClickListener {
	public ImageView childIcon;
	public TextView childName;
	public TextView childSex;
	public TextView childBirthday;
	public ListView classList;
	/**
	 * The raw child JSON is kept so the name editor can receive it as "backData".
	 */
	public String data;
	public ChildModel model;
	public PersonalModel personalModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_info);
		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("孩子信息");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChildInfoActivity.this, ParentClassActivity.class));
			}
		});
		bar.setRightIconActionButton(R.drawable.more, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The cached USER_MODEL JSON supplies the parent's "eopenId". If it cannot be
					// parsed, the delete window is not shown.
					JSONObject obj = new JSONObject(Cache.get(Cache.Key.USER_MODEL));
					String popenid = obj.getString("eopenId");
					String sopenid = personalModel.getPersonalID();
					ParentChildrenService.showDeleteWin(ChildInfoActivity.this, v, popenid, sopenid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		data = getIntent().getStringExtra("data");
		try {
			// All setup runs inside one try block that catches Exception. If the JSON fails to
			// parse, the views stay empty, no click listeners are attached and no class list
			// adapter is set.
			model = new ChildModel(new JSONObject(data));
			childIcon = (ImageView) findViewById(R.id.info_child_icon);
			personalModel = model.getPersonalModel();
			// a child without a picture (or one that can't be fetched) still gets the rest
			ImageLoaderUtils.showRound(childIcon, 10F, personalModel.getPersonalPic());
			childIcon.setOnClickListener(this);
			childName = (TextView) findViewById(R.id.info_child_name);
			childName.setText(personalModel.getPersonalName());
			childName.setOnClickListener(this);
			childSex = (TextView) findViewById(R.id.info_child_sex);
			childSex.setText(personalModel.getPersonalSex());
			childSex.setOnClickListener(this);
			childBirthday = (TextView) findViewById(R.id.info_child_birthday);
			childBirthday.setText(personalModel.getPersonalBirthday());
			childBirthday.setOnClickListener(this);
			classList = (ListView) findViewById(R.id.info_child_class);
			// The list is backed directly by the model's class array, with one row per
			// PersonalClass.
			classList.setAdapter(new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView schoolName, className;
					// Row views are reused. The two TextViews are stored as tags keyed by their
					// own view IDs, so a recycled row skips the findViewById lookups.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.item_child_class_list, null);
						schoolName = (TextView) convertView.findViewById(R.id.info_child_school_name);
						className = (TextView) convertView.findViewById(R.id.info_child_class_name);
						convertView.setTag(R.id.info_child_school_name, schoolName);
						convertView.setTag(R.id.info_child_class_name, className);
					} else {
						schoolName = (TextView) convertView.getTag(R.id.info_child_school_name);
						className = (TextView) convertView.getTag(R.id.info_child_class_name);
					}
					PersonalClass personalClass = (PersonalClass) getItem(position);
					schoolName.setText(personalClass.getSchoolName());
					// The grade name is joined to the class name in the same way as on the class
					// info screen.
					className.setText(new StringBuilder(String.valueOf(personalClass.getGradeName()))
							.append(personalClass.getClassName()).toString());
					return convertView;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					// The class array is read again on every call, so positions follow the model's
					// current array.
					return model.getClassList()[position];
				}

				@Override
				public int getCount() {
					return model.getClassList().length;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// All four field views route their taps here, and the view ID chooses the editor.
		switch (v.getId()) {
		case R.id.info_child_icon:
			AccountsManagerService.showPortraitEditWindow(this, getLayoutInflater(), childIcon);
			break;
		case R.id.info_child_name:
			Intent intent = new Intent(this, EditChildNameActivity.class);
			// The name editor receives the raw JSON, the displayed name and the child's ID.
			// Request code 2 matches case 2 in onActivityResult.
			intent.putExtra("backData", data);
			intent.putExtra("name", childName.getText().toString());
			intent.putExtra("eopenid", personalModel.getPersonalID());
			startActivityForResult(intent, 2);
			break;
		case R.id.info_child_sex:
			// The child's ID is passed so the chooser can apply the selected sex to this child.
			// The birthday chooser below works the same way.
			ParentChildrenService.showSexChose(this, childSex, true, personalModel.getPersonalID());
			break;
		case R.id.info_child_birthday:
			ParentChildrenService.showBirthdayChose(this, childBirthday, true, personalModel.getPersonalID());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap;
		switch (requestCode) {
		case 0:
			if (data != null) {
				try {
					// The bitmap is read from the "data" extra. A missing extra makes this throw,
					// and the catch below absorbs it.
					bitmap = (Bitmap) data.getExtras().get("data");
					AccountsManagerService.cropImage(this, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 1:
			if (data != null) {
				try {
					// Loads the full image that the returned content URI points to. A failed read
					// is caught and nothing is cropped.
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					AccountsManagerService.cropImage(this, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Refreshes the cached user data first, then shows the new name returned under "name". An
		// editor closed without saving (a forced logout) returns no data.
		case 2:
			if (data != null) {
				refreshUserCache();
				childName.setText(data.getExtras().getString("name"));
				UIUtils.toast("修改成功！");
			}
			break;
		case 6:
			// 修改图像返回的数据
			if (data != null) {
				// The returned bitmap is sent to editPortrait with the child's ID, along with
				// childIcon.
				bitmap = (Bitmap) data.getExtras().get("data");
				AccountsManagerService.editPortrait(this, childIcon, bitmap, personalModel.getPersonalID());
			}
			break;
		default:
			break;
		}
	}
}
