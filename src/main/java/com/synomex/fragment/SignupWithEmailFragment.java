/*
 * Signup step that collects the email address and keeps the shared signup profile in step with
 * what is typed. On every resume it looks up the views again, attaches listeners and fills in any
 * saved email. Each edit clears the error text, writes the trimmed email into the profile only
 * when it is valid (otherwise an empty string), and refreshes the activity's transition buttons.
 * Errors show when focus leaves the field or when validate runs; process stores the lowercased
 * email and moves to the next step only if validation passes.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.model.Signup.Profile;
import com.synomex.restrequest.SignUp.SignupParams;
import com.synomex.utils.Utility;

public class SignupWithEmailFragment extends BaseSignupFragment {
    private EditText etEmail;
    private TextView tvEmailError;

    public SignupWithEmailFragment() {
    }

    public static SignupWithEmailFragment newInstance(){
        return new SignupWithEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the TAG field declared in the base class.
        TAG = "Signup";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_with_email_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up and listeners attached on every resume, not in onViewCreated.
        initView(getView());
        updateValues();
    }

    @Override
    public void initView(View rootView) {
        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        tvEmailError = (TextView) rootView.findViewById(R.id.tvEmailError);
        // The keyboard shows Done, which onEditorAction checks for.
        etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etEmail.addTextChangedListener(emailTextWatcher);
        etEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field hides the header image; returning false lets the touch focus
                // the field as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getCurrentActivity().hideHeaderImage();

                }
                return false;
            }
        });

        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done hides the header view; returning false keeps the default IME handling.
                    getCurrentActivity().hideHeaderView();
                }
                return false;
            }
        });
        setEditTextOnFocusChangeListener();
        // The buttons are refreshed once the listeners are in place, before any text is restored.
        getCurrentActivity().updateTransitionButtonsState();
    }

    private void updateValues() {
        SignupParams signupParams = getProfile();
        // setText triggers the text watcher, so the restored email is checked and written back
        // into the profile.
        if (!TextUtils.isEmpty(signupParams.getEmail())) {
            etEmail.setText(signupParams.getEmail());
        }
    }

    private void setEditTextOnFocusChangeListener() {
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Errors appear only when focus leaves; an empty field takes precedence over a
                // badly formed one.
                if (!hasFocus) {
                    if (Utility.isEmpty(getEmailText())) {
                        tvEmailError.setText(getResources().getString(R.string.error_msg_email_address_is_required));
                    } else if (!Utility.isValidEmail(getEmailText())) {
                        tvEmailError.setText(getResources().getString(R.string.error_msg_enter_correct_email_address));
                    }
                }
            }
        });
    }

    private TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing first removes the error from the last focus change or validate call while
            // the user corrects the text.
            tvEmailError.setText("");
            if (!isValidate()) {
                // An invalid value clears the stored email, so the transition buttons never see a
                // partial address.
                getProfile().setEmail("");
                getCurrentActivity().updateTransitionButtonsState();
            } else {
                String email = etEmail.getText().toString().trim();
                getProfile().setEmail(email);
                getCurrentActivity().updateTransitionButtonsState();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private String getEmailText() {
        return etEmail.getText().toString().trim();
    }

    /**
     * Same check as validate, but it leaves the error text alone so it can run on every keystroke.
     */
    private boolean isValidate() {
        String email = etEmail.getText().toString().trim();
        if (Utility.isEmpty(email)
                || !Utility.isValidEmail(email)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean validate() {
        String email = etEmail.getText().toString().trim();
        boolean valid = true;

        if (Utility.isEmpty(email)) {
            tvEmailError.setText(getResources().getString(R.string.error_msg_email_address_is_required));
            valid = false;
        } else if (!Utility.isValidEmail(email)) {
            tvEmailError.setText(getResources().getString(R.string.error_msg_enter_correct_email_address));
            valid = false;
        }
        return valid;
    }

    @Override
    public void process() {
        // updateProfile runs only after validate passes, so the next step never starts with an
        // invalid email.
        if (validate()) {
            updateProfile();
            getCurrentActivity().makeNextTransistion();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.label_create_team);
    }

    private void updateProfile() {
        Profile profile = getProfile();
        profile.setEmail(etEmail.getText().toString().toLowerCase().trim());
    }
}
