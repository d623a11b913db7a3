/*
 * Lets the user pick a class within a school. onCreate sends the access token and the launching
 * intent's "schoolcode" through a LoadTask, and its onResult fills an expandable list with grades
 * as groups and each grade's classes as children. Tapping a class starts
 * AddFriendChooseFriendActivity with that class's "classcode" extra, which the next screen uses to
 * load its members. The adapter holds only the GradeInfo array it was given.
 */
package cn.alrino.ggs.interact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.interact.model.ClassInfo;
import cn.alrino.ggs.interact.model.GradeInfo;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

public class AddFriendChooseClassActivity extends BaseActivity {

    private ExpandableListView mList;

    private ResultAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_friend_choose_class);

        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mList = (ExpandableListView) findViewById(R.id.list);
        // While the list has no adapter or no groups, it shows the layout's android.R.id.empty
        // view instead.
        mList.setEmptyView(findViewById(android.R.id.empty));

        mActionBar.setTitle("选择班级");
        mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendChooseClassActivity.this.finish();
            }
        });
        mActionBar.hideRightActionButton();

        // If the intent carries no "schoolcode", getStringExtra yields null, and that null is what
        // goes into the request bundle.
        final Bundle parms = new Bundle();
        parms.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        parms.putString("schoolcode",
                getIntent().getStringExtra("schoolcode"));

        exec(new LoadTask(parms));
    }

    class LoadTask extends RestTask {

        public LoadTask(Bundle parms) {
            super(RESTs.OpenApiChat.SchoolGradeClasses.class, parms, true);
        }

        @Override
        protected void onResult(RestResult result) {
            // The adapter and the child-click listener are set only when the result arrives. Until
            // then the list is empty.
            GradeInfo[] grades = result.getArray(GradeInfo.class);
            mAdapter = new ResultAdapter(grades);
            mList.setAdapter(mAdapter);
            mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                        int groupPosition, int childPosition, long id) {
                    // Group and child positions index straight into the grade array and that
                    // grade's class array.
                    ClassInfo item = mAdapter.getChild(groupPosition,
                            childPosition);

                    startActivity(new Intent(getContext(),
                            AddFriendChooseFriendActivity.class).putExtra(
                            "classcode", item.getClassCode()));

                    @SuppressWarnings("unused")
                    String classcode = item.getClassCode();

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    class ResultAdapter extends BaseExpandableListAdapter {
        GradeInfo[] mGrades;
        /**
         * Built from the activity's context when the adapter is constructed.
         */
        LayoutInflater mInflater = LayoutInflater
                .from(AddFriendChooseClassActivity.this.getContext());

        public ResultAdapter(GradeInfo[] grades) {
            this.mGrades = grades;
        }

        @Override
        public int getGroupCount() {
            return mGrades.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Child counts are read from each grade's getSimpleClassInfoList on every call rather
            // than cached.
            return getGroup(groupPosition).getSimpleClassInfoList().length;
        }

        @Override
        public GradeInfo getGroup(int groupPosition) {
            return mGrades[groupPosition];
        }

        @Override
        public ClassInfo getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).getSimpleClassInfoList()[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every group and child reports id 0, and hasStableIds returns false, so the list does
            // not depend on ids to track rows.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. The indicator and text are reset on every bind so
            // they match the current group and its expanded state.
            View itemView = convertView == null ? mInflater.inflate(
                    R.layout.item_simple_group, null) : convertView;
            ImageView indicatorIcon = (ImageView) itemView
                    .findViewById(R.id.indicator);
            indicatorIcon
                    .setImageResource(isExpanded ? R.drawable.ic_expandable_group_indicator_expanded
                            : R.drawable.ic_expandable_group_indicator_normal);
            TextView groupNameText = (TextView) itemView
                    .findViewById(R.id.text);

            GradeInfo groupItem = getGroup(groupPosition);
            String groupName = groupItem.getGradeName();

            groupNameText.setText(groupName);
            return itemView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            View itemView = convertView == null ? mInflater.inflate(
                    android.R.layout.simple_list_item_1, null) : convertView;

            ClassInfo item = getChild(groupPosition, childPosition);
            TextView text1 = (TextView) itemView
                    .findViewById(android.R.id.text1);
            // Children use the platform one-line layout. Only the left padding is replaced, with
            // UIUtils.computeDP(25), and the other three sides are kept, so classes sit indented
            // under their grade.
            text1.setPadding(UIUtils.computeDP(25), text1.getPaddingTop(),
                    text1.getPaddingRight(), text1.getPaddingBottom());
            text1.setText(item.getClassName());

            return itemView;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable, or the child-click listener set in onResult would never
            // be called.
            return true;
        }
    }

}
