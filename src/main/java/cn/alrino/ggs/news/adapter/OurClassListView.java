/*
 * Expandable-list adapter for a teacher's schools. Each group is a TeacherSchoolModel showing the
 * school name and a check link that opens OurClassService's class edit window for that school.
 * Each child row is a ClassSubject showing grade plus class name and at most three subject names.
 * A null array is treated as an empty list. Tapping a class row opens ChildClassInfoActivity in
 * teacher mode with the class's raw JSON. Rows are recycled with subviews cached as tags keyed by
 * view ids.
 */
package cn.alrino.ggs.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.model.ClassSubject;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.Subject;
import cn.alrino.ggs.model.TeacherSchoolModel;
import cn.alrino.ggs.news.activity.ChildClassInfoActivity;
import cn.alrino.ggs.news.service.OurClassService;

public class OurClassListView extends BaseExpandableListAdapter {

	public Activity activity;
	public LayoutInflater layoutInflater;
	public int parentViewId;
	public int childViewId;
	public TeacherSchoolModel[] array;

	public OurClassListView(Activity activity, int parentViewId,
			int childViewId, TeacherSchoolModel[] array) {
		super();
		this.activity = activity;
		this.parentViewId = parentViewId;
		this.childViewId = childViewId;
		this.array = array;
		this.layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		// A null array gives zero groups instead of throwing.
		return array != null ? array.length : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		try {
			// A null school entry or subject array throws here and is swallowed, giving 0 rows.
			count = array[groupPosition].getClassSubjectArray().length;
		} catch (Exception e) {
		}
		
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return array != null ? array[groupPosition] : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return array != null ? array[groupPosition].getClassSubjectArray()[childPosition] : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView schoolName = null;
		TextView schoolCheck = null;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(this.parentViewId, null);
			
			schoolName = (TextView) convertView.findViewById(R.id.school_name);
			schoolCheck = (TextView) convertView.findViewById(R.id.school_check);
			
			convertView.setTag(R.id.school_name, schoolName);
			convertView.setTag(R.id.school_check, schoolCheck);
		} else {
			schoolName = (TextView) convertView.getTag(R.id.school_name);
			schoolCheck = (TextView) convertView.getTag(R.id.school_check);
		}
		
		// Kept final so the check-link listener captures this exact school for the edit window.
		final TeacherSchoolModel model = (TeacherSchoolModel) getGroup(groupPosition);
		
		schoolName.setText(model.getSchoolName());
		
		schoolCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OurClassService.showClassEditWindow(activity, layoutInflater, v, model);
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView className = null;
		TextView subjectName = null;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(this.childViewId, null);
			
			className = (TextView) convertView.findViewById(R.id.class_name);
			subjectName = (TextView) convertView.findViewById(R.id.subject_name);
			
			convertView.setTag(R.id.class_name, className);
			convertView.setTag(R.id.subject_name, subjectName);
		} else {
			className = (TextView) convertView.getTag(R.id.class_name);
			subjectName = (TextView) convertView.getTag(R.id.subject_name);
		}
		
		ClassSubject classSubject = (ClassSubject) getChild(groupPosition, childPosition);
		
		final PersonalClass personalClass = classSubject.getPersonalClass();
		
		className.setText(personalClass.getGradeName() + personalClass.getClassName());
		
		// 最多显示前三个科目
		StringBuilder sb = new StringBuilder();
		// count grows for every subject, but only indices 0, 1 and 2 are appended. Two subjects 语文
		// and 数学 give "语文/数学/", which is trimmed below to "语文/数学".
		int count = 0;
		for (Subject subject : classSubject.getSubject()) {
			int index = count++;
			if (index < 3) {
				sb.append(subject.getSubjectName() + "/");
			}
		}
		
		if (sb.length() > 0) {
			// Drops the trailing slash, giving "语文/数学/英语". With no subjects the text is
			// cleared.
			subjectName.setText(sb.deleteCharAt(sb.length() - 1));
		} else {
			// Clearing is needed because a recycled row could still show another class's subjects.
			subjectName.setText("");
		}
			
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChildClassInfoActivity.class);
				// isTeacher true opens the class screen in teacher mode, with the same raw JSON
				// under "data" as the parent adapter sends.
				intent.putExtra("isTeacher", true);
				intent.putExtra("data", personalClass.getRaw().toString());
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
