/*
 * List adapter over a JSONArray of student objects. It inflates list_student_item rows and, for
 * each position, loads the object's "face" URL into the image through the shared ImageLoader and
 * puts "realname" into the name text. Row subviews are cached as tags keyed by their ids, so
 * recycled rows skip the lookups.
 */
package cn.alrino.ggs.news.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.alrino.ggs.R;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are inflated with a null parent, which this annotation keeps lint from flagging.
 */
@SuppressLint("InflateParams")
public class StudentListAdapter extends BaseAdapter {

	public Activity parentView;
	public JSONArray array;
	/**
	 * The process-wide ImageLoader singleton handles async loading and caching of avatars.
	 */
	public ImageLoader mImageLoader = ImageLoader.getInstance();

	public StudentListAdapter(Activity parentView, JSONArray array) {
		super();
		this.parentView = parentView;
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range or failing index returns null. getView's cast and getString then fail
		// inside its try block, so the error is only printed and the row keeps its old content.
		Object object = null;
		
		try {
			object = array.get(position);
		} catch (JSONException e) {
		}
		
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SmartImageView studentIcon = null;
		TextView studentName = null;
		
		if (convertView == null) {
			convertView = parentView.getLayoutInflater().inflate(R.layout.list_student_item, null);
			
			studentIcon =  (SmartImageView) convertView.findViewById(R.id.item_student_icon);
			studentName = (TextView) convertView.findViewById(R.id.item_student_name);
			
			convertView.setTag(R.id.item_student_icon, studentIcon);
			convertView.setTag(R.id.item_student_name, studentName);
		} else {
			studentIcon =  (SmartImageView) convertView.getTag(R.id.item_student_icon);
			studentName = (TextView) convertView.getTag(R.id.item_student_name);
		}
		JSONObject object = (JSONObject) getItem(position);
		try {
			// A missing "face" key throws before the name is set, so the name text also keeps what
			// the recycled row held.
			mImageLoader.displayImage(object.getString("face"), studentIcon);
			studentName.setText(object.getString("realname"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

}
