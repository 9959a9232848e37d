/*
 * A landing screen with a rotating landing view and two buttons, one for logging in and one for
 * creating a team. Both buttons open the same sign-up activity and differ only in the "mode" extra
 * they pass. The toolbar title is set once the activity is created, which requires the host to be
 * an AuthenticationActivity.
 */
package com.synomex.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synomex.AuthenticationActivity;
import com.synomex.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.model.Signup.SignupWizard;
import com.synomex.utils.LogUtility;
import com.synomex.widgets.LandingView;

public class LoginOrSignUpFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = LoginOrSignUpFragment.class.getSimpleName();
    private Button buttonLogin, buttonSignUp;
    private LandingView landingView;

    private TextView tvForgotPwsd, tvSignUp;
    private EditText etEmail, etDomain, etPassword;


    public LoginOrSignUpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, but its view is still rebuilt, so
        // initView runs again and restarts the switcher.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cast below throws ClassCastException if the host activity is not an
        // AuthenticationActivity.
        super.onActivityCreated(savedInstanceState);
        ((AuthenticationActivity) getActivity()).setToolbarTitle(getString(R.string.title_login_or_signup));
    }

    private void initView(View view) {
        buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
        buttonSignUp = (Button) view.findViewById(R.id.buttonSignUp);
        // Replaces the sign-up button's label from the layout with the create-team string.
        buttonSignUp.setText(R.string.label_create_team);
        landingView = (LandingView) view.findViewById(R.id.landing_view);
        landingView.setTextColor(Color.BLACK);

        setOnClickListener();

        // Starts only after the text color has been set on the landing view.
        landingView.startSwitcher();
    }

    private void setOnClickListener() {
        buttonLogin.setOnClickListener(this);
        buttonSignUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the two buttons use this listener, and any other id is ignored.
        switch (viewId) {
            case R.id.buttonSignUp:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), button signup");
                showSignUpWizard();
                break;

            case R.id.buttonLogin:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), button login");
                showLoginWizard();
                break;
        }
    }

    private void showSignUpWizard() {
        Intent intent = new Intent(getActivity(), SignupAppCompActivity.class);
        // Only the "mode" value differs from showLoginWizard.
        intent.putExtra("mode", SignupWizard.SIGNUP);
        startActivity(intent);
    }

    private void showLoginWizard() {
        Intent intent = new Intent(getActivity(), SignupAppCompActivity.class);
        intent.putExtra("mode", SignupWizard.LOGIN);
        startActivity(intent);
    }
}
