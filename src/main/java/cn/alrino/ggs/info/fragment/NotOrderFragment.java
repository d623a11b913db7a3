/*
 * Lists the RSS types the user has not subscribed to. After the activity is created, the personal
 * type list is fetched, the entries with isSelect false become row maps, and MyInformationAdapter
 * shows them. The adapter gets the host's from value and whatever the host's getAdapter returns,
 * so the host must be a MyInfomationActivity.
 */
package cn.alrino.ggs.info.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.fragment.BaseFragment;
import cn.alrino.ggs.info.activity.MyInfomationActivity;
import cn.alrino.ggs.info.activity.MyInformationAdapter;
import cn.alrino.ggs.info.model.MyInformation;
import cn.alrino.ggs.model.TipsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotOrderFragment extends BaseFragment {

    private View                infoView;
    private ListView            orderList;
    private MyInformation[]     info;
    private List<Map<String, Object>> mList;
    /**
     * Set in onAttach from the host, which must be a BaseActivity; the request and the adapter
     * both use it.
     */
    private BaseActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        infoView = inflater.inflate(R.layout.order_state_fragment, container, false);
        orderList = (ListView) infoView.findViewById(R.id.order_list);
        return infoView;
    }

    public void loadInformation(boolean pullRefresh) {
    	Bundle args = new Bundle();
    	args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
    	mActivity.exec(new SoapTask(WSDLs.RSSInfo.GetPersonalRSSType.class, args, false) {
    		@Override
    		protected void onResult(TipsModel modelResult) {
    			super.onResult(modelResult);
    			// The fetched array replaces info, and mList and the list adapter are rebuilt from
    			// it on every call.
    			info = modelResult.getArray(MyInformation.class);
    			loadListData();
    			fillAdapter(mList);
    		}
    	});
    }
    
    public void loadListData(){
    	mList = new ArrayList<Map<String, Object>>();
    	// Every field is copied before the isSelect test, but only unsubscribed types are kept;
    	// each kept map also carries IsSelect.
    	for (MyInformation i : info) {
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("RSSTypePic", i.getRSSTypePic());
			mMap.put("RSSTypeName", i.getRSSTypeName());
			mMap.put("RSSTypeID", i.getRSSTypeID());
			mMap.put("RSSIndex",i.getRSSIndex());
			mMap.put("RSSTypeIntro",  i.getRSSTypeIntro());
			mMap.put("NewTitle", i.getNewTitle());
			mMap.put("NewCount", i.getNewCount());
			mMap.put("IsSelect", i.isSelect());
			if(!i.isSelect()){
				mList.add(mMap);
			}
		}
    }
    
    public void fillAdapter(List<Map<String, Object>> list){
    	// Both casts require the host to be MyInfomationActivity. setOrderAdapter gives this
    	// adapter the one returned by the host's getAdapter.
    	MyInformationAdapter mAdapter = new MyInformationAdapter(mActivity, list, ((MyInfomationActivity) mActivity).from);
    	MyInfomationActivity infoActivity = (MyInfomationActivity) getActivity();
    	mAdapter.setOrderAdapter(infoActivity.getAdapter());
		orderList.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads as soon as the host activity is created, without waiting for the page to be
        // visible.
        loadInformation(true);
    }
}
