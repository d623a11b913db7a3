/*
 * Shows the teachers of one class in a list. The class comes from a JSON string in the hosting
 * activity's "data" intent extra. The access token and class code are sent to the ClassTeachers
 * endpoint. When the reply arrives, the list is given an adapter over the returned JSON array. The
 * layout is returned at once and the list fills in later.
 */
package cn.alrino.ggs.news.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.news.adapter.TeacherListAdapter;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Final so the completion callback can find the list inside this same view after
		// onCreateView has returned.
		final View teacherLayout = inflater.inflate(R.layout.fragment_class_teacher_list, container, false);
		final Activity parentView = this.getActivity();
		final String data = parentView.getIntent().getStringExtra("data");
		try {
			// A malformed extra throws here and is logged by the outer catch, so no request is
			// sent and an empty list is shown.
			PersonalClass personalClass = new PersonalClass(new JSONObject(data));
			Map<String, String> params = new HashMap<String, String>();
			params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			params.put("classcode", personalClass.getClassID());
			// The Handler is created on the thread that runs onCreateView, which is the UI thread.
			HttpUtils.getState(new Handler(), Config.API_URL + "OpenApiClass/ClassTeachers",
					params, new IDataListener() {

						@Override
						public void onCompleted(String result) {
							try {
								// The reply must be a top-level JSON array. Anything else is
								// logged and leaves the list without an adapter.
								JSONArray array = new JSONArray(result);
								ListView teacherList = (ListView)teacherLayout.findViewById(R.id.class_teacher_list);
								teacherList.setAdapter(new TeacherListAdapter(parentView, array));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return teacherLayout;
	}
}
