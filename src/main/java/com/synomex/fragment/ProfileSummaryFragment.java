/*
 * Shows the sign-up profile for review and submits it. validate always passes, and process starts
 * a SignUpManager with this fragment as its callback. The fields are looked up again and refilled
 * from the base fragment's profile on every resume. signupSuccess hides the activity indicator and
 * advances the host activity. signupFailed shows the error, re-enables the done button and hides
 * the indicator.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.synomex.R;
import com.synomex.model.Signup.Profile;
import com.synomex.restrequest.SignUp.SignUpConsolidatedRequest;
import com.synomex.restrequest.SignUp.SignUpManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

public class ProfileSummaryFragment extends BaseSignupFragment implements SignUpConsolidatedRequest.ISignUpCallbacks {

	private EditText etTeamName;
	private EditText etTeamUrl;
	private EditText etDisplayName;
	private EditText etProfileName;
	
	public static ProfileSummaryFragment newInstance() {
		return new ProfileSummaryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Sets the inherited TAG field.
		TAG = "ProfileSummaryFragment";
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_summary_fragment_layout, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The view exists by resume, so lookups done here cannot miss it. The fields are then
		// refilled from the current profile.
		initView(getView());
		updateValues();
	}

	@Override
	public void initView(View rootView) {
		etTeamName = (EditText) rootView.findViewById(R.id.etTeamName);
		etTeamUrl = (EditText) rootView.findViewById(R.id.etTeamUrl);
		etDisplayName = (EditText) rootView.findViewById(R.id.etDisplayName);
		etProfileName = (EditText) rootView.findViewById(R.id.etProfileName);
	}

	/**
	 * The display-name box receives the profile name and the profile-name box receives the email.
	 */
	private void updateValues() {
		Profile profile = getProfile();

		etTeamName.setText(profile.getTeamName());
		etTeamUrl.setText(profile.getTeamURL());
		etDisplayName.setText(profile.getProfileName());
		etProfileName.setText(profile.getEmail());
	}

	private void initiateRequest() {
		if (!Utility.isNetworkAvailable(getActivity())) {
			Utility.showMessage(getActivity(),
				getString(R.string.err_no_connection_available_with_server));
		} else {
			// The indicator is shown before the request starts. Both the failure callback and the
			// catch block hide it again.
			getCurrentActivity().showActivityIndicator();

			SignUpManager signUpManager = new SignUpManager(getProfile());
			try {
				// Callbacks are set before start so that results reach this fragment.
				signUpManager.setCallbacks(this);
				signUpManager.start();
			} catch (Exception ex) {
				// If start fails, the error is shown, the indicator is hidden and the done button is re-enabled.
				LogUtility.printErrorMessage("Exception Occured : ProfileSummaryFragment : initiateRequest "
					+ ex.getMessage());
				Utility.showMessage(getActivity(), ex.toString());
				if (getCurrentActivity() != null) {
					enableDoneButton(true);
					getCurrentActivity().hideActivityIndicator();
				}
			}
		}
	}

	@Override
	public boolean validate() {
		// No checks: any profile is accepted for submission.
		return true;
	}

	@Override
	public void process() {
		initiateRequest();
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_profile_summary);
	}

	@Override
	public void processStateChanged(SignUpConsolidatedRequest serviceRequest) {
	}

	@Override
	public void signupSuccess() {
		// Guards against the fragment having left its activity before the result arrived.
		if (getCurrentActivity() != null) {
			getCurrentActivity().hideActivityIndicator();
			getCurrentActivity().makeNextTransistion();
		}
	}
	
	@Override
	public void signupFailed(String errorMessage, int tag) {
		Utility.showMessage(getActivity(), errorMessage);
		if (getCurrentActivity() != null) {
			enableDoneButton(true);
			getCurrentActivity().hideActivityIndicator();
		}
	}

	/**
	 * Runs through runOnUiThread so that it executes on the main thread, whatever thread the
	 * callback came from. getCurrentActivity is read again inside the task.
	 */
	private void enableDoneButton(final boolean enable) {
		if (getCurrentActivity() != null) {
			getCurrentActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	getCurrentActivity().enableNextButton(enable);
	            }
	        });
		}
	}
}
