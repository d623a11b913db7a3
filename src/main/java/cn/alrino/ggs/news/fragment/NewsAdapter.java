/*
 * Binds a list of DynamicPersonalShow entries, which are either personal posts or class notices,
 * to rows of a ListView, and carries out the actions offered on each row. Praise, delete,
 * cancel-notice and comment first change the in-memory model array and refresh the list, then send
 * a SoapTask through the activity; forward and favorite only send the request and toast on result.
 * getView reuses rows through ViewHolder, resets every per-row view property, and attaches click
 * handlers that call those private action methods. The model array, re-read through getItemArray
 * on every access, is the state shared by binding and actions. ShareTask downloads a row's
 * pictures to temporary files in the background and then hands the text and file paths to
 * UIUtils.share.
 */
package cn.alrino.ggs.news.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.BaseTask;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.SoapTask;
import cn.alrino.ggs.data.WSDLs;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.dialog.ImageDialog;
import cn.alrino.ggs.fragment.ModelAdapter;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalComment;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.model.TipsModel;
import cn.alrino.ggs.model.UserRole;
import cn.alrino.ggs.news.activity.PersonalHomepageActivity;
import cn.alrino.ggs.news.dialog.CopyNewsContentPopup;
import cn.alrino.ggs.news.dialog.NewsMoreOperationsPopup;
import cn.alrino.ggs.news.dialog.SimpleInputDialog;
import cn.alrino.ggs.news.dialog.SimpleInputDialog.ResultListener;
import cn.alrino.ggs.news.model.Dynamic;
import cn.alrino.ggs.news.model.DynamicPersonalShow;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.LayoutedTextView;

import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ListView 适配器
 */
class NewsAdapter extends ModelAdapter<DynamicPersonalShow> {
	/**
	 * Read from the cache once, when the adapter is built, so a later change of login is not seen
	 * here; it decides which rows are the user's own and supplies the PersonalID written into
	 * locally added comments.
	 */
	protected PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();

	/**
	 * Created on the thread that builds the adapter; used to defer the scroll-back step after a
	 * row's text is collapsed.
	 */
	private final Handler mHandler = new Handler();
	private ListView mListView;
	/**
	 * Collapsed height of a row's text; the posted layout check compares the real line count
	 * against it to decide whether the full-text button appears.
	 */
	private int mContentMaxLines = 3;
	/**
	 * ID of the user whose homepage this list is shown on; an avatar click for that same user
	 * opens nothing, and while it is null every avatar with a personal opens a homepage.
	 */
	private String mPersonalHomepageUserID;

	public NewsAdapter(BaseActivity activity, ListView listView, TipsModel model) {
		super(activity, model);
		mListView = listView;
	}

	/**
	 * Only rows bound after this call use the new limit, since getView reads the field on each
	 * bind.
	 */
	public void setContentMaxLines(int lines) {
		mContentMaxLines = lines;
	}

	public void setPersonalHomepageUserID(String userID) {
		mPersonalHomepageUserID = userID;
	}

	@Override
	protected void add(DynamicPersonalShow newItem, boolean scroll) {
		DynamicPersonalShow[] currentItems = getItemArray();
		DynamicPersonalShow[] newItems = new DynamicPersonalShow[currentItems.length + 1];
		System.arraycopy(currentItems, 0, newItems, 0, currentItems.length);
		newItems[newItems.length - 1] = newItem;

		updateModel(newItems);
		notifyDataSetChanged();

		if (scroll) {
			// After the append, the last index getCount() - 1 is the new item; the selection is
			// posted so it runs after the ListView has processed the data change.
			final int firstNewPosition = getCount() - 1;
			// 在列表刷新后再滚动到新项
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(firstNewPosition);
				}
			});
		}
	}

	/**
	 * Adds the praising name locally to every item whose dynamic ID matches, stores the array
	 * back, then sends the praise request; the "已赞" toast waits for the server result.
	 */
	private void praise(final int dynamicID) {
		// 在本地改变点赞状态
		DynamicPersonalShow[] items = getItemArray();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getDynamic().getDynamicID() == dynamicID) {
				// The name added is the parent-style display name, so a parent's praise shows as
				// their child's parent rather than their own name.
				items[i].getDynamic().addGooDPersonalName(getParentShowName());
			}
			notifyDataSetChanged();
		}
		updateModel(items);

		// 调用接口
		Bundle arguments = new Bundle();
		arguments.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		arguments.putInt("dynamicID", dynamicID);
		mActivity.exec(new SoapTask(WSDLs.DynamicPersonal.DynamicPersonalGooD.class, arguments, false) {
			@Override
			protected void onResult(TipsModel modelResult) {
				UIUtils.toast("已赞");
			}
		});
	}

	/**
	 * Removes every item with this ID from the local model, then sends the delete request;
	 * isNotice selects both the argument key and the endpoint.
	 */
	private void delete(int itemID, boolean isNotice) {
		DynamicPersonalShow[] items = getItemArray();
		List<DynamicPersonalShow> newList = new ArrayList<DynamicPersonalShow>();
		// Walking backwards while inserting at index 0 keeps the original order: from [A(1), B(2),
		// C(3)] deleting 2 visits C, B, A and yields [A, C].
		for (int i = items.length - 1; i >= 0; i--) {
			if (items[i].getDynamic().getDynamicID() != itemID) {
				newList.add(0, items[i]);
			}
		}
		updateModel(newList.toArray(new DynamicPersonalShow[0]));
		notifyDataSetChanged();

		Bundle arguments = new Bundle();
		arguments.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		arguments.putInt(isNotice ? "noticeID" : "dynamicID", itemID);
		mActivity.exec(new SoapTask(isNotice ? WSDLs.ClassNotice.DeleteClassNotice.class : WSDLs.DynamicPersonal.DeleteDynamicPersonal.class, arguments, false));
	}

	// 取消公告置顶
	private void cancelNotice(int noticeID) {
		// Only items that are class notices with this ID are dropped; a personal post that happens
		// to share the ID is kept.
		DynamicPersonalShow[] items = getItemArray();
		List<DynamicPersonalShow> newList = new ArrayList<DynamicPersonalShow>();
		for (int i = items.length - 1; i >= 0; i--) {
			Dynamic dynamic = items[i].getDynamic();
			if (!dynamic.isClassNotice() || dynamic.getDynamicID() != noticeID) {
				newList.add(0, items[i]);
			}
		}
		updateModel(newList.toArray(new DynamicPersonalShow[0]));
		notifyDataSetChanged();

		Bundle arguments = new Bundle();
		arguments.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		arguments.putInt("noticeID", noticeID);
		mActivity.exec(new SoapTask(WSDLs.ClassNotice.CancelNotice.class, arguments, false));
	}

	/**
	 * Nothing changes locally; the forwarded post is expected to appear only after a later reload
	 * of the list.
	 */
	private void forward(String text, int forwardID) {
		Bundle arguments = new Bundle();
		arguments.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		arguments.putString("dynamicText", text);
		arguments.putInt("forwardID", forwardID);
		mActivity.exec(new SoapTask(WSDLs.DynamicPersonal.DynamicPersonalForward.class, arguments, false) {
			@Override
			protected void onResult(TipsModel modelResult) {
				UIUtils.toast("转发成功");
			}
		});
	}

	private void favorite(int dynamicID) {
		Bundle arguments = new Bundle();
		arguments.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		arguments.putInt("dynamicID", dynamicID);
		mActivity.exec(new SoapTask(WSDLs.DynamicPersonal.DynamicPersonalCollect.class, arguments, false) {
			@Override
			protected void onResult(TipsModel modelResult) {
				UIUtils.toast("收藏成功");
			}
		});
	}

	/**
	 * @param itemID 要回复的项ID
	 * @param isNotice 是否是公告
	 * @param content 回复内容
	 * @param replyerID 回复接受者ID，回复一个回复时传该字段，否则为空字符串
	 * @param replyerShowName 回复接受者显示名字
	 */
	private void comment(int itemID, boolean isNotice, String content, String replyerID, String replyerShowName) {
		// 修改本地数据
		DynamicPersonalShow[] items = getItemArray();
		for (int i = items.length - 1; i >= 0; i--) {
			Dynamic item = items[i].getDynamic();
			if (item.getDynamicID() == itemID && item.isClassNotice() == isNotice) {
				try {
					// The new comment is built with the same JSON keys the list reads back through
					// PersonalComment, so the row can render it before the server answers.
					JSONObject comment = new JSONObject();
					// The time is written as epoch milliseconds wrapped in "/Date(...)/", the form
					// the other reply entries use.
					comment.put("CreateTime", "/Date(" + new Date().getTime() + ")/");
					comment.put("ShowName", getParentShowName());
					comment.put("CommentText", content);
					comment.put("PersonalID", mCurrentUser.getPersonalID());
					// The replied-to name is stored only for a reply to a comment, which is what
					// makes getView print the "回复了" part for it.
					if (!TextUtils.isEmpty(replyerID)) {
						comment.put("ReplyerShowName", replyerShowName);
					}

					// 更新本地数据
					PersonalComment[] oldComments = item.getReplyList();
					// The reply list is rebuilt from the old comments' raw objects plus the new
					// one and written into the item's raw JSON, so getReplyList returns it on the
					// next bind.
					JSONArray newComments = new JSONArray();
					for (PersonalComment c : oldComments) {
						newComments.put(c.getRaw());
					}
					newComments.put(comment);
					item.getRaw().put("ReplyList", newComments);
				} catch (Exception e) {
					// A JSON failure is rethrown unchecked, so the request below is not sent in
					// that case.
					throw new RuntimeException(e);
				}

				notifyDataSetChanged();
				break;
			}
		}
		updateModel(items);

		// 调用接口
		Bundle arguments = new Bundle();
		arguments.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		arguments.putInt(isNotice ? "noticeID" : "dynamicID", itemID);
		arguments.putString("commentText", content);
		// An empty string here marks a comment on the item itself rather than a reply to another
		// comment.
		arguments.putString("replyerID", replyerID);
		mActivity.exec(new SoapTask(isNotice ? WSDLs.ClassNotice.AddClassNoticeReply.class : WSDLs.DynamicPersonal.AddDynamicPersonalReply.class, arguments, false));
	}

	@Override
	protected DynamicPersonalShow[] getItemArray() {
		// Every call reads the current model array, so getCount, getItem and the action methods
		// all see an updateModel result at once.
		return mModel.getArray(DynamicPersonalShow.class);
	}

	@Override
	public int getCount() {
		return getItemArray().length;
	}

	@Override
	public DynamicPersonalShow getItem(int position) {
		return getItemArray()[position];
	}

	/**
	 * Caches the row's child views; createItemView stores it as the row's tag and getView reads it
	 * back for recycled rows.
	 */
	class ViewHolder {
		SmartImageView userAvatar;
		TextView userName;
		TextView createTime;
		LayoutedTextView newsContent; // 动态正文
		GridView picGridView; // 动态的图片九宫格

		// 全文与删除按钮及其容器
		View viewFullTextAndDeleteButtonContainer;
		TextView viewFullTextButton;
		TextView deleteButton;

		View praisesAndCommentsContainer;
		View praisedUserNamesContainer; // 赞（大拇指）图标和名字容器
		TextView praisedUserNames;
		TextView cancelStayTopButton;
		LinearLayout commentsContainer;

		ImageView praiseButton; // 赞按钮
		ImageView moreOperationButton; // 分享/转发/收藏/评论按钮
	}

	private View createItemView() {
		// Inflated without a parent; each row gets a fresh ViewHolder that stays with it for as
		// long as the list reuses it.
		View convertView = mInflater.inflate(R.layout.item_news, null);

		ViewHolder holder = new ViewHolder();
		holder.userAvatar = (SmartImageView) convertView.findViewById(R.id.listItemUserAvatar);
		holder.userName = (TextView) convertView.findViewById(R.id.userName);
		holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
		holder.newsContent = (LayoutedTextView) convertView.findViewById(R.id.newsContent);
		holder.picGridView = (GridView) convertView.findViewById(R.id.picGridView);
		holder.viewFullTextAndDeleteButtonContainer = convertView.findViewById(R.id.viewFullTextAndDeleteButtonContainer);
		holder.viewFullTextButton = (TextView) convertView.findViewById(R.id.viewFullTextButton);
		holder.deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
		holder.praisedUserNamesContainer = convertView.findViewById(R.id.praisedUserNamesContainer);
		holder.commentsContainer = (LinearLayout) convertView.findViewById(R.id.commentsContainer);
		holder.praisesAndCommentsContainer = convertView.findViewById(R.id.praisesAndCommentsContainer);
		holder.praisedUserNames = (TextView) convertView.findViewById(R.id.praisedUserNames);
		holder.cancelStayTopButton = (TextView) convertView.findViewById(R.id.cancelStayTopButton);
		holder.praiseButton = (ImageView) convertView.findViewById(R.id.praiseButton);
		holder.moreOperationButton = (ImageView) convertView.findViewById(R.id.moreOperationsButton);

		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only brand-new rows are inflated; a recycled convertView keeps its old content, so
		// everything below must set or reset each view.
		if (convertView == null) {
			convertView = createItemView();
		}
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final DynamicPersonalShow item = getItem(position);
		final Dynamic itemDetails = item.getDynamic();

		SmartImageView userAvatarView = holder.userAvatar;
		PersonalModel personal = item.getPersonal();
		// A row without a personal passes a null URL to the image loader.
		mImageLoader.displayImage(personal == null ? null : personal.getPersonalPic(), userAvatarView);
		userAvatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalModel personal = item.getPersonal();
				if (personal == null) {
					return;
				}
				// equals is called on the personal's ID, so a null homepage ID never matches and
				// the homepage opens.
				if (!personal.getPersonalID().equals(mPersonalHomepageUserID)) {
					Bundle arguments = new Bundle();
					arguments.putString("userID", personal.getPersonalID());
					arguments.putString("userName", personal.getPersonalName());
					arguments.putString("userAvatar", personal.getPersonalPic());
					Intent intent = new Intent(mActivity, PersonalHomepageActivity.class);
					intent.putExtras(arguments);
					mActivity.startActivity(intent);
				}
			}
		});

		holder.userName.setText(item.getShowName());
		holder.createTime.setText(formatCreateTime(itemDetails.getCreateTime()));

		final LayoutedTextView newsContentView = holder.newsContent;
		// The text is cleared first, because the appends below would otherwise add to a recycled
		// row's text; a recycled row also starts collapsed.
		newsContentView.setText("");
		newsContentView.setMaxLines(mContentMaxLines);
		holder.viewFullTextButton.setText(R.string.view_full_text);
		// The tag on the button is the expanded flag that the full-text click handler reads;
		// binding always resets it to collapsed.
		holder.viewFullTextButton.setTag(R.id.key_news_content_view_expanded, false);
		// A forwarded row shows the forwarder's own text, then "转发自 " with the original author's
		// name in green, then the original post's text.
		if (item.isForwarded()) {
			newsContentView.append(EmotionHandler.parse(newsContentView, itemDetails.getDynamicText()));
			newsContentView.append("\n");
			newsContentView.append("转发自 ");
			SpannableString forwardName = new SpannableString(item.getForwardName());
			forwardName.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.green)), 0, forwardName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			newsContentView.append(forwardName);
			newsContentView.append("：");
			newsContentView.append("\n");
			newsContentView.append(EmotionHandler.parse(newsContentView, itemDetails.getDynamicForward().getDynamicText()));
		} else {
			newsContentView.append(EmotionHandler.parse(newsContentView, itemDetails.getDynamicText()));
		}

		newsContentView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Copies the view's whole displayed text, including the forward line and both
				// texts for forwarded rows.
				String newsContent = holder.newsContent.getText().toString();
				PopupWindow popup = new CopyNewsContentPopup(mActivity, newsContent);
				popup.showAsDropDown(v);
				return true;
			}
		});

		newsContentView.post(new Runnable() {
			@Override
			public void run() {
				// 判断显示全文按钮是否显示
				int lineCount = newsContentView.getLineCount(); // getLineCount()需在布局完成后才有效
				if (lineCount > mContentMaxLines) {
					holder.viewFullTextButton.setVisibility(View.VISIBLE);
				} else {
					holder.viewFullTextButton.setVisibility(View.GONE);
				}
				// This runs after the synchronous reset further down, which hid the container, so
				// it can only show it again, never hide it.
				if (holder.viewFullTextButton.getVisibility() == View.VISIBLE || holder.deleteButton.getVisibility() == View.VISIBLE) {
					holder.viewFullTextAndDeleteButtonContainer.setVisibility(View.VISIBLE);
				}
			}
		});

		// Pictures come from the original post when the row is a forward; a list such as
		// "a.jpg,b.jpg" splits into two grid cells, and an empty result hides the grid.
		final String[] picUrls = TextUtils.explode(",", item.isForwarded() ? itemDetails.getDynamicForward().getDynamicPic() : itemDetails.getDynamicPic());
		if (picUrls.length == 0) {
			holder.picGridView.setVisibility(View.GONE);
		} else {
			holder.picGridView.setVisibility(View.VISIBLE);
			// A new adapter is set on every bind because picUrls belongs to this row; each cell
			// opens its own URL in an ImageDialog.
			holder.picGridView.setAdapter(new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_pic, null);
					}

					SmartImageView imageView = (SmartImageView) convertView.findViewById(R.id.pic);
					final String picUrl = getItem(position);
					mImageLoader.displayImage(picUrl, imageView);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageDialog dialog = new ImageDialog(picUrl);
							dialog.show(mActivity.getSupportFragmentManager(), "image-dialog");
						}
					});

					return convertView;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public String getItem(int position) {
					return picUrls[position];
				}

				@Override
				public int getCount() {
					return picUrls.length;
				}
			});
		}

		// Reset to hidden on every bind before the ownership test and the posted line check, which
		// may each make it visible again.
		holder.viewFullTextAndDeleteButtonContainer.setVisibility(View.GONE);

		TextView deleteButtonView = holder.deleteButton;
		// A row is the user's own when its personal's ID equals the logged-in user's ID; rows with
		// no personal are never owned.
		boolean isMineDynamic = personal != null && personal.getPersonalID().equals(mCurrentUser.getPersonalID());
		if (isMineDynamic) {
			holder.viewFullTextAndDeleteButtonContainer.setVisibility(View.VISIBLE);
			deleteButtonView.setVisibility(View.VISIBLE);
			deleteButtonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog dialog = new ConfirmDialog("确定删除吗？", new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The notice flag is passed so notices and posts go to their own
							// delete endpoints.
							delete(itemDetails.getDynamicID(), itemDetails.isClassNotice());
							UIUtils.toast("已删除");
						};
					}, null);
					dialog.show(mActivity.getSupportFragmentManager(), "dialog");
				}
			});
		} else {
			deleteButtonView.setVisibility(View.GONE);
		}

		// 各种回调
		holder.viewFullTextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is compared by reference with Boolean.TRUE; it works because
				// setTag(true) autoboxes through Boolean.valueOf, which returns that same
				// instance.
				if (holder.viewFullTextButton.getTag(R.id.key_news_content_view_expanded) == Boolean.TRUE) {
					holder.newsContent.setMaxLines(mContentMaxLines);
					holder.viewFullTextButton.setText(R.string.view_full_text);
					holder.viewFullTextButton.setTag(R.id.key_news_content_view_expanded, false);

					// Posted so it runs after the shorter text is laid out; the empty Rect asks
					// the parents to scroll the text's top corner back on screen.
					mHandler.post(new Runnable() { // 正文折叠后让该项完整地显示在屏幕上
						@Override
						public void run() {
							holder.newsContent.requestRectangleOnScreen(new Rect());
						}
					});
				} else {
					// Integer.MAX_VALUE lifts the line limit so the whole text shows.
					holder.newsContent.setMaxLines(Integer.MAX_VALUE);
					holder.viewFullTextButton.setText(R.string.collapse_full_text);
					holder.viewFullTextButton.setTag(R.id.key_news_content_view_expanded, true);
				}
			}
		});

		// The praise line is shown only when the count is positive.
		boolean isPraisesVisiable = itemDetails.getGoodsCount() > 0;
		holder.praisedUserNamesContainer.setVisibility(isPraisesVisiable ? View.VISIBLE : View.GONE);

		// A recycled row still holds the previous item's comment views, so they are removed before
		// new ones are added.
		holder.commentsContainer.removeAllViews();
		final PersonalComment[] comments = itemDetails.getReplyList();
		boolean isCommentsVisible = comments.length > 0;
		holder.commentsContainer.setVisibility(isCommentsVisible ? View.VISIBLE : View.GONE);
		if (isCommentsVisible) {
			// 采用直接将评论内容放入TextView的做法
			for (final PersonalComment comment : comments) {
				// Each comment is one inflated TextView: commenter name, optional " 回复了 " plus
				// replied-to name, then "：" and the parsed text.
				TextView commentView = (TextView) mInflater.inflate(R.layout.item_comment, null);
				// 评论人和被回复人显示成绿色
				SpannableString showName = new SpannableString(comment.getShowName());
				showName.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.green)), 0, showName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				commentView.setText(showName);
				if (!TextUtils.isEmpty(comment.getReplyerShowName())) {
					commentView.append(" 回复了 ");
					SpannableString replyerShowName = new SpannableString(comment.getReplyerShowName());
					replyerShowName.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.green)), 0, replyerShowName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					commentView.append(replyerShowName);
				}
				commentView.append("：");
				commentView.append(EmotionHandler.parse(commentView, comment.getCommentText()));
				commentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Concatenation uses the spannable name's plain text, giving a title such
						// as "回复 <name>：".
						SimpleInputDialog dialog = new SimpleInputDialog("回复 " + showName + "：", true, new ResultListener() {
							@Override
							public void onResult(String content) {
								UIUtils.toast("回复成功");
								// Replying to a comment passes that commenter's ID and name as the
								// reply target; the success toast is shown before the request has
								// finished.
								comment(itemDetails.getDynamicID(), itemDetails.isClassNotice(), content, comment.getPersonalID(), comment.getShowName());
							}
						});
						dialog.setPrefferedWidth(-1);
						dialog.show(mActivity.getSupportFragmentManager(), "dialog");
					}
				});
				holder.commentsContainer.addView(commentView);
			}
		}

		// The outer block is hidden only when a row has neither praises nor comments.
		if (!isPraisesVisiable && !isCommentsVisible) {
			holder.praisesAndCommentsContainer.setVisibility(View.GONE);
		} else {
			holder.praisesAndCommentsContainer.setVisibility(View.VISIBLE);
		}

		TextView praisedUserNamesView = holder.praisedUserNames;
		praisedUserNamesView.setText(itemDetails.getGooDPersonalName());

		TextView cancelStayTopButton = holder.cancelStayTopButton;
		// The un-pin button is visible only on class notices, though its listener is attached on
		// every row.
		cancelStayTopButton.setVisibility(itemDetails.isClassNotice() ? View.VISIBLE : View.GONE);
		cancelStayTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog dialog = new ConfirmDialog("确定要取消置顶吗？", new OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelNotice(itemDetails.getDynamicID());
						UIUtils.toast("已取消置顶");
					};
				}, null);
				dialog.show(mActivity.getSupportFragmentManager(), "dialog");
			}
		});

		holder.praiseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				praise(itemDetails.getDynamicID());
			}
		});

		holder.moreOperationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isShowOnTheLeft = false;
				NewsMoreOperationsPopup popup = new NewsMoreOperationsPopup(mActivity, new NewsMoreOperationsPopup.OnClickListener() {
					@Override
					public void onShareClick() {
						// Share text is the shown user name, a colon and the displayed text, with
						// line breaks turned into spaces.
						String content = holder.userName.getText().toString() + ":" + holder.newsContent.getText().toString();
						content = content.replace("\n", " ");
						mActivity.exec(new ShareTask(content, picUrls));
					}

					@Override
					public void onForwardClick() {
						SimpleInputDialog dialog = new SimpleInputDialog("说点什么吧…", false, new ResultListener() {
							@Override
							public void onResult(String content) {
								// Forwarding a forward targets the original post through
								// getDynamicUpID, so the new post points at the source rather than
								// at the intermediate forward.
								int forwardeeDynamicID = item.isForwarded() ? itemDetails.getDynamicUpID() : itemDetails.getDynamicID();
								forward(content, forwardeeDynamicID);
							}
						});
						dialog.setPrefferedWidth(-1);
						dialog.show(mActivity.getSupportFragmentManager(), "forward-dialog");
					}

					@Override
					public void onFavoriteClick() {
						// Favoriting uses the same rule, saving the original post rather than the
						// forward.
						int forwardeeDynamicID = item.isForwarded() ? itemDetails.getDynamicUpID() : itemDetails.getDynamicID();
						favorite(forwardeeDynamicID);
					}

					@Override
					public void onCommentClick() {
						SimpleInputDialog dialog = new SimpleInputDialog("", true, new ResultListener() {
							@Override
							public void onResult(String content) {
								UIUtils.toast("评论成功");
								// Empty replyer ID and name make this a comment on the item
								// itself.
								comment(itemDetails.getDynamicID(), itemDetails.isClassNotice(), content, "", "");
							}
						});
						dialog.setPrefferedWidth(-1);
						dialog.show(mActivity.getSupportFragmentManager(), "dialog");
					}
				});
				if (isShowOnTheLeft) {
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					popup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - popup.getWidth(), location[1] - (popup.getHeight() - v.getHeight()) / 2);
				} else {
					popup.showAsDropDown(v);
				}
			}
		});

		return convertView;
	}

	/**
	 * 获取家长显示名字，如果当前用户是家长，但当前没有选中宝贝，提供默认选中的宝贝
	 */
	private String getParentShowName() {
		String parentShowName = mCurrentUser.getPersonalName();
		if (mCurrentUser.isParent()) {
			UserRole currentUserRole = Cache.get(Cache.Key.CURRENT_NEWS_ROLE, UserRole.class);
			if (TextUtils.isEmpty(currentUserRole.getClassID())) { // 如果本来没有选中宝贝
				UserRole[] parentRoles = UserRole.getAllParentRoles(false);
				if (parentRoles.length == 1) {
					currentUserRole = parentRoles[0];
					parentShowName = currentUserRole.getStudentName() + "的家长";
				}
			} else {
				parentShowName = currentUserRole.getStudentName() + "的家长";
			}
		}
		return parentShowName;
	}

	/**
	 * Downloads a row's pictures off the main thread into mPicPathes, which onPostExecute then
	 * reads to build the share.
	 */
	class ShareTask extends BaseTask {
		ArrayList<String> mPicPathes = new ArrayList<String>();
		String mContent;
		String[] mPicUrls;

		ShareTask(String content, String[] picUrls) {
			mContent = content;
			mPicUrls = picUrls;
		}

		@Override
		protected void onPreExecute() {
			// Cancelling the loading dialog calls cancel(true), which the download loop notices
			// through isCancelled.
			mActivity.setLoading(true, "正在分享…", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// Each URL is copied into a new temporary jpg in 1 KB chunks; a failure on one
				// picture is logged and skipped, so the rest are still shared.
				for (String picUrl : mPicUrls) {
					try {
						// 得到图片
						File pic = FileUtils.createGGSTempFile("jpg");
						FileOutputStream fos = new FileOutputStream(pic);
						URL imageURL = new URL(picUrl);
						URLConnection imageConn = imageURL.openConnection();
						InputStream is = imageConn.getInputStream();
						int readed;
						byte[] buf = new byte[1024];
						while ((readed = is.read(buf)) != -1) {
							// Checked between chunks so a cancelled share stops mid-download and
							// returns null.
							if (isCancelled()) {
								return null;
							}
							fos.write(buf, 0, readed);
						}
						is.close();
						fos.close();
						mPicPathes.add(pic.getAbsolutePath());
						if (isCancelled()) {
							return null;
						}
					} catch (Exception e) {
						DebugUtils.e(e);
					}
				}
				// A non-null empty result marks normal completion; onPostExecute does not read it.
				return new JSONObject();
			} catch (Exception e) {
				DebugUtils.e(e);
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			UIUtils.toast("操作取消");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The loading indicator is cleared before sharing begins.
			mActivity.setLoading(false, null, null);
			try {
				if (mPicPathes.isEmpty()) { // 如果没有图片，分享软件图标
					// The bundled raw image is copied into a temporary png because the share call
					// takes file paths; any error here is logged and shown as "分享出错".
					InputStream is = mActivity.getResources().openRawResource(R.raw.ggs);
					byte[] bytes = FileUtils.readFully(is);
					File pic = FileUtils.createGGSTempFile("png");
					FileUtils.write(bytes, pic);
					mPicPathes.add(pic.getAbsolutePath());
				}
				UIUtils.share(mActivity, mContent, mPicPathes);
			} catch (Exception e) {
				DebugUtils.e(e);
				UIUtils.toast("分享出错");
			}
		}
	}
}
