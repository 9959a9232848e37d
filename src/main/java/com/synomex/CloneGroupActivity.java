/*
 * Opens the new-group screen filled in with an existing group's members and name, so that the
 * group can be copied. startActivity puts the group id under extra_group_unikey, and onCreate
 * reads it back, loads the group and pushes CreateNewGroupFragment. With no extras the activity
 * closes at once.
 */
package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synomex.fragment.CreateNewGroupFragment;
import com.synomex.model.Group;
import com.synomex.utils.ThemeUtils;

public class CloneGroupActivity extends AppTrackerActivity{

    public Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String groupId = bundle.getString("extra_group_unikey");
        Group group = Group.getGroupInfo(groupId);

        setContentView(R.layout.container_layout);
        setUpToolBar();
        // The fragment is pushed only on first creation; after recreation the restored fragment
        // stays in place and no second one is pushed.
        if (savedInstanceState == null) {
            CreateNewGroupFragment.pushFragment(this,group.getGroupMemberDatails(),group.name,
                    false);
        }
    }

    public void setUpToolBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(mToolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.setColorizeToolbar(mToolbar, authenticatedUser, this);
    }
    public void setToolbarTitle(int resId) {
        mToolbar.setTitle(resId);
    }

    public static void startActivity(Activity activity, String groupId) {
        Intent cloneGroupIntent = new Intent(activity, CloneGroupActivity.class);
        cloneGroupIntent.putExtra("extra_group_unikey", groupId);
        activity.startActivity(cloneGroupIntent);
    }
}
