/*
 * Hosts one of several screens in a single activity, picked by an integer passed as the
 * FRAGMENT_ID extra. The static startActivity methods put that extra on the intent. onCreate reads
 * it, sets up the toolbar, and on first creation only calls launchUI. launchUI maps the value to a
 * fragment in R.id.container. Hosted fragments can use setToolbarTitle and invalidate to change
 * the shared toolbar.
 */
package com.synomex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.synomex.fragment.AddFavouriateListFragment;
import com.synomex.fragment.AddIntegrationsFragment;
import com.synomex.fragment.CreateNewGroupFragment;
import com.synomex.fragment.FeedbackFragment;
import com.synomex.fragment.FileFragment;
import com.synomex.fragment.NewMessageFragment;
import com.synomex.fragment.OrderingIntegrationFragment;
import com.synomex.fragment.SelectPeopleFragment;
import com.synomex.fragment.ShowListFragment;
import com.synomex.fragment.ToolbarMenuFragment;
import com.synomex.utils.ThemeUtils;

public class CommonActivity extends AppTrackerActivity
{

    public static final String TAG = CommonActivity.class.getSimpleName();
    public Toolbar mToolbar;

    /**
     * The requested screen type. -1 means none was given, and it stays -1 when the intent lacks
     * the FRAGMENT_ID key, so launchUI then adds no fragment.
     */
    private int fragmentTypeId = -1;
    public static final String FRAGMENT_ID = "fragmentID";


    /**
     * Values carried in the FRAGMENT_ID extra and matched by launchUI. SHOW_ADD_INTEGRATION and
     * INSTALL_APP both show AddIntegrationsFragment: the first adds its shared instance directly,
     * the second goes through pushFragment.
     */
    public interface FragmentType
    {
        int NEW_CHAT = 1;
        int CREATE_GROUP = 2;
        int CREATE_BROADCAST = 3;

        int SHOW_GROUP_LIST = 4;
        int SHOW_BROADCAST_LIST = 5;
        int SHOW_CREW = 6;
        int SHOW_FEEDBACK = 7;
        int SHOW_FILE = 8;
        int SHOW_NEW_MESSAGE = 9;
        int SHOW_ADD_INTEGRATION = 10;
        int INSTALL_APP = 11;
        int SHOW_FOR_YOU = 12;
        int SHOW_ADD_FAV_LIST = 13;
        int ORDERING_INTEGRATION_FRAGMENT = 14;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            fragmentTypeId =
                    extras.containsKey(FRAGMENT_ID) ? extras.getInt(FRAGMENT_ID)
                            : fragmentTypeId;
        }else{
            // finish only marks the activity to close, so onCreate goes on. The toolbar is still
            // set up, and launchUI meets the default -1.
            finish();
        }
        setUpToolBar();
        // A saved state means the activity is being recreated and the fragment manager restores
        // the fragment already added. Launching again would put a second copy in the container.
        if (savedInstanceState == null)
        {
            launchUI();
        }
    }

    public void setUpToolBar()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(mToolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Colors the toolbar for the base activity's signed-in user, after the action bar has been
        // wired to mToolbar.
        ThemeUtils.setColorizeToolbar(mToolbar,authenticatedUser,this);
    }

    @Override
    public void invalidate()
    {
        delegate.getSupportActionBar().invalidateOptionsMenu();
    }

    public void setToolbarTitle(String Title)
    {
        mToolbar.setTitle(Title);
    }

    public void setToolbarTitle(int resId)
    {
        mToolbar.setTitle(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void launchUI()
    {
        // Zero counts as a missing type. Control still reaches the switch, which has no case for 0
        // or -1.
        if(fragmentTypeId == -1 || fragmentTypeId == 0) {
            finish();
        }
        switch (fragmentTypeId)
        {
            case FragmentType.CREATE_BROADCAST:
                // The first flag picks broadcast creation (true) over group creation (false, used
                // by CREATE_GROUP below).
                CreateNewGroupFragment.pushFragment(this, true,false);
                break;
            case FragmentType.CREATE_GROUP:
                CreateNewGroupFragment.pushFragment(this, false,false);
                break;
            case FragmentType.SHOW_GROUP_LIST:
                // The list kind is passed as a number: 1 for the group list here, 2 for the
                // broadcast list below.
                ShowListFragment.pushFragment(this, 1,false);
                break;
            case FragmentType.SHOW_BROADCAST_LIST:
                ShowListFragment.pushFragment(this, 2,false);
                break;
            case FragmentType.SHOW_CREW:
                addFragment(new SelectPeopleFragment());
                break;
            case FragmentType.SHOW_FEEDBACK:
                FeedbackFragment.pushFragment(this, false);
                break;
            case FragmentType.SHOW_FILE:
                FileFragment.pushFragment(this,false);
                break;
            case FragmentType.SHOW_NEW_MESSAGE:
                NewMessageFragment.pushFragment(this,false);
                break;
            case FragmentType.SHOW_ADD_INTEGRATION:
                addFragment(AddIntegrationsFragment.getSharedInstance());
                break;
            case FragmentType.INSTALL_APP:
                AddIntegrationsFragment.pushFragment(this,false);
                break;
            case FragmentType.SHOW_FOR_YOU:
                ToolbarMenuFragment.pushFragment(this,false);
                break;
            case FragmentType.SHOW_ADD_FAV_LIST:
                AddFavouriateListFragment.pushFragment(this,false);
                break;
            case FragmentType.ORDERING_INTEGRATION_FRAGMENT:
                // The shared instance receives the activity's full extras as arguments. That
                // includes FRAGMENT_ID and any bundle given to the three-argument startActivity.
                Fragment frag = OrderingIntegrationFragment.getSharedInstance();
                frag.setArguments(getIntent().getExtras());
                addFragment(frag);
                break;
        }
    }

    private void addFragment(Fragment fragment)
    {
        // Adds into R.id.container without addToBackStack, so Back closes the activity rather than
        // removing the fragment.
        getFragmentManager().beginTransaction().add(R.id.container,fragment).commit();
    }

    public static void startActivity(Activity context, int type)
    {
        Intent intent = new Intent(context, CommonActivity.class);
        intent.putExtra(FRAGMENT_ID, type);
        context.startActivity(intent);
    }
    /**
     * putExtras runs after FRAGMENT_ID is set, so a fragmentID key inside extra overrides type.
     * For example, type 14 with extra holding fragmentID=4 opens the group list.
     */
    public static void startActivity(Activity context, int type, Bundle extra)
    {
        Intent intent = new Intent(context, CommonActivity.class);
        intent.putExtra(FRAGMENT_ID, type);
        intent.putExtras(extra);
        context.startActivity(intent);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        // Prepares the options menu again each time the screen returns to the front.
        invalidateOptionsMenu();
        super.onResume();
    }
}
