/*
 * Runs the app's login and sign-up screen. The activity sets its layout through `delegate` and
 * installs the toolbar with the up arrow hidden. On first creation it adds `LoginOrSignUpFragment`
 * and asks for a socket connection. The nested `AuthenticationFragment` switches one form between
 * sign-up, password-login and resend-invitation states. Each action fires a `WebSocketClientEvent`
 * with the fragment as listener on the main looper, and `onFinish` dispatches on the event's type.
 * A successful login starts `MainActivity`, finishes this activity and asks the socket factory to
 * reconnect. The fragment casts its host to `AuthenticationActivity`, so it only works inside that
 * activity.
 */
package com.synomex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.BaseFragment;
import com.synomex.fragment.LoginOrSignUpFragment;
import com.synomex.fragment.ResetPasswordFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.synchronizer.AuthorizationTypeClientEvent;
import com.synomex.synchronizer.LoginClientEvent;
import com.synomex.synchronizer.ResendInvitationClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

/*
 * Login / sign up screen of the App; after a successful login it
 * redirects to the MainActivity page.
 */
public class AuthenticationActivity extends AppTrackerActivity {

  /*==============================================================================================*/
  // Private members
  private Toolbar mToolbar;

  /*==============================================================================================*/
  // Protected methods
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Content must be set before `setupToolbar`, because its `findViewById` for `R.id.toolbar`
    // would find nothing without the layout.
    delegate.setContentView(R.layout.activity_authentication);
    setupToolbar();

    // Add the initial fragment only on first creation
    if (savedInstanceState == null) {
      // On recreation the fragment manager restores the fragment it already holds, so adding
      // another here would stack a duplicate over it.
      getFragmentManager().beginTransaction()
          .add(R.id.container, new LoginOrSignUpFragment(), LoginOrSignUpFragment.TAG)
          .commit();
    }
    // Runs on every creation, including recreation after rotation, unlike the fragment add above.
    updateSocketConnectionState(true);
  }

  private void setupToolbar() {
    // Kept in a field so `setToolbarTitle` can change the title later.
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    delegate.setSupportActionBar(mToolbar);
    // The up arrow starts hidden; `AuthenticationFragment.onActivityCreated` turns it on when that
    // fragment is shown.
    delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

  }

  /**
   * Set the title of the toolbar
   *
   * @param pTitle
   */
  public void setToolbarTitle(String pTitle) {
    // Needs `setupToolbar` to have run in `onCreate` first, since until then `mToolbar` is null.
    mToolbar.setTitle(pTitle);
  }
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    LogUtility.printErrorMessage("onNewIntent");

  }
  public void setScreenBackgroundImage(ImageView pImageView) {

  }

  /**
   * Static nested fragment so the framework can recreate it without an outer instance. It shows
   * one of three layouts (email-only sign-up, email with password and domain for login, or the
   * resend-invitation panel) and moves between them on clicks, editor actions, email edits and
   * server replies.
   */
  public static class AuthenticationFragment extends BaseFragment
      implements View.OnClickListener, IWebSocketClientEvent, TextView.OnEditorActionListener, TextWatcher {

    /*==============================================================================================*/
    // Public members
    public static final String CLASSTAG = AuthenticationFragment.class.getSimpleName();

    /*==============================================================================================*/
    // private members
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText domainEditText;
    private Button loginButton;
    private TextView tvForgotPwsd;
    private TextView tvSignUp;
    private TextView tvLabelCongratusMsg;
    private TextView tvLabelVerificationLink;
    private ImageView backgroundImg;
    private Button signUpButton;
    private Button resendMailButton;
    private Button diffMailButton;
    private LinearLayout resendLayout;
    private LinearLayout passwordLayout;
    private LinearLayout mailLayout;
    /**
     * Chosen by the `extra_show_sign_up_screen` argument; it stays false when that argument is
     * absent.
     */
    private boolean showSignUpView;
    /**
     * Result of the last successful authorization-type lookup; null until one arrives. It picks
     * the next layout and is what a resend request sends.
     */
    private AuthorizationTypeClientEvent.AuthenticationMethod authenticationMethod;
    /**
     * Created in `onCreate` on the calling thread's looper; `focusOnView` posts its scroll through
     * it.
     */
    private Handler handler;

    /*==============================================================================================*/
    // Public methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      // Retaining the instance keeps `authenticationMethod` and `showSignUpView` across
      // configuration changes, while `onCreateView` rebuilds the views.
      setRetainInstance(true);
      handler = new Handler();
      if (getArguments() != null) {
        // A missing key leaves the current value, which is false on first creation.
        showSignUpView = getArguments().containsKey("extra_show_sign_up_screen") ? getArguments().getBoolean("extra_show_sign_up_screen") : showSignUpView;
      }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
      // Not attached to `container` here, because the fragment manager attaches the returned view
      // itself.
      View view = inflater.inflate(R.layout.login_layout, container, false);
      initView(view);
      return view;
    }

    /**
     * Every view field is looked up before `updateUI` runs at the end, because `updateUI` touches
     * nearly all of them.
     */
    private void initView(View rootView) {
      tvForgotPwsd = (TextView) rootView.findViewById(R.id.forgotPwdText);
      tvSignUp = (TextView) rootView.findViewById(R.id.signUpText);
      tvLabelCongratusMsg = (TextView) rootView.findViewById(R.id.labelCongrats);
      tvLabelVerificationLink = (TextView) rootView.findViewById(R.id.labelVerificationLink);
      backgroundImg = (ImageView) rootView.findViewById(R.id.screenBgImageView);
      resendLayout = (LinearLayout) rootView.findViewById(R.id.resendLayout);
      signUpButton = (Button) rootView.findViewById(R.id.buttonSignUp);
      signUpButton.setOnClickListener(this);
      loginButton = (Button) rootView.findViewById(R.id.buttonLogin);
      loginButton.setOnClickListener(this);
      resendMailButton = (Button) rootView.findViewById(R.id.resendMailButton);
      resendMailButton.setOnClickListener(this);
      diffMailButton = (Button) rootView.findViewById(R.id.diffEmailButton);
      diffMailButton.setOnClickListener(this);
      emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
      emailEditText.setOnEditorActionListener(this);
      passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
      domainEditText = (EditText) rootView.findViewById(R.id.domainEditText);
      domainEditText.setOnEditorActionListener(this);
      // Only the email field gets the text watcher. The password field has no editor-action
      // listener either, so its IME action never reaches `onEditorAction`.
      emailEditText.addTextChangedListener(this);

      tvForgotPwsd.setOnClickListener(this);
      tvSignUp.setOnClickListener(this);

      AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
      // The watcher is already registered, so this `setText` also runs `onTextChanged`, which may
      // reset to the mail layout and saves the email again.
      if (!Utility.isEmpty(currentUser.getEmail())) {
        emailEditText.setText(currentUser.getEmail());
      }
      // Runs last so the starting layout matches `showSignUpView` once every view exists.
      updateUI(showSignUpView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // `getView` is non-null by now, since `onCreateView` has returned.
      setScreenBackground();
      // The host's bar is its AppCompat toolbar (as LoginOrSignUpFragment sets it), not a platform ActionBar.
      ((AuthenticationActivity) getActivity()).delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      ((AuthenticationActivity) getActivity()).setToolbarTitle(getString(R.string.title_login_or_signup));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        // Up only hides the keyboard here. The super result is returned, so the item still goes on
        // to the host's handling.
        case android.R.id.home:
          View focusedView = getActivity().getCurrentFocus();
          if (focusedView != null) {
            Utility.hideSoftKeyboard(getAppContext(), focusedView.getWindowToken());
          }
          break;
      }
      return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
      // The keyboard is hidden for every click, including the synthetic ones `onEditorAction`
      // makes by passing a button.
      Utility.hideSoftKeyboard(v.getContext(), v.getWindowToken());
      switch (v.getId()) {
        case R.id.buttonSignUp:
          // Look up how the entered e-mail can authenticate
          actionGetStarted();
          LogUtility.saveEventClickInfo("AuthenticationActivity , onclick(), buttonSignUp");
          break;

        case R.id.buttonLogin:
          LogUtility.saveEventClickInfo("AuthenticationActivity , onclick(), buttonLogin");
          actionLogin();
          break;

        case R.id.forgotPwdText:
          // Show the reset password screen
          ResetPasswordFragment.pushFragment(getActivity(),android.R.id.content);
          LogUtility.saveEventClickInfo("AuthenticationActivity , onclick(), forgotPwdText");
          break;

        case R.id.signUpText:
          actionOnSignUpTextClick();
          LogUtility.saveEventClickInfo("AuthenticationActivity , onclick(), signUpText");
          break;

        case R.id.resendMailButton:
          actionResendMail();
          LogUtility.saveEventClickInfo("AuthenticationActivity , onclick(), resendMailButton");
          break;

        case R.id.diffEmailButton:
          showMailLayout();
          LogUtility.saveEventClickInfo("AuthenticationActivity , onclick(), diffEmailButton");
          break;
      }
    }

    /**
     * Only checks that the password is not empty. On failure it shows a message and returns false.
     */
    private boolean validatePassword() {

      String password = passwordEditText.getText().toString();
      boolean flag = true;
      if (Utility.isEmpty(password)){
        Utility.showMessage(getAppContext(),getString(R.string.err_please_enter_password));
        flag=false;
      }
      return flag;
    }

    /**
     * Starts the flow by asking the server how the entered email authenticates; `onFinish` then
     * chooses the password or resend layout. It does nothing unless `isVaildMailId` accepts the
     * text. Construction or firing errors are logged and shown using the exception message.
     */
    private void actionGetStarted() {

      String email = emailEditText.getText().toString();
      if(isVaildMailId(email)) {
      try {
        AuthorizationTypeClientEvent webSocketClientEvent = new AuthorizationTypeClientEvent
            (getAppContext(),
                emailEditText.getText().toString());
        // Set the listener of the event
        webSocketClientEvent.setListener(this);
        webSocketClientEvent.setLooper(Looper.getMainLooper());
        // Fire event
        webSocketClientEvent.fire();
      } catch (Exception e) {
        LogUtility.printErrorMessage(AuthenticationActivity.class.getSimpleName(), e);
        Utility.showMessage(getAppContext(), e.getMessage());
      }

    }
    }

    /**
     * Sends back the `authenticationMethod` from the last lookup. The resend button is only
     * visible after `showResendLayout`, which runs only once a lookup has succeeded.
     */
    private void actionResendMail() {
      try {
        ResendInvitationClientEvent webSocketClientEvent = new ResendInvitationClientEvent
            (getAppContext(),
                authenticationMethod);
        // Set the listener of the event
        webSocketClientEvent.setListener(this);
        webSocketClientEvent.setLooper(Looper.getMainLooper());
        // Fire event
        webSocketClientEvent.fire();
      } catch (Exception e) {
        LogUtility.printErrorMessage(AuthenticationActivity.class.getSimpleName(), e);
        Utility.showMessage(getAppContext(), e.getMessage());
      }

    }

    /**
     * Each view is null-checked so this can run even when `initView` has not assigned the fields.
     */
    private void enableUI(boolean enabled) {
      if (loginButton != null) {
        loginButton.setEnabled(enabled);
      }

      if (signUpButton != null) {
        signUpButton.setEnabled(enabled);
      }

      if (resendMailButton != null) {
        resendMailButton.setEnabled(enabled);
      }

      if (emailEditText != null) {
        emailEditText.setEnabled(enabled);
      }

      if (domainEditText != null) {
        domainEditText.setEnabled(enabled);
      }

      if (passwordEditText != null) {
        passwordEditText.setEnabled(enabled);
      }
    }

    private void actionLogin() {

      try {
        String email = emailEditText.getText().toString();
        String domainName = domainEditText.getText().toString();
        // Short-circuit order: email, then password, then domain, so only the first failing check
        // runs and can report.
        if (!isVaildMailId(email) || !validatePassword() || !validateDomain(domainName)) {
          return;
        }
        // Checked after validation, so input errors are reported even when offline.
        if (!Utility.isNetworkAvailable(getAppContext())) {
          Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
          return;
        }
        LoginClientEvent webSocketClientEvent = new LoginClientEvent(getAppContext(),
            emailEditText.getText().toString(), passwordEditText.getText().toString());
        webSocketClientEvent.setDomain(domainEditText.getText().toString());
        // Set the listener of the event
        webSocketClientEvent.setListener(this);
        webSocketClientEvent.setLooper(Looper.getMainLooper());
        // Fire event
        webSocketClientEvent.fire();
        // The form is locked only after `fire` returns; if construction or `fire` throws, the
        // catch runs and the form stays enabled. `onFinish` unlocks it again.
        enableUI(false);
      } catch (Exception e) {
        LogUtility.printErrorMessage(AuthenticationActivity.class.getSimpleName(), e);
        Utility.showMessage(getAppContext(), e.getMessage());
      }
    }

    @Override
    public void onFinish(com.synomex.model.Error pError, Object pResult, WebSocketClientEvent pWebSocketClientEvent) {
      // Re-enabled before the liveness check, so the retained form is usable again even when this
      // result is dropped.
      enableUI(true);
      if (!Utility.isFragmentLive(this)) {
        LogUtility.printDebugMessage(CLASSTAG + " : onFinish UI is not live");
        return;
      }

      // An error wins over every event type, so on failure no handler runs and
      // `authenticationMethod` keeps its previous value.
      if (pError != null) {
        Utility.showErrorMessage(getAppContext(), pError);
      } else if (pWebSocketClientEvent instanceof AuthorizationTypeClientEvent) {
        // For this event type the result is cast to `AuthenticationMethod`; any other object would
        // throw `ClassCastException` here.
        authenticationMethod = (AuthorizationTypeClientEvent.AuthenticationMethod) pResult;
        handleAuthorizationTypeResponse((AuthorizationTypeClientEvent) pWebSocketClientEvent);
      } else if (pWebSocketClientEvent instanceof ResendInvitationClientEvent) {
        handleResendInvitationResponse();
      } else if (pWebSocketClientEvent instanceof LoginClientEvent) {
        handleLoginResponse();
      }
    }

    /**
     * Builds the fragment with the same argument key that `onCreate` reads, then places it in
     * `android.R.id.content`. For example, `pushFragment(ctx, true, false)` opens in the sign-up
     * layout without a back-stack entry.
     */
    public static AuthenticationFragment pushFragment(Context context, boolean showSignUp, boolean addToBackstack) {
      AuthenticationFragment childFragment = new AuthenticationFragment();
      Bundle bndl = new Bundle();
      bndl.putBoolean("extra_show_sign_up_screen", showSignUp);
      childFragment.setArguments(bndl);
      SynomexHelper.fragmentTransaction(CLASSTAG, android.R.id.content, childFragment, context, addToBackstack);

      return childFragment;
    }

    /**
     * Starts `MainActivity` before finishing this activity, then asks the socket factory to retry
     * its connection.
     */
    private void handleLoginResponse() {
      Intent mainIntent = new Intent(getAppContext(), MainActivity.class);
      startActivity(mainIntent);
      getActivity().finish();
      SocketIOFactory.getInstance().retryConnect();
    }

    private void handleAuthorizationTypeResponse(AuthorizationTypeClientEvent pEvent) {
      // The type `"password"` shows the login fields. Any other type shows the resend panel only
      // when `canResendInvitation` is true; otherwise the layout stays as it was.
      if (authenticationMethod.getType().equals("password")) {
        showPasswordLayout();
      } else {
        if (authenticationMethod.canResendInvitation()) {
          showResendLayout();
        }
      }
    }

    private void handleResendInvitationResponse() {
      Utility.showMessage(getAppContext(), getString(R.string.msg_invitation_resend_successfully));
    }

    /**
     * Returns to the email-only state. Done on the email field then falls through `onEditorAction`
     * to the sign-up button, as long as the login button and resend panel are not visible. The
     * login button and password visibility are left untouched.
     */
    private void showMailLayout() {
      emailEditText.setEnabled(true);
      emailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      signUpButton.setVisibility(View.VISIBLE);
      resendLayout.setVisibility(View.GONE);
      tvLabelCongratusMsg.setVisibility(View.GONE);
      tvLabelVerificationLink.setVisibility(View.GONE);
    }

    /**
     * Next on email moves on to the following field, and Done on the domain field triggers login
     * through `onEditorAction`, since the login button is visible. Any earlier password text is
     * cleared.
     */
    private void showPasswordLayout() {
      backgroundImg.setAlpha((float) 1.0);
      emailEditText.setEnabled(true);
      emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      domainEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      signUpButton.setVisibility(View.GONE);
      loginButton.setVisibility(View.VISIBLE);
      passwordEditText.setVisibility(View.VISIBLE);
      domainEditText.setVisibility(View.VISIBLE);
      passwordEditText.requestFocus();
      passwordEditText.setText("");
      resendLayout.setVisibility(View.GONE);
      tvLabelCongratusMsg.setVisibility(View.GONE);
      tvLabelVerificationLink.setVisibility(View.GONE);
    }

    /**
     * Email is locked so the address cannot change while the resend panel for it is shown, and the
     * background is dimmed to 0.6 alpha.
     */
    private void showResendLayout() {
      emailEditText.setEnabled(false);
      backgroundImg.setAlpha((float) 0.6);
      signUpButton.setVisibility(View.GONE);
      loginButton.setVisibility(View.GONE);
      resendLayout.setVisibility(View.VISIBLE);
      tvLabelCongratusMsg.setVisibility(View.VISIBLE);
      tvLabelVerificationLink.setVisibility(View.VISIBLE);
    }

    private void showLogoutDialog() {
      String message = String.format(getString(R.string.msg_logged_in_logout), "Alex");
      Utility.showAlertMessageDialog(getActivity(), message, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          Context context = getAppContext();
          Utility.showMessage(context, getString(R.string.user_logout_successfully));
        }
      }, null);
    }

    /**
     * Only Done is handled. It picks the resend button, then the login button, then sign-up, by
     * current visibility, and routes the choice through `onClick` like a tap. Other actions return
     * false so default handling, such as Next moving focus, still happens.
     */
    @Override
    public boolean onEditorAction(TextView pTextView, int pI, KeyEvent pKeyEvent) {
      if (pI == EditorInfo.IME_ACTION_DONE) {
        Button button;
        if (resendLayout.getVisibility() == View.VISIBLE) {
          button = resendMailButton;
        } else if (loginButton.getVisibility() == View.VISIBLE) {
          button = loginButton;
        } else {
          button = signUpButton;
        }
        onClick(button);
        return true;
      }
      return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      // Partial input is ignored; only text matching `Patterns.EMAIL_ADDRESS` is acted on. A
      // matching address that differs from the saved one resets to the mail layout while the
      // sign-up button is visible. It is then saved, so retyping the same address makes no change.
      if (charSequence != null && Patterns.EMAIL_ADDRESS.matcher(charSequence.toString()).matches()) {
        AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
        String text = charSequence.toString();
        if (!text.equals(currentUser.getEmail())) {
          if (signUpButton.getVisibility() == View.VISIBLE) {
            showMailLayout();
          }
        }
        currentUser.saveEmail(charSequence.toString());
      }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /*==============================================================================================*/
    // Private methods
    private void actionOnSignUpTextClick() {
      // The label tells the current mode. When it reads `label_sign_up` the form is in login mode
      // and switches to sign-up; `updateUI` then sets the label to the opposite text.
      String tvSignUpText = tvSignUp.getText().toString();
      if (tvSignUpText.equals(getString(R.string.label_sign_up))) {
        updateUI(true);
      } else {
        updateUI(false);
      }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Only a change to landscape scrolls the form.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        focusOnView();
      }
    }

    private void focusOnView() {
      // Posting defers the scroll until after the new layout pass, so `loginButton.getBottom`
      // reflects the rotated layout. The `getView` check covers the fragment losing its view
      // before the post runs.
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (getView() != null) {
            ((ScrollView) getView().findViewById(R.id.loginScrollView)).scrollTo(0, loginButton.getBottom());
          }
        }
      });
    }


    /**
     * Sign-up mode hides domain, password, forgot-password and login, and shows sign-up; login
     * mode does the reverse. For example, `isSignUpView` true makes `visibility` `GONE`. Both
     * modes hide the resend panel and labels, unlock and focus email, and restore full background
     * alpha.
     */
    private void updateUI(boolean isSignUpView) {

      int visibility = isSignUpView ? View.GONE : View.VISIBLE;
      tvSignUp.setText(isSignUpView ? getString(R.string.label_login) : getString(R.string.label_sign_up));
      domainEditText.setVisibility(isSignUpView ? View.GONE : View.VISIBLE);
      passwordEditText.setVisibility(visibility);
      tvForgotPwsd.setVisibility(visibility);
      loginButton.setVisibility(isSignUpView ? View.GONE : View.VISIBLE);
      signUpButton.setVisibility(isSignUpView ? View.VISIBLE : View.GONE);
      resendLayout.setVisibility(View.GONE);
      tvLabelCongratusMsg.setVisibility(View.GONE);
      tvLabelVerificationLink.setVisibility(View.GONE);
      emailEditText.setEnabled(true);
      emailEditText.requestFocus();
      backgroundImg.setAlpha((float) 1.0);
    }



    /**
     * Passes the background view to the host only once the fragment's view exists.
     */
    private void setScreenBackground(){
      if (getView() != null) {
        ((AuthenticationActivity) getActivity()).setScreenBackgroundImage(backgroundImg);
      }
    }

  }
}
