/*
 * Shows the device's contacts as an alphabetically sectioned, searchable multi-select list during
 * signup, and sends the checked ones as an invitation. On activity creation, contacts are fetched,
 * sorted by lowercased name, bucketed by first letter into a sorted map, and handed to the nested
 * ContactAdapter. The adapter keeps checked state per contact id and reports the checked count
 * back through OnInvitePeopleListener, which drives the count label and the invite button. Search
 * text goes through the adapter's Filter, which swaps the adapter's section map and then calls
 * filterListener to refresh the empty view. Inviting checks the selection against known user
 * emails, fills the InvitePeople request and sends it through InvitationManager, reporting the
 * outcome to an IinviteCallback.
 */
package com.synomex.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.adapter.SectionAdapter;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contacts.Contact;
import com.synomex.model.Contacts.ContactFetcher;
import com.synomex.model.InvitePeople;
import com.synomex.model.User;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.restrequest.SignUp.SignupParams;
import com.synomex.service.InvitationManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InvitePeopleListFragment extends BaseSignupFragment implements SearchView.OnQueryTextListener {
    public static final String TAG = InvitePeopleListFragment.class.getSimpleName();
    private LinearLayout btnInvite;
    private TextView txtSelPeopleCount;
    private TextView txtEmptyView;
    private CheckBox chkSelectAll;
    private IndexableListView mContactListView;
    private TextView txtViewSelectAll;
    private ProgressBar progressBar;
    /**
     * Full fetched contact list; loadContacts replaces it and sorts it before loadContactMap
     * buckets it, so the order here decides the order inside each bucket.
     */
    private ArrayList<Contact> contactArr = new ArrayList<Contact>();
    private InvitePeople invitePeople;
    /**
     * Insertion-ordered buckets keyed by lowercase first letter or "#", rebuilt by loadContactMap
     * and then copied into contactTreeMap.
     */
    private Map<String, ArrayList<Contact>> contactMap = new LinkedHashMap<>();
    /**
     * Same buckets with keys ordered by SelectPeopleFragment.SORT_BY_NAME_FIELD; this is the map
     * given to the adapter, so its key order becomes the section order.
     */
    private TreeMap<String, ArrayList<Contact>> contactTreeMap = new TreeMap<>(SelectPeopleFragment.SORT_BY_NAME_FIELD);
    private ContactAdapter contactAdapter;
    /**
     * Set in onActivityCreated after the adapter is built; while it is null,
     * getAlreadyExistInviteUserEmail finds no match and lets the selection through.
     */
    private Set<String> userEmailIds;

    /**
     * Receives the send outcome; every call site checks it for null, so leaving it unset only
     * drops the notification.
     */
    private IinviteCallback iinviteCallback;

    public void setIinviteCallback(IinviteCallback iinviteCallback) {
        this.iinviteCallback = iinviteCallback;
    }

    public IinviteCallback getIinviteCallback() {
        return iinviteCallback;
    }

    /**
     * Host-side hooks for the invitation result; invitationSentSuccess and invitationSendFailed
     * are raised from the InvitationManager callback, and only while the fragment is visible.
     */
    public interface IinviteCallback {
        public void invitationSentSuccess();

        public void invitationSkipped();

        public void invitationSendFailed();
    }

    public static InvitePeopleListFragment newInstance() {
        return new InvitePeopleListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loadBundle runs here so invitePeople exists before onActivityCreated's loadContacts
        // stores the fetched list into it.
        super.onCreate(savedInstanceState);
        //keeps the instance
        setRetainInstance(true);
        //call if setOptionMenu Exist in fragment
        setHasOptionsMenu(true);
        loadBundle();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_people_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // ADJUST_NOTHING keeps the layout from resizing when the keyboard opens for the search
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onViewCreated(view, savedInstanceState);
        mContactListView = (IndexableListView) view.findViewById(R.id.contact_lst);
        mContactListView.setFastScrollEnabled(true);
        mContactListView.setOrientation(orientation);

        btnInvite = (LinearLayout) view.findViewById(R.id.btn_invite);
        txtSelPeopleCount = (TextView) view.findViewById(R.id.sel_people_count);
        chkSelectAll = (CheckBox) view.findViewById(R.id.chk_select_all);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        txtEmptyView = (TextView) view.findViewById(R.id.txtEmptyElement);
        txtViewSelectAll = (TextView) view.findViewById(R.id.txtViewSelectAll);

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row is only sent if the adapter has at least one contact checked, so the click
                // works from the adapter's checked state rather than from visible rows.
                LogUtility.saveEventClickInfo("InvitePeopleListFragment, onClick(), button invite");
                invitePeople();
            }
        });

        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtility.saveEventClickInfo("InvitePeopleListFragment, onCheckedChanged(), " + isChecked);
                // Toggles on an empty or not yet created adapter are ignored, because
                // updateSelectAll walks the adapter's flattened contact list.
                if (contactAdapter != null && !contactAdapter.isEmpty()) {
                    contactAdapter.updateSelectAll(isChecked);
                }
            }
        });
        // The invite button starts hidden and appears only once onSelectPeople reports a nonzero
        // checked count.
        showInviteButton(false);
    }

    /**
     * Runs after the adapter is set and after every filter pass; it hides the select-all checkbox
     * and its label while the adapter reports no rows, e.g. after a search that matches nobody.
     * The null checks cover calls that arrive before onViewCreated has bound the views.
     */
    private void setEmptyView() {
        if (txtEmptyView != null && chkSelectAll != null && txtViewSelectAll != null) {
            boolean emptyViewStatus = contactAdapter != null && contactAdapter.isEmpty();
            mContactListView.setEmptyView(txtEmptyView);
            chkSelectAll.setVisibility(emptyViewStatus ? View.GONE : View.VISIBLE);
            txtViewSelectAll.setVisibility(emptyViewStatus ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: loadContacts must fill contactArr before setListAdapter buckets it, and
        // the adapter must exist before any search or select-all event can reach it.
        super.onActivityCreated(savedInstanceState);
        loadContacts();
        setListAdapter();
        userEmailIds = User.getUserEmailIDs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With the instance retained, the index list view is told the new orientation directly and
        // redrawn so its index bar is laid out again.
        super.onConfigurationChanged(newConfig);
        mContactListView.setOrientation(newConfig.orientation);
        mContactListView.invalidate();

    }

    /**
     * Disables the invite button while a request is in flight, so it cannot be tapped again until
     * the server callback hides the spinner.
     */
    private void showLoadingBar(boolean isVisible) {
        if (progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            btnInvite.setEnabled(isVisible ? false : true);
        }
    }

    /**
     * Takes an InvitePeople parcel under the key "invitePeople" if one was passed, otherwise
     * creates an empty one, so invitePeople is non-null after onCreate.
     */
    private void loadBundle() {
        if (getArguments() != null) {
            invitePeople = getArguments().getParcelable("invitePeople");
        }
        if (invitePeople == null) {
            invitePeople = new InvitePeople();
        }
    }

    @Override
    public void process() {
    }

    @Override
    public boolean validate() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.invite_friend);
    }

    @Override
    protected SignupParams getProfile() {
        return super.getProfile();
    }

    @Override
    public SignupAppCompActivity getCurrentActivity() {
        return super.getCurrentActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Wires the action bar search field to this fragment's onQueryTextChange; the expand and
        // collapse listeners only log and return true, which lets the item expand and collapse
        // normally.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_info_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.hint_search_contact));
            setSearchCompatViewHintAndTextColor(searchView);
            Utility.setSearchViewAppCompactCloseBtnByTheme(searchView);
            searchView.setOnQueryTextListener(this);

            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    LogUtility.saveEventClickInfo("InvitePeopleListFragment, onMenuItemActionExpand(), " + menuItem.getTitle());
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    LogUtility.saveEventClickInfo("InvitePeopleListFragment, onMenuItemActionCollapse(), " + menuItem.getTitle());
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo("InvitePeopleListFragment , onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            // Skip closes the hosting activity without sending anything; the call still falls
            // through to the superclass handler.
            case R.id.action_skip:
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListAdapter() {
        // The filter listener is attached before the list is shown, because publishResults calls
        // it unconditionally after every filter pass.
        contactAdapter = new ContactAdapter(getActivity());
        contactAdapter.setFilterListener(filterListener);
        loadContactMap();
        contactAdapter.addListItem(contactTreeMap);
        contactAdapter.setInvitePeopleListener(new ContactAdapter.OnInvitePeopleListener() {
            @Override
            public void onSelectPeople(int peopleCount) {
                LogUtility.saveEventClickInfo("InvitePeopleListFragment , onSelectPeople(), " + peopleCount);
                // A count of zero hides the invite button; any other count shows it and writes the
                // number into the label.
                showInviteButton(peopleCount == 0 ? false : true);
                txtSelPeopleCount.setText(String.valueOf(peopleCount));

            }
        });
        mContactListView.setAdapter(contactAdapter);
        // Must follow setAdapter so the empty view and select-all visibility reflect the freshly
        // loaded contacts.
        setEmptyView();
    }

    /**
     * Buckets contacts by the lowercased first character of their name. Empty names and non-letter
     * first characters go under "#". For example, "bob" goes to "b" and "3M" goes to "#".
     * contactArr is already sorted when this runs, so each bucket's list is in name order.
     * contactMap and contactTreeMap are cleared and rebuilt here on each call.
     */
    private void loadContactMap() {
        // Both maps are cleared first so a repeated call does not append the same contacts to
        // buckets that already hold them.
        contactMap.clear();
        contactTreeMap.clear();
        for (Contact contact : contactArr) {
            String key = Utility.isEmpty(contact.name) ? "" : String.valueOf(contact.name.charAt(0)).toLowerCase();
            if (TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0))) {
                key = "#";
            }
            if (contactMap.containsKey(key)) {
                ArrayList<Contact> infoList = contactMap.get(key);
                infoList.add(contact);
            } else {
                ArrayList<Contact> infoList = new ArrayList<>();
                infoList.add(contact);
                contactMap.put(key, infoList);
            }
        }
        // The tree map re-sorts the keys with the shared comparator; the lists themselves are
        // shared with contactMap, not copied.
        contactTreeMap.putAll(contactMap);
    }

    /**
     * Fetches all contacts and sorts them case-insensitively by name; null contacts and empty
     * names compare as "", so they come first, and e.g. "alice" sorts before "Bob" because both
     * are lowercased.
     */
    private void loadContacts() {
        ContactFetcher contactFetcher = new ContactFetcher(getAppContext());
        contactArr = contactFetcher.fetchAll();
        Collections.sort(contactArr, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                try {
                    String frontName = (lhs == null || TextUtils.isEmpty(lhs.name) ? "" : lhs.name.toLowerCase());
                    String nextName = (rhs == null || TextUtils.isEmpty(rhs.name) ? "" : rhs.name.toLowerCase());
                    return frontName.compareTo(nextName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return -1;
            }
        });
        // The request object first holds the full list; invitePeople later replaces it with only
        // the checked contacts before sending.
        if (invitePeople != null) {
            invitePeople.setPeopleList(contactArr);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filtering runs asynchronously through the adapter's Filter; the alphabet index bar is shown
     * only while the query is empty, since it only maps to the full section list. Returns false
     * when the text is null or the adapter is not yet created.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        boolean isHandleSearch = true;
        if (newText != null && contactAdapter != null) {
            contactAdapter.getFilter().filter(newText);
            mContactListView.showIndexable(TextUtils.isEmpty(newText));
        } else {
            isHandleSearch = false;
        }
        return isHandleSearch;
    }

    private void showInviteButton(boolean isVisible) {
        btnInvite.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the email of the first selected contact that is already a known user email or is the
     * signed-in user's own email, otherwise null. For example, with the selection [a@x, b@y] and
     * b@y in userEmailIds, the result is "b@y" and the scan stops there.
     */
    private String getAlreadyExistInviteUserEmail(ArrayList<Contact> inviteUserList) {
        String inviteEmail  = null;
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        if (userEmailIds != null && authenticatedUser != null) {
            for (Contact contact : inviteUserList) {
                if (userEmailIds.contains(contact.getEmail()) || authenticatedUser.getEmail().equals(contact.getEmail())) {
                    inviteEmail = contact.getEmail();
                    break;
                }
            }
        }
        return inviteEmail;
    }

    private void invitePeople() {
        ArrayList<Contact> contactInfos = contactAdapter.getCheckedItemList();
        if (contactInfos == null) {
            Utility.showAlertMessage(getActivity(), getResources().getString(R.string.alert_msg_at_least_one_people_to_select_for_invite));
        } else {
            // A single match blocks the whole send, and the alert names only that first matching
            // email.
            String inviteEmail = getAlreadyExistInviteUserEmail(contactInfos);
            if (inviteEmail != null) {
                Utility.showAlertMessage(getActivity(), String.format(getResources().getString(R.string.alert_msg_email_already_exist), inviteEmail));
            } else {
                if (invitePeople != null) {
                    showLoadingBar(true);
                    // Fills the request from the device locale and the signed-in user, and narrows
                    // the people list to just the checked contacts.
                    invitePeople.setCurrentLanguage(Locale.getDefault().getLanguage());
                    invitePeople.setAction("sendInvitationV2");
                    invitePeople.setName(AuthenticatedUser.currentUser().getName());
                    invitePeople.setOrganizationID(AuthenticatedUser.currentUser().getOrgID());
                    invitePeople.setPeopleList(contactInfos);
                    InvitationManager.getInstance().sendInvitePeopleListToServer(invitePeople, new IManagerCallBack() {
                        @Override
                        public void onSuccess(ServiceResponse result) {
                            // The UI and the host are touched only while the fragment is visible;
                            // if the result arrives after that, the spinner and the button state
                            // are left as they were.
                            if (isVisible()) {
                                showLoadingBar(false);
                                if (iinviteCallback != null)
                                    iinviteCallback.invitationSentSuccess();
                            }
                        }

                        @Override
                        public void onFailure(ServiceResponse result) {
                            if (isVisible()) {
                                showLoadingBar(false);
                                if (iinviteCallback != null)
                                    iinviteCallback.invitationSendFailed();
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Backs the list with a map from section key to contacts; the section index is a position in
     * the map's current key list, and the row index is a position in that bucket. Checked state is
     * stored by Integer.parseInt(contact.id), so it survives view recycling and filtering, and
     * every contact id must be a numeric string.
     */
    public static class ContactAdapter extends SectionAdapter implements CompoundButton.OnCheckedChangeListener, Filterable, SectionAdapter.SectionIndexer {
        private Filter mFilter;
        private Filter.FilterListener filterListener;
        /**
         * Snapshot of the unfiltered section map, taken on the first filter pass and searched by
         * every later query.
         */
        private Map<String, ArrayList<Contact>> mFilterMap;
        /**
         * TreeMap copy of the first map given to addListItem, used to build the flattened contact
         * list.
         */
        private Map<String, ArrayList<Contact>> mOriginalMap;

        /**
         * Checked flag per contact id; ids that were never set read as false.
         */
        private SparseBooleanArray sparseBooleanArray;
        private Context mCtx;
        private LayoutInflater inflater;
        /**
         * Flattened list of all contacts, used by updateSelectAll; origContactArr is a copy used
         * for counting and collecting the checked contacts.
         */
        private ArrayList<Contact> mContactArr;
        private ArrayList<Contact> origContactArr;
        private OnInvitePeopleListener invitePeopleListener;
        private Map<String, ArrayList<Contact>> contactMap;
        private String sections = SectionAdapter.sections;
        /**
         * Guards creating and copying mFilterMap, which happens on the Filter's background thread.
         */
        private final Object lock = new Object();

        public ContactAdapter(Context ctx) {
            mCtx = ctx;
            inflater = LayoutInflater.from(ctx);
            sparseBooleanArray = new SparseBooleanArray();
            contactMap = new LinkedHashMap<String, ArrayList<Contact>>();
        }

        public OnInvitePeopleListener getInvitePeopleListener() {
            return invitePeopleListener;
        }

        public void setInvitePeopleListener(OnInvitePeopleListener invitePeopleListener) {
            this.invitePeopleListener = invitePeopleListener;
        }

        public void setFilterListener(Filter.FilterListener filterListener) {
            this.filterListener = filterListener;
        }

        /**
         * Copies the entries into the adapter's own map, so publishResults later replaces only the
         * adapter's reference, never the caller's map; the bucket lists themselves are shared with
         * the caller.
         */
        public void addListItem(Map<String, ArrayList<Contact>> contactMap) {
            this.contactMap.clear();
            this.contactMap.putAll(contactMap);
            mContactArr = getAllUserListFromMap();
            this.origContactArr = new ArrayList<Contact>(mContactArr);
            notifyDataSetChanged();
        }

        @Override
        public View getRowView(int section, int position, View convertView, ViewGroup parent) {
            ContactViewHolder contactViewHolder;
            if (convertView == null) {
                contactViewHolder = new ContactViewHolder();
                convertView = inflater.inflate(R.layout.multi_choice_invite_contact_item, parent, false);
                contactViewHolder.icon = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);
                contactViewHolder.userName = (TextView) convertView.findViewById(R.id.profile_name_text_view);
                contactViewHolder.email = (TextView) convertView.findViewById(R.id.profile_status_text_view);
                contactViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                contactViewHolder.checkBox.setOnCheckedChangeListener(this);
                final ContactViewHolder clickHolder = contactViewHolder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtility.saveEventClickInfo("InvitePeopleListFragment, onClick(), position " + clickHolder.checkBox.isChecked());
                        clickHolder.checkBox.toggle();

                    }
                });
                convertView.setTag(contactViewHolder);
            } else {
                contactViewHolder = (ContactViewHolder) convertView.getTag();
            }

            Contact contact = (Contact) getItem(position);
            // Rows without a name show a placeholder label. The second line shows the first email,
            // else the first phone number; it is cleared first so a recycled row never keeps the
            // previous contact's text.
            contactViewHolder.userName.setText(!TextUtils.isEmpty(contact.name) ? contact.name : mCtx.getResources().getString(R.string.label_no_name));
            contactViewHolder.email.setText("");
            if (contact.emails != null && contact.emails.size() > 0 && contact.emails.get(0) != null) {
                contactViewHolder.email.setText(contact.emails.get(0).address);
            } else if (contact.numbers != null && contact.numbers.size() > 0 && contact.numbers.get(0) != null) {
                contactViewHolder.email.setText(contact.numbers.get(0).number);
            }
            // The tag must be set before setChecked, because setChecked on a recycled row fires
            // onCheckedChanged, which records the state under whatever id the tag currently holds.
            contactViewHolder.checkBox.setTag(Integer.parseInt(contact.id));
            contactViewHolder.checkBox.setChecked(sparseBooleanArray.get(Integer.parseInt(contact.id)));

            if (!TextUtils.isEmpty(contact.photoUri)) {
                contactViewHolder.icon.setImageURI(Uri.parse(contact.photoUri));
            } else {
                contactViewHolder.icon.setImageResource(R.drawable.ic_people_picture);
            }
            return convertView;
        }

        @Override
        public Object getRowItem(int section, int row) {
            // Maps the section index to its key through getSections, then reads that row from the
            // key's bucket.
            ArrayList<Contact> contacts = contactMap.get(getSections().get(section));
            return contacts.get(row);
        }

        @Override
        public int numberOfSections() {
            return getSections().size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every key the fragment builds is a letter or "#", so every section gets a header.
         */
        @Override
        public boolean hasSectionHeaderView(int section) {
            return getSections().get(section) != null;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
            showSelectedItemCount();
        }

        private Boolean isSameChar(Contact prevContact, Contact currContact) {
            return Character.toLowerCase(getChar(prevContact)) == Character.toLowerCase(getChar(currContact)) ? true : false;
        }

        private char getChar(Contact contact) {
            return !TextUtils.isEmpty(contact.name) ? contact.name.charAt(0) : contact.getEmail().charAt(0);
        }

        /**
         * Applies to every contact in mContactArr, not just the rows left after a search, so
         * select-all during a search also checks or clears contacts that are hidden.
         */
        public void updateSelectAll(boolean isCheckedSelectAll) {
            for (Contact contactInfo : this.mContactArr) {
                sparseBooleanArray.put(Integer.parseInt(contactInfo.id), isCheckedSelectAll);
            }
            showSelectedItemCount();
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        private void showSelectedItemCount() {
            int value = getCheckedItemCount();
            if (invitePeopleListener != null)
                invitePeopleListener.onSelectPeople(value);
        }


        /**
         * Counts the contacts in origContactArr whose id is flagged as checked; this is an O(n)
         * scan on every checkbox change.
         */
        public int getCheckedItemCount() {
            int checkedCount = 0;
            if (origContactArr != null) {
                for (int pos = 0; pos < origContactArr.size(); pos++) {
                    if (sparseBooleanArray.get(Integer.parseInt(origContactArr.get(pos).id))) {
                        checkedCount++;
                    }
                }
            }
            return checkedCount;
        }

        public void setActionBarSubTitle(String value, boolean isVisible) {
            Activity mAct = (Activity) mCtx;
            ActionBar actionBar = mAct.getActionBar();
            if (actionBar != null) {
                TextView actionBarSubTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarSubTitle);
                actionBarSubTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                actionBarSubTitle.setText(value);
            }
        }

        /**
         * Collects checked contacts in origContactArr order, which is the order of the sorted
         * sections and, within each section, the order of the names.
         */
        public ArrayList<Contact> getCheckedItemList() {
            ArrayList<Contact> contactInfoList = new ArrayList<Contact>();
            if (origContactArr != null) {
                for (int pos = 0; pos < origContactArr.size(); pos++) {
                    Contact contactInfo = origContactArr.get(pos);
                    if (sparseBooleanArray.get(Integer.parseInt(contactInfo.id))) {
                        contactInfoList.add(contactInfo);
                    }
                }
            }
            return contactInfoList;
        }

        private void loadContactMap() {
            for (Contact contact : mContactArr) {
                String key = Utility.isEmpty(contact.name) ? "" : String.valueOf(contact.name.charAt(0)).toLowerCase();
                if (TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0))) {
                    key = "#";
                }
                if (contactMap.containsKey(key)) {
                    ArrayList<Contact> infoList = contactMap.get(key);
                    infoList.add(contact);
                } else {
                    ArrayList<Contact> infoList = new ArrayList<Contact>();
                    infoList.add(contact);
                    contactMap.put(key, infoList);
                }
            }

        }

        @Override
        public int numberOfRows(int section) {
            String title = getSections().get(section);
            ArrayList<Contact> infoArrayList = contactMap.get(title);
            return infoArrayList.size();
        }

        private Boolean isHeader(int pos) {
            return pos == 0 ? true :
                    isSameChar(mContactArr.get(pos - 1), mContactArr.get(pos)) ? false : true;
        }

        /**
         * Builds a fresh list of the current keys on each call, so index i matches contactMap's
         * iteration order; after a search, only sections with matches remain.
         */
        @Override
        public ArrayList<String> getSections() {
            return new ArrayList<String>(contactMap.keySet());
        }

        @Override
        public int getRowInSection(int section) {
            return super.getRowInSection(section);
        }

        /**
         * An empty key is shown as the "others" label; any other key has its first character
         * capitalised, e.g. "b" becomes "B", while "#" stays unchanged.
         */
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.favourite_section_layout, parent, false);
            }
            TextView sectionText = (TextView) convertView.findViewById(R.id.section_text);
            sectionText.setAllCaps(false);
            String chr = getSections().get(section);
            if (Utility.isEmpty(chr)) {
                chr = mCtx.getResources().getString(R.string.label_others);
            } else {
                chr = getFirstCharacterAsCapital(chr);
            }
            sectionText.setText(chr);
            return convertView;
        }

        /**
         * The value must be non-empty, because index 0 is read and replaced; the header code
         * guarantees this by checking for an empty key first.
         */
        public static String getFirstCharacterAsCapital(String value) {
            StringBuilder str = new StringBuilder(value);
            str.setCharAt(0, Character.toUpperCase(str.charAt(0)));
            return str.toString();
        }

        /**
         * The section argument is a position in the sections string used by the index bar; that
         * character is matched exactly against the current keys, and a letter with no section
         * scrolls to position 0.
         */
        @Override
        public int getPositionForSection(int section) {
            String l = String.valueOf(sections.charAt(section));
            int sec = getSections().indexOf(l);
            return sec != -1 ? numberOfCellsBeforeSection(sec) : 0;
        }

        @Override
        public Object[] getIndexSectionList() {
            // Returns one single-character string for each character of sections, in the same
            // order, so index positions line up with getPositionForSection.
            String[] sectionList = new String[sections.length()];
            for (int i = 0; i < sections.length(); i++) {
                sectionList[i] = sections.charAt(i) + "";
            }
            return sectionList;
        }

        /**
         * The TreeMap copy is made only on the first call; its natural string order puts "#"
         * before the letters, so the flattened list runs by section key and then by name within
         * each section.
         */
        private ArrayList<Contact> getAllUserListFromMap() {
            ArrayList<Contact> infoArr = new ArrayList<Contact>();
            if (mOriginalMap == null) {
                mOriginalMap = new TreeMap<>();
                mOriginalMap.putAll(contactMap);
            }
            Collection<ArrayList<Contact>> allUserList = mOriginalMap.values();
            for (ArrayList<Contact> list : allUserList) {
                infoArr.addAll(list);
            }
            return infoArr;
        }

        @Override
        public Filter getFilter() {
            // The filter is created lazily and reused, so all queries share one ArrayFilter and
            // its snapshot.
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }

        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread. The first
         * pass snapshots contactMap while it is still unfiltered, so later queries search all
         * contacts rather than the previous result.
         */
        private class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (mFilterMap == null) {
                    synchronized (lock) {
                        mFilterMap = new LinkedHashMap<String, ArrayList<Contact>>(contactMap);
                    }
                }

                // An empty query restores every section from the snapshot; count here is the
                // number of sections, not the number of contacts.
                if (prefix == null || prefix.length() == 0) {
                    synchronized (lock) {
                        Map list = new LinkedHashMap(mFilterMap);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    // Matching is a case-insensitive substring test on the name, and contacts
                    // without a name never match. For example, "an" keeps "Dana" in bucket "d" and
                    // "Andrew" in bucket "a", buckets with no match are dropped, and the surviving
                    // sections keep the snapshot's order.
                    String prefixString = prefix.toString().toLowerCase();
                    Map values = mFilterMap;
                    int count = values.size();
                    Map newValues = new LinkedHashMap(count);
                    for (Map.Entry<String, ArrayList<Contact>> entry : (Set<Map.Entry<String, ArrayList<Contact>>>) values.entrySet()) {
                        ArrayList<Contact> contactList = (ArrayList<Contact>) values.get(entry.getKey());
                        for (Contact contact : contactList) {
                            if (!TextUtils.isEmpty(contact.name) && contact.name.toLowerCase().contains(prefixString)) {
                                if (newValues.containsKey(entry.getKey())) {
                                    ArrayList<Contact> tempContactList = (ArrayList<Contact>) newValues.get(entry.getKey());
                                    tempContactList.add(contact);
                                } else {
                                    ArrayList<Contact> newContactList = new ArrayList<>();
                                    newContactList.add(contact);
                                    newValues.put(entry.getKey(), newContactList);
                                }
                            }
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The adapter now reads sections and rows from the filtered map; the checked flags
                // are untouched, so selections made before the search still count.
                contactMap = (LinkedHashMap<String, ArrayList<Contact>>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // With no sections left, the data is also invalidated so the list shows its
                    // empty view.
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
                // filterListener must be set before filtering starts; setListAdapter sets it right
                // after creating the adapter.
                filterListener.onFilterComplete(results.count);
            }
        }

        /**
         * Caches a row's child views in the row's tag so a recycled row skips findViewById.
         */
        public static class ContactViewHolder {
            TextView userName;
            TextView email;
            CheckBox checkBox;
            ImageView icon;
        }

        /**
         * Receives the total number of checked contacts after each checkbox change or select-all.
         */
        public interface OnInvitePeopleListener {
            public void onSelectPeople(int mIntSelectedPeoples);
        }
    }

    /**
     * Refreshes the empty view and the select-all visibility after each search result is
     * published.
     */
    private Filter.FilterListener filterListener = new Filter.FilterListener() {

        @Override
        public void onFilterComplete(int count) {
            setEmptyView();
        }
    };
}
