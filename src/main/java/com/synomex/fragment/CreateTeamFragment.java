/*
 * Collects a team name during sign-up, turns it into a lowercase letters-and-digits subdomain and
 * URL as the user types, and asks the server whether that subdomain is taken. On each text change
 * the watcher rebuilds the URL through teamURL, stores the name, URL and domain in the shared
 * sign-up profile, and refreshes the host activity's buttons. process validates the field, copies
 * the field values into the profile, then sends a ValidateTeamNameRequest whose reply arrives in
 * onSuccess or onFailure. validate reads the domain that teamURL last wrote, so it reflects the
 * text as of the latest change.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.model.Signup.Profile;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.restrequest.SignUp.SignupParams;
import com.synomex.restrequest.SignUp.ValidateTeamNameRequest;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class CreateTeamFragment extends BaseSignupFragment implements IManagerCallBack{

    private EditText etTeamName;
    private EditText textViewTeamUrl;
    private TextView tvErrorText;

    public static CreateTeamFragment newInstance() {
        CreateTeamFragment createTeamFragment = new CreateTeamFragment();
        return createTeamFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "CreateTeamFragment";
    }

    /**
     *
     * Fragment Life cycle Methods
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_your_team_fragment_layout, null);
        // initView must run here because onResume and the text watcher use the views it looks up.
        initView(rootView);
        return  rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refills the fields from the profile on every resume, so values entered earlier survive
        // moving back and forth between sign-up steps.
        updateValues();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only non-empty stored values overwrite the fields; setting the team name fires the text
     * watcher, which rebuilds the URL and writes the profile again.
     */
    private void updateValues(){
        SignupParams signupParams = getProfile();
        if(!TextUtils.isEmpty(signupParams.getTeamName())){
            etTeamName.setText(signupParams.getTeamName());
        }

        if(!TextUtils.isEmpty(signupParams.getTeamURL())){
            textViewTeamUrl.setText(signupParams.getTeamURL());
        }
    }

    /**
     *
     * FocusChangeListener for field's
     */

    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Validation runs when the team name field loses focus, so errors appear after the
            // user leaves the field rather than on every keystroke.
            if(!hasFocus){
                validate();
            }
        }
    };

    private TextWatcher teamNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the error on each change hides a stale message until validate runs again.
            tvErrorText.setText("");
            String teamName = etTeamName.getText().toString().trim();
            // teamURL also writes the sanitized domain into the profile, which validate and the
            // request depend on.
            String url = teamURL();
            if(textViewTeamUrl != null){
                textViewTeamUrl.setText(url);
            }

            getProfile().setTeamURL(url);
            getProfile().setTeamName(teamName);
            getCurrentActivity().updateTransitionButtonsState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /*
     *
     * Interface Methods
      */

    @Override
    public void initView(View rootView) {
        tvErrorText = (TextView) rootView.findViewById(R.id.tvErrorText);

        etTeamName = (EditText) rootView.findViewById(R.id.textCreateTeam);
        etTeamName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etTeamName.addTextChangedListener(teamNameTextWatcher);
        etTeamName.setOnFocusChangeListener(onFocusChangeListener);
        etTeamName.setSingleLine();
        if(etTeamName.hasFocus()){
            etTeamName.clearFocus();
        }

        textViewTeamUrl = (EditText) rootView.findViewById(R.id.textTeamUrl);
        textViewTeamUrl.setText("https://yourteamname.teamapp.example");
        // The filters cap the name at 26 characters and drop typed punctuation; the URL field
        // shows the default address until the first text change.
        etTeamName.setFilters(new InputFilter[]{filterBlockSpecialChar, new InputFilter.LengthFilter(26)});
    }

    private String teamURL(){
        String teamName = "";
        String teamURL = "";
        if(etTeamName != null){
            teamName = etTeamName.getText().toString().trim();
            String strReplace = "[^A-Za-z0-9]";
            teamName = teamName.replaceAll(strReplace,"");
            teamName = teamName.toLowerCase();
            getProfile().setDomain(teamName);
            if(TextUtils.isEmpty(teamName)){
                teamURL = "https://yourteamname.teamapp.example";
            }else{
                teamURL = String.format("https://%s.teamapp.example",teamName);
            }
        }
        return teamURL;
    }

    private InputFilter filterBlockSpecialChar = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only a source that is exactly one non-alphanumeric character is rejected by
            // returning empty text; longer inserted text such as a paste, or null, returns null
            // and keeps the input as typed.
            if (source != null && (source.toString().matches("[^A-Za-z0-9]"))) {
                return "";
            }
            return null;
        }
    };

    @Override
    public boolean validate() {
        boolean isValid = true;
        // An empty name gives the enter-team-name error; a non-empty name whose stripped domain is
        // empty, such as "!!", gives the invalid-name error.
        String teamName = etTeamName.getText().toString();
        if (Utility.isEmpty(teamName)) {
            tvErrorText.setText(getResources().getString(R.string.error_msg_please_enter_team_name));
            isValid =  false;
        } else if (getProfile() != null && Utility.isEmpty(getProfile().getDomain())){
            tvErrorText.setText(getResources().getString(R.string.error_msg_invalid_team_name));
            isValid =  false;
        }
        return isValid;
    }

    @Override
    public void process() {

        // The profile is updated and the request sent only when validation passes.
        if(validate()) {
            updateProfile();
            initiateRequest();
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.title_create_team);
    }

    /**
     * Stores the untrimmed field text, whereas the text watcher stores the trimmed name.
     */
    private void updateProfile() {
        Profile profile = getProfile();
        profile.setTeamName(etTeamName.getText().toString());
        profile.setTeamURL(textViewTeamUrl.getText().toString());
    }

    /**
     *
     * Validate team Name
     */

    private void initiateRequest() {
        // Without a connection the user sees a message and the indicator is never shown.
        if (!Utility.isNetworkAvailable(getActivity())) {
            Utility.showMessage(getActivity(), getString(R.string.err_no_connection_available_with_server));
            return;
        }
        getCurrentActivity().showActivityIndicator();
        // The request carries the sanitized domain, not the displayed name.
        ValidateTeamNameRequest validateTeamNameRequest = new ValidateTeamNameRequest(getProfile().getDomain());
        try {
            // Payload is built, this fragment registered as callback, then prepared and sent in
            // that order; any exception hides the indicator shown above.
            validateTeamNameRequest.buildPayloadData();
            validateTeamNameRequest.setManagerCallback(this);
            validateTeamNameRequest.prepare();
            validateTeamNameRequest.doRequest();
        } catch (Exception ex) {
            LogUtility.printErrorMessage("Exception Occured : CreateTeamFragment : initiateRequest " + ex.getMessage());
            if(getCurrentActivity() != null){
                getCurrentActivity().hideActivityIndicator();
            }
        }
    }

    @Override
    public void onSuccess(ServiceResponse result) {
        if (getCurrentActivity() != null) {
            getCurrentActivity().hideActivityIndicator();
            try {
                JSONObject jsonObject = new JSONObject(result.getResponseString());
                boolean isSuccess = jsonObject.getBoolean("Success");
                // The Success flag picks the path: false moves to the next sign-up step, true
                // shows the already-used error and keeps the user here. A body that fails to parse
                // leaves the screen as it is, with the indicator hidden.
                if (!isSuccess) {
                    getCurrentActivity().makeNextTransistion();
                }else{
                    tvErrorText.setText(getResources().getString(R.string.error_msg_team_name_already_being_used));
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onFailure(ServiceResponse result) {
        if (getCurrentActivity() != null) {
            getCurrentActivity().hideActivityIndicator();
            // The failure message comes from the service response.
            Utility.showMessage(getActivity(), result.getErrorMsg());
        }
    }
}
