/*
 * Lists the students of a class. It reads the class JSON passed as the "data" intent extra and
 * posts the access token and class code to the ClassStudents endpoint. Once the JSON array reply
 * arrives, it fills the list with a StudentListAdapter. A failure in parsing the class or the
 * reply is printed and leaves the list empty. The layout is returned at once, before any reply.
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
import cn.alrino.ggs.news.adapter.StudentListAdapter;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View studentLayout = inflater.inflate(
				R.layout.fragment_class_student_list, container, false);
		final Activity parentView = getActivity();
		// 获取班级数据
		String data = parentView.getIntent().getStringExtra("data");
		try {
			PersonalClass personalClass = new PersonalClass(new JSONObject(data));

			Map<String, String> params = new HashMap<String, String>();
			params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			params.put("classcode", personalClass.getClassID());

			// The Handler is created on the thread running onCreateView; studentLayout and
			// parentView are final so the callback can reach them.
			HttpUtils.getState(new Handler(), Config.API_URL
					+ "OpenApiClass/ClassStudents", params,
					new IDataListener() {
						@Override
						public void onCompleted(String result) {
							try {
								// The reply must be a JSON array; anything else throws
								// JSONException and the list keeps no adapter.
								JSONArray array = new JSONArray(result);
								ListView studentList = (ListView) studentLayout
										.findViewById(R.id.class_student_list);
								studentList.setAdapter(new StudentListAdapter(
										parentView, array));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return studentLayout;
	}

}
