package com.synomex.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the row view holder shared by the group member lists.
 */
public class MailAddressListAdpater {

    public static class ContactViewHolder {
        public TextView userProfileName;
        public TextView userStatus;
        public TextView userText;
        public TextView groupAdmin;
        public ImageView icon;
    }
}
