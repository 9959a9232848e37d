package com.synomex.synchronizer.onborading;

import android.content.Context;

import com.synomex.synchronizer.RESTClientRequest;

/**
 * Base of the onboarding REST requests.
 */
public class OnboardingRequest extends RESTClientRequest {

    public OnboardingRequest(Context context) {
        super(context);
    }
}
