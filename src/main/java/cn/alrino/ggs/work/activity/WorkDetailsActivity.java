/*
 * Shows the details of one homework item that arrives as JSON in the intent extra "itemJson".
 * onCreate binds the views, parses the JSON into a Work, and fills the header with its creation
 * date, sign count and maximum, average and minimum times. It then sends a SoapTask with the
 * cached access token and the item's work ID. When onResult receives the returned WorkSign rows,
 * it attaches an adapter to the list, so the list stays empty until that result arrives.
 */
package cn.alrino.ggs.work.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.work.model.Work;
import cn.alrino.ggs.work.model.WorkSign;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkDetailsActivity extends BaseActivity
{
  private TextView mTitleText;
  private TextView mSignCountNumberText;
  private TextView mSignCountText;
  private TextView mMaxCostTimeText;
  private TextView mAvgCostTimeText;
  private TextView mMinCostTimeText;
  private ListView mStudentList;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_work_details);
    
    // mActionBar is not declared in this class, so it comes from BaseActivity and must be assigned
    // here before the title and buttons are set on it.
    mActionBar = (ActionBar)findViewById(R.id.actionBar);
    mTitleText = (TextView)findViewById(R.id.titleText);
    mSignCountNumberText = (TextView)findViewById(R.id.signCountNumberText);
    mSignCountText = (TextView)findViewById(R.id.signCountText);
    mMaxCostTimeText = (TextView)findViewById(R.id.maxCostTimeText);
    mAvgCostTimeText = (TextView)findViewById(R.id.avgCostTimeText);
    mMinCostTimeText = (TextView)findViewById(R.id.minCostTimeText);
    mStudentList = (ListView)findViewById(R.id.studentList);
    
    mActionBar.setTitle("作业");
    
    mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        finish();
      }
    });
    
    mActionBar.hideRightActionButton();
    
    // Starting this activity without extras throws here, because getExtras() returns null; a
    // missing "itemJson" key reaches the JSONObject parse as null.
    String itemJson = getIntent().getExtras().getString("itemJson");
    Work workItem; 
    
    try
    {
       workItem = new Work(new JSONObject(itemJson));
    }
    catch(JSONException e)
    {
      // Malformed JSON is rethrown unchecked, so the activity fails in onCreate instead of showing
      // an empty detail screen.
      throw new RuntimeException(e);
    }
    
    // The pattern wraps literal text around unpadded month and day fields, so a creation date of
    // March 5 gives "3月5日" rather than "03月05日".
    mTitleText.setText(new SimpleDateFormat("yyyy年M月d日 作业详情").format(workItem.getCreateTime()));
    // Appending "" turns the count into a String, so setText(CharSequence) is called instead of
    // setText(int), which would treat the number as a resource ID.
    mSignCountNumberText.setText(workItem.getSignCount()+"");
    mSignCountText.setText(workItem.getSignCount() + " 位家长提供本次作业完成时间");
    mMaxCostTimeText.setText(workItem.getMaxTime() + "'");
    // The int cast truncates the average, so 37.8 is shown as 37.
    mAvgCostTimeText.setText((int)workItem.getAverageTime() + "'");
    mMinCostTimeText.setText(workItem.getMinTime() + "'");
    
    Bundle args = new Bundle();
    
    // The request is keyed by the cached access token and this item's work ID. No other state from
    // the screen is sent.
    args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
    args.putInt("workID", workItem.getWorkID());
    
    exec(new SoapTask(WSDLs.Work.GetWorkSignList.class, args, true)
    {
      @Override 
      protected void onResult(TipsModel modelResult) 
      {
        // Final, because the anonymous adapter below captures this array and reads it for every
        // row.
        final WorkSign[] signItems = modelResult.getArray(WorkSign.class);
        
        mStudentList.setAdapter(new BaseAdapter(){

          @Override
          public long getItemId(int position) 
          {
            // Every row reports id 0.
            return 0;
          }

          @Override
          public View getView(int position, View convertView,
              ViewGroup parent) 
          {
            // Each call inflates a fresh row and does not reuse convertView.
            View view = LayoutInflater.from(WorkDetailsActivity.this.getContext()).inflate(R.layout.item_work_details_sign, null);
            TextView studentNameText = (TextView)view.findViewById(R.id.studentNameText);
            TextView finishTimeText = (TextView)view.findViewById(R.id.finishTimeText);
            WorkSign item = getItem(position);
            
            // position + 1 gives one-based numbering, so the first row reads "1. " followed by the
            // name.
            studentNameText.setText(new StringBuilder().append(position+1).append(". ").append(item.getPersonalName()).toString());
            finishTimeText.setText(new StringBuilder().append(item.getFinishTime()).append(" 分钟").toString());
            
            return view;
          }

          @Override
          public int getCount() 
          {
            // The row count is the array length, so an empty result leaves the list with no rows.
            return signItems.length;
          }

          @Override
          public WorkSign getItem(int position) 
          {
            return signItems[position];
          }
        });
      }
    });
  }
}
