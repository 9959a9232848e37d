/*
 * Base for sign-up step fragments hosted by SignupAppCompActivity. Each step supplies a title that
 * the activity shows once the activity is created, plus validate and process steps. Steps read the
 * shared sign-up parameters from the host activity.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.synomex.SignupAppCompActivity;
import com.synomex.restrequest.SignUp.SignupParams;

public abstract class BaseSignupFragment extends SupportBaseFragment {

	/**
	 * Static, so one value is shared by every subclass.
	 */
	public static String TAG;
	public int orientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Casts the host directly, so the fragment must be attached to a SignupAppCompActivity or a
	 * ClassCastException is thrown.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((SignupAppCompActivity) getActivity()).setScreenTitle(getTitle());
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public abstract String getTitle();

	public abstract boolean validate();

	public abstract void process();

	/**
	 * Returns null when hosted by another activity or when detached, rather than failing the way
	 * getCurrentActivity's cast does.
	 */
	protected SignupParams getProfile() {
		SignupParams profile = null;
		if (!(getActivity() instanceof SignupAppCompActivity)) {
			profile = null;
		} else {
			SignupAppCompActivity activity = (SignupAppCompActivity) getActivity();
			profile = activity.getProfile();
		}
		return profile;
	}
	
	public SignupAppCompActivity getCurrentActivity() {
		return (SignupAppCompActivity) super.getActivity();
	}

}
