/*
 * Hosts NewsDetailsNewsFragment in fragmentContainer and hands it the launching intent's extras
 * unchanged as its arguments, so whoever starts this screen sets what the fragment receives.
 */
package cn.alrino.ggs.news.activity;

import android.os.Bundle;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.news.fragment.NewsDetailsNewsFragment;
import cn.alrino.ggs.widget.ActionBar;

/**
 * 新闻详情的activity.
 */
public class NewsDetailsActivity  extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		Bundle bundleExtras=getIntent().getExtras();
		NewsDetailsNewsFragment newsDetailsNewsFragment=new NewsDetailsNewsFragment();
		newsDetailsNewsFragment.setArguments(bundleExtras);
		mFragmentManager.beginTransaction().add(R.id.fragmentContainer, newsDetailsNewsFragment).commit();
	}
}
