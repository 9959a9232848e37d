/*
 * Shows a sectioned, searchable list of either people (type 0) or groups (type 1) and returns the
 * picked entry to the caller. onCreate reads the extras first, because type decides both the data
 * loaded and the search hint. setListAdapter must run before setupToolbar because it sets the
 * title. The first row is a fixed header ("Everyone" for people, "Me" for groups), so adapter
 * positions are offset by one. Every pick is packaged as a UserInfo and returned with the type
 * through setResult, and then the activity finishes.
 */
package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.synomex.adapter.SelectPeopleOrGroupAdapter;
import com.synomex.fragment.SupportBaseFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.UserInfo;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class SelectPeopleOrGroupActivity extends BaseCompatActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, Filter.FilterListener {
    private static final String TAG = SelectPeopleOrGroupActivity.class.getSimpleName();
    Toolbar toolbar;
    String title;
    int type; // type = 0:People, 1:Groups
    /**
     * Whose groups to list when type is 1; null means the signed-in user.
     */
    String senderId;
    String everyoneOrme; // Header label: Everyone or Me
    int orientation;
    IndexableListView lvSelectPeopleOrGroup;
    SelectPeopleOrGroupAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_people_or_group);
        loadBundleData();
        initView();
        setListAdapter();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post_or_note_menu, menu);

        menu.findItem(R.id.menu_next).setVisible(false);
        menu.findItem(R.id.menu_send).setVisible(false);
        setMenuIcon(menu, R.id.action_search, R.drawable.ic_search_white_24dp);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (searchView != null) {
            Utility.setSearchViewAppCompactCloseBtnByTheme(searchView);
            // The hint follows type, which loadBundleData has already set.
            searchView.setQueryHint(type == 0 ? getString(R.string.hint_search_contact) : getString(R.string.hint_search_groups));
            SupportBaseFragment.setSearchCompatViewHintAndTextColor(searchView);
            searchView.setOnQueryTextListener(this);
            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    LogUtility.saveEventClickInfo(TAG + ", onMenuItemActionExpand(), " + menuItem.getTitle());
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    LogUtility.saveEventClickInfo(TAG + ", onMenuItemActionCollapse(), " + menuItem.getTitle());
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && adapter != null) {
            // The alphabet index is shown only while the query is empty, because filtered results
            // no longer line up with the section letters.
            lvSelectPeopleOrGroup.showIndexable(TextUtils.isEmpty(newText));
            adapter.getFilter().filter(newText);
            return true;
        }
        // Returning false lets the search view handle the change itself when there is nothing to
        // filter yet.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onFilterComplete(int i) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // Keeps the index bar's layout in step with the new orientation; invalidate forces it to
        // redraw at once.
        lvSelectPeopleOrGroup.setOrientation(orientation);
        lvSelectPeopleOrGroup.invalidate();
    }

    public void loadBundleData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing "type" key reads as 0, so the people list is the default.
            type = bundle.getInt("type");
            senderId = bundle.getString("senderId");
        }
        orientation = getResources().getConfiguration().orientation;
    }

    public void initView() {
        lvSelectPeopleOrGroup = (IndexableListView) findViewById(R.id.lvSelectPeopleOrGroup);
        lvSelectPeopleOrGroup.setFastScrollEnabled(true);
        lvSelectPeopleOrGroup.setOrientation(orientation);
        lvSelectPeopleOrGroup.setOnItemClickListener(this);
    }

    public void setListAdapter() {
        // A LinkedHashMap keeps the sorted key order of the source TreeMap. Copying each list into
        // ArrayList<Object> lets people and groups share one adapter type.
        Map<String, ArrayList<Object>> objMap = new LinkedHashMap<>();
        switch (type) {
            case 0:
                title = getResources().getString(R.string.select_people);
                everyoneOrme = getResources().getString(R.string.everyone);
                TreeMap<String, ArrayList<UserInfo>> userMap = UserInfo.getAllUserIndexedMapList();
                for (Map.Entry<String, ArrayList<UserInfo>> entryKey : userMap.entrySet()) {
                    objMap.put(entryKey.getKey(), new ArrayList<Object>(entryKey.getValue()));
                }
                break;
            case 1:
                title = getResources().getString(R.string.select_group);
                everyoneOrme = getResources().getString(R.string.label_me);
                // With no senderId, the groups listed are the current user's groups.
                TreeMap<String, ArrayList<Group>> groupMap = Group.getAllGroupsIndexedMapListFromCursor(Group.getGroupCursor(this, senderId == null ? AuthenticatedUser.currentUser().getUserId() : senderId));
                for (Map.Entry<String, ArrayList<Group>> entryKey : groupMap.entrySet()) {
                    objMap.put(entryKey.getKey(), new ArrayList<Object>(entryKey.getValue()));
                }
                // Any type other than 0 or 1 leaves the map empty and title null, so the list
                // shows only the header.
                break;
        }
        //Header
        adapter = new SelectPeopleOrGroupAdapter(this);
        adapter.addListItem(objMap);
        adapter.setFilterListener(this);
        // The header is added before setAdapter because older ListView releases reject headers
        // added after an adapter is set. This header is also why onItemClick subtracts one.
        lvSelectPeopleOrGroup.addHeaderView(getHeaderListView());
        if (adapter != null) {
            lvSelectPeopleOrGroup.setAdapter(adapter);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // title was filled in by setListAdapter, which onCreate runs first.
        getSupportActionBar().setTitle(title);
        setColorizeToolbar(toolbar);
    }

    public View getHeaderListView() {
        View headerView = getLayoutInflater().inflate(R.layout.favourite_item_layout, lvSelectPeopleOrGroup, false);
        TextView textViewUserName = (TextView) headerView.findViewById(R.id.profile_name_text_view);
        TextView textViewStatus = (TextView) headerView.findViewById(R.id.profile_status_text_view);
        ImageView icon = (ImageView) headerView.findViewById(R.id.profile_pic_img_view);
        textViewStatus.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewUserName.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        textViewUserName.setLayoutParams(params);

        String userName = everyoneOrme;
        textViewUserName.setText(userName);
        textViewStatus.setText("");
        // The header icon is a text drawable built from two characters of the label.
        icon.setImageDrawable(TextDrawable.getTextDrawable(TextDrawable.getTwoCharFromString(userName)));

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = new UserInfo();
                userInfo.name = everyoneOrme;
                // Only the "Me" header carries a user id; "Everyone" comes back with a name and no
                // id.
                if (everyoneOrme.equalsIgnoreCase(getResources().getString(R.string.label_me)))
                    userInfo.userId = AuthenticatedUser.currentUser().getUserId();
                LogUtility.saveEventClickInfo(TAG + " , header onClick(), " + everyoneOrme);
                setResultToActivity(userInfo);
            }
        });
        return headerView;
    }

    public static void startActivity(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, SelectPeopleOrGroupActivity.class);
        intent.putExtras(extras);
        // Results go back under FileActivity.REQUEST_CODE_FOR_FILTER, so the caller must handle
        // that request code.
        activity.startActivityForResult(intent, FileActivity.REQUEST_CODE_FOR_FILTER);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, which has its own click listener, so list position 1 maps to
        // adapter index 0.
        Object object = adapter.getItem(position - 1);
        UserInfo userInfo = new UserInfo();
        if (object instanceof UserInfo) {
            userInfo = (UserInfo) object;
        }

        // A group is returned as a new UserInfo carrying the group's name and groupId. An item of
        // any other class yields an empty UserInfo.
        if (object instanceof Group) {
            Group group = (Group) object;
            userInfo.name = group.name;
            userInfo.groupId = group.groupId;
        }
        LogUtility.saveEventClickInfo(TAG + " , onItemClick(), " + (userInfo == null ? "userInfo object null" : ""));
        setResultToActivity(userInfo);
    }

    /**
     * The caller reads the pick from "extra_user_details" and uses "type" to tell a person or
     * "Everyone" (0) from a group or "Me" (1).
     */
    public void setResultToActivity(UserInfo userInfo) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", userInfo);
        resultIntent.putExtras(bundle);
        resultIntent.putExtra("type", type);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void setSearchViewHintAndTextColor(View view) {
        // Theme id 2 gets black text with a gray hint; every other theme gets white text and a
        // white hint.
        boolean isThemeGray = AuthenticatedUser.currentUser().getThemeId() == 2;
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) view.findViewById(R.id.search_src_text);
        if (searchAutoComplete != null) {
            searchAutoComplete.setTextColor(isThemeGray ? Color.BLACK : Color.WHITE);
            searchAutoComplete.setHintTextColor(isThemeGray ? Color.GRAY : Color.WHITE);
        }
    }
}
