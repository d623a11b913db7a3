/*
 * Supplies the group-specific parts of the shared chat screen. These are the group parsed from the
 * "group" extra, an action-bar menu, a filter for incoming messages, the stored history, and the
 * send methods, which all address the room key with ChatType.GROUP. Class groups get no menu. For
 * other groups the owner can view details, invite, remove members or dissolve the group, and
 * anyone else can view details or quit. Dissolving and quitting each run a REST task whose
 * onResult sends a notice message, notifies the group-list change and closes the screen. Each
 * finish reports the room key back as the result.
 */
package cn.alrino.ggs.interact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.data.DBHelper;
import cn.alrino.ggs.data.RESTs;
import cn.alrino.ggs.data.RestTask;
import cn.alrino.ggs.dialog.ActionBarDropDownMenu;
import cn.alrino.ggs.dialog.ConfirmDialog;
import cn.alrino.ggs.interact.model.ChatMessage;
import cn.alrino.ggs.interact.model.ChatMessageType;
import cn.alrino.ggs.interact.model.ChatType;
import cn.alrino.ggs.interact.model.DiscussionGroup;
import cn.alrino.ggs.interact.model.RestResult;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.List;

import org.json.JSONObject;

public class GroupChatActivity extends SharedChatActivity {

    private DiscussionGroup mGroup;
    
    @Override
    protected void onParseExtras(Bundle extras) {
        // Every other method here dereferences mGroup, so a parse failure is rethrown as a
        // RuntimeException rather than left as a null field.
        try {
            String sts = extras.getString("group");
            JSONObject st = new JSONObject(sts);
            mGroup = new DiscussionGroup(st);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    protected void onConfigureActionBar(ActionBar actionBar) {
        actionBar.setTitle(mGroup.getRoomTitle());
        actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupChatActivity.this.finish();
            }
        });
        
        // A class group has no menu at all, so none of the owner or member actions are reachable
        // for it.
        if (mGroup.isClassGroup()) {
            actionBar.hideRightActionButton();
        } else {
            actionBar.setRightIconActionButton(R.drawable.more, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final ActionBarDropDownMenu menu = new ActionBarDropDownMenu(getContext());
                    
                    // Computed each time the menu opens, by comparing the creator's openid with
                    // the current user's personal ID. This one flag chooses between the owner
                    // items and the quit item.
                    final boolean isGroupOwner = mGroup.getCreatedUserOpenId().equals(mCurrentUser.getPersonalID());
                    
                    menu.addMenuItem("群组资料", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The details, invitation and removal screens all receive the group as
                            // its raw JSON string under "group", which is the form their onCreate
                            // parses.
                            Intent intent = new Intent(GroupChatActivity.this.getContext(), GroupDetailsActivity.class);
                            intent.putExtra("group", mGroup.getRaw().toString());
                            startActivity(intent);
                            
                            menu.dismiss();
                        }
                    });
                    
                    if (isGroupOwner) {
                        menu.addMenuItem("邀请好友", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GroupChatActivity.this.getContext(), GroupInvitationActivity.class);
                                intent.putExtra("group", mGroup.getRaw().toString());
                                startActivity(intent);
                                
                                menu.dismiss();
                            }
                        });

                        menu.addMenuItem("删除成员", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GroupChatActivity.this.getContext(), GroupBanActivity.class);
                                intent.putExtra("group", mGroup.getRaw().toString());
                                startActivity(intent);

                                menu.dismiss();
                            }
                        });

                        menu.addMenuItem("解散群组", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The REST request is sent only when the dialog is confirmed. The
                                // menu is dismissed straight away in either case.
                                new ConfirmDialog("确定要解散群组么？", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
//REST request
                                        Bundle args = new Bundle();
                                        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
                                        args.putString("roomkey", mGroup.getRoomKey());
                                        exec(new DeleteRoomTask(args));
                                    }
                                }, null).show(mFragmentManager , "confirm-dialog");

                                menu.dismiss();
                            }
                        });
                    } else {
                        menu.addMenuItem("退出群组", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ConfirmDialog("确定要退出群组么？", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
//REST request
                                        Bundle args = new Bundle();
                                        args.putString("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
                                        args.putString("roomkey", mGroup.getRoomKey());
                                        // Quitting uses the same DeleteMember endpoint that the
                                        // removal screen uses, passing the user's own openid.
                                        args.putString("openid", mCurrentUser.getPersonalID());
                                        exec(new DeleteMemberTask(args));
                                    }
                                }, null).show(mFragmentManager , "confirm-dialog");

                                menu.dismiss();
                            }
                        });
                    }

                    menu.showAsDropDown(v);
                }
            });
        }
    }

    @Override
    protected boolean acceptMessage(ChatMessage message) {
        // Group messages are addressed to the room key, as the send methods below do. A message
        // belongs to this screen only if its to-user id equals this group's room key.
        return message.getToUserId().equals(mGroup.getRoomKey());
    }

    @Override
    protected List<ChatMessage> getChatRecords() {
        // Loads this group's stored history with a limit of 50 records.
        return DBHelper.getInstance().getChatRecordsOfGroup(mGroup.getRoomKey(), 50);
    }

    @Override
    protected void sendTextMessage(String content) {
        ChatMessage message = ChatMessage.newTextMessage(ChatType.GROUP, mGroup.getRoomKey(), content);
        mConn.sendMessage(message, true);
    }

    @Override
    protected void sendImageMessage(byte[] fileData) {
        ChatMessage message = ChatMessage.newImageMessage(ChatType.GROUP, mGroup.getRoomKey(), fileData);
        mConn.sendMessage(message, true);
    }

    @Override
    protected void sendVoiceMessage(byte[] fileData, int duration) {
        ChatMessage message = ChatMessage.newVoiceMessage(ChatType.GROUP, mGroup.getRoomKey(), fileData, duration);
        mConn.sendMessage(message, true);
    }
    
    @Override
    public void finish() {
        // Overrides finish so that every exit, including back, dissolve and quit, returns
        // RESULT_OK with the room key as "groupId".
        setResult(RESULT_OK, new Intent().putExtra("groupId", mGroup.getRoomKey()));
        super.finish();
    }

    class DeleteRoomTask extends RestTask {
        public DeleteRoomTask(Bundle args) {
            super(RESTs.OpenApiChatRoom.DeleteRoom.class, args, true);
            setModalMessage("正在解散群组…");
        }

        @Override
        protected void onResult(RestResult modelResult) {
            // The dissolve notice has a null target user, while the quit notice below names the
            // creator's openid.
            ChatMessage message = ChatMessage.newGroupShakeProtocol(ChatMessageType.GROUP_DISSOLVE, null,
                    mGroup.getRoomKey(), mGroup.getRoomTitle());
            mConn.sendMessage(message, true);

            // Runs only after the REST call succeeded and the notice was handed to the connection.
            mConn.notifyGroupListChanged();

            UIUtils.toast("群组已解散");
            // Goes through the overridden finish, so the caller still receives the room key of the
            // group that was dissolved.
            finish();
        }
    }

    class DeleteMemberTask extends RestTask {
        public DeleteMemberTask(Bundle args) {
            super(RESTs.OpenApiChatRoom.DeleteMember.class, args, true);
            setModalMessage("正在退出群组…");
        }

        @Override
        protected void onResult(RestResult modelResult) {
            // The quit notice is addressed to the group creator's openid along with the room key
            // and title.
            ChatMessage message = ChatMessage.newGroupShakeProtocol(ChatMessageType.GROUP_MEMBER_QUIT, mGroup.getCreatedUserOpenId(),
                    mGroup.getRoomKey(), mGroup.getRoomTitle());
            mConn.sendMessage(message, false);

            mConn.notifyGroupListChanged();

            UIUtils.toast("已退出");
            finish();
        }
    }
}
