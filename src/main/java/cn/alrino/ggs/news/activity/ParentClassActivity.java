/*
 * Lists a parent's children in a grouped list whose groups always stay expanded. Each onStart
 * calls loadData, which refetches the login model from the PersonalLogin service with the cached
 * access token and overwrites the cache. showClass then builds the list from that model's child
 * array. The action bar's back button opens UserCenterActivity and its add button opens
 * AddChildActivity; coming back here runs onStart again, so the list is reloaded.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.ChildModel;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.adapter.ChildrenListView;
import cn.alrino.ggs.widget.ActionBar;

/**
 * 班级关联的activity
 *
 */
public class ParentClassActivity extends BaseActivity {

    public ExpandableListView expandableListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_child);
        ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
        bar.setTitle("我的孩子");
        bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ParentClassActivity.this,UserCenterActivity.class));
            }
        });
        bar.setRightIconActionButton(R.drawable.add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ParentClassActivity.this,AddChildActivity.class));
            }
        });


    }
    /**
     * The loading indicator is shown before the request and hidden only at the end of showClass,
     * which runs from onResult.
     */
    public void loadData(){
        Bundle args = new Bundle();
        setLoading(true, "正在加载...", null);
        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
        exec(new SoapTask(WSDLs.Login.PersonalLogin.class,args,false) {
            @Override
            protected void onResult(TipsModel modelResult) {
                LoginModel loginModel = modelResult.getObj(LoginModel.class);
                // The cache is updated before showClass because showClass reads the model from the
                // cache instead of receiving it.
                Cache.put(Cache.Key.LOGIN_MODEL,loginModel);
                showClass();
            }
        });
    }
    public void showClass(){
        LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL,LoginModel.class);
        ChildModel[] children = loginModel.getChildList();
        expandableListView = (ExpandableListView)findViewById(R.id.children_list);
        // Any collapse is undone immediately, so tapping a group header never folds it.
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){

            @Override
            public void onGroupCollapse(int groupPosition) {
                // 分组始终保持展开
                expandableListView.expandGroup(groupPosition);
            }});
        TextView margin = new TextView(this);
        margin.setHeight(24);
        margin.setBackgroundColor(Color.parseColor("#F2F2F2"));
        // A 24-pixel grey spacer is added as a footer. Because showClass runs on every onStart,
        // the count check keeps it to one footer, and it is added before setAdapter, which older
        // Android releases require for footers.
        if (expandableListView.getFooterViewsCount() == 0) {
            expandableListView.addFooterView(margin);
        }
        expandableListView.setAdapter(new ChildrenListView(this, R.layout.item_children_list_parent,R.layout.item_children_list_child,children));
        // Each new adapter starts with collapsed groups, so every group is expanded once here.
        for(int i = 0; i<expandableListView.getExpandableListAdapter().getGroupCount();++i){
            expandableListView.expandGroup(i);
        }
        setLoading(false, null, null);

    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }
}
