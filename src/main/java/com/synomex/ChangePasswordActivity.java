/*
 * Lets the user set a new password, typed twice, and sends it to the server through a socket
 * client event. Typing drives setPasswordStrength, which updates a read-only seek bar and the
 * shared state field. validate later reads that state along with the raw text. On first login,
 * flagged by the firstLogin extra, cancel, up and back cannot leave the screen, and the
 * reset-default-password event is sent instead of the change-password event. The server reply
 * arrives in onFinish, which closes the screen with RESULT_OK only on statusCode 0.
 */
package com.synomex;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.ChangePasswordClientEvent;
import com.synomex.synchronizer.ResetDefaultPasswordClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseCompatActivity implements View.OnClickListener, IWebSocketClientEvent {
    /**
     * Public request code for callers that start this screen for a result; nothing in this class
     * reads it.
     */
    public static final int CHANGE_PASSWORD_INTENT_REQUEST_CODE = 102;
    public static String TAG = ChangePasswordActivity.class.getSimpleName();
    private static final int STATE_STRENGTH_SHORT = 1;
    private static final int STATE_STRENGTH_GOOD = 2;
    private static final int STATE_STRENGTH_STRONG = 3;
    /**
     * Last strength level set by setPasswordStrength, one of the STATE_STRENGTH values. It starts
     * at STATE_STRENGTH_SHORT, and clearing the field leaves the last value in place, but validate
     * checks for an empty field before it reads this.
     */
    int state = 1;
    private Toolbar toolbar;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private TextInputLayout passwordTextLayout;
    private TextInputLayout confirmPasswordTextLayout;
    private Button updatePasswordButton;
    private boolean isFirstLogin;
    private Button cancelButton;
    private SeekBar strength;
    private TextView passwordStrength;
    private SynomexPref synomexPref;

    /**
     * Rejects any inserted chunk that contains whitespace: returning an empty string drops the
     * whole insertion, while null keeps the source as typed. For example, pasting "ab c" inserts
     * nothing at all, not "abc".
     */
    private InputFilter noSpaceAllowFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_layout);
        // Order matters: isFirstLogin must be read before setupToolbar and changeButtonVisibility
        // use it. initView must run before changeButtonVisibility, which needs cancelButton and
        // synomexPref.
        loadBundleData();
        initView();
        setupToolbar();
        changeButtonVisibility();
    }

    private void loadBundleData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing bundle or missing extra leaves isFirstLogin false, which gives the normal
            // change-password flow.
            isFirstLogin = bundle.getBoolean("firstLogin");
        }
    }

    private void changeButtonVisibility() {
        if (isFirstLogin) {
            cancelButton.setVisibility(View.GONE);
            updatePasswordButton.setText(getResources().getString(R.string.title_change_password));
            updatePasswordButton.setAllCaps(false);
            // Sets the default-password flag in preferences to true while the first-login screen
            // is shown; onFinish sets it back to false once the server reports success.
            synomexPref.setDefaultPasswordChanged(true);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Up navigation is offered only outside first login, matching the hidden cancel button and
        // the blocked back key.
        actionBar.setDisplayHomeAsUpEnabled(!isFirstLogin);
        setColorizeToolbar(toolbar);
        actionBar.setTitle(getResources().getString(R.string.title_change_password));
    }

    private void initView() {
        passwordEditText = (EditText) findViewById(R.id.etPassword);
        confirmPasswordEditText = (EditText) findViewById(R.id.etConfirmPassword);
        updatePasswordButton = (Button) findViewById(R.id.button_update_password);
        passwordTextLayout = (TextInputLayout) findViewById(R.id.passwordLayout);
        confirmPasswordTextLayout = (TextInputLayout) findViewById(R.id.confirmPasswordLayout);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        strength = (SeekBar) findViewById(R.id.seekbar_strength);
        passwordStrength = (TextView) findViewById(R.id.tv_password_strength);
        updatePasswordButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        synomexPref = new SynomexPref(this);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the password clears the errors on both fields, since a mismatch or
                // length error may no longer hold, then rates the new text.
                confirmPasswordTextLayout.setErrorEnabled(false);
                passwordTextLayout.setError("");
                setPasswordStrength(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordTextLayout.setErrorEnabled(false);
                confirmPasswordTextLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        strength.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /**
                 * Will disable touch functionality
                 * of progress bar
                 */
                return true;
            }
        });

        // setFilters replaces any filters already on these fields, such as a length limit declared
        // in the layout, leaving only the whitespace filter.
        passwordEditText.setFilters(new InputFilter[]{noSpaceAllowFilter});
        confirmPasswordEditText.setFilters(new InputFilter[]{noSpaceAllowFilter});
        ((TextView) findViewById(R.id.txtMandatory)).setTextColor(ContextCompat.getColor(this,
                ThemeUtils.getTextColorByTheme(AuthenticatedUser.currentUser())));
        // Button text takes the secondary theme color of authUser, which this class reads but
        // never sets.
        cancelButton.setTextColor(ThemeUtils.getSecondaryColor(authUser));
        updatePasswordButton.setTextColor(ThemeUtils.getSecondaryColor(authUser));
    }

    /**
     * Rates by length first, then by Utility.isStrongPassword. Empty clears the bar, 1 to 7
     * characters gives too short at 20, and 8 or more gives strong at 100 when that check passes,
     * or good at 60 otherwise. For example, "abc" yields progress 20 and sets state to
     * STATE_STRENGTH_SHORT.
     */
    private void setPasswordStrength(CharSequence password) {
        if (password.length() == 0) {
            // The empty case leaves state untouched and uses color 0, which is fully transparent,
            // with progress 0, so no bar is drawn.
            setSeekProgress("", 0, 0);
        } else if (password.length() < 8) {
            state = STATE_STRENGTH_SHORT;
            setSeekProgress(getResources().getString(R.string.label_too_short), 20, Color.rgb(170, 0, 51));
        } else if (Utility.isStrongPassword(password.toString())) {
            state = STATE_STRENGTH_STRONG;
            setSeekProgress(getResources().getString(R.string.label_strong), 100, Color.rgb(118, 194, 97));
        } else {
            state = STATE_STRENGTH_GOOD;
            setSeekProgress(getResources().getString(R.string.label_good), 60, Color.rgb(45, 152, 243));
        }
    }

    private void setSeekProgress(String msg, int progress, int color) {
        // SRC_IN tints the existing progress drawable with the given color and keeps its shape.
        strength.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        strength.setProgress(progress);
        passwordStrength.setText(msg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_update_password:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Button update password");
                changePasswordAction();
                break;
            case R.id.button_cancel:
                LogUtility.saveEventClickInfo(TAG + " , onClick(), Cancel");
                finish();
                break;

        }
    }

    /**
     * Checks run in a fixed order, and only the first failure sets an error, on the field it
     * concerns. Returns true only when the password is present, at least 8 characters long and not
     * rated short, and the confirmation matches it exactly.
     */
    public boolean validate() {
        boolean valid = false;
        Resources res = getResources();
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        if (Utility.isEmpty(password)) {
            passwordTextLayout.setError(res.getString(R.string.error_please_enter_correct_password));
        } else if (password.length() < 8 || state == STATE_STRENGTH_SHORT) {
            passwordTextLayout.setError(res.getString(R.string.error_password_length_minimum_character));
        } else if (Utility.isEmpty(confirmPassword)) {
            confirmPasswordTextLayout.setError(res.getString(R.string.error_please_enter_correct_confirm_password));
        } else if (!password.equals(confirmPassword)) {
            confirmPasswordTextLayout.setError(res.getString(R.string.error_confirm_password_is_incorrect));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Method to perform change user password action if all details are validated.
     */
    public void changePasswordAction() {
        try {
            if (validate()) {
                // Validation runs before the network check, so field errors still show while
                // offline.
                if (!Utility.isNetworkAvailable(this)) {
                    Utility.showMessage(this, R.string.network_connection_not_available);
                } else {
                    // On first login the default password is reset, otherwise the password is changed.
                    if (isFirstLogin) {
                        // The event takes the new password text and this activity as its listener,
                        // so its reply comes back through onFinish; the other branch is wired the
                        // same way.
                        ResetDefaultPasswordClientEvent resetDefaultPasswordClientEvent = new ResetDefaultPasswordClientEvent(this, passwordEditText.getText().toString());
                        resetDefaultPasswordClientEvent.setIsFirstLogin(true);
                        resetDefaultPasswordClientEvent.setListener(this);
                        resetDefaultPasswordClientEvent.setLooper(Looper.getMainLooper());
                        resetDefaultPasswordClientEvent.fire();
                    } else {
                        ChangePasswordClientEvent changePasswordClientEvent = new ChangePasswordClientEvent(this, passwordEditText.getText().toString());
                        changePasswordClientEvent.setListener(this);
                        changePasswordClientEvent.setLooper(Looper.getMainLooper());
                        changePasswordClientEvent.fire();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while building or firing an event is logged and its message is shown
            // to the user; the screen stays open.
            LogUtility.printErrorMessage(ChangePasswordActivity.class.getSimpleName(), e);
            Utility.showMessage(this, e.getMessage());
        }
    }

    /**
     * A non-null process is read for statusCode. statusCode 0 is success; any other code shows a failure
     * message. A null process, or a JSON parse failure, shows the failure message and leaves the screen open.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        if (process != null) {
            try {
                // A process that is not a JSONObject throws ClassCastException here. The generic
                // catch below only prints it and shows no message.
                JSONObject jsonObject = (JSONObject) process;
                int statusCode = jsonObject.getInt("statusCode");
                if (statusCode == 0) {
                    Utility.showMessage(this, getResources().getString(R.string.success_password_changed_successfully));
                    // RESULT_OK is set before finish so that a caller that started this screen for
                    // a result sees success; the failure paths set no result.
                    setResult(RESULT_OK);
                    synomexPref.setDefaultPasswordChanged(false);
                    finish();
                } else {
                    Utility.showMessage(this,R.string.error_msg_failed_to_changed_password);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.showMessage(this,R.string.error_msg_failed_to_changed_password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Utility.showMessage(this,R.string.error_msg_failed_to_changed_password);
        }
    }

    @Override
    public void onBackPressed() {
        // On first login the back key does nothing, so a successful update is the only way off
        // this screen.
        if (!isFirstLogin) {
            super.onBackPressed();
        }
    }
}
