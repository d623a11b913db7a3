/*
 * Adapter that shows homework posts in a ListView, one row per work item held in the inherited
 * model. Each row shows the poster, the subject plus the text, an optional voice clip, a picture
 * grid, a collapsible body and a comment thread. Teachers get sign statistics, a details screen
 * and delete. Parents get a sign button that records a finish time. Signing and replying first
 * edit the item's raw JSON and refresh the list, then send a SOAP request through the activity.
 * Voice downloads are cached as weakly held temp files and played through one shared MediaPlayer.
 */
package cn.alrino.ggs.work.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import cn.alrino.ggs.news.dialog.SimpleInputDialog;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.LayoutedTextView;
import cn.alrino.ggs.work.activity.WorkDetailsActivity;
import cn.alrino.ggs.work.dialog.SignDialog;
import cn.alrino.ggs.work.model.PersonalShowName;
import cn.alrino.ggs.work.model.Work;

import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are read back from the inherited model through getItemArray on every call, so getCount,
 * getItem and add always see the model's current array.
 */
public class WorkAdapter extends ModelAdapter<Work> {

	/**
	 * Row views are found once in createItemView and stored as the row's tag, so getView can
	 * rebind recycled rows without calling findViewById again.
	 */
	static class ViewHolder {
		SmartImageView userAvatar;
		TextView userName;
		TextView createTime;
		ImageButton signButton;
		TextView finishTime;

		LayoutedTextView workContent;

		View voiceContainer;
		ImageView playVoiceButton;

		GridView picGridView;

		TextView signedAndFinishTimeStatText;
		TextView viewDetailsButton;
		TextView viewDeleteButton;

		TextView showFullTextButton;

		View signContainer;

		LinearLayout commentsContainer;
	}

	/**
	 * Maps a voice URL to its downloaded temp file. If the weak reference has been cleared or the
	 * file can't be read, the clip is downloaded again.
	 */
	private final ConcurrentHashMap<String, WeakReference<File>> mVoiceCache = new ConcurrentHashMap<String, WeakReference<File>>();
	/**
	 * One player serves every row; starting any voice resets it, so only one clip plays at a time.
	 */
	private final MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * Button of the row now playing, deselected when another clip starts.
	 */
	private View mPlayingButton;
	private ListView mListView;
	/**
	 * Line limit while collapsed, and also the line count above which the full-text button
	 * appears.
	 */
	private int mContentMaxLines = 3;
	private final Handler mHandler = new Handler();
	/**
	 * Logged-in user, read from the cache once at construction; it decides the role branches in
	 * getView and supplies the author ID for sign and reply comments.
	 */
	protected PersonalModel mCurrentUser = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class).getPersonalModel();
	/**
	 * Used by DeleWorkTask to reload the list after a delete succeeds.
	 */
	private WorkFragment workFragment;

	public WorkAdapter(WorkFragment fragment, BaseActivity activity, ListView listView, TipsModel model) {
		super(activity, model);
		mListView = listView;
		workFragment=fragment;
	}

	/**
	 * Set the maximum lines to show work content in collapsed state. Default to
	 * 3.
	 */
	public void setContentMaxLines(int lines) {
		mContentMaxLines = lines;
	}

	/**
	 * Only the first item asks for a scroll, and add takes the position before the rest are
	 * appended; with {a,b,c} the list lands on a, the first new row. An empty array changes
	 * nothing.
	 */
	@Override
	public void addAll(Work[] items) {
		if (items.length == 0) {
			return;
		}
		add(items[0], true);
		for (int i = 1; i < items.length; i++) {
			add(items[i], false);
		}
	}

	@Override
	protected void add(Work addingItem, boolean scroll) {
		// Each call builds a new array one longer than the current one and appends, so the model
		// is replaced, not grown in place.
		Work[] currItems = getItemArray();
		Work[] dstItems = new Work[currItems.length + 1];
		System.arraycopy(currItems, 0, dstItems, 0, currItems.length);
		dstItems[dstItems.length - 1] = addingItem;
		updateModel(dstItems);
		notifyDataSetChanged();

		// scroll to the last added item
		if (scroll) {
			// The position is taken now, and the post defers setSelection until the list has
			// handled notifyDataSetChanged.
			final int firstNewPosition = getCount() - 1;
			mListView.post(new Runnable() {

				@Override
				public void run() {
					mListView.setSelection(firstNewPosition);
				}
			});
		}

	}

	/**
	 * Called when sign success to update local cache.
	 */
	private void sign(int workID, int finishTime, String commentText) {
		// update local cache so that we can show changes immediately
		Work[] currItems = getItemArray();
		// The first item with a matching ID has its raw JSON edited in place, so passing the same
		// array back to updateModel carries the change.
		for (Work item : currItems) {
			if (item.getWorkID() == workID) {
				JSONObject json = item.getRaw();
				try {
					json.put("StuFinTime", finishTime);
					if (!TextUtils.isEmpty(commentText)) {
						final JSONObject newComment = new JSONObject();
						newComment.put("ShowName", getParentShowName());
						newComment.put("PersonalID", mCurrentUser.getPersonalID());
						// A sign comment stores an empty ReplyerID.
						newComment.put("ReplyerID", "");
						newComment.put("CommentText", commentText);

						JSONArray replyList = json.optJSONArray("ReplyList");
						if (replyList == null) {
							replyList = new JSONArray();
						}
						replyList.put(newComment);
						// ReplyList is touched only when commentText is non-empty; the comment is
						// appended to the ones already there.
						json.put("ReplyList", replyList);
					}
				} catch (Exception e) {
					// JSON put failures are turned into unchecked exceptions, stopping the request
					// below from being sent.
					throw new RuntimeException(e);
				}
				updateModel(currItems);
				notifyDataSetChanged();
				break;
			}
		}

		// The child ID comes from the cached current work role, not from the work item.
		UserRole role = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
		String childID = role.getPersonalID();
		// now perform the work
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putString("childrenID", childID);
		args.putInt("workID", workID);
		args.putInt("finishTime", finishTime);
		args.putString("commentText", commentText);
		// The request is sent whether or not a matching item was found in the list.
		mActivity.exec(new SoapTask(WSDLs.Work.AddWorkSign.class, args, false));
	}

	/**
	 * Called when comment success to update local cache.
	 */
	private void comment(int workID, String commentText, String replyerID, String replyerName) {
		// update local cache so that we can show changes immediately
		Work[] items = getItemArray();
		// The scan runs from the end, so if several items share the ID, the last one gets the
		// comment.
		for (int i = items.length - 1; i >= 0; i--) {
			Work item = items[i];

			if (item.getWorkID() == workID) {
				try {
					final JSONObject newComment = new JSONObject();
					// Time is stored as /Date(<milliseconds>)/; for example 5000 ms gives
					// "/Date(5000)/".
					newComment.put("CreateTime", "/Date(" + new Date().getTime() + ")/");
					newComment.put("ShowName", getParentShowName());
					newComment.put("CommentText", commentText);
					newComment.put("PersonalID", mCurrentUser.getPersonalID());
					// ReplyerShowName is set only when replying to someone; getView prints the
					// "回复了" part only when it is present.
					if (!TextUtils.isEmpty(replyerID)) {
						newComment.put("ReplyerShowName", replyerName);
					}

					// ReplyList is rebuilt from each parsed comment's raw JSON plus the new one,
					// then written back to the item's raw JSON.
					PersonalComment[] comments = item.getReplyList();
					JSONArray array = new JSONArray();
					for (PersonalComment comment : comments) {
						array.put(comment.getRaw());
					}

					array.put(newComment);
					item.getRaw().put("ReplyList", array);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				notifyDataSetChanged();
				break;
			}
		}
		// Runs even when no item matched, and then passes the array back unchanged.
		updateModel(items);

		// now perform the work
		Bundle args = new Bundle();
		args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
		args.putInt("workID", workID);
		args.putString("commentText", commentText);
		args.putString("replyerID", replyerID);
		mActivity.exec(new SoapTask(WSDLs.Work.AddWorkReply.class, args, false));
	}

	@Override
	protected Work[] getItemArray() {
		return mModel.getArray(Work.class);
	}

	@Override
	public int getCount() {
		return getItemArray().length;
	}

	@Override
	public Work getItem(int position) {
		return getItemArray()[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old state, so every view bound below is set in each branch
		// instead of only when it differs from the layout default.
		if (convertView == null) {
			convertView = createItemView();
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final Work item = getItem(position);

		// update image load status(maybe changed)

		PersonalShowName personalGroup = item.getPersonal();
		// The avatar loader is given null when the poster or their profile is missing.
		String profileImage = null;
		if (personalGroup != null && personalGroup.getPersonal() != null) {
			profileImage = personalGroup.getPersonal().getPersonalPic();
		}
		mImageLoader.displayImage(profileImage, holder.userAvatar);
		// update user name text
		holder.userName.setText(personalGroup != null ? personalGroup.getShowName() : "");
		String currentUserID = mCurrentUser.getPersonalID();
		String otherUserID = item.getPersonalID();
		// The delete label shows only on the user's own posts; its click is wired only in the
		// teacher branch.
		if (currentUserID.equals(otherUserID)) {
			holder.viewDeleteButton.setVisibility(View.VISIBLE);
		} else {
			holder.viewDeleteButton.setVisibility(View.GONE);
		}
		// update create time
		holder.createTime.setText(formatCreateTime(item.getCreateTime()));
		// update work content text
		holder.workContent.setText(EmotionHandler.parse(holder.workContent, item.getWorkSubject().getSubjectName() + "作业："
				+ item.getWorkText()));

		// update sign views and other views
		if (mCurrentUser.isTeacher()) {
			holder.signedAndFinishTimeStatText.setVisibility(View.VISIBLE);
			holder.viewDetailsButton.setVisibility(View.VISIBLE);

			// Delete asks for confirmation, then runs DeleWorkTask, whose result reloads the whole
			// list.
			holder.viewDeleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ConfirmDialog("确定删除吗？", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle args = new Bundle();
							args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
							args.putInt("workID", item.getWorkID());
							mActivity.exec(new DeleWorkTask(args));
						}
					}, null).show(mActivity.getSupportFragmentManager(), "dialog");
				}
			});

			holder.viewDetailsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, WorkDetailsActivity.class);
					// The whole raw JSON goes to the details screen as a string extra.
					intent.putExtra("itemJson", item.getRaw().toString());
					mActivity.startActivity(intent);
				}
			});
			holder.signContainer.setVisibility(View.GONE);
			// update stats text, e.g. "已签字：8/10  平均用时：2分钟"
			holder.signedAndFinishTimeStatText.setText(String.format("已签字：%d/%d  平均用时：%d分钟", item.getSignCount(),
					item.getPersonalCount(), (int) item.getAverageTime()));
		} else if (mCurrentUser.isParent()) {
			holder.signedAndFinishTimeStatText.setVisibility(View.GONE);
			holder.viewDetailsButton.setVisibility(View.GONE);
			holder.signContainer.setVisibility(View.VISIBLE);

			int finishTime = item.getStuFinTime();
			// Zero means not yet signed: the button is enabled and opens SignDialog. Any other
			// value disables it and shows it, e.g. 15 becomes "15分钟".
			if (finishTime == 0) {
				holder.signButton.setEnabled(true);
				holder.signButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SignDialog dialog = new SignDialog(new SignDialog.ResultListener() {

							@Override
							public void onResult(int finishTime, String commentText) {
								UIUtils.toast("签字成功");
								// The local update and the request both happen in sign; the
								// success toast comes before the server has answered.
								sign(item.getWorkID(), finishTime, commentText);
							}
						});
						dialog.show(mActivity.getSupportFragmentManager(), "sign-dialog");
					}
				});
				holder.finishTime.setText("");
			} else {
				holder.signButton.setEnabled(false);
				holder.finishTime.setText(finishTime + "分钟");
			}
		}

		// update voices
		String voice = item.getWorkVoices();
		if (TextUtils.isEmpty(voice)) {
			holder.voiceContainer.setVisibility(View.GONE);
		} else {
			holder.voiceContainer.setVisibility(View.VISIBLE);

			// update play button
			holder.playVoiceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selected marks the playing state; tapping again stops by resetting the
					// shared player.
					if (holder.playVoiceButton.isSelected()) {// stop
						holder.playVoiceButton.setSelected(false);
						mPlayer.reset();
					} else {
						// start playing the voice - need to get the data from network
						mActivity.exec(new BaseTask() {
							File mVoiceFile;

							@Override
							protected void onPreExecute() {
								mActivity.setLoading(true, "正在读取语音消息…", new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Cancelling the loading dialog cancels the task, which
										// the download loop checks.
										cancel(true);
									}
								});
							}

							@Override
							protected JSONObject doInBackground(Void... params) {
								// A cache hit whose file can still be read returns early, with
								// mVoiceFile already set for onPostExecute.
								if (mVoiceCache.containsKey(voice)) {
									WeakReference<File> ref = mVoiceCache.get(voice);
									if (ref != null) {
										mVoiceFile = ref.get();
										if (mVoiceFile != null && mVoiceFile.canRead()) {
											// return the existing value
											return null;
										}
									}
								}

								InputStream in = null;
								FileOutputStream out = null;
								try {
									in = new URL(voice).openStream();
									// A new temp file with prefix "down" and the default suffix.
									mVoiceFile = File.createTempFile("down", null);
									out = new FileOutputStream(mVoiceFile);
									byte[] buffer = new byte[512];
									int len;
									while ((len = in.read(buffer)) != -1) {
										out.write(buffer, 0, len);

										// Checked after each 512-byte chunk; a cancelled download
										// returns early and is not put in the cache.
										if (isCancelled()) {
											return null;
										}
									}

									// The cache entry is added only after the whole stream has
									// been copied.
									mVoiceCache.put(voice, new WeakReference<File>(mVoiceFile));
								} catch (Exception e) {
									// Download errors are logged and clear mVoiceFile, so onPostExecute
									// reports the error instead of playing.
									DebugUtils.e(e);
									mVoiceFile = null;
								} finally {
									// Both streams close on every way out, a cancel included.
									try {
										if (in != null) {
											in.close();
										}
									} catch (Exception ignored) {
									}
									try {
										if (out != null) {
											out.close();
										}
									} catch (Exception ignored) {
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(JSONObject result) {
								mActivity.setLoading(false, null, null);

								// A null file means the download failed.
								if (mVoiceFile == null) {
									UIUtils.toast("读取语音消息出错");
								} else {// play
									try {
										// Deselects the previous row's button before this row
										// takes over the player.
										if (mPlayingButton != null) {
											mPlayingButton.setSelected(false);
										}
										// The reset puts the player back in the idle state, which
										// setDataSource requires.
										mPlayer.reset();
										mPlayingButton = holder.playVoiceButton;
										holder.playVoiceButton.setSelected(true);
										// On completion the player is reset and this row's button
										// goes back to unselected.
										mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												mPlayer.reset();
												holder.playVoiceButton.setSelected(false);
												UIUtils.toast("播放结束");
											}
										});

										mPlayer.setDataSource(mVoiceFile.getAbsolutePath());
										// prepare runs synchronously on the main thread, on the
										// local file.
										mPlayer.prepare();
										mPlayer.start();
										UIUtils.toast("开始播放");
									} catch (Exception e) {
										UIUtils.toast("播放录音时出错");
										holder.playVoiceButton.setSelected(false);
										mPlayer.reset();
									}
								}
							}
						});
					}
				}
			});
		}

		// update pic grid view
		final String[] picUrls = TextUtils.explode(",", item.getWorkPics());
		// When the comma split yields no URLs, the grid is hidden.
		if (picUrls.length == 0) {
			holder.picGridView.setVisibility(View.GONE);
		} else {
			holder.picGridView.setVisibility(View.VISIBLE);
			// A new adapter is made on each bind, holding this item's URL array.
			holder.picGridView.setAdapter(new BaseAdapter() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_pic, null);
					}

					SmartImageView imageView = (SmartImageView) convertView.findViewById(R.id.pic);
					final String picUrl = getItem(position);
					mImageLoader.displayImage(picUrl, imageView);
					imageView.setOnClickListener(new View.OnClickListener() {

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
					// Every picture cell reports id 0.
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

		// update full text button behavior
		holder.workContent.setMaxLines(mContentMaxLines);
		holder.showFullTextButton.setText(R.string.view_full_text);
		holder.showFullTextButton.setTag(R.id.key_work_content_view_expanded, false);
		holder.showFullTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// we need to store the expanded state
				if (holder.showFullTextButton.getTag(R.id.key_work_content_view_expanded) == Boolean.TRUE) {
					holder.workContent.setMaxLines(mContentMaxLines);
					holder.showFullTextButton.setText(R.string.view_full_text);
					holder.showFullTextButton.setTag(R.id.key_work_content_view_expanded, false);

					// scroll work content into visible area as we changed to collapsed state, it's a hack
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							holder.workContent.requestRectangleOnScreen(new Rect());
						}
					});
				} else {
					// Integer.MAX_VALUE lifts the line limit.
					holder.workContent.setMaxLines(Integer.MAX_VALUE);
					holder.showFullTextButton.setText(R.string.collapse_full_text);
					holder.showFullTextButton.setTag(R.id.key_work_content_view_expanded, true);
				}
			}
		});
		// Set on each bind. With a limit of 3, text that lays out to 5 lines shows the button,
		// while 3 lines hides it.
		holder.workContent.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() {

			@Override
			public void onLayouted(LayoutedTextView view) {
				// show the full text button only when the content exceeds the collapsed line limit
				int lineCount = view.getLineCount();
				if (lineCount > mContentMaxLines) {
					holder.showFullTextButton.setVisibility(View.VISIBLE);
				} else {
					holder.showFullTextButton.setVisibility(View.GONE);
				}

			}
		});

		// update comments
		holder.commentsContainer.removeAllViews();
		PersonalComment[] comments = item.getReplyList();
		boolean hasComments = comments.length > 0;
		if (hasComments) {
			holder.commentsContainer.setVisibility(View.VISIBLE);

			for (final PersonalComment comment : comments) {// add each comment to the comment
															// container
				TextView commentView = (TextView) mInflater.inflate(R.layout.item_comment, null);

				SpannableString showName = new SpannableString(comment.getShowName());
				// Colours the whole name green; the same is done for the replied-to name.
				showName.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.green)), 0,
						showName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				commentView.setText(showName);

				// Gives "A 回复了 B：text" for a reply and "A：text" otherwise.
				if (!TextUtils.isEmpty(comment.getReplyerShowName())) {
					commentView.append(" 回复了 ");
					SpannableString replyerShowName = new SpannableString(comment.getReplyerShowName());
					replyerShowName.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.green)), 0,
							replyerShowName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					commentView.append(replyerShowName);
				}
				commentView.append("：");
				commentView.append(EmotionHandler.parse(commentView, comment.getCommentText()));
				commentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog title uses the author's plain text, e.g. "回复 A："; the result
						// is sent as a reply to this comment's author.
						SimpleInputDialog dialog = new SimpleInputDialog("回复 " + showName + "：", true,

						new SimpleInputDialog.ResultListener() {

							@Override
							public void onResult(String text) {
								UIUtils.toast("回复成功");
								comment(item.getWorkID(), text, comment.getPersonalID(), comment.getShowName());
							}
						});
						dialog.setPrefferedWidth(ViewGroup.LayoutParams.MATCH_PARENT);
						dialog.show(mActivity.getSupportFragmentManager(), "dialog");

					}
				});
				holder.commentsContainer.addView(commentView);
			}
		} else {
			holder.commentsContainer.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Parents are named after the current role's student, e.g. student "小明" gives "小明的家长";
	 * everyone else uses their own personal name.
	 */
	private String getParentShowName() {
		String name;
		if (mCurrentUser.isParent()) {
			UserRole currentRole = Cache.get(Cache.Key.CURRENT_WORK_ROLE, UserRole.class);
			name = currentRole.getStudentName() + "的家长";
		} else {
			name = mCurrentUser.getPersonalName();
		}
		return name;
	}

	private View createItemView() {
		View convertView;
		// Inflated without a parent, then given a holder filled from its child views.
		convertView = mInflater.inflate(R.layout.item_work, null);

		ViewHolder holder = new ViewHolder();
		holder.userAvatar = (SmartImageView) convertView.findViewById(R.id.listItemUserAvatar);
		holder.userName = (TextView) convertView.findViewById(R.id.userName);
		holder.createTime = (TextView) convertView.findViewById(R.id.createTime);
		holder.workContent = (LayoutedTextView) convertView.findViewById(R.id.workContent);

		holder.voiceContainer = convertView.findViewById(R.id.voiceContainer);
		holder.playVoiceButton = (ImageView) convertView.findViewById(R.id.playVoiceButton);

		holder.picGridView = (GridView) convertView.findViewById(R.id.picGridView);

		holder.signedAndFinishTimeStatText = (TextView) convertView.findViewById(R.id.signedAndFinishTimeStatText);
		holder.viewDetailsButton = (TextView) convertView.findViewById(R.id.viewDetailsButton);
		holder.viewDeleteButton = (TextView) convertView.findViewById(R.id.viewDeleteButton);

		holder.showFullTextButton = (TextView) convertView.findViewById(R.id.showFullTextButton);

		holder.signContainer = convertView.findViewById(R.id.signContainer);
		holder.signButton = (ImageButton) convertView.findViewById(R.id.signButton);
		holder.finishTime = (TextView) convertView.findViewById(R.id.finishTime);

		holder.commentsContainer = (LinearLayout) convertView.findViewById(R.id.commentsContainer);

		convertView.setTag(holder);

		// The first layout listener uses a fixed limit of 3; getView sets another one on each bind
		// using mContentMaxLines.
		holder.workContent.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() {

			@Override
			public void onLayouted(LayoutedTextView view) {
				holder.showFullTextButton.setVisibility(view.getLineCount() > 3 ? View.VISIBLE : View.GONE);
			}
		});

		return convertView;
	}

	/**
	 * Inner class, so its result can reach this adapter's workFragment.
	 */
	class DeleWorkTask extends SoapTask {

		public DeleWorkTask(Bundle args) {
			super(WSDLs.Work.DeleteWork.class, args, false);
		}

		@Override
		protected void onError(String message) {
			super.onError(message);
		}

		@Override
		protected void onResult(TipsModel modelResult) {
			// Reloads the list only when the result's flag is true; any other result shows
			// nothing.
			if (modelResult.getBoo()) {
				UIUtils.toast("删除成功,正在刷新列表!");
				workFragment.loadWorkList(false);
			}
		}

	}
}
