package cn.alrino.ggs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.model.MyProject;

import java.util.ArrayList;
import java.util.Map;

/**
 * 科目多选列表：每行一个科目名和一个复选框，勾选状态按科目ID记在 checkMap 里。
 */
public class ProjectAdp extends BaseAdapter {

	private Context mContext;
	private ArrayList<MyProject> mList;
	private Map<String, Boolean> mCheckMap;

	public ProjectAdp(Context context, ArrayList<MyProject> list,
			Map<String, Boolean> checkMap) {
		super();
		this.mContext = context;
		this.mList = list;
		this.mCheckMap = checkMap;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public MyProject getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_project, null);
		}
		TextView nameText = (TextView) convertView
				.findViewById(R.id.project_name);
		final CheckBox checkBox = (CheckBox) convertView
				.findViewById(R.id.project_check);
		final MyProject project = getItem(position);

		nameText.setText(project.getSubjectName());
		// 复用的行先去掉旧的监听，再恢复本科目的勾选状态
		checkBox.setOnCheckedChangeListener(null);
		Boolean checked = mCheckMap.get(project.getId());
		checkBox.setChecked(checked != null && checked);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCheckMap.put(project.getId(), isChecked);
			}
		});
		// 点击整行同样切换勾选
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.toggle();
			}
		});
		return convertView;
	}

}
