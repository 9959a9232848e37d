/*
 * Runs sign-up as a fixed sequence of six web socket steps sharing one SignupParams:
 * authentication method, invite processing, invitation user creation, organization sync,
 * invitation acceptance and profile update. buildRequestPool creates every step in that order with
 * this manager as listener. start fires the head of the list, and each onFinish either removes a
 * successful head and fires the next or retries a failed one. The profile update is preceded by a
 * public IP lookup, and progress, success and failure go out through ISignUpCallbacks.
 */
package com.synomex.restrequest.SignUp;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage Signup process manoeuvres.
 * <p/>
 * <p/>
 * This class is responsible for managing the process of requesting for response and controlling its
 * flow according to success or failure
 */
public class SignUpManager implements IWebSocketClientEvent {

    /**
     * Step tags, stored on each request and passed to signupFailed to name the step that failed.
     */
    public static final int AUTHENTICATION_METHOD = 100;
    public static final int PROCESS_INVITE = 101;
    public static final int CREATE_INVITATION_USER = 102;
    public static final int SYNC_ORGANIZATION = 103;
    public static final int ACCEPT_INVITATION = 104;
    public static final int UPDATE_PROFILE = 105;
    private SignUpConsolidatedRequest.ISignUpCallbacks callbacks;
    /**
     * requestPool holds the steps still to run, with the current one at index 0; successful steps
     * are moved to completedRequestPool.
     */
    private List<SignUpConsolidatedRequest> requestPool, completedRequestPool;
    protected SignupParams params;

    public SignUpManager(SignupParams params) {
        this.params = params;
        // Replaces any roleID on params with a fixed value, which the user creation, organization
        // sync and acceptance payloads send.
        this.params.roleID = "5513ef90540b17f2d9634755";
    }

    public void setCallbacks(SignUpConsolidatedRequest.ISignUpCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public SignUpConsolidatedRequest.ISignUpCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * The add order is the execution order, since each step's payload uses fields set by the
     * responses before it. If a constructor throws, the exception is only printed and the pool
     * keeps the steps added so far.
     */
    public void buildRequestPool() {
        try {
            requestPool = new ArrayList<SignUpConsolidatedRequest>();
            requestPool.add(serviceRequestForTag(AUTHENTICATION_METHOD));
            requestPool.add(serviceRequestForTag(PROCESS_INVITE));
            requestPool.add(serviceRequestForTag(CREATE_INVITATION_USER));
            requestPool.add(serviceRequestForTag(SYNC_ORGANIZATION));
            requestPool.add(serviceRequestForTag(ACCEPT_INVITATION));
            requestPool.add(serviceRequestForTag(UPDATE_PROFILE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a tag to a configured request; a tag with no case yields null.
     */
    private SignUpConsolidatedRequest serviceRequestForTag(int tag) throws Exception {
        SignUpConsolidatedRequest request = null;
        switch (tag) {
            case AUTHENTICATION_METHOD:
                request = createAuthenticationRequest();
                break;
            case PROCESS_INVITE:
                request = createProcessInviteRequest();
                break;
            case CREATE_INVITATION_USER:
                request = createInvitationUserRequest();
                break;
            case SYNC_ORGANIZATION:
                request = createSyncOrganizationRequest();
                break;
            case ACCEPT_INVITATION:
                request = createAcceptInvitationRequest();
                break;
            case UPDATE_PROFILE:
                request = createUpdateProfileRequest();
                break;
        }
        return request;
    }

    private GetAuthenticationMethodReqeust createAuthenticationRequest() throws Exception {
        GetAuthenticationMethodReqeust getAuthenticationMethodReqeust = new GetAuthenticationMethodReqeust(params);
        getAuthenticationMethodReqeust.tag = AUTHENTICATION_METHOD;
        // Registering the manager as listener routes this step's onFinish back into the sequence;
        // the other factory methods below do the same with their own tag.
        getAuthenticationMethodReqeust.setListener(this);
        return getAuthenticationMethodReqeust;
    }

    private SyncOrganizationRequest createSyncOrganizationRequest() throws Exception {
        SyncOrganizationRequest syncOrganizationRequest = new SyncOrganizationRequest(params);
        syncOrganizationRequest.tag = SYNC_ORGANIZATION;
        syncOrganizationRequest.setListener(this);
        return syncOrganizationRequest;
    }

    private ProcessInviteRequest createProcessInviteRequest() throws Exception {
        ProcessInviteRequest processInviteRequest = new ProcessInviteRequest(params);
        processInviteRequest.tag = PROCESS_INVITE;
        processInviteRequest.setListener(this);
        return processInviteRequest;
    }

    private CreateInvitationUserRequest createInvitationUserRequest() throws Exception {
        CreateInvitationUserRequest createInvitationUserRequest = new CreateInvitationUserRequest(params);
        createInvitationUserRequest.tag = CREATE_INVITATION_USER;
        createInvitationUserRequest.setListener(this);
        return createInvitationUserRequest;
    }


    private AcceptInvitationRequest createAcceptInvitationRequest() throws Exception {
        AcceptInvitationRequest acceptInvitationRequest = new AcceptInvitationRequest(params);
        acceptInvitationRequest.tag = ACCEPT_INVITATION;
        acceptInvitationRequest.setListener(this);
        return acceptInvitationRequest;
    }

    private UpdateProfileRequest createUpdateProfileRequest() throws Exception {
        UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(params);
        updateProfileRequest.tag = UPDATE_PROFILE;
        updateProfileRequest.setListener(this);
        return updateProfileRequest;
    }

    /**
     * A new pool is built on each call, so start always begins at the first step, while params
     * keeps any values from earlier runs.
     */
    public void start() {
        buildRequestPool();
        executeTopMostRequest();
    }


    /**
     * An empty pool means every step succeeded. Otherwise the head is started, and
     * processStateChanged is reported for it on first runs and retries alike.
     */
    public void executeTopMostRequest() {
        if (requestPool.size() == 0) {
            if (callbacks != null) {
                callbacks.signupSuccess();
            }
        } else {
            // The head is only read here; onFinish removes it after success.
            SignUpConsolidatedRequest serviceRequest = requestPool.get(0);
            // The profile update is only fired once the public IP lookup has succeeded
            if (serviceRequest instanceof UpdateProfileRequest) {
                getPublicIp();
            } else {
                serviceRequest.fire();
            }
            if (callbacks != null) {
                callbacks.processStateChanged(serviceRequest);
            }
        }
    }

    private void addToCompletedRequests(SignUpConsolidatedRequest signUpRequest) {
        if (completedRequestPool == null) {
            this.completedRequestPool = new ArrayList<SignUpConsolidatedRequest>();
        }

        this.completedRequestPool.add(signUpRequest);
    }

    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketEvent) {

        SignUpConsolidatedRequest serviceRequest;
        if (error != null) {
            // The failed step stays at index 0, so the same object is fired again and rebuilds its
            // payload from the current params.
            serviceRequest = requestPool.get(0);
            // failCount starts at 0: the first failure raises it to 1 and retries, the second
            // raises it to 2 and retries, and the third finds 2 > 1 and reports failure, so each
            // step gets three attempts.
            if (serviceRequest.failCount > 1) {
                callbacks.signupFailed(error.getMsg(), serviceRequest.tag);
            } else {
                serviceRequest.failCount++;
                executeTopMostRequest();
            }
        } else {
            SignUpConsolidatedRequest signUpConsolidatedRequest = requestPool.get(0);
            // The head moves to the completed list before the next step starts.
            addToCompletedRequests(signUpConsolidatedRequest);
            requestPool.remove(0);
            executeTopMostRequest();
        }
    }

    /**
     * The request to fire is taken again from index 0 when the lookup finishes.
     */
    private void getPublicIp() {
        Utility.getPublicIp(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                // Without a lookup result the profile step is not fired and the step is reported
                // as failed.
                if (error == null && process != null) {
                    SignUpConsolidatedRequest serviceRequest = requestPool.get(0);
                    if (serviceRequest != null && serviceRequest instanceof UpdateProfileRequest) {
                        serviceRequest.fire();
                    }
                } else if (error != null) {
                    // Routing the error through the manager's onFinish counts it against the
                    // profile step's retries, and each retry repeats the lookup.
                    SignUpManager.this.onFinish(error, process, event);
                } else if (callbacks != null) {
                    // No error and no result fails the step at once, without any retry.
                    callbacks.signupFailed("Public IP lookup returned no result", UPDATE_PROFILE);
                }
            }
        });
    }
}
