/*
 * Shows a user's or group's files in a two-page pager with swiping turned off. Three custom tabs
 * sit above the pager, and the toolbar title opens a list of file types. onCreate reads the
 * optional UserInfo extra, then builds the toolbar, binds the tabs and builds the pager; this
 * order must hold because the adapter step reads the tab views and userInfo. Tab clicks either
 * switch page or open SelectPeopleOrGroupActivity, whose result updates the tab labels and the
 * shared senderId and targetId fields before the filter is passed to the everyone fragment.
 * Choices in the nested FileTypeSortDialog come back through onSelectItem and reach every
 * fragment.
 */
package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.adapter.ViewPagerAdapter;
import com.synomex.fragment.FileFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileActivity extends BaseCompatActivity implements View.OnClickListener 
{
    /**
     * These values are compared against FileFragment.getPagerTabIndex() and match the first
     * argument passed to FileFragment.newFragment in setupViewPagerAdapter.
     */
    public static final int PAGER_TAB_INDEX_EVERYONE	= 1;
    public static final int PAGER_TAB_INDEX_JUST_YOU	= 2;

    /**
     * Sent as the "type" extra to the selection screen and read back from its result to decide
     * which tab the choice applies to; SELECT_PEOPLE is also the default when the result carries
     * no type.
     */
    public static final int SELECT_PEOPLE    			= 0;      // used for selection
    public static final int SELECT_GROUP    			= 1;
    /**
     * Both the selection screen and ForwardActionActivity use this one request code, so
     * onActivityResult parses their results the same way.
     */
    public static final int REQUEST_CODE_FOR_FILTER		= 101;

    private Toolbar     	toolbar;
    private ViewPager   	viewPager;
    private SlidingTabLayout    tabLayout;
    private TextView		spinnerTv;
    private TextView 		tvEveryone;
    private TextView 		tvForYou;
    private TextView 		tvShareWith;
    private ImageView shareWithClear;
    private UserInfo  userInfo              = null;
    private RelativeLayout shareWithLayout;
    private RelativeLayout everyoneLayout;
    private RelativeLayout forYouLayout;
    /**
     * Holds the file_filter_list strings; their positions line up with the cases in onSelectItem
     * and with the dialog's list, which loads the same array.
     */
    private List<String> 	spinnerList 		= new ArrayList<>();
    /**
     * When true, a click on the everyone tab opens the people picker. The other tabs set it false,
     * so the first click back on everyone only switches page and the next click opens the picker.
     */
    private boolean			isEveryOneClickAgain= true;
    /**
     * Set from the people picker or from a non-group UserInfo, passed to the picker, and reused
     * when the share-with filter changes or is cleared.
     */
    private String          senderId;                   // holds 1:1 user id (username/userId)
    /**
     * Target id from the launching UserInfo or from the last group pick; clearGroupFilter sets it
     * back to null.
     */
    private String          targetId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

	    // The extras must be read before setupViewPager, whose adapter step uses userInfo to
	    // choose the starting tab and build the fragments.
	    loadBundleData();
        setupToolbar();
        // The tab views are bound before setupViewPager, because setupViewPagerAdapter calls
        // setSelectedLayoutTab and sets their text.
        setupCustomTabView();
        setupViewPager();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void loadBundleData()
    {
        // Without extras, userInfo stays null and the screen starts unfiltered on the everyone
        // tab.
        if (getIntent().getExtras() != null) {
            userInfo = getIntent().getExtras().getParcelable("extra_user_details");
        }
    }

    private void setupCustomTabView()
    {
    	tvEveryone 			= (TextView)findViewById(R.id.tvEveryone);
    	tvForYou 			= (TextView)findViewById(R.id.tvForYou);
    	tvShareWith			= (TextView)findViewById(R.id.tvShareWith);
    	shareWithClear      = (ImageView) findViewById(R.id.shareWithClear);
    	shareWithLayout		= (RelativeLayout)findViewById(R.id.ShareWithLayout);
    	everyoneLayout		= (RelativeLayout)findViewById(R.id.everyoneLayout);
    	forYouLayout		= (RelativeLayout)findViewById(R.id.forYouLayout);
        shareWithClear.setOnClickListener(this);
    	everyoneLayout.setOnClickListener(this);
    	shareWithLayout.setOnClickListener(this);
    	forYouLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.everyoneLayout:
			LogUtility.saveEventClickInfo("FileActivity, onClick(), everyone");
			// Everyone shows page 0 and opens the people picker only if isEveryOneClickAgain is
			// true; the flag is then left true, so later clicks keep opening the picker.
			setSelectedLayoutTab(everyoneLayout, tvEveryone);
			viewPager.setCurrentItem(0);
			if (isEveryOneClickAgain) startActivityForResult(SELECT_PEOPLE);
			isEveryOneClickAgain = true;
			break;
		case R.id.forYouLayout:
			LogUtility.saveEventClickInfo("FileActivity, onClick(), for you");
			// For-you shows page 1 and opens no picker.
			setSelectedLayoutTab(forYouLayout, tvForYou);
			viewPager.setCurrentItem(1);
			isEveryOneClickAgain = false;
			break;
		case R.id.ShareWithLayout:
			LogUtility.saveEventClickInfo("FileActivity, onClick(), Share with");
			// Share-with does not change page here; the page moves later, when the picked result
			// is applied through filterFilesByUser.
			setSelectedLayoutTab(shareWithLayout, tvShareWith);
            startActivityForResult(SELECT_GROUP);
			isEveryOneClickAgain = false;
			break;
        case R.id.shareWithClear:
            LogUtility.saveEventClickInfo("FileActivity, onClick(), Share with clear");
            // Clearing resets the group label and targetId, returns to page 0 and refilters with
            // only the kept senderId and isGroup false. Because isShowAll is false,
            // filterFilesByUser also selects the everyone page.
            setSelectedLayoutTab(shareWithLayout, tvShareWith);
            clearGroupFilter();
            viewPager.setCurrentItem(0);
            filterFilesByUser(senderId, null, false, false);
            isEveryOneClickAgain = false;
            break;
		default:
			break;
		}
    }

    /**
     * Overloads the framework method with a type-only signature and sends the current senderId
     * along with the type. overridePendingTransition(0, 0) turns off the enter and exit
     * animations.
     */
    public void startActivityForResult(int type) {
        Intent intent = new Intent(this, SelectPeopleOrGroupActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("senderId", senderId);
        startActivityForResult(intent, REQUEST_CODE_FOR_FILTER);
        overridePendingTransition(0, 0);
    }
    
    /**
     * Resets all three tabs to the default background and black text. It then gives the passed
     * layout the selector shape, using the red variant when the user's theme id is 4, and gives
     * the passed label the theme's secondary color. The parameter named selectedTextView is the
     * layout, not the label.
     */
    public void setSelectedLayoutTab(RelativeLayout selectedTextView, TextView textView) {
    	int secondaryPrimaryColor 	= ContextCompat.getColor(this,
                ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser()));
    	everyoneLayout.setBackgroundResource(R.drawable.selectable_background_holo_light);
    	forYouLayout.setBackgroundResource(R.drawable.selectable_background_holo_light);
    	shareWithLayout.setBackgroundResource(R.drawable.selectable_background_holo_light);
    	tvEveryone.setTextColor(Color.BLACK);
    	tvForYou.setTextColor(Color.BLACK);
    	tvShareWith.setTextColor(Color.BLACK);
        // change layout background color specific to theme
        selectedTextView.setBackgroundResource(
				AuthenticatedUser.currentUser().getThemeId() == 4 ? R.drawable.file_tab_selector_shape_red
				: R.drawable.file_tab_selector_shape);
    	textView.setTextColor(secondaryPrimaryColor);
    }

    /**
     * Opens ForwardActionActivity in filter mode with the last tab saved in SynomexPref. Its
     * result comes back under REQUEST_CODE_FOR_FILTER and is parsed like a picker result, with
     * type defaulting to SELECT_PEOPLE.
     */
    private void launchForwardActivity() {
    	SynomexPref mPref = new SynomexPref(this);
        Intent intent = new Intent(this, ForwardActionActivity.class);
       	Bundle b = new Bundle();
        b.putBoolean("extra_is_filter_with", true);
		intent.putExtras(b);
		intent.putExtra("selected_tab", mPref.getLastSelectedTab());
		startActivityForResult(intent, REQUEST_CODE_FOR_FILTER);
    }
    
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The android.R.id.text1 view in the activity layout acts as a spinner: it starts with the
        // first filter label and opens the sort dialog when clicked.
        spinnerList 						= Arrays.asList(getResources().getStringArray(R.array.file_filter_list));
        spinnerTv				 			= (TextView)findViewById(android.R.id.text1);
        spinnerTv.setText(spinnerList.get(0));
        spinnerTv.setClickable(true);
        spinnerTv.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
                showFileTypeSortDialog();
            }
        });
        // Theme id 2 gets dark text and a black arrow; every other theme gets light text and the
        // standard spinner arrow.
        if (AuthenticatedUser.currentUser().getThemeId() == 2) {
        	spinnerTv.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
        	spinnerTv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_down_black_24dp,0);
    	} else {
    		spinnerTv.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
        	spinnerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.abc_spinner_mtrl_am_alpha, 0);
		}
        // colorize toolbar
        setColorizeToolbar(toolbar);
    }

    /**
     * Turns a list position into the type id given to the fragments: 0 gives -1, 1 and 2 pass
     * through, and 3 to 9 map to 11 to 17, so position 5 sorts by 13. Any other position sorts
     * nothing but still sets the label, so the position must lie within spinnerList.
     */
    private void onSelectItem(int position) {
        switch (position) {
            case 0:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), -1");
                sortFilesByType(-1);        // all files
                break;
            case 1:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 1");
                sortFilesByType(1);
                break;
            case 2:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 2");
                sortFilesByType(2);
                break;
            case 3:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 11");
                sortFilesByType(11);
                break;
            case 4:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 12");
                sortFilesByType(12);
                break;
            case 5:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 13");
                sortFilesByType(13);
                break;
            case 6:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 14");
                sortFilesByType(14);
                break;
            case 7:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 15");
                sortFilesByType(15);
                break;
            case 8:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 16");
                sortFilesByType(16);
                break;
            case 9:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 17");
                sortFilesByType(17);
                break;
            default:
                break;
        }
        spinnerTv.setText(spinnerList.get(position));
    }

    private void setupViewPager() {
        viewPager  = (ViewPager)findViewById(R.id.viewpager);
        tabLayout  = (SlidingTabLayout)findViewById(R.id.tabs);
        // Only the pager is shown; the plain file list layout is hidden.
        findViewById(R.id.fileListLayout).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
        // Pages change only through the setCurrentItem calls made from the tab clicks and from
        // filterFilesByUser.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// swiping between pages is disabled
				return true;
			}
		});
        // The sliding tab strip stays hidden, and the custom tabs from setupCustomTabView take its
        // place. It is still wired to the pager and given a group-icon tab that opens
        // ForwardActionActivity.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.color_secondary_primary_300);
            }
        });
        setupViewPagerAdapter(viewPager);
        tabLayout.setViewPager(viewPager);
        // With only two pages, a limit of 2 keeps both fragments attached while switching between
        // them.
        viewPager.setOffscreenPageLimit(2);
        // groups here
        tabLayout.addCustomTabWithImage(R.drawable.ic_group_gray_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	launchForwardActivity();
            }
        });
    }

    /**
     * Builds both pages from the same targetId and isGroup: page 0 gets tab index 1 and page 1
     * gets tab index 2. For a group UserInfo, the share-with tab is selected, labeled with the
     * name and given its clear icon, senderId stays null, and the next everyone click only
     * switches page. For a person, senderId takes the target id and the everyone tab shows the
     * name.
     */
    private void setupViewPagerAdapter(ViewPager viewPager) {
        ViewPagerAdapter adapter 	= new ViewPagerAdapter(getSupportFragmentManager());
        boolean isGroup             = false;
        // This local shadows the field; the field is also set so that later picks can reuse the
        // value.
        String targetId             = null;
        if (userInfo != null) {
            targetId				= userInfo.getTargetId();
            this.targetId 			= targetId;
            isGroup                 = userInfo.isGroup();
            senderId                = isGroup ? null : targetId;
            setSelectedLayoutTab(isGroup ? shareWithLayout : everyoneLayout, isGroup ? tvShareWith : tvEveryone);
            if(isGroup) {
				tvShareWith.setText(Utility.getValidString(userInfo.name));
                shareWithClear.setVisibility(View.VISIBLE);
				isEveryOneClickAgain = false;
            }else{
            	tvEveryone.setText(Utility.getValidString(userInfo.name));
            }
        } else {
        	setSelectedLayoutTab(everyoneLayout, tvEveryone);
        }
        FileFragment fileFragment       = FileFragment.newFragment(1, targetId, isGroup);
        FileFragment shareWithFragment  = FileFragment.newFragment(2, targetId, isGroup);
        adapter.addFragment(fileFragment,getResources().getString(R.string.everyone));
        adapter.addFragment(shareWithFragment,getResources().getString(R.string.label_by_you));
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        LogUtility.saveEventClickInfo("FileActivity, onOptionsItemSelected(), "+item.getTitle());
        switch (item.getItemId()) {
            case android.R.id.home:            
                supportFinishAfterTransition();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the filters unchanged.
        if (data == null || resultCode != RESULT_OK)  {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_FOR_FILTER:
		        UserInfo userInfo   = data.getParcelableExtra("extra_user_details");
                int type            = data.getIntExtra("type", SELECT_PEOPLE);
                String targetId     = null;
		        boolean isGroup     = false;
                // senderId starts as the picked user id and becomes the group id when one is
                // present, in which case isGroup is taken from the UserInfo.
                String senderId     = userInfo.getUserId();
                if(userInfo.getGroupId() != null) {
                    senderId        = userInfo.getGroupId();
                    isGroup         = userInfo.isGroup();
                }
                switch (type) {
                    // Person pick: the everyone label and the senderId field take the user. If the
                    // share-with text still differs from its default, a group is active, so the
                    // kept targetId is reused and isGroup is forced true.
                    case SELECT_PEOPLE:
						tvEveryone.setText(userInfo.name);
                        this.senderId   = userInfo.getUserId();
                        if (!tvShareWith.getText().toString().equals(getString(R.string.label_share_with))) {
                            targetId    = this.targetId;
                            isGroup     = true;
                        }
                        break;
                    // Group pick: the picked id becomes both the targetId field and the filter
                    // target, while the sender stays the previously picked person. The clear icon
                    // is shown only when that id is not null.
                    case SELECT_GROUP:
                        tvShareWith.setText(userInfo.name);
                        shareWithClear.setVisibility(senderId != null ? View.VISIBLE : View.GONE);
                        targetId        = senderId;
                        senderId        = this.senderId;
                        this.targetId   = targetId;
                        break;
                    default:
                        break;
                }
                // isShowAll is true when Utility.isEmpty reports the sender empty;
                // filterFilesByUser then filters without moving to the everyone page.
                filterFilesByUser(senderId, targetId, isGroup, Utility.isEmpty(senderId));
                break;
        }
    }

	/**
	 * Restores the default share-with label, which onActivityResult compares against to detect an
	 * active group, then hides the clear icon and drops targetId. senderId is kept.
	 */
	private void clearGroupFilter() {
        tvShareWith.setText(R.string.label_share_with);
        shareWithClear.setVisibility(View.GONE);
        targetId            = null;
    }


    /**
     * Passes the type id to every fragment in the adapter and does nothing before the pager
     * exists.
     */
    private void sortFilesByType(int typeId) {
        if (viewPager != null) {
            for(int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                FileFragment fraFragment = (FileFragment)((ViewPagerAdapter)viewPager.getAdapter()).getItem(i);
                if(fraFragment != null) {
                    fraFragment.sortFilesByType(typeId);
                }
            }
        }
    }

    /**
     * Applies the filter only to the first fragment whose tab index is PAGER_TAB_INDEX_EVERYONE,
     * then stops, so the other page is not refiltered. Unless isShowAll is set, that page is also
     * made current.
     */
    private void filterFilesByUser(final String senderId, final String targetId, boolean isGroup, boolean isShowAll) {
        if(viewPager != null) {
            for(int i = 0; i< viewPager.getAdapter().getCount(); i++) {
                FileFragment fraFragment = (FileFragment)((ViewPagerAdapter)viewPager.getAdapter()).getItem(i);
                if(fraFragment != null && fraFragment.getPagerTabIndex() == PAGER_TAB_INDEX_EVERYONE) {
                    if (!isShowAll) {
                        viewPager.setCurrentItem(i);        // set every where tab as selected only if some of user is selected
                    }
                    fraFragment.filterFilesByUser(senderId, targetId, isGroup);
                    break;
                }
            }
        }
    }

    /**
     * Entry point for other screens; the bundle can carry extra_user_details so the screen opens
     * already filtered to that user or group.
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, FileActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Each call creates a new dialog and shows it under the tag "dialog".
     */
    private void showFileTypeSortDialog() {
        FileTypeSortDialog fileTypeSortDialog = new FileTypeSortDialog();
        fileTypeSortDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Full-screen list of the same file_filter_list labels. A tap dismisses the dialog and hands
     * the position to onSelectItem, so the dialog depends on being hosted by FileActivity.
     */
    public static class FileTypeSortDialog extends DialogFragment implements AdapterView.OnItemClickListener {

        private ListView listView;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Styled with no frame, using the theme looked up from the current user's theme id.
            int theme = ThemeUtils.getTheme(AuthenticatedUser.currentUser().getThemeId(), true);
            setStyle(STYLE_NO_FRAME, theme);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_dialog_file_type_sort, container, false);
            Toolbar actionBar = (Toolbar) view.findViewById(R.id.toolbar);
            // Only a layout that contains a toolbar gets the title, a close icon that dismisses,
            // and the host's toolbar colors; the cast requires a BaseCompatActivity host.
            if(actionBar != null) {
                actionBar.setTitle(R.string.navdrawer_item_file);
                actionBar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
                actionBar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FileTypeSortDialog.this.dismiss();
                    }
                });

                // colorizeToolbar
                ((BaseCompatActivity)getActivity()).setColorizeToolbar(actionBar);
            }
            listView = (ListView) view.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The adapter is set here, after onCreateView has bound listView.
            setupAdapter();

        }

        private void setupAdapter() {
            FileTypeSortAdapter fileTypeSortAdapter = new FileTypeSortAdapter(getActivity());
            fileTypeSortAdapter.addItems(Arrays.asList(getResources().getStringArray(R.array.file_filter_list)));
            listView.setAdapter(fileTypeSortAdapter);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();
            ((FileActivity)getActivity()).onSelectItem(position);
        }

        private static class FileTypeSortAdapter extends BaseAdapter {

            private Context context;
            private List<String> mItems = new ArrayList<>();

            public FileTypeSortAdapter(Context context) {
                this.context = context;
            }

            public void clear() {
                mItems.clear();
            }

            /**
             * Appends to any items already held, so repeated calls keep duplicates.
             */
            public void addItems(List<String> yourObjectList) {
                mItems.addAll(yourObjectList);
            }

            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only if it carries the NON_DROPDOWN tag; otherwise a
                // fresh simple list row is inflated and tagged.
                if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                    convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
                    convertView.setTag("NON_DROPDOWN");
                }
                TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
                textView.setText(getTitle(position));
                textView.setTextColor(context.getResources().getColor(R.color.primary_text_default_material_light));
                return convertView;
            }

            /**
             * An out-of-range position gives an empty title instead of throwing.
             */
            private String getTitle(int position) {
                return position >= 0 && position < mItems.size() ? mItems.get(position) : "";
            }
        }
    }
}
