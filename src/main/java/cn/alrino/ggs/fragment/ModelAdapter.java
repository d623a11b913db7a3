/*
 * Base list adapter whose rows come from an array of JSONModel items supplied by each subclass.
 * getCount and getItem read that array through getItemArray on every call, and addAll feeds new
 * items to the subclass one at a time. updateModel writes the items' raw JSON back into the shared
 * TipsModel under "Obj", so the model and the list stay in step.
 */
package cn.alrino.ggs.fragment;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.util.DateUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelAdapter<T extends JSONModel> extends BaseAdapter {

	protected BaseActivity mActivity;
	protected TipsModel mModel;
	protected LayoutInflater mInflater;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();

	public ModelAdapter(BaseActivity activity, TipsModel model) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mModel = model;
	}

	/**
	 * Backing array for the adapter; it is read again on every getCount and getItem call, so it
	 * must stay non-null.
	 */
	protected abstract T[] getItemArray();

	/**
	 * The first flag lets the subclass treat the opening item of a batch differently from the
	 * rest.
	 */
	protected abstract void add(T item, boolean first);

	/**
	 * Only element 0 gets first=true; for three items this runs add(a,true), add(b,false),
	 * add(c,false), and an empty array adds nothing.
	 */
	public void addAll(T[] items) {
		if (items.length != 0) {
			add(items[0], true);
			for (int i = 1; i < items.length; i++) {
				add(items[i], false);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void updateModel(T[] items) {
		// Collects each item's raw JSON in array order, then stores the array under "Obj" in the
		// model's raw object, replacing any earlier value; a JSONException is rethrown unchecked.
		JSONArray array = new JSONArray();

		for (JSONModel item : items) {
			array.put(item.getRaw());
		}

		JSONObject raw = mModel.getRaw();
		try {
			raw.put("Obj", array);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getCount() {
		return getItemArray().length;
	}

	@Override
	public T getItem(int position) {
		return getItemArray()[position];
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	/**
	 * Formats the time relative to now using the AGO style.
	 */
	protected String formatCreateTime(Date createTime) {
		return DateUtils.PrettyDateFormat.AGO.format(createTime);
	}

}
