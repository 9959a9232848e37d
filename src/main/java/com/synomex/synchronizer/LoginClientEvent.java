/*
 * Logs a user in over the socket with the "loginV2" event, then stores the returned organization,
 * tokens and user state before reporting back. fire builds the request from the lowercased email,
 * the domain, and either the access token (when the app config bypasses login) or the password. It
 * queues the send on ChatManager.syncQueue with this object as the DataListener. onSuccess saves
 * the response and then checks that org id, user id, role and token are all present; if any is
 * missing or a step throws, it reports "unable to login" through onError. Both outcomes reach
 * listener.onFinish, posted to looper when one is set.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.synomex.R;
import com.synomex.dao.OrganizationDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.RecentChatMessage;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class LoginClientEvent extends WebSocketClientEvent implements ChatManager.DataListener<JSONObject> {

    private String emailId;
    private String password;
    /**
     * Used by fire and onSuccess for preferences, DAOs and localized error strings.
     */
    private Context context;
    private String domain;
    /**
     * Sent as "authKey" only when the app config bypasses login. It must be set through
     * setAccessToken before fire.
     */
    private String accessToken;

    public LoginClientEvent(Context context, String emailID, String password) throws Exception {
        // Base initialization runs before the argument checks. A null context or an empty email
        // throws IllegalArgumentException; the password is not checked.
        super.initialize();
        if(context == null)
            throw new IllegalArgumentException("Invalid context");

        if(Utility.isEmpty(emailID))
            throw new IllegalArgumentException("Invalid email Id");
        this.context = context;
        this.emailId = emailID;
        this.password = password;
    }

    public void setAccessToken(String mAccessToken) {
        accessToken = mAccessToken;
    }

    @Override
    public void fire() {
        // With no listener, nothing is called back. The error is only logged, because onError
        // itself calls the listener.
        if(listener == null){
            com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
            LogUtility.printErrorMessage(LoginClientEvent.class.getSimpleName() + " = " + error.toString());
            return;
        }

        try{
            final JSONObject jsonObject = constructEmitJSONObject(context);

            // The token field always goes out empty.
            jsonObject.put("token", "");
            jsonObject.put("email", this.emailId.toLowerCase());

            // If setDomain was never called, domain is null, and org.json's put removes the key,
            // so "domain" is then absent.
            jsonObject.put("domain", domain);

            // Exactly one credential is sent: "authKey" when login is bypassed, otherwise
            // "password".
            if(AppConfigManager.getAppConfig().isByPassLogin()) {
                jsonObject.put("authKey", accessToken);
            } else {
                jsonObject.put("password", this.password);
            }

            ChatManager.syncQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    fireAsyncTask("loginV2", jsonObject, LoginClientEvent.this);
                }
            });

        } catch (Exception e) {
            LogUtility.printErrorMessage(LoginClientEvent.class.getSimpleName(), e);
            // The caller gets error -1 with the localized login message; the exception text only
            // goes to the logs.
            com.synomex.model.Error error = new com.synomex.model.Error(-1, context.getResources().getString(R.string.unable_to_login));
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("LoginClientEvent :: fire : Exception =" + e.getMessage());
        }
    }

    @Override
    public void onSuccess(final JSONObject rootJSON) {
        try {
            boolean isChangeUser = false;
            SynomexPref secureChatPref = new SynomexPref(context);
            JSONObject userJsonObject = rootJSON.getJSONObject("user");
            String serverDate = (String) Utility.getJsonObjectValue(rootJSON, "serverDate");
            // The converted server time is the reference time passed to processAuthToken below.
            long longServerDate = Utility.convertUTCDateToLocalDate(serverDate);
            JSONObject orgJSON = userJsonObject.getJSONObject("organization");
            OrganizationDAO organizationDAO = new OrganizationDAO(context, orgJSON);
            organizationDAO.getOrg().save(context);
            Utility.setSubdomainInPref(context, organizationDAO.getOrg());
            String id = (String) Utility.getJsonObjectValue(userJsonObject, "userId");
            // A login by a user other than the recorded last one deletes other users' data and
            // marks the recent-message list for rebuilding. A first login, with no recorded user,
            // skips this.
            if (!TextUtils.isEmpty(secureChatPref.getLastLoggedInUserId()) && !SynomexHelper.checkIfSameUserLoggedIn(id)) {
                AuthenticatedUser.deleteAllDataOfOtherUsers();
                isChangeUser = true;
            }
            // Token processing must come before the check below, which reads the token back from
            // preferences.
            Utility.processAuthToken(userJsonObject, organizationDAO.getOrg().getId(), longServerDate);
            Utility.parseTokenDataObject(rootJSON);
            AuthenticatedUser.currentUser().setFirstLogin(0);
            AuthenticatedUser.currentUser().update(context);
            // These checks run after the saves above, so a failure here leaves the organization
            // and token data already written.
            if (Utility.isEmpty(organizationDAO.getOrg().getId()) || Utility.isEmpty(AuthenticatedUser.currentUser().getUserId()) ||
                    AuthenticatedUser.currentUser().getRoleId() == 0 || Utility.isEmpty(secureChatPref.getToken())) {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, context.getResources().getString(R.string.unable_to_login));
                onError(error.createJSONObject());
                return;
            }
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(null, rootJSON, LoginClientEvent.this);
                    }
                });
            } else
                listener.onFinish(null, rootJSON, LoginClientEvent.this);

            // The rebuild runs after the listener call is made or posted. With a looper set, the
            // listener may run before or after it.
            if (isChangeUser) RecentChatMessage.rebuildRecentMessage();
        } catch (final Exception e) {
            com.synomex.model.Error error = new com.synomex.model.Error(-1, context.getResources().getString(R.string.unable_to_login));
            onError(error.createJSONObject());
            KinsisLog.sendExceptionLog("LoginClientEvent :: onSuccess : Exception =" + e.getMessage());
        }
    }

    @Override
    public void onError(final JSONObject obj) {
        if(obj != null){
            KinsisLog.putError("LoginClientEvent :: onError : " + obj.toString());
        }
        // The Error is built from obj even when obj is null; only the logging is skipped for null.
        final com.synomex.model.Error error = com.synomex.model.Error.createError(obj);
        if(looper != null){
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(error, null, LoginClientEvent.this);
                }
            });
        }else
            listener.onFinish(error, null, LoginClientEvent.this);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }
}
