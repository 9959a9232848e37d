/*
 * Edits a single profile or group value. newInstance packs a title, a starting value and a type
 * into the arguments, and onActivityCreated reads them back, sets a length filter, fills the text
 * and, for the status type, shows a list of preset statuses. The OK button, the keyboard's Done
 * action or a tap on a preset hands the value to the target fragment and then closes the screen
 * through the activity's onBackPressed. The host must be UserProfileActivity or
 * ViewContactActivity, since setToolbarTitle and onResume cast to one or the other.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.constant.AppConstant;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

public class EditDialogFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    public static final String TAG = EditDialogFragment.class.getSimpleName();

    public static final String EXTRA_EDIT_TYPE = "editType";
    public static final String EXTRA_EDIT_VALUE = "editValue";
    public static final String EXTRA_SCREEN_TITLE = "screenTitle";

    /**
     * Serves as the input length filter, the counter limit and the cap on the starting cursor
     * position for the status type.
     */
    public static final int MAX_STATUS_LENGTH = 139;
    private TextView countCharTextView;
    private EditText editText;
    private String title;
    private String profile;
    private int type;
    private ListView statusListView;
    private LinearLayout statusLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so type, title and profile survive
        // while the views are rebuilt by onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_profile_layout, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        countCharTextView = (TextView) view.findViewById(R.id.count_char_text);
        editText = (EditText) view.findViewById(R.id.editText);
        editText.setOnEditorActionListener(this);

        statusLayout = (LinearLayout) view.findViewById(R.id.statusListLayout);
        statusListView = (ListView) view.findViewById(R.id.statusList);
        statusListView.setOnItemClickListener(this);

        Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        Button buttonOk = (Button) view.findViewById(R.id.button_ok);

        buttonCancel.setOnClickListener(this);
        buttonOk.setOnClickListener(this);

        // The watcher is attached before onActivityCreated calls setText, so the counter is
        // already correct for the starting value.
        addEditTextWatcherListener();
    }

    private void addEditTextWatcherListener() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Remaining characters out of the status limit, or out of 25 for other types
                int remain = (type == UserProfileFragment.PROFILE_STATUS_TYPE ? MAX_STATUS_LENGTH : AppConstant.MAX_CHAR) - s.length();
                countCharTextView.setText(String.valueOf(remain));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments is expected to be non-null, which holds when the fragment is built through
        // newInstance.
        type = getArguments().getInt(EXTRA_EDIT_TYPE);
        title = getArguments().getString(EXTRA_SCREEN_TITLE);
        profile = getArguments().getString(EXTRA_EDIT_VALUE);

        // type 2: status
        if (type == UserProfileFragment.PROFILE_STATUS_TYPE) {
            // Length filters also apply to setText, so a longer starting value is cut to 139
            // characters, both when typed and when pasted.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_STATUS_LENGTH)
            });
        } else {
            Utility.setEditFilters(editText);
        }

        editText.setText(TextUtils.isEmpty(profile) ? "" : profile);
        // Puts the cursor at the end of the starting text.
        setSelection(profile);
        Utility.showSoftKeyboard(getActivity(), editText.getWindowToken());

        setToolbarTitle(title);
        bindStatusList();
    }


    public void setToolbarTitle(String title) {
        if (getActivity() instanceof UserProfileActivity)
            ((UserProfileActivity) getActivity()).setToolbarTitle(title);
        else
            ((ViewContactActivity) getActivity()).setToolbarTitle(title);

    }

    private void setSelection(String profile) {
        try {
            int selection = 0;
            // A 200-character status becomes 139 characters after the filter, so the cursor goes
            // to 139. If the position still exceeds the text length, the catch swallows the
            // exception and the cursor stays where setText left it.
            selection = TextUtils.isEmpty(profile) ? 0 : profile.length() > MAX_STATUS_LENGTH ? MAX_STATUS_LENGTH : profile.length();
            editText.setSelection(selection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The keys match those read in onActivityCreated. The caller needs to set a target fragment,
     * or actionOnButtonOk only closes the screen.
     */
    public static EditDialogFragment newInstance(String title, String value, int pType) {
        EditDialogFragment fragment = new EditDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SCREEN_TITLE, title);
        bundle.putInt(EXTRA_EDIT_TYPE, pType);
        bundle.putString(EXTRA_EDIT_VALUE, value);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onClick(View view) {
        // The keyboard is hidden before either branch runs, including cancel.
        Utility.hideSoftKeyboard(getActivity(), editText.getWindowToken());

        switch (view.getId()) {
            case R.id.button_cancel:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), button cancel");
                getActivity().onBackPressed();
                break;

            case R.id.button_ok:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), button OK");
                // validate returns true for bad input. Valid text equal to the starting value just
                // closes the screen with no callback. When profile is null, any valid text counts
                // as a change.
                if (!validate()) {
                    if (profile != null && profile.equals(editText.getText().toString()))
                        getActivity().onBackPressed();
                    else
                        actionOnButtonOk(editText.getText().toString());
                }
                break;
        }
    }

    private void actionOnButtonOk(String value) {
        // A target that is neither UserProfileFragment nor GroupInfoFragment receives nothing, but
        // the screen still closes.
        BaseFragment targetFragment = (BaseFragment) getTargetFragment();
        if (targetFragment instanceof UserProfileFragment) {
            UserProfileFragment fragment = (UserProfileFragment) targetFragment;
            fragment.updateProfile(type, value);
        } else if (targetFragment instanceof GroupInfoFragment) {
            GroupInfoFragment fragment = (GroupInfoFragment) targetFragment;
            fragment.updateGroupName(type, value);
        }
        getActivity().onBackPressed();
    }


    // Returns true when the input is invalid; type 1: name, 2: status, 3: email
    private boolean validate() {
        boolean result = true;
        String text = editText.getText().toString();
        // Empty text is always rejected. A message is shown only for the name, status and email
        // types; any other type fails silently.
        if (Utility.isEmpty(text)) {
            if (type == 1) {
                Utility.showMessage(getAppContext(), R.string.validation_name_empty);
            } else if (type == UserProfileFragment.PROFILE_STATUS_TYPE) {
                Utility.showMessage(getAppContext(), R.string.validation_status_empty);
            } else if (type == UserProfileFragment.PROFILE_EMAIL_TYPE) {
                Utility.showMessage(getAppContext(), R.string.validation_email_empty);
            }
        } else if (type == UserProfileFragment.PROFILE_EMAIL_TYPE && !Utility.isValidEmail(text)) {
            Utility.showMessage(getAppContext(), R.string.invalid_email_id);
        } else
            result = false;

        return result;
    }

    private void bindStatusList() {
        // The list starts hidden so that non-status types never show it. The hint and the presets
        // are set only for the status type.
        statusLayout.setVisibility(View.GONE);
        if (type == UserProfileFragment.PROFILE_STATUS_TYPE) {
            statusLayout.setVisibility(View.VISIBLE);
            editText.setHint(R.string.hint_status);
            String[] statusList = getAppContext().getResources().getStringArray(R.array.status_array_list);
            ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, statusList);
            statusListView.setAdapter(statusAdapter);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, with the same two-way host cast as setToolbarTitle.
        if (getActivity() instanceof UserProfileActivity)
            ((UserProfileActivity) getActivity()).invalidate();
        else
            ((ViewContactActivity) getActivity()).invalidate();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Tapping a preset skips validate and the unchanged check, so the preset goes straight to
        // the target fragment.
        String status = (String) adapterView.getItemAtPosition(position);
        Utility.hideSoftKeyboard(getActivity(), editText.getWindowToken());
        if (status != null)
            actionOnButtonOk(status);
        LogUtility.saveEventClickInfo(TAG + ", onItemClick(), " + status);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the Done action is handled. It returns true only when a value was delivered, so
        // invalid or unchanged input lets the default editor handling run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Utility.hideSoftKeyboard(getActivity(), editText.getWindowToken());
            if (!validate()) {
                if (profile != null && profile.equals(editText.getText().toString()))
                    getActivity().onBackPressed();
                else {
                    actionOnButtonOk(editText.getText().toString());
                    result = true;
                }
            }
        }
        return result;
    }
}
