/*
 * Runs one step of a sign-in wizard, showing either an email field or a password field depending
 * on the mode stored in the fragment arguments. In email mode, process() saves the email and
 * either fetches the app configuration first or goes straight to default-organization handling.
 * That handling can lead to a bypass login, an organization lookup or the next wizard step. In
 * password mode it fetches the public IP and then fires a login request, and reset-password mode
 * sends a reset request and restarts the login wizard on success. Requests that use this fragment
 * as listener report back to onFinish on the main looper, which dispatches by event type, while
 * enableUI and the activity's next button are switched off during requests and back on in the
 * callbacks.
 */
package com.synomex.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.AuthenticationActivity;
import com.synomex.ChangePasswordActivity;
import com.synomex.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.dao.AppConfigsDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.service.AppConfigManager;
import com.synomex.synchronizer.GetDefaultPasswordStatusClientEvent;
import com.synomex.synchronizer.GetUserOrganizationEvent;
import com.synomex.synchronizer.LoginClientEvent;
import com.synomex.synchronizer.ResetPasswordClientEvent;
import com.synomex.synchronizer.SyncOSClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class is a signup fragment, which handles login logic.
 */

public class LoginFragment extends BaseSignupFragment implements IWebSocketClientEvent {

/**
 * 
 * This enum represents a login modes.
 */
    public enum LOGIN_MODE {
        /**
         * EMAIL shows the email field and example text, PASSWORD shows the password field with the
         * forgot-password link, and RESET_PASSWORD shows the email field prefilled from the
         * profile.
         */
        EMAIL, PASSWORD, RESET_PASSWORD
    }

/** The et email. */
    // Views
    private EditText etEmail;

/** The et password. */
    private EditText etPassword;

/** The et domain. */
    private EditText etDomain;

/** The tv forgot pwd. */
    private TextView tvForgotPwd;

/** The tv email example. */
    public TextView tvEmailExample;

/** The tv error text. */
    public TextView tvErrorText;

/** The imm. */
    // Local Variables
    private InputMethodManager imm;

/** The login mode. */
    public LOGIN_MODE loginMode;

/** The Constant BUNDLE_LOGIN_MODE. */
    private static final String BUNDLE_LOGIN_MODE = "loginmode";

/**
 * Instantiates LoginFragment.
 *
 * @param loginMode the login mode
 * @return LoginFragment the login fragment object
 */
    public static LoginFragment newInstance(LOGIN_MODE loginMode) {
        // The mode goes into the arguments bundle rather than a field, so it survives the fragment
        // being recreated; loadBundle reads it back under the same key in onCreate.
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_LOGIN_MODE, loginMode);
        fragment.setArguments(bundle);
        return fragment;
    }

/** The text watcher. */
    private TextWatcher textWatcher = new TextWatcher() {

/**
 * Before text changed.
 *
 * @param s the s
 * @param start the start
 * @param count the count
 * @param after the after
 */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

/**
 * On text changed.
 *
 * @param s the s
 * @param start the start
 * @param before the before
 * @param count the count
 */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // clear error message
            tvErrorText.setText("");
            // A change in any of the three fields clears the error, then asks the hosting activity
            // to refresh its transition buttons so their state follows the new text.
            getCurrentActivity().updateTransitionButtonsState();
        }

/**
 * After text changed.
 *
 * @param s the s
 */
        @Override
        public void afterTextChanged(Editable s) {}
    };

/**
 * On create.
 *
 * @param savedInstanceState the saved instance state
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is used as the prefix for the click and onFinish log messages below.
        TAG = "LoginFragment";
        loadBundle();
        // The input method manager is fetched once here, because later code needs it before any
        // view exists.
        imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
    }

/**
 * On create view.
 *
 * @param inflater the inflater
 * @param container the container
 * @param savedInstanceState the saved instance state
 * @return the view
 */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation happens here; views are looked up and wired later in initView, which
        // onResume calls.
        View rootView = inflater.inflate(R.layout.login_fragment_layout, null);
        return rootView;
    }

/**
 * On resume.
 */
    @Override
    public void onResume() {
        super.onResume();
        // Order matters: views are bound first, then the email is prefilled in reset mode, then
        // visibility is set by mode. The error is cleared last because prefilling fires the text
        // watcher.
        initView(getView());
        updateValues();
        updateUiByMode(loginMode);
        tvErrorText.setText("");
    }

/**
 * Clear email.
 */
    private void clearEmail() {
        // Only clears in EMAIL mode; in the other modes the email field is hidden or holds the
        // profile email.
        if (loginMode == LOGIN_MODE.EMAIL)
            etEmail.setText("");
    }

/**
 * Update values.
 */
    private void updateValues() {
        if (loginMode == LOGIN_MODE.RESET_PASSWORD) {
            // In reset mode the email comes from the profile, which the email step filled earlier,
            // so the user does not retype it.
            etEmail.setText(getProfile().getEmail());
        }
    }

/**
 * Load bundle.
 */
    private void loadBundle() {
        // The cast returns null when the bundle has no mode, leaving loginMode null for the later
        // mode checks.
        loginMode = (LOGIN_MODE) getArguments().getSerializable(BUNDLE_LOGIN_MODE);
    }

/**
 * Inits the view.
 *
 * @param rootView the root view
 */
    @Override
    public void initView(View rootView) {
        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        etDomain = (EditText) rootView.findViewById(R.id.etDomain);
        tvForgotPwd = (TextView) rootView.findViewById(R.id.tvForgotPwd);
        tvErrorText = (TextView) rootView.findViewById(R.id.tvErrorText);
        tvEmailExample = (TextView) rootView.findViewById(R.id.tvEmailExample);

        // DONE is the IME action on both fields; the email listener below reacts to it.
        etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // All three fields share one watcher, so typing in any of them clears the error line.
        etEmail.addTextChangedListener(textWatcher);
        etPassword.addTextChangedListener(textWatcher);
        etDomain.addTextChangedListener(textWatcher);

        // Under isGWCC the forgot-password link is recoloured with the primary colour.
        if (Utility.isGWCC())
            tvForgotPwd.setTextColor(getResources().getColor(R.color.color_primary));

        setHintTextFromConfig();

        // Pressing DONE on the email field hides the activity header; returning false leaves the
        // action unconsumed so the default IME handling still runs.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    getCurrentActivity().hideHeaderView();
                return false;
            }
        });

        etEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch down on the email field hides the header image; returning false lets the
                // EditText still take focus and place the cursor.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    getCurrentActivity().hideHeaderImage();
                return false;
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the email is trimmed and checked for emptiness first, then
                // format, using the same messages as validate; a valid email leaves the error line
                // as it was.
                if (!hasFocus) {
                    if (Utility.isEmpty(etEmail.getText().toString().trim())) {
                        tvErrorText.setText(getResources()
                                .getString(R.string.error_msg_email_is_required));
                    } else if (!Utility.isValidEmail(etEmail.getText().toString().trim())) {
                        tvErrorText.setText(getResources()
                                .getString(R.string.error_msg_please_enter_correct_email));
                    }
                }
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Unlike the email, the password is not trimmed here, so a password of only
                    // spaces is not treated as empty.
                    if (Utility.isEmpty(etPassword.getText().toString())) {
                        tvErrorText.setText(getResources().getString(R.string.err_please_enter_password));
                    }
                }
            }
        });

        etDomain.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // etDomain is always hidden by updateUiByMode, so this message appears only if
                    // that field ever gains and loses focus.
                    if (Utility.isEmpty(etDomain.getText().toString())) {
                        tvErrorText.setText(getResources()
                                .getString(R.string.error_msg_team_domain_is_required));
                    }
                }
            }
        });

        tvForgotPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ", onClick(), forgot password");
                // The soft keyboard is toggled before a new RESET_PASSWORD LoginFragment is pushed
                // onto the wizard and the activity moves forward to it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
                getCurrentActivity().getSignupWizard().addFragment(
                        LoginFragment.newInstance(LOGIN_MODE.RESET_PASSWORD));
                getCurrentActivity().makeNextTransistion();
            }
        });

        // Buttons are refreshed after binding so they match whatever text the fields hold on
        // resume.
        getCurrentActivity().updateTransitionButtonsState();
    }

/**
 * Sets the hint text from config.
 */
    private void setHintTextFromConfig() {
        // Each hint uses the configured value when it is non-empty and the string resource
        // otherwise; for example, an empty email watermark in the config gives the
        // hint_enter_your_work_email text.
        etEmail.setHint(Utility.isEmpty(AppConfigManager.getAppConfig().getEmailWaterMark()) ?
                Utility.getResString(R.string.hint_enter_your_work_email) : AppConfigManager.getAppConfig()
                        .getEmailWaterMark());

        etPassword.setHint(Utility.isEmpty(AppConfigManager.getAppConfig().getPasswordWaterMark()) ?
                Utility.getResString(R.string.hint_enter_your_password) : AppConfigManager.getAppConfig()
                        .getPasswordWaterMark());

        tvEmailExample.setHint(Utility.isEmpty(AppConfigManager.getAppConfig().getEmailExample()) ?
                Utility.getResString(R.string.hint_demo_example) : AppConfigManager.getAppConfig()
                        .getEmailExample());
    }

    // Validation
/**
 * Validate.
 *
 * @return true, if valid
 */
    @Override
    public boolean validate() {
        // Email and reset modes check the trimmed email for emptiness, then format; password mode
        // checks only that the raw password is non-empty. Any exception is printed and the method
        // falls through to return true.
        try {
            if (loginMode == LOGIN_MODE.EMAIL
                    || loginMode == LOGIN_MODE.RESET_PASSWORD) {
                String email = etEmail.getText().toString().trim();
                if (Utility.isEmpty(email)) {
                    tvErrorText.setText(getResources()
                            .getString(R.string.error_msg_email_is_required));
                    return false;
                } else if (!Utility.isValidEmail(email)) {
                    tvErrorText.setText(getResources()
                            .getString(R.string.error_msg_please_enter_correct_email));
                    return false;
                }
            } else {
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    tvErrorText.setText(getResources().getString(R.string.err_please_enter_password));
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

/**
 * Checks if is validate.
 *
 * @return true, if is validate
 */
    public boolean isValidate() {
        // Silent check with no error text: only emptiness of the trimmed email is tested, with no
        // format check, and password mode always returns true.
        if (loginMode == LOGIN_MODE.EMAIL
                || loginMode == LOGIN_MODE.RESET_PASSWORD) {
            String email = etEmail.getText().toString().trim();
            if (Utility.isEmpty(email)) {
                return false;
            }
        }
        return true;
    }

/**
 * Process.
 */
    @Override
    public void process() {
        if (validate()) {
            // The trimmed email is saved to the profile before any request, because actionLogin
            // later reads the email from the profile, not from the field.
            if (loginMode == LOGIN_MODE.EMAIL) {
                getProfile().setEmail(etEmail.getText().toString().trim());

                // When the app config call has not yet succeeded, the config is fetched first;
                // onFinish stores it and then continues with the default organization, so both
                // paths end in handleDefaultOrgOrByPassLoginLogin.
                if (!AppConfigManager.isAppConfigsApiSuccess()) {
                    callSyncOsAPI();
                }
                // check bypass login enabled
                else {
                    // handle default org and bypass login if enabled
                    handleDefaultOrgOrByPassLoginLogin(AppConfigManager.getAppConfig().getDefaultOrg());
                }
            } else if (loginMode == LOGIN_MODE.RESET_PASSWORD) {
                // Reset mode sends the request directly; success and error come back through
                // onFinish.
                actionResetPassword();
            } else if (validate()) {
                // Password mode: with no network only a message is shown. Otherwise the indicator
                // shows, input is disabled, and the public IP is fetched before logging in.
                if (!Utility.isNetworkAvailable(App.getInstance().getApplicationContext()))
                    Utility.showMessage(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
                else {
                    getCurrentActivity().showActivityIndicator();
                    enableUI(false);
                    Utility.getPublicIp(new IWebSocketClientEvent() {
                        @Override
                        public void onFinish(com.synomex.model.Error error, Object process,
                                             final WebSocketClientEvent socketClientEvent) {

                            //fail to get public ip
                            if (error != null) {

                                if (getActivity() != null) {
                                    getCurrentActivity().hideActivityIndicator();
                                    getCurrentActivity().enableNextButton(true);

                                    // Only enableUI is wrapped in runOnUiThread; the indicator and
                                    // next button calls above it run on whatever thread delivers
                                    // the IP callback.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            enableUI(true);
                                        }
                                    });
                                }
                            }

                            //login request
                            else if (process != null) {

                                // Only a non-null result with no error starts the login, posted to
                                // the UI thread because actionLogin reads and changes views.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            actionLogin();
                                        }
                                    });
                                }
                            }
                        }
                    });

                }
            }
        }
    }

/**
 * Gets the title.
 *
 * @return The title
 */
    @Override
    public String getTitle() {
        // Maps each mode to its title string; the default branch would return null.
        String Title = null;
        switch (loginMode) {
        case EMAIL:
            Title = getString(R.string.label_login);
            break;
        case PASSWORD:
            Title = getString(R.string.title_password);
            break;
        case RESET_PASSWORD:
            Title = getString(R.string.label_reset_password);
            break;
        default:
            break;
        }
        return Title;
    }

/**
 * Inits the user organization request.
 */
    private void initUserOrganizationRequest() {
        // With no network the controls are restored and nothing is sent. Otherwise the email is
        // saved and the organization lookup is fired with this fragment as listener, so the reply
        // reaches handleGetUserOrganizationResponse through onFinish.
        if (!Utility.isNetworkAvailable(getActivity())) {
            Utility.showMessage(getActivity(), getString(R.string.err_no_connection_available_with_server));
            enableUI(true);
            getCurrentActivity().enableNextButton(true);
        } else {
            getCurrentActivity().showActivityIndicator();
            getProfile().setEmail(etEmail.getText().toString().trim());
            try {
                GetUserOrganizationEvent event = new GetUserOrganizationEvent(getAppContext(), getProfile().getEmail());
                event.setListener(this);
                event.setLooper(Looper.getMainLooper());
                event.fire();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

/**
 * Call sync OS API.
 */
    private void callSyncOsAPI() {
        // Same offline handling as the organization lookup. Online, the controls are disabled
        // before the config request is fired so the user cannot resubmit while it runs; the reply
        // arrives in the SyncOSClientEvent branch of onFinish.
        if (!Utility.isNetworkAvailable(getActivity())) {
            Utility.showMessage(getActivity(), getString(R.string.err_no_connection_available_with_server));
            enableUI(true);
            getCurrentActivity().enableNextButton(true);
        } else {
            enableUI(false);
            getCurrentActivity().enableNextButton(false);
            getCurrentActivity().showActivityIndicator();
            try {
                SyncOSClientEvent syncOSClientEvent = new SyncOSClientEvent(getActivity(), etEmail.getText()
                        .toString().trim());
                syncOSClientEvent.setListener(this);
                syncOSClientEvent.setLooper(Looper.getMainLooper());
                syncOSClientEvent.fire();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

/**
 * Call sync OS API for organization.
 *
 * @param orgName the org name
 */
    private void callSyncOsAPIForOrganization(final String orgName) {
        // Called when the organization lookup finds exactly one organization, and it fetches
        // config for that organization by name.
        enableUI(false);
        getCurrentActivity().enableNextButton(false);
        getCurrentActivity().showActivityIndicator();
        try {
            SyncOSClientEvent syncOSClientEvent =
                    new SyncOSClientEvent(getActivity(), etEmail.getText()
                            .toString().trim(), orgName);
            // This listener replaces the fragment's own onFinish, so the visibility check there
            // does not apply. On error the controls are re-enabled, the indicator is hidden and
            // the error is shown.
            syncOSClientEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    enableUI(true);
                    getCurrentActivity().enableNextButton(true);
                    if (error == null) {
                        AppConfigsDAO.addOrUpdateAppConfigItem((JSONObject) process);
                        // A success here stores the returned config, marks the app as having one
                        // organization, then continues with the given name as the default
                        // organization.
                        AppConfigManager.getAppConfig().setOneOrgOnly(true);
                        handleDefaultOrgOrByPassLoginLogin(orgName);
                        getCurrentActivity().hideActivityIndicator();
                    } else {
                        getCurrentActivity().hideActivityIndicator();
                        Utility.showErrorMessage(App.getInstance().getApplicationContext(), error);
                    }
                }
            });
            syncOSClientEvent.setLooper(Looper.getMainLooper());
            syncOSClientEvent.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

/**
 * Action default password status.
 */
    private void actionDefaultPasswordStatus() {
        // Sends the typed password to ask whether it is still a default password; onFinish reads
        // the defaultPassword flag from the reply. Failures to build or fire are logged and shown
        // as a message.
        try {
            getCurrentActivity().showActivityIndicator();
            enableUI(false);
            getCurrentActivity().enableNextButton(false);
            GetDefaultPasswordStatusClientEvent getDefaultPasswordStatusClientEvent = new
                    GetDefaultPasswordStatusClientEvent(getAppContext(),
                    etPassword.getText().toString());
            getDefaultPasswordStatusClientEvent.setListener(this);
            getDefaultPasswordStatusClientEvent.setLooper(Looper.getMainLooper());
            getDefaultPasswordStatusClientEvent.fire();
        } catch (Exception e) {
            LogUtility.printErrorMessage(AuthenticationActivity.class.getSimpleName(), e);
            Utility.showMessage(getAppContext(), e.getMessage());
        }
    }

/**
 * Action reset password.
 */
    private void actionResetPassword() {
        try {
            getCurrentActivity().showActivityIndicator();
            // The reset request uses the trimmed field email together with the domain already
            // stored on the profile.
            ResetPasswordClientEvent resetPasswordClientEvent = new ResetPasswordClientEvent(getAppContext(),
                    etEmail.getText().toString().trim(), getProfile().getDomain());
            resetPasswordClientEvent.setListener(this);
            resetPasswordClientEvent.setLooper(Looper.getMainLooper());
            resetPasswordClientEvent.fire();
        } catch (Exception e) {
            LogUtility.printErrorMessage(AuthenticationActivity.class.getSimpleName(), e);
            Utility.showMessage(getAppContext(), e.getMessage());
        }
    }

/**
 * Action login.
 */
    private void actionLogin() {
        try {
            getCurrentActivity().showActivityIndicator();
            getCurrentActivity().enableNextButton(false);
            LoginClientEvent loginClientEvent;
            // Login uses the profile email set in the email step, the password as typed (not
            // trimmed), the profile domain, and the auth key from the app config.
            loginClientEvent = new LoginClientEvent(App.getInstance().getApplicationContext(), getProfile()
                    .getEmail(), etPassword.getText().toString());
            loginClientEvent.setDomain(getProfile().getDomain());
            loginClientEvent.setAccessToken(AppConfigManager.getAppConfig().getAuthKey());
            loginClientEvent.setListener(this);
            loginClientEvent.setLooper(Looper.getMainLooper());
            loginClientEvent.fire();
            // Input is disabled only after fire returns; if building or firing throws, the catch
            // shows the message and enableUI(false) is skipped.
            enableUI(false);
        } catch (Exception e) {
            LogUtility.printErrorMessage(LoginFragment.class.getSimpleName(), e);
            Utility.showMessage(getActivity(), e.getMessage());
        }
    }

/**
 * On finish.
 *
 * @param error the error
 * @param process the process
 * @param socketClientEvent the socket client event
 */

    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        // Results that arrive after the fragment stops being visible are dropped before any UI is
        // touched, so the indicator and disabled controls are left as they were.
        if (!isVisible()) {
            LogUtility.printDebugMessage(TAG + " : onFinish UI is not live");
            return;
        }

        // Every result that gets this far restores the indicator and controls first, so each
        // branch below only has to show the outcome.
        getCurrentActivity().hideActivityIndicator();
        enableUI(true);
        getCurrentActivity().enableNextButton(true);

        if (error != null) {
            if (socketClientEvent instanceof LoginClientEvent) {
                // A non-null etPassword means the views were bound, so the error goes to the
                // inline text; otherwise the error is shown through the application context.
                if (etPassword != null) {
                    // The message defaults to invalid_login and only code -1 switches it to
                    // unable_to_login; for example, 401 and 500 both show invalid_login.
                    int errorMessageId = R.string.invalid_login;
                    if (error.getCode() == 500) {
                    } else if (error.getCode() == -1) {
                        errorMessageId = R.string.unable_to_login;
                    }
                    tvErrorText.setText(getString(errorMessageId));
                } else {
                    Utility.showErrorMessage(App.getInstance().getApplicationContext(), error);
                }
            } else if (socketClientEvent instanceof ResetPasswordClientEvent) {
                // Only code 501 gets a message, with wording chosen by isOPMConnect; other reset
                // errors just leave the controls re-enabled.
                if (error.getCode() == 501) {
                    tvErrorText.setText(getString(Utility.isOPMConnect() ? R.string.error_msg_user_is_not_associated_with_team :
                            R.string.error_msg_user_is_not_associated_with_any_team));
                }
            } else if (socketClientEvent instanceof SyncOSClientEvent) {

            }
        }
        // success block
        else {
            if (socketClientEvent instanceof LoginClientEvent) {
                // After a successful login, bypass-login mode finishes at once; otherwise the
                // default-password check runs before the login completes.
                if (AppConfigManager.getAppConfig().isByPassLogin()) {
                    getCurrentActivity().handleLoginResponse(getActivity());
                } else {
                    actionDefaultPasswordStatus();
                }
            } else if (socketClientEvent instanceof GetUserOrganizationEvent) {
                handleGetUserOrganizationResponse(process);
            } else if (socketClientEvent instanceof ResetPasswordClientEvent) {
                // The reset success handling is posted to the activity's UI thread and skipped if
                // the activity is gone.
                if (getCurrentActivity() !=null)
                    getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleResetPasswordResponse();
                    }
                });
            } else if (socketClientEvent instanceof GetDefaultPasswordStatusClientEvent) {
                try {
                    // The reply is parsed from its string form and must hold a boolean
                    // defaultPassword; a missing key throws and is only printed, leaving the user
                    // on this screen.
                    JSONObject jobj = new JSONObject(process.toString());

                    boolean defaultPassword = jobj
                            .getBoolean("defaultPassword");
                    if (defaultPassword) {
                        // A true flag opens the change-password screen with firstLogin set, and
                        // onActivityResult completes the login when that screen returns RESULT_OK.
                        Intent intentChangePassword = new Intent(getAppContext(), ChangePasswordActivity.class);
                        intentChangePassword.putExtra("firstLogin", true);
                        startActivityForResult(intentChangePassword, 102);
                    } else {
                        getCurrentActivity().handleLoginResponse(getActivity());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (socketClientEvent instanceof SyncOSClientEvent) {
                try {
                    // The returned config is saved before the default organization is read from
                    // AppConfigManager, so the read sees the new value.
                    AppConfigsDAO.addOrUpdateAppConfigItem((JSONObject) process);
                    handleDefaultOrgOrByPassLoginLogin(AppConfigManager.getAppConfig()
                            .getDefaultOrg());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

/**
 * Checks if is handled by pass login.
 *
 * @return true, if is handled by pass login
 */
    private boolean isHandledByPassLogin() {
        // Convenience overload that uses the default organization from the current app config.
        return isHandledByPassLogin(AppConfigManager.getAppConfig().getDefaultOrg());
    }

/**
 * Checks if is handled by pass login.
 *
 * @param orgName the org name
 * @return true, if is handled by pass login
 */
    private boolean isHandledByPassLogin(String orgName) {
        // Returns true only when bypass login is on, orgName is non-empty and the network is up;
        // in that case it has started an IP fetch followed by actionLogin. True means the login
        // was started, not that it succeeded.
        boolean result = false;
        if (AppConfigManager.getAppConfig().isByPassLogin() && !TextUtils.isEmpty(orgName)) {

            // Offline, a message is shown and false is returned, so the caller falls back to its
            // other branches.
            if (!Utility.isNetworkAvailable(App.getInstance().getApplicationContext())) {
                Utility.showMessage(App.getInstance().getApplicationContext(),
                        R.string.network_connection_not_available);
            } else {
                getCurrentActivity().showActivityIndicator();
                Utility.getPublicIp(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process,
                                         final WebSocketClientEvent socketClientEvent) {

                        //fail to get public ip
                        if (error != null) {

                            // On IP failure the indicator is hidden and the controls come back;
                            // the UI-thread wrap is needed for enableUI only.
                            if (getActivity() != null) {
                                getCurrentActivity().hideActivityIndicator();
                                getCurrentActivity().enableNextButton(true);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        enableUI(true);
                                    }
                                });
                            }
                        }

                        //login request
                        else if (process != null) {

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionLogin();
                                    }
                                });
                            }
                        }
                    }
                });
                // Set right after the asynchronous IP request starts, before its result is known.
                result = true;
            }
        }
        return result;
    }

/**
 * Handle default org or by pass login login.
 *
 * @param defaultOrgName the default org name
 */
    private void handleDefaultOrgOrByPassLoginLogin(String defaultOrgName) {

        // check bypass login enabled
        if (isHandledByPassLogin(defaultOrgName)) {
            // login handled with providing default org
            getProfile().setDomain(defaultOrgName);
        }
        // get all organizations
        else if (TextUtils.isEmpty(defaultOrgName)) {
            // An empty default organization means the user's organizations must be looked up; the
            // controls stay disabled until that reply restores them.
            enableUI(false);
            getCurrentActivity().enableNextButton(false);
            initUserOrganizationRequest();
        } else {
            // A named organization without a started bypass login (bypass off, or offline) is
            // stored on the profile with the email, and the wizard moves forward. Outside
            // OPMConnect, stepUp is called on the wizard first.
            getProfile().setEmail(etEmail.getText().toString().trim());
            getProfile().setDomain(defaultOrgName);
            if (!Utility.isOPMConnect())
                getCurrentActivity().getSignupWizard().stepUp();
            getCurrentActivity().makeNextTransistion();
        }
    }

/**
 * On activity result.
 *
 * @param requestCode the request code
 * @param resultCode the result code
 * @param data the data
 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, whatever the request code, completes the login; cancelling the
        // change-password screen leaves the user here with controls enabled.
        super.onActivityResult(requestCode, resultCode, data);
        // when default password changed & ok button pressed
        if (resultCode == Activity.RESULT_OK) {
            getCurrentActivity().handleLoginResponse(getActivity());
        }
    }

/**
 * Show login wizard.
 */
    private void showLoginWizard() {
        // Starts a new signup activity in mode 102; handleResetPasswordResponse calls this right
        // after finishing the current activity.
        Intent intent = new Intent(getActivity(), SignupAppCompActivity.class);
        intent.putExtra("mode", 102);
        startActivity(intent);
    }

/**
 * Handle reset password response.
 */
    private void handleResetPasswordResponse() {
        // The success message is shown, then the current activity is finished and a fresh login
        // wizard starts, so the next screen after a reset is a new login flow.
        Utility.showMessage(getAppContext(), R.string.success_msg_for_reset_password);
        getCurrentActivity().finish();
        showLoginWizard();
    }

/**
 * Enable ui.
 *
 * @param enable the enable
 */
    private void enableUI(boolean enable) {
        // Each view is null-checked because callbacks can reach here before initView has bound the
        // views.
        if (etEmail != null)
            etEmail.setEnabled(enable);
        if (etPassword != null)
            etPassword.setEnabled(enable);
        if (etDomain != null)
            etDomain.setEnabled(enable);
        if (tvForgotPwd != null)
            tvForgotPwd.setEnabled(enable);
    }

/**
 * Handle get user organization response.
 *
 * @param process the process
 */
    private void handleGetUserOrganizationResponse(Object process) {
        try {
            // A null result does nothing. A result missing the organizations key throws in
            // getJSONArray and is only printed, so no error text appears.
            if (process != null) {
                JSONObject organizationsJSON = (JSONObject) process;

                JSONArray organizationJSONArr = organizationsJSON
                        .getJSONArray("organizations");

                if (organizationJSONArr != null && organizationJSONArr.length() != 0) {
                    // In OPMConnect a non-empty list skips the organization handling; the email
                    // and a fixed domain string are set and the wizard advances.
                    if (Utility.isOPMConnect()) {
                        // OPMConnect skips the team selection step
                        getProfile().setEmail(etEmail.getText().toString().trim());
                        getProfile().setDomain("acmedonottouch");
                        getCurrentActivity().makeNextTransistion();
                    } else {
                        ArrayList<JSONObject> orgJSONList = new ArrayList<JSONObject>();

                        // Null entries are skipped, and any stored logo thumbnail named by an
                        // entry is deleted so a refreshed list does not show a stale file.
                        for (int index = 0; index < organizationJSONArr.length(); index++) {
                            // Skip when NULL value is there on the list.
                            if (organizationJSONArr.isNull(index))
                                continue;

                            // removing profile logo file while refreshing the
                            // organization list
                            String logoThumbnail = (String) Utility.getJsonObjectValue(
                                    organizationJSONArr.getJSONObject(index),
                                    "logoThumbnail");
                            if (!TextUtils.isEmpty(logoThumbnail)) {
                                Utility.deleteProfileThumbFile(logoThumbnail);
                            }

                            orgJSONList.add(organizationJSONArr.getJSONObject(index));
                        }
                        // When exactly one non-null organization remains and it has a subdomain,
                        // its config is fetched directly and the list step is skipped. For
                        // example, [null, {subdomain: "x"}] leaves one entry and calls
                        // callSyncOsAPIForOrganization("x").
                        if (orgJSONList.size() == 1) {
                            String subdomain = (String) Utility.getJsonObjectValue(orgJSONList.get(0),
                                    "subdomain");
                            if (!TextUtils.isEmpty(subdomain)) {
                                callSyncOsAPIForOrganization(subdomain);
                                return;
                            }
                        }

                        // Otherwise, including a single organization without a subdomain, the
                        // filtered list is stored on the profile and the wizard advances.
                        getProfile().setOrganizationJSONArr(orgJSONList);
                        getCurrentActivity().makeNextTransistion();
                    }
                } else {
                    // An empty array means the user belongs to no organization, and the message
                    // wording depends on isOPMConnect.
                    if (etEmail != null) {
                        tvErrorText.setText(getResources()
                                .getString(Utility.isOPMConnect() ?
                                        R.string.error_msg_user_is_not_associated_with_team :
                                        R.string.error_msg_user_is_not_associated_with_any_team));
                    } else {
                        Utility.showMessage(getAppContext(),
                                Utility.isOPMConnect() ?
                                        R.string.error_msg_user_is_not_associated_with_team :
                                        R.string.error_msg_user_is_not_associated_with_any_team);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

/**
 * Show domain list fragment.
 */
    // Show domain list option.
    private void showDomainListFragment() {
        // Replaces the container with a DomainListFragment that targets this fragment, adding the
        // change to the back stack so Back returns here.
        FragmentManager fragmentManager = getCurrentActivity().getSupportFragmentManager();
        DomainListFragment fragment = DomainListFragment.newInstance();
        fragment.setTargetFragment(this, 0);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, DomainListFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

/**
 * Update ui by mode.
 *
 * @param loginMode the login mode
 */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateUiByMode(LOGIN_MODE loginMode) {
        // Stores the mode, keeps the next button shown and always hides the domain field, then
        // shows the email or password controls for that mode.
        this.loginMode = loginMode;
        getCurrentActivity().showOrHideNextButton(true);
        etDomain.setVisibility(View.GONE);
        if (loginMode == LOGIN_MODE.EMAIL
                || loginMode == LOGIN_MODE.RESET_PASSWORD) {
            etEmail.setVisibility(View.VISIBLE);
            tvEmailExample.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.GONE);
            tvForgotPwd.setVisibility(View.GONE);
        } else {
            etEmail.setVisibility(View.GONE);
            etPassword.setVisibility(View.VISIBLE);
            // Password mode focuses the password field and asks for the keyboard through imm,
            // which onCreate must have set.
            etPassword.requestFocus();
            imm.showSoftInput(etPassword, InputMethodManager.SHOW_IMPLICIT);
            tvForgotPwd.setVisibility(View.VISIBLE);
            tvEmailExample.setVisibility(View.GONE);
        }
    }

/**
 * Gets the login mode.
 *
 * @return the login mode
 */
    public LOGIN_MODE getLoginMode() {
        // Returns the mode last set by loadBundle or updateUiByMode.
        return loginMode;
    }
}
