/*
 * Sign-up step that collects a display name and a password into the shared sign-up profile held by
 * BaseSignupFragment. Views are looked up and listeners attached in onResume, after which earlier
 * values are restored from getProfile(). Each keystroke clears the error labels, writes the
 * trimmed values into the profile and asks the activity to refresh its transition buttons. Losing
 * focus shows one error for that field, and process validates before storing the raw text and
 * moving on.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.model.Signup.Profile;
import com.synomex.restrequest.SignUp.SignupParams;
import com.synomex.utils.Utility;

public class CreateProfileFragment extends BaseSignupFragment {
    public static CreateProfileFragment newInstance() {
        return new CreateProfileFragment();
    }

    private EditText etName, etPassword, etCnfPassword;

    private TextView tvErrorName, tvErrorPassword, tvErrorCnfPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the TAG field inherited from the base class.
        TAG = "CreateProfileFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_* attributes are not applied
        // against a container.
        View rootView = inflater.inflate(R.layout.create_profile_fragment_layout, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initView runs on every resume, because onCreateView only inflates.
        initView(getView());
        updateValues();
    }

    private void updateValues() {
        // Only non-empty values are restored. Setting the name fires the watcher while the
        // passwords are empty, so it stores just the name; the confirmation field is never
        // restored.
        SignupParams signupParams = getProfile();
        if (!TextUtils.isEmpty(signupParams.getProfileName()))
            etName.setText(signupParams.getProfileName());
        if (!TextUtils.isEmpty(signupParams.getPassword()))
            etPassword.setText(signupParams.getPassword());
    }

    @Override
    public void initView(View rootView) {
        tvErrorName = (TextView) rootView.findViewById(R.id.tvErrorName);
        tvErrorPassword = (TextView) rootView.findViewById(R.id.tvErrorPassword);
        tvErrorCnfPassword = (TextView) rootView.findViewById(R.id.tvErrorCnfPassword);
        etName = (EditText) rootView.findViewById(R.id.etName);
        // Only the name field is single-line and gets Utility.setEditFilters.
        etName.setSingleLine();
        Utility.setEditFilters(etName);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        etCnfPassword = (EditText) rootView.findViewById(R.id.etCnfPassword);
        etName.addTextChangedListener(textWatcher);
        etPassword.addTextChangedListener(textWatcher);
        etCnfPassword.addTextChangedListener(textWatcher);
        etName.setOnFocusChangeListener(onFocusChangeListener);
        etPassword.setOnFocusChangeListener(onFocusChangeListener);
        etCnfPassword.setOnFocusChangeListener(onFocusChangeListener);
    }

    @Override
    public boolean validate() {
        // Only the first failing rule sets a message. The order is: name, empty password, length
        // under 8, confirmation mismatch. Length and the match are both checked on the raw text.
        // For example, "abcdefg " is 8 characters and does not match "abcdefg".
        boolean flag = false;
        // flag stays false unless every check passes.
        String name = etName.getText().toString();
        String password = etPassword.getText().toString();

        if (Utility.isEmpty(name)) {
            tvErrorName.setText(getResources().getString(R.string.error_msg_please_enter_name));
        } else if (TextUtils.isEmpty(password)) {
            tvErrorPassword.setText(getResources().getString(R.string.error_msg_please_set_a_password));
        } else if (password.length() < 8) {
            tvErrorPassword.setText(getResources().getString(R.string.error_msg_password_length_should_be_min_five_char));
        } else if (!validatePassword()) {
            tvErrorCnfPassword.setText(getResources().getString(R.string.error_msg_passwords_dont_match));
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Exact, case-sensitive comparison with no trimming.
     */
    private boolean validatePassword() {
        String password = etPassword.getText().toString();
        String cnfPassword = etCnfPassword.getText().toString();
        return password.equals(cnfPassword);
    }

    @Override
    public void process() {
        // updateProfile stores the untrimmed text, replacing the trimmed values the watcher wrote;
        // for example " Ann " is kept with its spaces.
        if (validate()) {
            updateProfile();
            getCurrentActivity().makeNextTransistion();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_create_profile);
    }

    private void updateProfile() {
        Profile profile = getProfile();
        profile.setProfileName(etName.getText().toString());
        profile.setPassword(etPassword.getText().toString());
    }

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // Acts only when a field loses focus and checks only that field. For the password, an
            // empty value reports the empty error and only a non-empty one is tested for length.
            if (!hasFocus) {
                if (v == etName && Utility.isEmpty(etName.getText().toString())) {
                    tvErrorName.setText(getResources().getString(R.string.error_msg_please_enter_name));
                } else if (v == etPassword && Utility.isEmpty(etPassword.getText().toString())) {
                    tvErrorPassword.setText(getResources().getString(R.string.error_msg_please_set_a_password));
                } else if (v == etPassword && etPassword.getText().toString().length() < 8) {
                    tvErrorPassword.setText(getResources().getString(R.string.error_msg_password_length_should_be_min_five_char));
                } else if (v == etCnfPassword && !validatePassword()) {
                    tvErrorCnfPassword.setText(getResources().getString(R.string.error_msg_passwords_dont_match));
                }
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit in any field clears all three error labels.
            tvErrorName.setText("");
            tvErrorPassword.setText("");
            tvErrorCnfPassword.setText("");
            String name = etName.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            String cnfPassword = etCnfPassword.getText().toString().trim();
            getProfile().setProfileName(name);
            // The password is stored only when both password fields are non-empty, so clearing
            // them leaves the previous password in the profile.
            if (!TextUtils.isEmpty(cnfPassword) && !TextUtils.isEmpty(password))
                getProfile().setPassword(password);
            // Lets the activity re-enable or disable its navigation buttons after each edit.
            getCurrentActivity().updateTransitionButtonsState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
