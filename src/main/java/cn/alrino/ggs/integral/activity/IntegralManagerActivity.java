/*
 * Shows the points account home screen: a header carousel with a row of indicator dots, the
 * current balance, five entries that open related screens, and a grid of goods. onCreate builds
 * the carousel and its dots, wires the entry clicks to onClick, puts the access token into the
 * shared params map and requests the goods list. onResume reuses that map to request the current
 * balance each time the screen comes back to the foreground. Both requests parse a JSON reply
 * whose "success" flag decides whether any view is changed.
 */
package cn.alrino.ggs.integral.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.DrawMoneyActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.Cache.Key;
import cn.alrino.ggs.integral.adapter.GoodsGridAdapter;
import cn.alrino.ggs.integral.adapter.HeardPagerAdapter;
import cn.alrino.ggs.integral.model.Integral;
import cn.alrino.ggs.news.activity.UserCenterActivity;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.AutoScrollViewPager;
import cn.alrino.ggs.widget.NoslideGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分功能主界面
 *
 */
public class IntegralManagerActivity extends BaseActivity implements View.OnClickListener
{

	public LinearLayout pagerFoot;

	public AutoScrollViewPager heardPager;

	public NoslideGridView goodsGridView;

	/** 积分金额 */
	public TextView integraSumView;
	/** 获取积分 */
	public TextView obtainIntegralView;
	/** 积分收入 */
	public TextView myIntegralView;
	/** 积分明细 */
	public TextView integralPayView;
	/** 积分规则 */
	public TextView integralRuleView;
	/** 我的物品 */
	public TextView myGoodsView;

	/**
	 * Request parameters shared by both requests. onCreate puts the access token here, and Android
	 * always runs onCreate before onResume, so the balance request in onResume always finds the
	 * token already set.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	/**
	 * Resources.getDrawable(int) is deprecated in newer API levels. The annotation silences that
	 * warning for the calls in this method, including those inside its anonymous listeners.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_manager);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("我的账户");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back button opens UserCenterActivity with a new intent rather than finishing
				// this screen.
				startActivity(new Intent(IntegralManagerActivity.this, UserCenterActivity.class));
			}
		});
		actionBar.hideRightActionButton();

		pagerFoot = (LinearLayout) findViewById(R.id.heard_pager_foot);

		// pages and foots are filled together, so page i and dot i share an index. onPageSelected
		// relies on that to find the dot for a position.
		List<View> pages = new ArrayList<View>();
		final List<View> foots = new ArrayList<View>();
		// Only one image is listed, so the loop makes one page and one dot. Each id added here
		// adds a page and a dot together.
		int[] resIds = new int[] { R.drawable.integral_pager_1 };
		for (int i = 0; i < resIds.length; i++)
		{
			ImageView iamge = new ImageView(this);
			// -1 is MATCH_PARENT, so the image fills the page in both directions.
			iamge.setLayoutParams(new WindowManager.LayoutParams(-1, -1));
			iamge.setImageResource(resIds[i]);
			pages.add(iamge);

			TextView foot = new TextView(this);
			foot.setGravity(Gravity.CENTER);
			Drawable drawable;
			// The first dot starts as the chosen one, matching the pager's initial page 0.
			if (i == 0)
				drawable = getResources().getDrawable(R.drawable.chose_foot);
			else
				drawable = getResources().getDrawable(R.drawable.unchose_foot);

			// setCompoundDrawables draws with the drawable's own bounds, so they must be set first
			// or the dot would have no size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getIntrinsicHeight());
			foot.setCompoundDrawables(null, null, null, drawable);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Layout margins are in pixels; they space the dots apart from each other and from the
			// bottom edge.
			params.leftMargin = 8;
			params.rightMargin = 8;
			params.bottomMargin = 8;
			pagerFoot.addView(foot, params);
			foots.add(foot);
		}

		heardPager = (AutoScrollViewPager) findViewById(R.id.heard_pager);
		heardPager.setAdapter(new HeardPagerAdapter(pages));
		heardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Every dot is first reset to the unchosen image, so after the selected one is
				// marked only that dot shows as chosen.
				for (View v : foots)
				{
					Drawable drawable = getResources().getDrawable(R.drawable.unchose_foot);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getIntrinsicHeight());
					((TextView) v).setCompoundDrawables(null, null, null, drawable);
				}

				// position indexes foots directly, which works only while the adapter has exactly
				// one page per dot.
				TextView choseView = (TextView) foots.get(position);
				Drawable drawable = getResources().getDrawable(R.drawable.chose_foot);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getIntrinsicHeight());
				choseView.setCompoundDrawables(null, null, null, drawable);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		heardPager.startAutoScroll();
		heardPager.setInterval(2000);
		heardPager.setAutoScrollDurationFactor(10d);

		integraSumView = (TextView) findViewById(R.id.integra_sum);
		// This placeholder stays until onResume's balance request succeeds. A reply with success
		// false leaves the text unchanged.
		integraSumView.setText("正在加载...");

		myIntegralView = (TextView) findViewById(R.id.my_integral);
		myIntegralView.setOnClickListener(this);

		obtainIntegralView = (TextView) findViewById(R.id.obtain_integral);
		obtainIntegralView.setOnClickListener(this);

		myGoodsView = (TextView) findViewById(R.id.my_goods);
		myGoodsView.setOnClickListener(this);

		integralRuleView = (TextView) findViewById(R.id.integral_rule);
		integralRuleView.setOnClickListener(this);

		integralPayView = (TextView) findViewById(R.id.integral_pay);
		integralPayView.setOnClickListener(this);

		goodsGridView = (NoslideGridView) findViewById(R.id.my_grid_googds);

		params.put("accesstoken", Cache.get(Key.ACCESS_TOKEN));
		// The reply must be a JSON object with a boolean "success" and a "result" string that
		// itself holds a JSON array, which is passed to GoodsGridAdapter. Any parse failure is
		// only printed, and the grid is left without an adapter.
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetGoodsList", params,
				new IDataListener()
				{
					@Override
					public void onCompleted(String context)
					{
						try
						{
							JSONObject object = new JSONObject(context);
							if (object.getBoolean("success"))
							{
								String result = object.getString("result");
								goodsGridView.setAdapter(new GoodsGridAdapter(IntegralManagerActivity.this,
										new JSONArray(result)));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onClick(View v)
	{
		// Each of the five entry view ids opens one screen; any other id matches no case and does
		// nothing.
		switch (v.getId())
		{
			case R.id.obtain_integral:
				startActivity(new Intent(this, DrawMoneyActivity.class));
				break;
			case R.id.my_integral:
				startActivity(new Intent(this, MyIntegralActivity.class));
				break;
			case R.id.integral_pay:
				startActivity(new Intent(this, MyIntegralPayActivity.class));
				break;
			case R.id.integral_rule:
				startActivity(new Intent(this, MyIntegralRuleActivity.class));
				break;
			case R.id.my_goods:
				startActivity(new Intent(this, MyGoodsActivity.class));
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on every resume, so the balance is fetched again whenever the user returns
		// from one of the screens opened in onClick.
		HttpUtils.getState(new Handler(), Config.API_URL + "GgsInfomation/OpenApiIntegral/GetCurrentIntegral", params,
				new IDataListener()
				{
					@Override
					public void onCompleted(String context)
					{
						try
						{
							JSONObject object = new JSONObject(context);
							if (object.getBoolean("success"))
							{
								Integral integral = new Integral(new JSONObject(object.getString("result")));
								// The parsed Integral is stored under Key.INTEGRAL and then read
								// back from the cache for display. The label therefore shows the
								// cached value's integral sum followed by 元.
								Cache.put(Key.INTEGRAL, integral);
								integraSumView.setText(Cache.get(Key.INTEGRAL, Integral.class).getIntegralSum() + "元");
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
	}

}
