/*
 * Button view attached to a map-app chat message that opens the linked web content when tapped.
 * bindView stores the message as the view's tag, and onClick reads it back. The first click event
 * decides the target: an external URL, a sandboxed local HTML page, an app URL with user and
 * organisation placeholders filled in, or the legacy map-app URL when there are no click events.
 * Any exception during this is only printed.
 */
package com.synomex.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.synomex.R;
import com.synomex.WebAppActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ClickEvents;
import com.synomex.model.Message;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.Utility;

public class MapAppView extends PostOrNoteView {
    private Message mMapAppMessage;

    private SynomexPref pref;
    Context context;

    public MapAppView(Context context) {
        super(context);
        this.context = context;
        this.pref = new SynomexPref(context);
    }

    public MapAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.pref = new SynomexPref(context);
    }

    public MapAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.pref = new SynomexPref(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * Null messages are ignored, which leaves any earlier binding and label in place.
     */
    @Override
    public void bindView(Message object) {
        if (object != null) {
            mMapAppMessage = object;
            setTag(mMapAppMessage);
            setText(getContext().getResources().getString(R.string.view_button_text));
        }
    }

    public static final String VIEW_FROM_CHAT_CMD = "/view_from_chat";

    /**
     * With no network only a message is shown. Nothing opens unless a message has been bound.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        String url = "";
        try {
            if (Utility.isNetworkAvailable(context)) {
                if (mMapAppMessage != null) {
                    Message messageObject = (Message) getTag();

                    AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                    if (messageObject.getClickEventList() != null && messageObject.getClickEventList().size() > 0) {
                        ClickEvents clickEvents = messageObject.getClickEventList().get(0);
                        if (clickEvents != null) {
                            // A flag of 1 opens the app URL in another app through an ACTION_VIEW
                            // intent.
                            if (clickEvents.getOpenNewUrl() == 1){
                                // open the link in an external application
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickEvents.getAppUrl()));
                                context.startActivity(intent);
                            }
                            else if (!TextUtils.isEmpty(clickEvents.getLocalUrl())) {// local URL takes priority
                                // Without a path query mode the URL stays empty, and only the
                                // local URL is passed on.
                                if (!TextUtils.isEmpty(messageObject.getPathQueryMode())) {
                                    url = Uri.fromFile(Utility.getHtmlDirFromSandbox()).toString() + "/" + messageObject.getPathQueryMode();
                                }

                                WebAppActivity.loadWebPageForURL(context, url, clickEvents.getLocalUrl(), messageObject.getAppUrl(context) + clickEvents.getAppUrl(), clickEvents.getHeaderLabel(), messageObject.getMessageId(), messageObject.getIntegrationID(), VIEW_FROM_CHAT_CMD);
                            } else if (!TextUtils.isEmpty(clickEvents.getAppUrl())) {
                                String viewCommandCode = VIEW_FROM_CHAT_CMD;
                                url = messageObject.getAppUrl(context);
                                if (url != null && authenticatedUser != null) {
                                    // Placeholders are replaced only when ":userID" is present,
                                    // and in that case the view-command code is dropped. Otherwise
                                    // the click URL is appended as is to the message's base app
                                    // URL.
                                    int index = clickEvents.getAppUrl().indexOf(":userID");
                                    if (index != -1) {
                                        url = url + clickEvents.getAppUrl().replace(":userID", authenticatedUser.getUserId()).replace(":orgID", authenticatedUser.getOrgID());
                                        viewCommandCode = null;
                                    } else {
                                        url = url + clickEvents.getAppUrl();
                                    }

                                    WebAppActivity.loadWebPageForURL(context, url, null, messageObject.getAppUrl(context) + clickEvents.getAppUrl(), clickEvents.getHeaderLabel(), messageObject.getMessageId(), messageObject.getIntegrationID(), viewCommandCode);
                                }
                            } else {
                                oldClickEvent(messageObject);
                            }
                        }
                    } else {
                        oldClickEvent(messageObject);
                    }
                }
            } else {
                Utility.showMessage(context, R.string.network_connection_unavailable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the target from the message's map-app base URL plus its key, and does nothing when
     * that base is null.
     */
    private void oldClickEvent(Message messageObject) {
        String url;
        url = messageObject.getAppUrl(context);
        String completeUrl = messageObject.getMapAppUrl(context);
        if (completeUrl != null) {
            url = completeUrl + messageObject.getMapAppMessageKey();
            WebAppActivity.loadWebPageForURL(context, url, null, null, null, messageObject.getMessageId(), messageObject.getIntegrationID(), VIEW_FROM_CHAT_CMD);
        }

    }
}
