/*
 * Shows the picker for starting a new chat. It lists every user in an indexed, fast-scrolling
 * list, grouped under the lowercase first letter of the user's name, below a header of "new group"
 * and "new public group" rows that role permissions control. onActivityCreated sets the title,
 * adds the header and binds the data. A broadcast of ACTION_LOAD_USER rebinds the list, but only
 * while the fragment is resumed. Typing a query hides the header and the index and filters the
 * adapter. Tapping a user opens the user's own profile, ends initial setup in MainActivity, or
 * opens a conversation.
 */
package com.synomex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.AppTrackerActivity;
import com.synomex.CommonActivity;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.SelectPeopleAdapter;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.RolePermissions;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class NewMessageFragment extends BaseFragment implements SearchView.OnQueryTextListener, View.OnClickListener, Filter.FilterListener {

    public static final String TAG = NewMessageFragment.class.getSimpleName();

    /**
     * Header rows created in addListHeaderView, so they stay null until onActivityCreated has run.
     */
    private RelativeLayout groupLayout, broadcastLayout, postLayout, noteLayout;
    private IndexableListView peopleList;
    private SelectPeopleAdapter adapter;
    private SearchView searchView;
    private TextView emptyView;
    private LinearLayout headerLayout;
    /**
     * Read from the "extra_initial_setup" argument and decides what a tap on another user does; it
     * stays false when the argument is absent.
     */
    private boolean isInitialSetup;
    /**
     * The IntentFilter in onResume matches this exact string, so senders must broadcast the
     * identical text for the list to reload.
     */
    public static final String ACTION_LOAD_USER = "${applicationId}.ACTION_LOAD_USER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps isInitialSetup and the adapter across configuration changes
        // instead of re-reading the arguments.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // The value is overwritten only when the key is present, so a bundle without it leaves
            // the current value unchanged.
            isInitialSetup = getArguments().containsKey("extra_initial_setup") ? getArguments().getBoolean("extra_initial_setup") : isInitialSetup;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_message_layout, container, false);
        initView(view);
        return view;
    }


    public void setToolbarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.label_new_chat));
    }

    private void initView(View view) {
        peopleList = (IndexableListView) view.findViewById(R.id.peopleList);
        // The custom touch listener lets the list scroll inside a parent that would otherwise
        // steal vertical drags.
        peopleList.setOnTouchListener(listViewOnTouchListener);
        peopleList.setOnItemClickListener(onItemClickListener);
        peopleList.setFastScrollEnabled(true);
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolbarTitle();
        // The header has to be added before bindDataToAdapter calls setAdapter, because ListView
        // on older platform versions rejects header views added after an adapter is set.
        addListHeaderView();
        bindDataToAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((AppTrackerActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.select_contact_menu, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.hint_search_contact));
        searchView.setOnQueryTextListener(this);
        Utility.setSearchViewAppCompactCloseBtnByTheme(searchView);
        setSearchCompatViewHintAndTextColor(searchView);
        setMenuListenersForSearchView(menu);
        //for setting off menu item
        menu.findItem(R.id.action_group_by).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the list reloads only for
        // broadcasts that arrive while the screen is in front.
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_LOAD_USER));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds a fresh adapter from the current user store rather than updating the
            // existing one.
            bindDataToAdapter();
        }
    };


    @Override
    public boolean onQueryTextChange(String newText) {
        // Returns false while no adapter exists, for example when the user store returned null, so
        // the search view falls back to its default handling.
        if (newText != null && adapter != null) {
            // An empty query restores the header rows and the side index, while any text such as
            // "a" hides both so that only matching people show.
            handleHeaderViewVisibility(TextUtils.isEmpty(newText));
            peopleList.showIndexable(TextUtils.isEmpty(newText));
            adapter.getFilter().filter(newText);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }


    @Override
    public void onFilterComplete(int count) {
        // The empty view is attached only after the first filter pass, so before any search an
        // empty list shows no placeholder text.
        setEmptyView();
    }


    private void setEmptyView() {
        if (emptyView != null && peopleList != null) {
            peopleList.setEmptyView(emptyView);
        }
    }


    private void setMenuListenersForSearchView(Menu menu) {
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                // Returning true from both callbacks lets the search item expand and collapse
                // normally; the callbacks only log the action.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                return true;
            }
        });
    }

    public static NewMessageFragment pushFragment(Context context, boolean addToBackStack) {
        NewMessageFragment fragment = new NewMessageFragment();
        // The fragment is placed in the activity's container under TAG, and the caller gets the
        // instance back for further setup.
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // For an unrecognised view id the label stays empty, and the log still records the click.
        String clickedItemLabel = "";
        switch (v.getId()) {
            case R.id.new_group_layout:
                CommonActivity.startActivity(getActivity(), CommonActivity.FragmentType.CREATE_GROUP);
                clickedItemLabel = "New group";
                break;
            case R.id.new_broadcast_layout:
                CommonActivity.startActivity(getActivity(), CommonActivity.FragmentType.CREATE_BROADCAST);
                clickedItemLabel = "New public group";
                break;
            case R.id.new_post_layout:
                openNewPostOrNoteWindow(NewPostOrNoteMessageFragment.NEW_POST);
                clickedItemLabel = "New post";
                break;
            case R.id.new_note_layout:
                openNewPostOrNoteWindow(NewPostOrNoteMessageFragment.NEW_NOTE);
                clickedItemLabel = "New note";
                break;
        }
        LogUtility.saveEventClickInfo(TAG + ",onClick(), " + clickedItemLabel);
    }


    private void openNewPostOrNoteWindow(int type) {
        // After the post or note window is launched, this screen closes itself: the host activity
        // finishes if it is a CommonActivity, and otherwise the back stack is popped.
        Utility.launchPostOrNoteWindow(getActivity(), null, type);
        if (getActivity() instanceof CommonActivity) {
            getActivity().finish();
        } else {
            getActivity().getFragmentManager().popBackStack();
        }
    }


    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The list wraps the adapter so that the header takes position 0, and a header added
            // without data yields a null item, which the null check below absorbs.
            UserInfo userInfo = (UserInfo) adapterView.getAdapter().getItem(position);
            LogUtility.saveEventClickInfo(TAG + ", onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
            if (userInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", userInfo);
                AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                // Three outcomes: tapping yourself opens your own profile; during initial setup,
                // tapping someone saves the verification time and restarts MainActivity aimed at
                // that user; otherwise a conversation opens.
                if (authenticatedUser.getUserId().equals(userInfo.getUserId())) {
                    //call for my profile
                    UserProfileActivity.launchUserProfileActivity(getActivity(), null);
                } else if (isInitialSetup) {
                    //call for initial setup
                    authenticatedUser.saveProfileVarificationDate(SynomexHelper.getCurrentDateTimeInMS());
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("targetId", userInfo.getUserId());
                    getActivity().startActivity(intent);

                } else {
                    // call for selected another user
                    UserCommunicationActivity.startActivity(getActivity(), bundle);
                    // Backing out of this picker means returning from the new conversation skips
                    // the contact list.
                    getActivity().onBackPressed();
                }
            }
        }
    };

    /**
     * bind user data with adapter
     */
    private void bindDataToAdapter() {
        // A null list leaves the previous adapter in place, or none at all on the first bind.
        ArrayList<UserInfo> userInfoList = UserInfo.getAllUserDetails();
        if (userInfoList != null) {
            // Each bind creates a new adapter and attaches this fragment as its filter listener,
            // so onFilterComplete receives the results of later searches.
            adapter = new SelectPeopleAdapter(getActivity());
            adapter.setFilterListener(this);
            peopleList.setAdapter(adapter);
            // Sections arrive already grouped by initial, in the order of the TreeMap built below.
            adapter.addListItems(getUserDataWithSorted(userInfoList));
        }
    }


    /**
     * listView on touch listener
     **/
    private View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // On touch down the parent is asked not to intercept events, so a drag scrolls the
            // list; on touch up interception is allowed again.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // The event is still delivered to the list's own handler so scrolling and item clicks
            // work, and returning true stops further dispatch.
            view.onTouchEvent(e);
            return true;
        }
    };

    /**
     * adding listview header
     */
    private void addListHeaderView() {
        headerLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.new_message_header_view, null);
        groupLayout = (RelativeLayout) headerLayout.findViewById(R.id.new_group_layout);
        broadcastLayout = (RelativeLayout) headerLayout.findViewById(R.id.new_broadcast_layout);
        postLayout = (RelativeLayout) headerLayout.findViewById(R.id.new_post_layout);
        noteLayout = (RelativeLayout) headerLayout.findViewById(R.id.new_note_layout);
        groupLayout.setOnClickListener(this);
        broadcastLayout.setOnClickListener(this);
        postLayout.setOnClickListener(this);
        noteLayout.setOnClickListener(this);
        // Group and public-group rows show only with the matching permission, and the post and
        // note rows start hidden.
        groupLayout.setVisibility(RolePermissions.canCreateGroup() ? View.VISIBLE : View.GONE);
        broadcastLayout.setVisibility(RolePermissions.canCreateBroadcast() ? View.VISIBLE : View.GONE);
        postLayout.setVisibility(View.GONE);
        noteLayout.setVisibility(View.GONE);
        peopleList.addHeaderView(headerLayout);
    }

    /**
     * hide/show header view based on flags
     *
     * @param isVisible
     */
    private void handleHeaderViewVisibility(boolean isVisible) {
        // Each child is set in two passes: TextViews are always hidden and other views follow
        // isVisible; then the four known rows are overridden, so, for example, an empty query
        // without group permission still keeps the group row hidden.
        if (headerLayout != null) {
            for (int i = 0; i < headerLayout.getChildCount(); i++) {
                if (headerLayout.getChildAt(i) instanceof TextView) {
                    headerLayout.getChildAt(i).setVisibility(View.GONE);
                } else {
                    headerLayout.getChildAt(i).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
                switch (headerLayout.getChildAt(i).getId()) {
                    case R.id.new_group_layout:
                        headerLayout.getChildAt(i).setVisibility((RolePermissions.canCreateGroup() && isVisible) ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.new_broadcast_layout:
                        headerLayout.getChildAt(i).setVisibility((RolePermissions.canCreateBroadcast() && isVisible) ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.new_post_layout:
                    case R.id.new_note_layout:
                        headerLayout.getChildAt(i).setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * sort the user data
     */
    private TreeMap<String, ArrayList<UserInfo>> getUserDataWithSorted(ArrayList<UserInfo> userInfoList) {
        // LinkedHashMap keeps each bucket's users in the order the store returned them.
        Map<String, ArrayList<UserInfo>> allUserMap = new LinkedHashMap<>();
        for (UserInfo userInfo : userInfoList) {
            // The key is the lowercase first character of the name: "Zoe" goes under "z", while
            // "9lives" or an empty name goes under "#" because the character is not a letter.
            String hashText = Utility.isEmpty(userInfo.name) ? "" : String.valueOf(userInfo.name.charAt(0)).toLowerCase();
            if (TextUtils.isEmpty(hashText) || !Character.isLetter(hashText.charAt(0)))
                hashText = "#";
            if (!allUserMap.containsKey(hashText)) {
                ArrayList<UserInfo> userList = new ArrayList<>();
                userList.add(userInfo);
                allUserMap.put(hashText, userList);
            } else {
                ArrayList<UserInfo> userList = allUserMap.get(hashText);
                userList.add(userInfo);
            }
        }
        // Sections are ordered by the comparator shared with SelectPeopleFragment rather than by
        // plain string order, and the list inside each section keeps its insertion order.
        TreeMap<String, ArrayList<UserInfo>> treeMap = new TreeMap<>(SelectPeopleFragment.SORT_BY_NAME_FIELD);
        treeMap.putAll(allUserMap);
        return treeMap;
    }
}
