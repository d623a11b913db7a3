/*
 * Shows the signed-in user's personal center, with the name, a rounded avatar and a set of buttons
 * that open other screens. onCreate reads the cached login model once to fill the header and to
 * choose the teacher or parent layout. It then routes every button through one shared click
 * listener that switches on the view id. The action bar's right button asks for confirmation and
 * runs unbindAndLogout. That method either logs out at once or first unbinds the push registration
 * ID on the server through UnbindDeviceAndLogoutTask, and both paths end in logout, which clears
 * the cached access token and finishes the activity.
 */
package cn.alrino.ggs.news.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.LoginActivity;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.info.activity.MyInfomationActivity;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * 个人中心<br>
 * img_person: 用户头像<br>
 * btn_contact: 联系我们按钮<br>
 * btn_adout: 关于我们按钮<br>
 * btn_homepage: 个人主页<br>
 */
public class OwnCenterActivity extends BaseActivity {

    /**
     * Visible only for teachers; opens AccountsManagerActivity.
     */
    private Button btn_mall;

    /**
     * Opens OurClassActivity with the current option as the "type" extra; for parents its label
     * and left icon are replaced in onCreate.
     */
    private Button btn_class;

    /**
     * Opens MyInfomationActivity.
     */
    private Button btn_order;

    /**
     * 个人名字
     */
    private TextView tv_person_name;

    /**
     * 个人头像
     */
    private ImageView img_person;

    /**
     * 我的收藏
     */
    private Button btn_collect;

    /**
     * Opens MessageListActivity.
     */
    private Button btn_message;

    /**
     * 联系我们按钮
     */
    private Button btn_contact;

    /**
     * 关于我们按钮
     */
    private Button btn_adout;

    /**
     * 个人主页按钮
     */
    private Button btn_homepage;

    /**
     * 个人主页按钮
     */
    private Button btn_homepage_2;

    /**
     * Opens RePasswordActivity, the change-password screen.
     */
    private Button btn_rename;


    /**
     * Set to 1 when the cached person is a teacher and 0 otherwise, and read at click time as the
     * "type" extra for OurClassActivity. Being static, it is shared by all instances and holds
     * whatever the most recent onCreate set.
     */
    private static int option;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.own_center_fragment);
        // The result is dereferenced with no null check, so a login model must already be cached
        // before this screen opens.
        LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
        PersonalModel person = loginModel.getPersonalModel();

        // mActionBar is inherited from BaseActivity and is configured right after lookup, so its
        // title and buttons exist before the user sees it.
        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        onConfigureActionBar(mActionBar);
        btn_homepage = (Button) findViewById(R.id.btn_homepage);
        btn_homepage_2 = (Button) findViewById(R.id.btn_homepage_2);
        btn_mall = (Button) findViewById(R.id.btn_mall);
        btn_message = (Button) findViewById(R.id.btn_message);
        btn_order = (Button) findViewById(R.id.btn_order);
        btn_contact = (Button) findViewById(R.id.btn_contact);
        btn_adout = (Button) findViewById(R.id.btn_adout);
        img_person = (ImageView) findViewById(R.id.img_person);
        btn_collect = (Button) findViewById(R.id.btn_collect);
        tv_person_name = (TextView) findViewById(R.id.tv_person_name);
        btn_class = (Button) findViewById(R.id.btn_class);
        btn_rename=(Button)findViewById(R.id.btn_rename);


        // Teachers keep the layout defaults. Parents get the class button relabelled "关联孩子", the
        // mall and first homepage buttons hidden, and the second homepage button shown in their
        // place.
        if (person.isTeacher()) {
            option=1;
        } else {
            option=0;
            btn_class.setText("关联孩子");
            Drawable d = getResources().getDrawable(R.drawable.btn_img_child);
            // setCompoundDrawables draws a drawable only within its bounds, so these are set to
            // its intrinsic size. Index 2 of getCompoundDrawables is the right drawable, which is
            // passed back so that only the left icon changes.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            btn_class.setCompoundDrawables(d, null, btn_class.getCompoundDrawables()[2], null);
            btn_mall.setVisibility(View.GONE);
            btn_homepage.setVisibility(View.GONE);
            btn_homepage_2.setVisibility(View.VISIBLE);
        }
        // One listener serves all ten buttons; an id not listed in the switch does nothing.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_order:
                        startActivity(new Intent(getContext(), MyInfomationActivity.class));
                        break;
                    case R.id.btn_class:
                        Intent i=new Intent(new Intent(getContext(), OurClassActivity.class));
                        i.putExtra("type",option);
                        startActivity(i);
                        break;
                    case R.id.btn_mall:
                        startActivity(new Intent(getContext(), AccountsManagerActivity.class));
                        break;
                    case R.id.btn_collect:
                        startActivity(new Intent(getContext(), MyCollectActivity.class));
                        break;
                    case R.id.btn_message:
                        startActivity(new Intent(getContext(), MessageListActivity.class));
                        break;
                    case R.id.btn_homepage:
                    // Both homepage buttons re-read the cached login model at click time. They
                    // pass the user's ID, name and avatar as string extras, which
                    // PersonalHomepageActivity hands unchanged to its fragment.
                    case R.id.btn_homepage_2: {
                        LoginModel loginModel = Cache.get(Cache.Key.LOGIN_MODEL, LoginModel.class);
                        PersonalModel person = loginModel.getPersonalModel();

                        Bundle extras = new Bundle();
                        extras.putString("userID", person.getPersonalID());
                        extras.putString("userName", person.getPersonalName());
                        extras.putString("userAvatar", person.getPersonalPic());
                        Intent intent = new Intent(getContext(), PersonalHomepageActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                    break;
                    case R.id.btn_rename:
                        startActivity(new Intent(getContext(), RePasswordActivity.class)); // 修改密码
                        break;
                    case R.id.btn_adout:
                        startActivity(new Intent(getContext(), AboutOurActivity.class));
                        break;
                    case R.id.btn_contact:
                        startActivity(new Intent(getContext(), ContactOurActivity.class));
                        break;
                }
            }
        };
        // Every button is registered, including whichever homepage button the role branch hid.
        btn_homepage.setOnClickListener(ocl);
        btn_homepage_2.setOnClickListener(ocl);
        btn_mall.setOnClickListener(ocl);
        btn_message.setOnClickListener(ocl);
        btn_order.setOnClickListener(ocl);
        btn_contact.setOnClickListener(ocl);
        btn_adout.setOnClickListener(ocl);
        btn_collect.setOnClickListener(ocl);
        btn_class.setOnClickListener(ocl);
        btn_rename.setOnClickListener(ocl);
        // The header uses the person read at the start of onCreate, so it is not refreshed if the
        // cache changes while this activity lives.
        ImageLoaderUtils.showRound(img_person, 10.0F, person.getPersonalPic());
        tv_person_name.setText(person.getPersonalName());

    }

    /**
     * Sets the title, a back button that starts MainActivity as a new screen rather than finishing
     * this one, and a "注销" (log out) text button that opens a confirmation dialog.
     */
    protected void onConfigureActionBar(ActionBar actionBar) {
        actionBar.setTitle("个人中心");
        actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OwnCenterActivity.this, MainActivity.class));
            }
        });
        actionBar.setRightTextActionButton("注销", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定注销？
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(OwnCenterActivity.this);
                alertDialog.setTitle("提示");
                alertDialog.setMessage("您确认注销吗？");
                // 设置确定按钮
                alertDialog.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button acts; the negative listener is empty,
                                // so choosing it just dismisses the dialog.
                                unbindAndLogout(true);
                            }
                        }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // 显示出该对话框
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        });
    }


    /**
     * When the push registration ID is empty, there is nothing to unbind and logout runs directly.
     * Otherwise the access token and the ID are sent as "token" and "device", and the task's
     * result and error handlers both call logout, so the local logout happens whether or not the
     * server call succeeds. toLoginActivity is passed through to logout unchanged.
     */
    public void unbindAndLogout(boolean toLoginActivity) {
        String registrationID = JPushInterface.getRegistrationID(getContext());
        DebugUtils.e("bind registration id: " + registrationID);
        if (cn.alrino.ggs.util.TextUtils.isEmpty(registrationID)) {
            logout(toLoginActivity);
        } else {
            Bundle args = new Bundle();
            args.putString("token", Cache.get(Cache.Key.ACCESS_TOKEN));
            args.putString("device", registrationID);
            exec(new UnbindDeviceAndLogoutTask(args, toLoginActivity));
        }
    }

    /**
     * The token is cleared by storing null. When requested, LoginActivity is started before finish
     * so that the login screen replaces this one.
     */
    private void logout(boolean toLoginActivity) {
        Cache.put(Cache.Key.ACCESS_TOKEN, (String) null);
        UIUtils.toast("已注销");
        if (toLoginActivity) {
            startActivity(new Intent(getContext(), LoginActivity.class));
        }
        finish();
    }


    /**
     * Calls the Push.unbindDevice service and shows "正在注销…" as a modal message while it runs. It
     * remembers whether logout should then open the login screen.
     */
    class UnbindDeviceAndLogoutTask extends cn.alrino.ggs.data.SoapTask {

        private boolean mToLoginActivity;

        public UnbindDeviceAndLogoutTask(Bundle args, boolean toLoginActivity) {
            super(cn.alrino.ggs.data.WSDLs.Push.unbindDevice.class, args, true, true);
            mToLoginActivity = toLoginActivity;
            setModalMessage("正在注销…");
        }

        @Override
        protected org.json.JSONObject doInBackground(Void... params) {
            // Runs the SOAP call through super and then, still off the UI thread, disconnects the
            // chat connection and clears temporary files. Any throwable from the disconnect is
            // swallowed so the file cleanup still runs. The service result is returned unchanged
            // for the callbacks.
            JSONObject result = super.doInBackground(params);
            try {
                cn.alrino.ggs.interact.service.ChatConn.getInstance().disconnect();
            } catch (Throwable tr) { /* no-op */ }

            cn.alrino.ggs.util.FileUtils.clearGGSTempFiles();
            return result;
        }

        /**
         * A failed unbind still logs the user out locally.
         */
        @Override
        protected void onError(String message) {
            logout(mToLoginActivity);
        }

        /**
         * The content of the result is ignored; success simply proceeds to logout.
         */
        @Override
        protected void onResult(cn.alrino.ggs.model.TipsModel modelResult) {
            logout(mToLoginActivity);
        }
    }
}
