/*
 * Expandable-list adapter over an array of ChildModel. Each group row is one child, showing
 * avatar, name, age with a sex icon and an edit link. Each child row under it is one class from
 * that child's class list. Group and child data are read by position through getGroup and
 * getChild, and rows are recycled with their subviews cached as tags keyed by view ids. The edit
 * link opens ParentChildrenService's edit window for that child, and a class row opens
 * ChildClassInfoActivity in parent mode with the class's raw JSON.
 */
package cn.alrino.ggs.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.news.activity.ChildClassInfoActivity;
import cn.alrino.ggs.news.service.ParentChildrenService;
import cn.alrino.ggs.util.ImageLoaderUtils;

public class ChildrenListView extends BaseExpandableListAdapter {

	public Activity activity;
	public LayoutInflater layoutInflater;
	public int parentViewId;
	public int childViewId;
	
	/**
	 * Read directly by getGroupCount, so it must not be null.
	 */
	public ChildModel[] children;

	public ChildrenListView(Activity activity, int parentViewId,
			int childViewId, ChildModel[] children) {
		super();
		this.activity = activity;
		this.parentViewId = parentViewId;
		this.childViewId = childViewId;
		this.children = children;
		this.layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return children.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// Any exception, such as a null class list, is swallowed and yields 0, so that child shows
		// no class rows.
		try {
			count = children[groupPosition].getClassList().length;
		} catch (Exception e) {
		}
		
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Groups are the child's PersonalModel, not the ChildModel itself; getGroupView casts to
		// that type.
		return children[groupPosition].getPersonalModel();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition].getClassList()[childPosition];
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
		ImageView childIcon = null;
		TextView childName = null;
		TextView childAge = null;
		TextView childEdit = null;
		
		// First use inflates the row and stores each subview as a tag under its own id; a recycled
		// row gets the same views back from those tags without searching again.
		if (convertView == null) {
			convertView = layoutInflater.inflate(this.parentViewId, null);
			
			childIcon = (ImageView) convertView.findViewById(R.id.child_icon);
			childName = (TextView) convertView.findViewById(R.id.child_name);
			childAge = (TextView) convertView.findViewById(R.id.child_age);
			childEdit = (TextView) convertView.findViewById(R.id.child_edit);
			
			convertView.setTag(R.id.child_icon, childIcon);
			convertView.setTag(R.id.child_name, childName);
			convertView.setTag(R.id.child_age, childAge);
			convertView.setTag(R.id.child_edit, childEdit);
		} else {
			childIcon = (ImageView) convertView.getTag(R.id.child_icon);
			childName = (TextView) convertView.getTag(R.id.child_name);
			childAge = (TextView) convertView.getTag(R.id.child_age);
			childEdit = (TextView) convertView.getTag(R.id.child_edit);
		}
		
		final PersonalModel model = (PersonalModel) getGroup(groupPosition) ;
		
		// Any failure fetching or decoding the avatar is logged, and the icon keeps whatever image it
		// had.
		ImageLoaderUtils.showRound(childIcon, 10f, model.getPersonalPic());
		childName.setText(model.getPersonalName());
		// An age of 7 shows as " 7 岁"; the leading space separates the text from the sex icon
		// drawn to its left.
		childAge.setText(" " + model.getPersonalAge() + " 岁");
		Drawable drawable = null;
		// Only the exact string "男" selects the men icon; any other value, including an empty one,
		// gets the woman icon.
		if (model.getPersonalSex().equals("男")) {
			drawable = activity.getResources().getDrawable(R.drawable.men);
		} else {
			drawable = activity.getResources().getDrawable(R.drawable.woman);
		}
		
		// 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
		childAge.setCompoundDrawables(drawable, null, null, null);  
		
		
		// The position is copied to a final local so the listener can read children[index] when
		// tapped, using whatever array the field holds at that moment.
		final int index = groupPosition;
		childEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentChildrenService.showChildrenEditWindow(activity, layoutInflater, v, ChildrenListView.this.children[index]);
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView schoolName = null;
		TextView className = null;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(this.childViewId, null);
			
			schoolName = (TextView) convertView.findViewById(R.id.child_school_name);
			className = (TextView) convertView.findViewById(R.id.child_class_name);
			
			convertView.setTag(R.id.child_school_name, schoolName);
			convertView.setTag(R.id.child_class_name, className);
		} else {
			schoolName = (TextView) convertView.getTag(R.id.child_school_name);
			className = (TextView) convertView.getTag(R.id.child_class_name);
		}
		
		final PersonalClass personalClass = (PersonalClass) getChild(groupPosition, childPosition);
		
		schoolName.setText(personalClass.getSchoolName());
		// Grade and class names are joined with no separator, for example "三年级" + "2班".
		className.setText(personalClass.getGradeName() + personalClass.getClassName());
		
		// The listener is replaced on every bind, so a recycled row always opens the class it
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChildClassInfoActivity.class);
				// isTeacher false marks parent mode; the class goes over as its raw JSON string
				// under "data".
				intent.putExtra("isTeacher", false);
				intent.putExtra("data", personalClass.getRaw().toString());
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Taps are handled by the row's own click listener rather than through list selection.
		return false;
	}

}
