/*
 * Lists the user's messages with pull-to-refresh paging and per-row deletion. The first load and
 * pull-down fetch the first page through GetPersonalAboatTask, which replaces the adapter; pull-up
 * sends the last shown item's ID as a cursor and appends the returned items. MessageAdapter keeps
 * no list of its own: it reads items from the TipsModel of the first page and writes every change
 * back into that model's raw JSON, sending a SOAP call after each delete or clear. A horizontal
 * swipe on a row reveals its delete button, and a confirmed tap opens the related news detail.
 */
package cn.alrino.ggs.news.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.news.model.PersonalAboutModel;
import cn.alrino.ggs.widget.ActionBar;
import cn.alrino.ggs.widget.PullToRefreshView;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity {
	private FrameLayout mFragmentContainer;
	private ListView mMessageList;
	private PullToRefreshView mPullToRefreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_message_list);

		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mFragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);

		configureActionBar(mActionBar);

		// The list is built in code and handed to the pull-to-refresh view through onCreateView,
		// so the activity and that view work on the same ListView.
		mMessageList = new ListView(getContext());
		mMessageList.setId(android.R.id.list);

		mPullToRefreshView = new PullToRefreshView(getContext()) {
			@Override
			protected View onCreateView(Context context) {
				return mMessageList;
			}

			@Override
			public void onPullDownToRefresh() {
				loadMessageList(false);
			}
			
			@Override
			public void onPullUpToRefresh() {
				loadMessageList(true);
			}
		};

		mFragmentContainer.addView(mPullToRefreshView);
		loadMessageList(false);
	}


	protected void loadMessageList(boolean append) {
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		
		// Appending uses the last loaded item's ID as the paging cursor; e.g. with 20 items whose
		// last ID is 517, the request carries aboatID 517. A fresh load, or an append with nothing
		// loaded yet, sends 0.
		if(append){
			ListAdapter adapter = mMessageList.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			if(count == 0){
				args.putInt("aboatID", 0);
			}else{
				PersonalAboutModel last = (PersonalAboutModel)adapter.getItem(count - 1);
				int lastID = last.getID();
				args.putInt("aboatID", lastID);
			}
		}else{
			args.putInt("aboatID", 0);
		}
		
		args.putInt("topCount", Config.DEFAULT_TOP_COUNT);
		exec(new GetPersonalAboatTask(append, args));
	}

	private void configureActionBar(ActionBar actionBar) {
		actionBar.setTitle("消 息");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.setRightTextActionButton("清空", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local list is emptied before the ClearAllAboat request is sent, so it shows
				// empty whatever the server answers.
				MessageAdapter adapter = (MessageAdapter) mMessageList.getAdapter();
				if (adapter != null)
					adapter.clear();
				Bundle args = new Bundle();
				args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
				exec(new SoapTask(WSDLs.PersonalAboat.ClearAllAboat.class, args, false));
			}
		});
	}
	
	class GetPersonalAboatTask extends SoapTask{
		private final boolean mAppend;
		
		GetPersonalAboatTask(boolean append, Bundle args) {
			super(WSDLs.PersonalAboat.GetPersonalAboat.class, args, false);
			this.mAppend = append;
		}
		
		@Override
		protected void onPreExecute() {
			// The refresh indicator is switched on for full reloads and off for appends.
			mPullToRefreshView.setRefreshing(!this.mAppend);
		}
		
		@Override
		protected void onError(String message) {
			super.onError(message);
			// The indicator is reset on failure as well, or the view would stay in its refreshing
			// state.
			mPullToRefreshView.onRefreshComplete();
		}
		
		@Override
		protected void onResult(TipsModel modelResult) {
			mPullToRefreshView.onRefreshComplete();
			
			MessageAdapter adapter = (MessageAdapter)mMessageList.getAdapter();
			// A missing adapter means nothing has loaded yet, so even an append result becomes the
			// first page.
			if(!mAppend || adapter == null){
				MessageAdapter newAdapter = new MessageAdapter(modelResult);
				mMessageList.setAdapter(newAdapter);
			}else{
				PersonalAboutModel[] messageItems = modelResult.getArray(PersonalAboutModel.class);
				for(PersonalAboutModel item : messageItems){
					adapter.add(item, false);
				}
			}
		}
	}

	/**
	 * Wraps the TipsModel returned for the first page. Every item lookup goes through getArray on
	 * that model, and every change is written back into its raw JSON under "Obj".
	 */
	class MessageAdapter extends BaseAdapter {
		ImageLoader mImageLoader;
		TipsModel mMessageModel;

		MessageAdapter(TipsModel messageModel) {
			mImageLoader = ImageLoader.getInstance();
			mMessageModel = messageModel;
		}

		/**
		 * Copies the current items into an array one longer and puts the new item last, so
		 * appended pages follow the existing items in order.
		 */
		public void add(PersonalAboutModel addingItem, boolean scroll) {
			PersonalAboutModel[] currItems = this.getItemArray();
			PersonalAboutModel[] dstItems = new PersonalAboutModel[currItems.length + 1];
			System.arraycopy(currItems, 0, dstItems, 0, currItems.length);
			dstItems[dstItems.length - 1] = addingItem;
			this.updateMessageModel(dstItems);
			this.notifyDataSetChanged();
		}

		public void clear() {
			this.updateMessageModel(new PersonalAboutModel[0]);
			this.notifyDataSetChanged();
		}

		/**
		 * Walks the items backwards and inserts each kept one at index 0, which preserves the
		 * original order while dropping every item with the given ID. The server delete is sent
		 * only after the local list is updated.
		 */
		private void delete(int itemID) { 
			PersonalAboutModel[] items = this.getItemArray();
			List<PersonalAboutModel> retainedItems = new ArrayList<PersonalAboutModel>();
			for (int i = items.length - 1; i >= 0; i--) {
				if(items[i].getID() == itemID){
					this.notifyDataSetChanged();
				}else{
					retainedItems.add(0, items[i]);
				}
			}
			this.updateMessageModel(retainedItems.toArray(new PersonalAboutModel[0]));
			this.notifyDataSetChanged();
			Bundle args = new Bundle();
			args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
			args.putInt("aboatID", itemID);
			exec(new SoapTask(WSDLs.PersonalAboat.ClearAboat.class, args, false));
		}

		/**
		 * Serializes the given items back to JSON and overwrites the model's "Obj" entry; a
		 * JSONException is rethrown unchecked.
		 */
		private void updateMessageModel(PersonalAboutModel[] items) {
			JSONArray array = new JSONArray();
			for (PersonalAboutModel item : items) {
				array.put(item.getRaw());
			}
			JSONObject raw = mMessageModel.getRaw();
			try {
				raw.put("Obj", array);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		private PersonalAboutModel[] getItemArray() {
			return this.mMessageModel.getArray(PersonalAboutModel.class);
		}

		@Override
		public int getCount() {
			return this.getItemArray().length;
		}

		@Override
		public PersonalAboutModel getItem(int position) {
			return this.getItemArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then recycled. Everything below is rebound on each call,
			// including the listeners, so they capture the item at the current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageListActivity.this.getContext()).inflate(R.layout.item_message, null);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
			}

			final PersonalAboutModel item = this.getItem(position);
			SmartImageView userAvatar = (SmartImageView) convertView.findViewById(R.id.listItemUserAvatar);
			TextView userName = (TextView) convertView.findViewById(R.id.userName);
			TextView messageContent = (TextView) convertView.findViewById(R.id.messageContent);
			TextView createTime = (TextView) convertView.findViewById(R.id.createTime);
			final ImageView deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);

			// Hidden on every bind, so a recycled row does not keep a delete button revealed for a
			// different message.
			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(item.getID());
				}
			});

			// The avatar is loaded only when the whole sender chain and picture are present; the
			// name shows null text when the sender chain is incomplete.
			if (item.getSendPersonal() != null && item.getSendPersonal().getPersonal() != null
					&& item.getSendPersonal().getPersonal().getPersonalPic() != null) {
				mImageLoader.displayImage(item.getSendPersonal().getPersonal().getPersonalPic(), userAvatar);
			}
			userName.setText(item.getSendPersonal() != null && item.getSendPersonal().getPersonal() != null
					? item.getSendPersonal().getPersonal().getPersonalName() : null);
			messageContent.setText(item.getShowText());
			// For example, 9:05 on March 4 shows as "3月4日 9:5", since the minute field has no zero
			// padding.
			createTime.setText(new SimpleDateFormat("M月d日 H:m").format(item.getCreateTime()));
			final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(
					MessageListActivity.this.getContext(), new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDown(MotionEvent e) {
							return true;
						}

						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							Intent intent = new Intent(MessageListActivity.this.getContext(),
									NewsDetailsActivity.class);
							intent.putExtra("dynamicID", item.getModuleIndexID());
							MessageListActivity.this.startActivity(intent);
							return true;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
							// A scroll step counts as horizontal when its x distance exceeds the
							// touch slop and its y distance stays under it. distanceX is the
							// previous x minus the current one, so a leftward swipe reveals the
							// button and a rightward one hides it.
							final int minimumDistance = ViewConfiguration.getTouchSlop();
							boolean isHorizontalScroll = Math.abs(distanceX) > minimumDistance
									&& Math.abs(distanceY) < minimumDistance;
							if (isHorizontalScroll) {
								deleteButton.setVisibility(distanceX > 0 ? View.VISIBLE : View.INVISIBLE);
								return true;
							}else{
								return false;
							}
						}
					});
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
			return convertView;
		}
	}

}
