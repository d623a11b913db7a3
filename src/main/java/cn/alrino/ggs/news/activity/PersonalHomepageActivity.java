/*
 * Hosts PersonalHomepageNewsFragment in the fragment container and gives it this activity's intent
 * extras unchanged as arguments. These are, for example, the userID, userName and userAvatar
 * strings sent by OwnCenterActivity.
 */
package cn.alrino.ggs.news.activity;

import android.os.Bundle;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.news.fragment.PersonalHomepageNewsFragment;
import cn.alrino.ggs.widget.ActionBar;

public class PersonalHomepageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_homepage);

        mActionBar = (ActionBar) findViewById(R.id.actionBar);

        Bundle extras = getIntent().getExtras();

        PersonalHomepageNewsFragment fragment = new PersonalHomepageNewsFragment();
        fragment.setArguments(extras);
        mFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
    }

}
