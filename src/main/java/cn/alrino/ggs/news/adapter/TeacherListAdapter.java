/*
 * Feeds a list view with teacher rows taken from a JSONArray, where each element is a JSON object.
 * Its face URL is loaded into the image view through the shared ImageLoader, its realname fills
 * the name text, and its classTeacherSubjectList entries are joined into one subject line. getView
 * reuses recycled rows by keeping the three child views as view tags keyed by their ids, so
 * findViewById runs only when a row is first inflated. The array and the hosting activity are kept
 * from construction and read on every call.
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

@SuppressLint("InflateParams")
public class TeacherListAdapter extends BaseAdapter {
    public Activity parentView;
    public JSONArray array;
    public ImageLoader mImageLoader = ImageLoader.getInstance();

    public TeacherListAdapter(Activity parentView, JSONArray array) {
        this.parentView = parentView;
        this.array = array;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the element cannot be read; getView then ends up
        // in its catch block, and the row is left as it was.
        Object obj = null;
        try {
            obj = array.get(position);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SmartImageView image;
        TextView teacherName;
        TextView subjectName;
        if (view == null) {
            view = parentView.getLayoutInflater().inflate(R.layout.list_teacher_item, null);
            image = (SmartImageView) view.findViewById(R.id.item_teacher_icon);
            teacherName = (TextView) view.findViewById(R.id.item_teacher_name);
            subjectName = (TextView) view.findViewById(R.id.item_subject_name);
            // Keying each tag by its child's id lets one row view carry all three child views
            // without a separate holder class.
            view.setTag(R.id.item_teacher_icon, image);
            view.setTag(R.id.item_teacher_name, teacherName);
            view.setTag(R.id.item_subject_name, subjectName);
        } else {
            image = (SmartImageView) view.getTag(R.id.item_teacher_icon);
            teacherName = (TextView) view.getTag(R.id.item_teacher_name);
            subjectName = (TextView) view.getTag(R.id.item_subject_name);
        }

        JSONObject item = (JSONObject) getItem(position);
        try {
            mImageLoader.displayImage(item.getString("face"), image);
            teacherName.setText(item.getString("realname"));
            JSONArray subjects = item.getJSONArray("classTeacherSubjectList");
            // Joins subject names with slashes and no trailing one: subjects A and B give A/B, a
            // single subject gives just its name, and an empty list gives an empty string.
            String subjectNames = "";
            for (int i = 0; i < subjects.length(); i++) {
                if (i != subjects.length() - 1) {
                    subjectNames += subjects.getJSONObject(i).getString("subjectname") + "/";
                } else {
                    subjectNames += subjects.getJSONObject(i).getString("subjectname");
                }
            }
            subjectName.setText(subjectNames);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

}
