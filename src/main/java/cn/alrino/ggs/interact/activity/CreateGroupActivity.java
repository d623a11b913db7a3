/*
 * Creates a discussion group. onCreate first requests the available group types and fills the type
 * spinner with them. The action bar's create button then checks the name and selected type, builds
 * a JSON room description and sends it with the access token and the current user's personal ID.
 * When the server returns the new DiscussionGroup, the shared ChatConn joins its room and is told
 * the group list changed, and then the screen closes. The user model is read from the cache when
 * the activity object is constructed, so a login model must already be cached by then.
 */
package cn.alrino.ggs.interact.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.interact.model.DiscussionGroup;
import cn.alrino.ggs.interact.model.DiscussionGroupType;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.interact.service.ChatConn;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity {

	private EditText mNameEdit;
	private EditText mIntroductionEdit;
	private Spinner mTypeSpinner;
	private PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL,
			LoginModel.class).getPersonalModel();
	private ChatConn mConn = ChatConn.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_discussion_group);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mNameEdit = (EditText) findViewById(R.id.nameEdit);
		mIntroductionEdit = (EditText) findViewById(R.id.introductionEdit);
		mTypeSpinner = (Spinner) findViewById(R.id.typeSpinner);
		mActionBar.setTitle("创建群组");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.setRightTextActionButton("创建", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = mNameEdit.getText().toString();
				// The type check also blocks creation while the type list is still loading. Until
				// GetGroupTypesTask returns, the spinner has no adapter and so no selected item.
				if (TextUtils.isEmpty(name)) {
					UIUtils.toast("请输入群组名称");
				} else if (mTypeSpinner.getSelectedItem() == null) {
					UIUtils.toast("请选择群组类型");
				} else {
					JSONObject jsonchatroom = new JSONObject();
					try {
						jsonchatroom.put("roomTitle", name);
						jsonchatroom.put("roomIntroduction", mIntroductionEdit
								.getText().toString());
						// The type's dictionary key is sent as a number. A key that is not an
						// integer makes parseInt throw, and the catch below rethrows that as a
						// RuntimeException.
						jsonchatroom.put("roomType",
								Integer.parseInt(((DiscussionGroupType) mTypeSpinner
										.getSelectedItem()).getDictKey()));
						jsonchatroom.put("roomRole", 1);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					Bundle args = new Bundle();
					args.putString("accesstoken",
							Cache.get(Cache.Key.ACCESS_TOKEN));
					args.putString("openid", mCurrentUser.getPersonalID());
					args.putString("jsonchatroom", jsonchatroom.toString());
					exec(new CreateRoomTask(args));
				}
			}
		});
		// This runs at the end of onCreate, after the create button is wired. The button can be
		// pressed at once, but the type check holds it back until this request fills the spinner.
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		exec(new GetGroupTypesTask(args));
	}

	class GetGroupTypesTask extends RestTask {

		public GetGroupTypesTask(Bundle args) {
			super(RESTs.OpenApiChatRoom.RoomTypeList.class, args, true, true,
					true);
		}

		@Override
		protected void onResult(RestResult modelResult) {
			DiscussionGroupType[] types = modelResult
					.getArray(DiscussionGroupType.class);
			// The ArrayAdapter shows each type through its toString. The spinner's selected item
			// is the DiscussionGroupType object that the create button reads.
			mTypeSpinner.setAdapter(new ArrayAdapter<DiscussionGroupType>(
					getContext(), R.layout.item_simple_spinner, types));
		}
	}

	class CreateRoomTask extends RestTask {

		public CreateRoomTask(Bundle args) {
			super(RESTs.OpenApiChatRoom.CreateRoom.class, args, true);
			setModalMessage("正在创建群组…");
		}

		@Override
		protected void onResult(RestResult modelResult) {
			DiscussionGroup group = modelResult.getObj(DiscussionGroup.class);
			// Joining uses the room key and creator open ID from the server's reply, not values
			// from the local form.
			mConn.joinRoom(group.getRoomKey(), group.getCreatedUserOpenId());
			mConn.notifyGroupListChanged();
			UIUtils.toast("群组创建成功");
			finish();
		}
	}
}
