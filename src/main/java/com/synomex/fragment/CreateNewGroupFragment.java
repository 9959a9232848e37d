/*
 * Lets the user create a group or broadcast list: name it, optionally set a cropped icon, and, for
 * groups only, pick members from an in-app picker. The arguments decide the mode, and a clone flow
 * can pre-fill members and a name. The Create action validates input, builds a Group with a fresh
 * UUID and sends it through a CreateNewGroupV3ClientEvent. onFinish reads the returned groupID,
 * starts the icon upload if a cropped image exists, then returns to MainActivity. The nested
 * AddGroupMemberFragment loads organization users through a CursorLoader and hands the checked
 * users back to this fragment, using the static sparseBooleanArray to pre-check current members.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.synomex.App;
import com.synomex.AppTrackerActivity;
import com.synomex.CloneGroupActivity;
import com.synomex.CommonActivity;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.adapter.AddGroupMemberAdapter;
import com.synomex.adapter.SelectedMemberAdapter;
import com.synomex.backgroundtask.ProfileUploader;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.service.GroupManager;
import com.synomex.synchronizer.CreateNewGroupV3ClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.CameraManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for its own views, the member list adapter, the create event, the profile
 * uploader and upload results, so several callbacks land here and share the fields below.
 */
public class CreateNewGroupFragment extends BaseFragment implements View.OnClickListener, 
												IManagerCallBack, SelectedMemberAdapter.IGroupMemberSelectDelegate,
												CompoundButton.OnCheckedChangeListener, IWebSocketClientEvent, BaseFragment.OnUploadListener {
	
	public static final String TAG = CreateNewGroupFragment.class.getSimpleName();
	
	private ListView listView;
	private EditText editText;
	private TextView countCharTextView, memberCountText;
	private ImageView groupImageIcon;
	private ImageButton addMemberButton;
	/**
	 * Current member list, also handed to SelectedMemberAdapter; it is set from arguments or
	 * created empty in onCreate and is the source getGroupObject reads when building the request.
	 */
	private ArrayList<UserInfo> members;
	private ProfileUploader profileUploader;
	/**
	 * Set only in updateGroupProfilePhoto after the server has created the group; onSuccess does
	 * nothing while it is null.
	 */
	private Group group;
	private SelectedMemberAdapter selectedMemberAdapter;
	/**
	 * Row IDs of selected members keyed by UserInfo.getRowId(); static so the nested picker can
	 * pass it to its adapter to pre-check rows. onCreate replaces it with a new array on each
	 * create.
	 */
	private static SparseBooleanArray sparseBooleanArray;
	private CameraManager cameraManager;
	private MenuItem createMenuItem;
	/**
	 * True for a broadcast list; it switches titles, hints, default icon, messages, and hides the
	 * member section.
	 */
	private boolean isPublic;
	private String cloneGroupName;
	private String photoUri;
	private Uri mImageCaptureUri;
	/**
	 * Absolute path of the cropped icon from the crop result; when set it takes precedence over
	 * the letter avatar and triggers the upload after creation.
	 */
	private String groupIconPath;
	
	/**
	 * Order matters: arguments must be read first because members, the row-ID map and the toolbar
	 * title all depend on them, and the map must exist before loadCloneGroupMember fills it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		loadBundleData();
		if(members == null){
			members = new ArrayList<UserInfo>();
		}
		sparseBooleanArray = new SparseBooleanArray();
		loadCloneGroupMember();
		setToolbarTitle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.new_group_layout, container, false);
		initView(view);
		return view;
	}
	
	public void setToolbarTitle(){
		int title = R.string.menu_new_group;
		if(isPublic){
			title = R.string.menu_new_broadcast_list;
		}
		if(getActivity() instanceof CommonActivity){
			((CommonActivity)getActivity()).setToolbarTitle(title);
		} else if(getActivity() instanceof CloneGroupActivity){
			((CloneGroupActivity)getActivity()).setToolbarTitle(title);
		}
	}
	
	/**
	 * Missing keys leave defaults: no "extra_is_public" gives a group, no member list leaves
	 * members null for onCreate to replace with an empty list.
	 */
	private void loadBundleData(){
		if(getArguments() != null){
			isPublic = getArguments().containsKey("extra_is_public") ? getArguments().getBoolean("extra_is_public") : false;
			if(getArguments().containsKey("extra_user_details")){
				members = getArguments().getParcelableArrayList("extra_user_details");
			}
			if(getArguments().containsKey("extra_group_name")){
				cloneGroupName = getArguments().getString("extra_group_name");
			}
		}
	}
	
	/**
	 * Marks every pre-filled (cloned) member as selected so the picker shows them checked.
	 */
	private void loadCloneGroupMember(){
		if(members != null){
			for(UserInfo userInfo : members){
				sparseBooleanArray.put(userInfo.getRowId(), true);
			}
		}
	}
	
	private void initView(View view){
		this.countCharTextView = (TextView)view.findViewById(R.id.count_char_text);
		this.editText = (EditText)view.findViewById(R.id.editText);
		this.groupImageIcon = (ImageView)view.findViewById(R.id.thumbnail_icon);
		this.memberCountText = (TextView)view.findViewById(R.id.addMemberText);		
		// Clone example: a cloneGroupName of "Sales" pre-fills the field with "CopyOf Sales"; an
		// empty or null name leaves it blank.
		this.editText.setHint(isPublic ? R.string.hint_new_broadcast_text : R.string.hint_new_group_text);
		this.editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		this.editText.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
		this.editText.setText(TextUtils.isEmpty(cloneGroupName) ? "" : "CopyOf "+ cloneGroupName);
		
		this.addMemberButton = (ImageButton)view.findViewById(R.id.addMember);
		addMemberButton.setOnClickListener(this);
		groupImageIcon.setOnClickListener(this);
		groupImageIcon.setImageResource(isPublic ? R.drawable.ic_broadcast : R.drawable.ic_groups);
		listView = (ListView)view.findViewById(R.id.selectedMembers);
		
		// The text watcher is attached after setText, so the initial clone name does not pass
		// through onTextChanged here.
		Utility.setEditFilters(editText);
		addEditTextWatcherListener();
	}
	
	/**
	 * Runs each time the view is rebuilt, for example on return from the member picker, so the
	 * adapter is rebound to the same members list and a previously cropped icon is shown again.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cameraManager = CameraManager.getInstance(this);
		selectedMemberAdapter = new SelectedMemberAdapter(getActivity(), members, this);
		listView.setAdapter(selectedMemberAdapter);
		setGroupIcon();
		hideAddMemberUI();
	}
	
	private void setToolbarSubTitle(String title){
		if(getActivity() instanceof CommonActivity){
			((CommonActivity)getActivity()).mToolbar.setSubtitle(title);
		} else if(getActivity() instanceof CloneGroupActivity){
			((CloneGroupActivity)getActivity()).mToolbar.setSubtitle(title);
		}
	}
	
	/**
	 * Clears the subtitle that the member picker sets to its selected count.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setToolbarSubTitle("");
		((AppTrackerActivity)getActivity()).invalidate();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.create_item_menu, menu);
		createMenuItem = menu.findItem(R.id.menu_create);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * The keyboard is hidden before any action, including back navigation and group creation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionTaken = true;
		Utility.hideSoftKeyboard(getActivity(), editText.getWindowToken());	
		LogUtility.saveEventClickInfo(TAG+", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.menu_create:
			createNewGroup();	
			break;
		default:
			actionTaken = super.onOptionsItemSelected(item);
			break;
		}
		return actionTaken;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Shows the cropped icon file if one was chosen; without groupIconPath the current image is
	 * left as is.
	 */
	private void setGroupIcon() {	
		if(!TextUtils.isEmpty(groupIconPath)){
			final File img = new File(groupIconPath);
			final Uri photoUri = Uri.fromFile(img);
			if(photoUri != null){
				groupImageIcon.setImageURI(photoUri);
			}
		}
	}
	
	/**
	 * checkUserInputValidation returns true on error, so creation only proceeds with a non-empty
	 * name and a network connection; any exception is printed and swallowed, leaving the UI
	 * enabled.
	 */
	private void createNewGroup(){
		try {
			
			boolean errorObj = checkUserInputValidation();
			if(!errorObj){
				if (!Utility.isNetworkAvailable(getAppContext())) {
					Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
				} else {			 
					AuthenticatedUser.currentUser().saveProfileVarificationDate(SynomexHelper.getCurrentDateTimeInMS());
					createNewGroupEvent();		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void navigateToMainActivity(){
		if(getActivity() != null){
			MainActivity.launchMainActivity(getActivity());
		}
	}
	
	/**
	 * Input is disabled right after firing so the user cannot edit or press Create again while the
	 * request is pending; onFinish turns it back on whether it succeeds or fails.
	 */
	private void createNewGroupEvent(){
		try {
			CreateNewGroupV3ClientEvent addMemberToGroupClientEvent = new CreateNewGroupV3ClientEvent(getAppContext(), getGroupObject());
			addMemberToGroupClientEvent.setListener(this);
			// The event is given the main looper, and its onFinish touches views and starts an
			// activity.
			addMemberToGroupClientEvent.setLooper(Looper.getMainLooper());
			addMemberToGroupClientEvent.fire();	
			enableUI(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Broadcast lists have no member section, so both the add-member row and the selected list are
	 * hidden.
	 */
	private void hideAddMemberUI(){
		if(getView() != null){
			getView().findViewById(R.id.addMemberLayout).setVisibility(isPublic ? View.GONE : View.VISIBLE);
			listView.setVisibility(isPublic ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Sets this fragment as target so the picker can call addAllNewMembersInList when Done is
	 * pressed.
	 */
	private void openAddMemberFragment(){
		AddGroupMemberFragment addMemberFragment = AddGroupMemberFragment.newInstance();
		addMemberFragment.setTargetFragment(this, 0);
		SynomexHelper.fragmentTransaction(TAG, R.id.container,  addMemberFragment, getActivity(), true);
	}
	
	/**
	 * Clone entry point: passes members and a source group name but no "extra_is_public", so the
	 * result is always a group, never a broadcast list.
	 */
	public static CreateNewGroupFragment pushFragment(Context context, ArrayList<UserInfo> members, String cloneGroupName, boolean addToBackStack){
		CreateNewGroupFragment fragment = new CreateNewGroupFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("extra_user_details", members);
		bundle.putString("extra_group_name", cloneGroupName);
		fragment.setArguments(bundle);
		SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
		return fragment;
	}
	
	/**
	 * New group or broadcast entry point with no pre-filled members or name.
	 */
	public static CreateNewGroupFragment pushFragment(Context context, boolean isPublic, boolean addToBackStack){
		CreateNewGroupFragment fragment = new CreateNewGroupFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("extra_is_public", isPublic);
		fragment.setArguments(bundle);
		SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
		return fragment;
	}
	
	/**
	 * Returns true when the name is empty (after a message naming group or broadcast subject),
	 * false when valid.
	 */
	private boolean checkUserInputValidation(){
		final String editTextVal = editText.getText().toString();
		boolean errorObj = false;
		if(Utility.isEmpty(editTextVal)){
			Utility.showMessage(getAppContext(), isPublic ? R.string.provide_broadcast_subject_text : R.string.provide_group_subject_text);
			errorObj = true;
		} 
		return errorObj;
	}
	
	private void addEditTextWatcherListener(){
		editText.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining characters out of a 25 character limit
				final int len = AppConstant.MAX_CHAR - s.length();
				// Shows AppConstant.MAX_CHAR minus the current length, e.g. 6 typed characters
				// show MAX_CHAR - 6.
				countCharTextView.setText(String.valueOf(len));	
				// Trimmed so a name of only spaces falls back to the default icon.
				final String strGroupName = s.toString().trim();
				setTextDrawableGroupIcon(strGroupName);
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Letter avatar for a non-empty name with no cropped icon, coloured by the first character,
	 * e.g. "design" picks the colour for "d"; otherwise the default icon is set, then setGroupIcon
	 * overlays the cropped image if one exists.
	 */
	private void setTextDrawableGroupIcon(String strGroupName) {
		if(strGroupName.length() != 0 && TextUtils.isEmpty(groupIconPath)) {
			final TextDrawable textDrawable = TextDrawable.getTextDrawable(strGroupName, ColorGenerator.MY_BEEPS_COLOR.getColor(String.valueOf(strGroupName.charAt(0))));
			groupImageIcon.setImageDrawable(textDrawable);
		} else {
			groupImageIcon.setImageResource(isPublic ? R.drawable.ic_broadcast : R.drawable.ic_groups);
			setGroupIcon();
		}
	}
	
	/**
	 * Handles only RESULT_OK results from the camera flow: capture (100) and file pick (103) both
	 * start a crop with file name "group", and the crop result (106) supplies the final icon.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case 100: // capture image
					try{
						mImageCaptureUri =  cameraManager.getOutputUri();
						cameraManager.setFileName("group");
						cameraManager.doCrop(true);
					} catch(Exception ex){ex.printStackTrace();}
					break;
					
				case 103: // pick from file system
					if(data != null){
						try{
							mImageCaptureUri =  data.getData();
							cameraManager.setOutputUri(mImageCaptureUri);
							cameraManager.setFileName("group");
							cameraManager.doCrop(true);
						} catch(Exception ex){ex.printStackTrace();}
					}
					break;
					
				case 106: // crop image
					try{
						final Bundle extras = data.getExtras();
						if (extras != null) {
							final Uri mImageUri = extras.getParcelable("return-data");
							// Storing the cropped path makes it win over the letter avatar and is
							// what updateGroupProfilePhoto later uploads.
							groupIconPath = extras.getString("cropped-image-path");
							final File img = new File(groupIconPath);
							final Uri gIUri = Uri.fromFile(img);
							groupImageIcon.setImageURI(gIUri);
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
					break;
			}
		}
	}
	
	/**
	 * Hides the keyboard first, then either starts image capture or opens the member picker.
	 */
	@Override
	public void onClick(View view) {
		Utility.hideSoftKeyboard(getActivity(), editText.getWindowToken());		
		switch (view.getId()) {
			case R.id.thumbnail_icon:
				LogUtility.saveEventClickInfo(TAG+", onClick(), Thumbnail icon");
				cameraManager.captureImageInitialization(getActivity(), this);
				break;
				
			case R.id.addMember:
				LogUtility.saveEventClickInfo(TAG+", onClick(), Add member icon");
				openAddMemberFragment();
				break;
		}
	}
	
	/**
	 * Replaces, not appends: the picker returns the full checked set, so the old list is cleared
	 * first and the adapter gets the same list.
	 */
	public void addAllNewMembersInList(final ArrayList<UserInfo> memberlist){
		members.clear();
		members.addAll(memberlist);
		selectedMemberAdapter.addAllItem(memberlist);
	}
	
	/**
	 * Builds a new request object each call, with a fresh UUID, a UTC timestamp with milliseconds,
	 * the current user as admin and the user's organization; every member is tied to that same
	 * groupId.
	 */
	private Group getGroupObject(){
        Group group = new Group();
        group.name = editText.getText().toString();
        group.isPublic = isPublic;
        group.groupId = Utility.getRandomUUID();
        group.createdAt = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        group.adminUserId = AuthenticatedUser.currentUser().getUserId();
        group.orgId = AuthenticatedUser.currentUser().getOrgID();   
        final ArrayList<Member> groupMembers = new ArrayList<Member>();
        for(final UserInfo user : members) {
        	final Member member = Member.createMemberObject(user.userId, group.groupId);
        	member.name = user.name;
        	groupMembers.add(member);
		}
        group.groupMembers = groupMembers;
        return group;
    }
	
	/**
	 * Only acts once group was set by updateGroupProfilePhoto. The image date comes from the
	 * response JSON, falling back to the current UTC time if missing or unparsable, then the
	 * stored picture date/path and the bitmap cache are refreshed.
	 */
	@Override
	public void onSuccess(ServiceResponse result) {
		if(group != null){	
			try {
				String responseString = result.getResponseString();
				JSONObject jsonObj = new JSONObject(responseString);
				group.imageUpdateDate = (String)Utility.getJsonObjectValue(jsonObj, "imageUpdateDate");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(group.imageUpdateDate == null) {
				group.imageUpdateDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			}
			group.updateGroupProfilePictureDateAndPath();
			GroupManager.getInstance().getGroupInfo(group.groupId);
			// The cropped file set up with name "group", the same name used when cropping began in
			// onActivityResult.
			final String path = CameraManager.setUpCroppedFile("group").getAbsolutePath();
			if(getActivity() != null){
				UserProfileFragment.updateBitMapInCache(group.groupProfileThumbURL, path, null);
			}
		}
	}

	@Override
	public void onFailure(ServiceResponse result) {		
	}

	/**
	 * The adapter holds the edited list after a deletion, so members and the row-ID map are
	 * rebuilt from it.
	 */
	@Override
	public void onDeleteMember() {
		LogUtility.saveEventClickInfo(TAG+", onDeleteMember() ");
		 final ArrayList<UserInfo> memberList = getSelectedMemberList();
		 if(memberList != null){
			members.clear(); 
			members.addAll(memberList);
		 }
	}
	
	/**
	 * Returns null before the adapter exists; otherwise it copies every adapter item and resets
	 * sparseBooleanArray to exactly those row IDs so the picker pre-checks the current set.
	 */
	private ArrayList<UserInfo> getSelectedMemberList(){
		if(selectedMemberAdapter == null){
			return null;
		}
		final ArrayList<UserInfo> memberList = new ArrayList<UserInfo>();
		final int totalMember = selectedMemberAdapter.getCount();
		sparseBooleanArray.clear();
		for(int i = 0; i < totalMember; i++){
			final UserInfo userInfo = (UserInfo)selectedMemberAdapter.getItem(i);
			memberList.add(userInfo);
			sparseBooleanArray.put(userInfo.getRowId(), true);
		}
		return memberList;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	/**
	 * Re-enables input first so both outcomes leave the screen usable. On success it reads
	 * "groupID" from the result JSON, starts the icon upload, tells MainActivity to update its
	 * pager and navigates there; a null result only re-enables input.
	 */
	@Override
	public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
		try{
		enableUI(true);
		if(error != null){
			Utility.showAlertMessage(getAppContext(), isPublic ? getString(R.string.could_not_create_broadcast) : getString(R.string.could_not_create_group));
		} else {
			if(process != null){				
				try {
					JSONObject json = new JSONObject(process.toString());
					String groupID = (String) Utility.getJsonObjectValue(json, "groupID");
					updateGroupProfilePhoto(groupID);
				} catch (JSONException e) {				
					e.printStackTrace();
				}				
				// Runs even if the JSON parse failed, so the user still leaves the screen after a
				// successful create.
				MainActivity.sendBroadcastUpdatePagerPosition(getAppContext());					
				navigateToMainActivity();
		 }	
	   }
	} catch (Exception ex){ex.printStackTrace();}
}
	
	/**
	 * Each view is null-checked because this can run from onFinish before the menu exists or after
	 * the view is gone.
	 */
	private void enableUI(boolean enableUI){		
		if(groupImageIcon != null){
			groupImageIcon.setEnabled(enableUI);
		}
		if(editText != null){
			editText.setEnabled(enableUI);
		}
		if(addMemberButton != null){
			addMemberButton.setEnabled(enableUI);
		}
		if(createMenuItem != null){
			createMenuItem.setEnabled(enableUI);
		}
	}
	
	/**
	 * Skipped when no icon was cropped. Otherwise the bitmap is cached under the new group id, the
	 * stored Group is loaded, and an upload starts unless that group's uploader is already
	 * running; each upload gets a new random key.
	 */
	private void updateGroupProfilePhoto(String addGroupId){
		try{
			if(groupIconPath != null){
				UserProfileFragment.updateBitMapInCache(addGroupId, groupIconPath, groupImageIcon);
				group = Group.getGroupInfo(addGroupId);
				profileUploader = ProfileUploader.getInstance(group);
				if(!profileUploader.isRunningTask()){ 					
					profileUploader.setFilePath(groupIconPath);
					profileUploader.setKey(Utility.getRandomUUID());	
					profileUploader.addListener(this);
					profileUploader.startUpload();
				}				
			}  
			
		} catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * On failure it shows a message, removes the bitmap cached under the group id and deletes the
	 * local thumbnail file so the unuploaded image is not shown.
	 */
	@Override
	public void onUploadFinish(ServiceRequest request, com.synomex.model.Error error) {
		if(error != null){
			try {
				Utility.showMessage(getAppContext(), R.string.group_icon_update_failed);
				App.getInstance().removeBitmapToMemoryCache(request.getGroupId());
				File file = Utility.generateLocalFilePathForThumbnail(request.getGroupId());
				if(file != null && file.exists()){
					file.delete();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Multi-select picker of users in the current organization, grouped by first letter with an
	 * index bar and a search filter; Done sends the checked users back to the target
	 * CreateNewGroupFragment.
	 */
	public static class AddGroupMemberFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, Filter.FilterListener, AddGroupMemberAdapter.OnSelectPeopleListener{

		private static final int MULTI_CHOICE_MEMBER_LOADER = 9;
		public static final String TAG = AddGroupMemberFragment.class.getSimpleName();
		/**
		 * Section letter to users, ordered by SelectPeopleFragment.SORT_BY_NAME_FIELD; it also
		 * decides empty views and whether Done is enabled.
		 */
		private TreeMap<String, ArrayList<UserInfo>> userMap = new TreeMap<String, ArrayList<UserInfo>>(SelectPeopleFragment.SORT_BY_NAME_FIELD);
		private IndexableListView multiChoiceListView;
		private AddGroupMemberAdapter adapter;
		private TextView txtEmptyElement;
		private ImageButton deleteButton;
		private EditText searchEditText;
		private TextView emptyView;
		 
		 @Override
		 public void onCreate(Bundle savedInstanceState) {
			 super.onCreate(savedInstanceState);
			 getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		 }
		 
		 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.multi_choice_participation_list_layout, container, false);
			initView(view);
			return view;
		}
		 
		 @Override
		 public void onResume() {
			 super.onResume();
			 ((AppTrackerActivity)getActivity()).invalidate();
			}
		 
		 private void initView(View view){
			 searchEditText = (EditText)view.findViewById(R.id.search_edit_text);
			 searchEditText.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
			 searchEditText.addTextChangedListener(searchTextWatcher);
			 deleteButton = (ImageButton)view.findViewById(R.id.delete_button);
			 searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			 emptyView = (TextView) view.findViewById(R.id.emptyElement);
			 txtEmptyElement = (TextView)view.findViewById(R.id.txtEmptyElement);
			 deleteButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					LogUtility.saveEventClickInfo("AddGroupMemberFragment , onClick(), delete button");
					searchEditText.setText("");
					deleteButton.setVisibility(View.GONE);
					multiChoiceListView.showIndexable(true);
				} 
			 });						
			 multiChoiceListView = (IndexableListView)view.findViewById(R.id.multi_choice_list);	
		 }
		 
		 /**
		  * Every edit toggles the clear button, shows the index bar only while the query is empty,
		  * and refilters the adapter; onFilterComplete then updates the empty view.
		  */
		 private TextWatcher searchTextWatcher = new TextWatcher() {
				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
				setDeleteButtonVisibility(s.toString());
				multiChoiceListView.showIndexable(TextUtils.isEmpty(s));
				if(s != null){
					adapter.getFilter().filter(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		 };
		 
		 /**
		  * Changes visibility only on a transition: shown when text appears, hidden when it is
		  * cleared.
		  */
		 private void setDeleteButtonVisibility(String strText){
			 if(deleteButton.getVisibility() == View.VISIBLE){					
				 if(TextUtils.isEmpty(strText)){
					 deleteButton.setVisibility(View.GONE);
				 }
			 } else {
				 if(!TextUtils.isEmpty(strText)){
					 deleteButton.setVisibility(View.VISIBLE);
				 }
			 }
		 }
		 
		 /**
		  * The adapter gets the shared sparseBooleanArray so current members start checked.
		  */
		 private void setListAdapter() {
				adapter = new AddGroupMemberAdapter(getActivity(),sparseBooleanArray);
				adapter.setFilterListener(this);
				adapter.setOnSelectPeopleListener(this);
				multiChoiceListView.setAdapter(adapter);
				multiChoiceListView.setFastScrollEnabled(true);
				multiChoiceListView.setOrientation(orientation);
			}
			
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				setListAdapter();
				initLoader();
			}
			
			/**
			 * The index bar layout depends on orientation, so it is updated and redrawn on
			 * rotation.
			 */
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				 super.onConfigurationChanged(newConfig);
				 multiChoiceListView.setOrientation(newConfig.orientation);
				 multiChoiceListView.invalidate();
			}
			
			private void initLoader(){
				getLoaderManager().initLoader(MULTI_CHOICE_MEMBER_LOADER, null, this);
			}
			
			/**
			 * Selects users in the same organization with a non-null userId, excluding the current
			 * user, deleted users (deletedDate not 0) and roleId 100, plus the table's extra
			 * clause, sorted case-insensitively by name.
			 */
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
				final Organization organization = Organization.currentOrganization(getAppContext());
				// An organization with no id gives "", which matches no non-empty orgID.
				final String orgId = TextUtils.isEmpty(organization.getId()) ? "" : organization.getId();
				final String selection = "userId is not null AND " +  
								   "userId !=? AND " + 
								   "orgID =? AND " +
								   "deletedDate = 0 AND " +
								   "roleId != 100";
	       final String selectionWithoutJarvis = selection + " AND " + Tables.UserTableModel.NO_JARVIS_OR_SUPPORT_USER_CLAUSE;		
				// Order must match the placeholders: first the excluded current userId, then
				// orgID.
				final String selectionArgs[] = {AuthenticatedUser.currentUser().getUserId(), orgId};		
				 final String sortBy = "LOWER(name) ASC";
				final CursorLoader cursorLoader = new CursorLoader(getActivity(),
										  Tables.UserTableModel.CONTENT_URI, null, 
										  selectionWithoutJarvis,
										  selectionArgs, 
										  sortBy);
				return cursorLoader;
			}
		 
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// Results are bound only while the picker is visible. The loader owns the cursor.
				if(isVisible()){
					if(adapter != null){
						populateAndBindDataFromCursor(data);
					}
					setEmptyView();
					((AppTrackerActivity)getActivity()).invalidate();
				}
			}
			
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				if(adapter != null){
				}
			}
		 
			/**
			 * Groups rows by lowercase first letter in cursor order, then merges into the sorted
			 * userMap. Example: "alice" goes under "a", "Bob" under "b", "3D Team" and an empty
			 * name under "#".
			 */
			private void populateAndBindDataFromCursor(final Cursor cursor){		 
				try {				
				final Map<String, ArrayList<UserInfo>> userDetailsMap = new LinkedHashMap<String, ArrayList<UserInfo>>();
				UserInfo userInfo;
				if(cursor != null && cursor.moveToFirst()){
					do{
						userInfo = UserInfo.getUserInfoFromCursor(cursor);			
						if(userInfo != null){							
							String key = Utility.isEmpty(userInfo.name) ? "" : String.valueOf(userInfo.name.charAt(0)).toLowerCase();							
							// Names not starting with a letter are grouped under "#"
							if(TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0))){
								key = "#";
							} 
							if(userDetailsMap.containsKey(key)){
								userDetailsMap.get(key).add(userInfo);
							} else {
								 ArrayList<UserInfo> list = new ArrayList<UserInfo>();
								 list.add(userInfo);
								 userDetailsMap.put(key, list);
							}
						}	
					} while(cursor.moveToNext());
				}
				// putAll replaces the list for each key present in this load; keys absent from it
				// keep their earlier lists.
				userMap.putAll(userDetailsMap);
				adapter.addListItems(userMap);			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
			
			/**
			 * Empty map means no users at all ("no contacts"); a non-empty map with an empty
			 * adapter means the search matched nothing ("no people found").
			 */
			private void setEmptyView(){
				if(multiChoiceListView != null && emptyView != null){
					if(userMap.isEmpty()){
						emptyView.setText(getString(R.string.you_have_no_contacts));
						multiChoiceListView.setEmptyView(emptyView);
					} else if(adapter.isEmpty()){
						txtEmptyElement.setText(getString(R.string.no_people_found));
						multiChoiceListView.setEmptyView(txtEmptyElement);
					}
				}
			}
			
			public static AddGroupMemberFragment newInstance(){
				AddGroupMemberFragment fragment = new AddGroupMemberFragment();
				return fragment;
			}
			
			@Override
			public void onFilterComplete(int count) {
				setEmptyView();
			}
			
			/**
			 * Done is enabled only when at least one user was loaded; onPrepareOptionsMenu
			 * reapplies this after invalidate.
			 */
			@Override
			public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
				inflater.inflate(R.menu.done_item_menu, menu);
				menu.findItem(R.id.menu_done).setEnabled(userMap != null && !userMap.isEmpty());
				super.onCreateOptionsMenu(menu, inflater);				
			}
			
			 /**
			  * Done with nothing checked does nothing and keeps the picker open; otherwise it
			  * replaces the target's members and goes back. If the target is not a
			  * CreateNewGroupFragment it just goes back.
			  */
			 @Override
			 public boolean onOptionsItemSelected(MenuItem item) {	 
				 boolean actionTaken =  true;
				 LogUtility.saveEventClickInfo(TAG+", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
					switch (item.getItemId()) {
					case R.id.menu_done:
						final BaseFragment targetFragment = (BaseFragment)getTargetFragment();
						if(targetFragment instanceof CreateNewGroupFragment){
							final ArrayList<UserInfo> memberList = adapter.getCheckedItemList();
							if(memberList == null || memberList.isEmpty()){
								break;
							}
							((CreateNewGroupFragment)targetFragment).addAllNewMembersInList(memberList);	
						}	
						getActivity().onBackPressed();
						break;

					default:
						actionTaken = super.onOptionsItemSelected(item);
						break;
					}
					return actionTaken;
			 }
			 
			 @Override
			 public void onPrepareOptionsMenu(Menu menu) {
				 menu.findItem(R.id.menu_done).setEnabled(userMap != null && !userMap.isEmpty());
				 super.onPrepareOptionsMenu(menu);	
			 }
			 
			 /**
			  * Shows the checked count formatted with R.string.xx_selected, e.g. 3 gives that text
			  * with 3; zero clears it, and CreateNewGroupFragment.onResume also clears it.
			  */
			 @Override
			public void onSelectPeople(int selectedItems) {
				try {
					setToolbarSubTitle(selectedItems > 0 ? String.format(getString(R.string.xx_selected), selectedItems) : "");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		 
			private void setToolbarSubTitle(String title){
				if(getActivity() instanceof CommonActivity){
					((CommonActivity)getActivity()).mToolbar.setSubtitle(title);	
				} else if(getActivity() instanceof CloneGroupActivity){
					((CloneGroupActivity)getActivity()).mToolbar.setSubtitle(title);	
				}
			}
			 
	}
}
