/*
 * Lets the user request a password reset by email and domain, reusing the login layout with the
 * password and sign-up controls hidden and the login button relabelled. Tapping that button, or
 * the Done key on the domain field, hides the keyboard, checks both fields and fires a
 * ResetPasswordClientEvent with this fragment as its listener. The result comes back through
 * onFinish. It ignores the result if the fragment is no longer live, shows an error message on
 * failure, or shows a success dialog that navigates back when a process object is returned.
 * pushFragment is the static entry point that creates the fragment and adds it through a fragment
 * transaction tagged with TAG.
 */
package com.synomex.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.AuthenticationActivity;
import com.synomex.R;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.synchronizer.ResetPasswordClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, IWebSocketClientEvent {

    public static final String TAG = ResetPasswordFragment.class.getSimpleName();
    private EditText emailEditText, domainEditText;
    private Button resetPasswordButton;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so a pending reset event still reports to
        // this same listener object.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared login layout; initView adapts it for the reset screen.
        return inflater.inflate(R.layout.login_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(R.string.title_reset_your_password);
        enableBackButton(getActivity());
        setScreenBackground();
    }

    private void initView(View rootView) {
        emailEditText = ((EditText) rootView.findViewById(R.id.emailEditText));
        domainEditText = ((EditText) rootView.findViewById(R.id.domainEditText));
        domainEditText.setOnEditorActionListener(this);
        resetPasswordButton = ((Button) rootView.findViewById(R.id.buttonLogin));
        resetPasswordButton.setOnClickListener(this);
        resetPasswordButton.setText(R.string.label_reset_password);

        // Hide unused UI views
        ((TextView) rootView.findViewById(R.id.forgotPwdText)).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.signUpText)).setVisibility(View.GONE);
        ((Button) rootView.findViewById(R.id.buttonSignUp)).setVisibility(View.GONE);
        ((EditText) rootView.findViewById(R.id.passwordEditText)).setVisibility(View.GONE);

        // Prefills the email with the signed-in user's address when one is stored; the domain
        // field is not prefilled here.
        AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
        if (!Utility.isEmpty(currentUser.getEmail())) {
            emailEditText.setText(currentUser.getEmail());
        }

        // Next moves focus from email to domain, and Done on the domain field is handled in
        // onEditorAction.
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        domainEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void setScreenBackground() {
        // getView() is null until onCreateView has returned a view; the cast requires the host
        // activity to be an AuthenticationActivity.
        if (getView() != null) {
            ((AuthenticationActivity) getActivity()).setScreenBackgroundImage((ImageView) getView().findViewById(R.id.screenBgImageView));
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for every click, before the id is checked.
        Utility.hideSoftKeyboard(view.getContext(), view.getWindowToken());
        int id = view.getId();
        switch (id) {
            case R.id.buttonLogin:
                actionPerformOnResetPwdButton();
                break;
        }
    }

    private void actionPerformOnResetPwdButton() {
        String email = emailEditText.getText().toString();
        String domain = domainEditText.getText().toString();
        // Nothing happens when either check fails; the event is only built and fired when both the
        // email and the domain pass.
        if (isVaildMailId(email) && validateDomain(domain)) {
            try {
                // The listener is set before fire() so the result reaches onFinish; any exception
                // thrown while building or firing is logged, and its message is shown instead.
                ResetPasswordClientEvent resetPasswordClientEvent = new ResetPasswordClientEvent(getAppContext(),
                        emailEditText.getText().toString(),
                        domainEditText.getText().toString());
                resetPasswordClientEvent.setListener(this);
                resetPasswordClientEvent.fire();
            } catch (Exception e) {
                LogUtility.printErrorMessage(AuthenticationActivity.class.getSimpleName(), e);
                Utility.showMessage(getAppContext(), e.getMessage());
            }
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // Done is routed through onClick so it behaves exactly like tapping the button,
                // including hiding the keyboard; returning true consumes the action, while other
                // actions fall through with false.
                onClick(resetPasswordButton);
                return true;
        }
        return false;
    }

    /**
     * ############################## on finish ################################
     **/

    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        // Checked first because the callback can arrive after the fragment has left the screen,
        // when there is no UI to update.
        if (!Utility.isFragmentLive(this)) {
            LogUtility.printDebugMessage(TAG + " : onFinish UI is not live");
        } else if (error != null) {
            Utility.showMessage(getAppContext(), R.string.err_msg_failed_to_reset_password);
        } else if (process != null) {
            handleResetPasswordResponse();
        }
    }

    private void handleResetPasswordResponse() {
        // The dialog's button both dismisses it and calls onBackPressed, taking the user back from
        // the reset screen.
        Utility.showAlertMessageDialogAppCompact(getActivity(), R.string.success_msg_for_reset_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * ############################## initialization api ################################
     **/

    public static ResetPasswordFragment pushFragment(Context context, int viewId) {
        // Creates a new instance on each call and returns it so the caller can keep a reference;
        // TAG is passed as the transaction's tag.
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        SynomexHelper.fragmentTransaction(TAG, viewId, fragment, context, true);
        return fragment;
    }
}
