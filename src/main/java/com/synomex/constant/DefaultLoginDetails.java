/*
 * Holds fixed default sign-in values and a default slash command with its integration as interface
 * constants. The two JSON strings are built from these constants and the app_name resource.
 */
package com.synomex.constant;

import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.Utility;

public class DefaultLoginDetails {

    public interface UserInfo {
        String EMAIL_ID = "user@mail.example";
        String PASSWORD = "PASSWORD_PLACEHOLDER";
        String DOMAIN_NAME = "exampleorg";

        /*
        News Bytes command
         */
        String COMMAND = "/news_bytes";
        String COMMAND_NAME = "News Bytes";
        String INTEGRATION_ID = "58aec0e5df0a79373b59c535";
        /**
         * Interface fields are static final, so this runs once, when UserInfo is first
         * initialized. An empty "setLandingPage_<app_name>" preference picks the home page file,
         * and any other value picks the mobile news page file. Later preference changes are not
         * seen.
         */
        String FILENAME_OR_URL = TextUtils.isEmpty(new SynomexPref(App.getInstance().getApplicationContext()).getValue("setLandingPage_" + Utility.getResString(R.string.app_name))) ? "home_58aeacc60a4d8ab00a029fd5.html" : "mobilenewsbytes_58aeacc60a4d8ab00a029fd5.html";
        boolean IS_LOAD_FROM_CLIENT = true;
        /**
         * Values are concatenated without escaping, so the command and its name must not contain
         * quotes or backslashes for the JSON to stay valid; the same holds for app_name below.
         */
        String commandJson = "{\"cmd\" : \"" + COMMAND + "\"," +
                "\"fCmd\" : \"" + COMMAND + "\"," +
                "\"order\" : 1," +
                "\"ver\" : 1," +
                "\"dNm\" : \"" + COMMAND_NAME + "\"}";
        String integrationJson = "{\"integrationID\" : \"" + INTEGRATION_ID + "\"," +
                "\"label\" : \"" + Utility.getResString(R.string.app_name) + "\"," +
                "\"ver\" : 0," +
                "\"name\" : \"" + Utility.getResString(R.string.app_name) + "\"," +
                "\"sort\" : 1}";

    }
}
