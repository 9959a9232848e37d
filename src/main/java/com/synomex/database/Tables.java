/*
 * Defines the database contract behind a content provider: table and view names, column name
 * constants, and the content URIs callers use to reach each table or named query. Most tables are
 * described twice, by a package-private interface holding TABLE_NAME and COLUMN_* strings and by a
 * public static class that implements it and adds one or more CONTENT_URI fields. Every URI comes
 * from getContentUri, which appends one PATH_* segment to the provider's base CONTENT_URI, so that
 * base must be set before any nested URI class is first initialized. UserTableModel also builds
 * SQL selection strings from the User, Group and GroupMember constants, and the caller supplies
 * their ? arguments in a fixed order.
 */
package com.synomex.database;

import android.net.Uri;

/**
 * Has no instance fields or instance methods. Its nested classes are initialized lazily, so each
 * CONTENT_URI is built the first time code touches the class that declares it.
 */
public class Tables {
    /**
     * MIME type for lists of blocks.
     */
    static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.iosched.block";

    /**
     * Each PATH_* string is appended as a single path segment by getContentUri, so PATH_USER_TABLE
     * gives <base>/User. The fields are static but not final, so a nested class reads the value
     * present when that class is first initialized. A later assignment does not change a URI that
     * has already been built.
     */
    public static String PATH_USER_TABLE = "User";
    /**
     * This is not a table name. UserTableModel builds CONTENT_URI_FOR_UNIQUE_ADRESS_BOOK_ID from
     * this segment, beside the plain User URI.
     */
    public static String PATH_USER_TABLE_WITH_UNIQUE_ADRESS_BOOK_ID = "UserWithUniqueAdressBookId";
    public static String PATH_CONTACT_TABLE = "Contact";
    public static String PATH_CHAT_MESSAGE_TABLE = "ChatMessage";
    /**
     * ChatMessageTableModel builds CONTENT_URI_JOIN from this segment. It does not name a table in
     * this file.
     */
    public static String PATH_CHAT_MESSAGE_TABLE_RAW_QUERY = "ChatMessageRawQuery";
    /**
     * ChatMessageTableModel builds CONTENT_URI_MEDIA_MESSAGES from this segment.
     */
    public static String PATH_CHAT_MEDIA_MESSAGE_TABLE_RAW_QUERY = "ChatMediaMessageRawQuery";
    public static String PATH_CHAT_MESSAGE_TEXT_TABLE = "ChatMessageText";
    public static String PATH_CHAT_MESSAGE_FILE_TABLE = "ChatMessageFile";
    /**
     * ChatMessageTableModel builds CONTENT_URI_UNDELIVERED_MESSAGE from this segment.
     */
    public static String PATH_MESSAGE_TABLE_UNDELIVERED_MESSAGE = "MessagesTableUndeliveredMessage";
    /**
     * ChatMessageTableModel builds CONTENT_URI_MESSAGE_COUNT from this segment.
     */
    public static String PATH_MESSAGE_TABLE_MESSAGE_COUNT = "MessageCount";

    /**
     * Both RecentChatMessage.CONTENT_URI and RecentMessageTableModel.CONTENT_URI use this segment.
     * The stored table is named RecentChatMessage, so the segment and TABLE_NAME differ, and
     * neither can be derived from the other.
     */
    public static String PATH_RECENT_MESSAGE_DETAILS_TABLE = "RecentChatMessageDetails";
    /**
     * RecentMessageTableModel builds CONTENT_URI_IS_AVAILBLE from this segment.
     */
    public static String PATH_RECENT_MESSAGE_DETAILS_IS_RECORD_AVAILABLE = "IsAvailable";
    /**
     * RecentMessageTableModel builds CONTENT_URI_GET_UNREAD_MESSAGE_COUNT from this segment. The
     * segment begins in lower case, and URI path text is compared exactly, so any code matching it
     * must use this exact spelling.
     */
    public static String PATH_RECENT_MESSAGE_GET_UNREAD_COUNT = "getUnreadMessageCount";
    /**
     * Only the RecentChatMessage interface declares a URI from this segment, as
     * CONTENT_URI_RAW_QUERY. RecentMessageTableModel inherits that field rather than redeclaring
     * it.
     */
    public static String PATH_RECENT_MESSAGE_DETAILS_TABLE_RAW_QUERY = "RecentChatMessageDetailsRawQuery";

    /**
     * The segment is Group, but Group.TABLE_NAME is Groups. Code that maps URIs to tables cannot
     * reuse the segment as the table name.
     */
    public static String PATH_GROUP_TABLE = "Group";
    public static String PATH_GROUP_MEMBER_TABLE = "GroupMember";
    /**
     * GroupMemberTableModel builds CONTENT_URI_GET_MEMBER_DETAILS from this segment.
     */
    public static String PATH_GET_GROUP_MEMBER_DETAILS_TABLE = "GetGroupMemberDetails";
    /**
     * GroupMemberTableModel builds CONTENT_URI_GET_UNGROUP_MEMBERS from this segment.
     */
    public static String PATH_GET_UNGROUP_MEMBERS_TABLE = "GetUngroupMembers";
    /**
     * ChatMessageTableModel builds CONTENT_URI_GET_LAST_MESSAGE from this segment.
     */
    public static String PATH_MESSAGE_TABLE_GET_LAST_MESSAGE = "MessagesTableGetLastMessage";
    public static String PATH_GROUP_ACTIVTY_TABLE = "GroupActivity";
    public static String PATH_AUTHENTICATE_USER = "AuthenticateUser";
    public static String PATH_INTEGRATION = "Integration";
    public static String PATH_INTEGRATION_COMMAND = "IntegrationCommand";
    public static String PATH_INTEGRATION_COMMAND_PARAMETER = "IntegrationCommandParameter";
    /**
     * UserTableModel builds CONTENT_URI_FOR_GET_VALID_USER_LIST from this segment.
     */
    public static String PATH_USER_TABLE_GET_VALID_USER_LIST = "GetValidUserList";
    /**
     * ChatMessageTableModel builds CONTENT_URI_GET_MESSAGE from this segment.
     */
    public static String PATH_MESSAGE_TABLE_MESSAGE_BY_ID = "GetMessageByID";
    public static String PATH_ORGNAZATION_TABLE = "Organization";
    public static String PATH_CHAT_BG = "ChatBG";
    public static String PATH_REACTION = "Reaction";
    public static String PATH_REACTION_DETAILS = "ReactionDetails";
    /**
     * ReactionDetailsTable builds its second URI, CONTENT_URI_USER_DETAILS, from this segment.
     */
    public static String PATH_REACTION_USER_DETAILS = "ReactionUserDetails";
    public static String PATH_EMOJI = "Emoji";
    public static String PATH_POST_COMMENT = "PostComment";
    public static String PATH_ORG_FIELD_TAG = "OrgFieldTag";
    public static String PATH_USER_FIELD_TAG = "UserFieldTag";
    public static String PATH_SEARCH_HISTORY = "SearchHistory";
    public static String PATH_TOOLBAR_MENU = "ToolbarMenu";
    public static String PATH_NOTIFICATION_SETTINGS = "NotificationSettings";
    public static String PATH_USER_CONFIG_TABLE = "UserConfig";
    public static String PATH_APP_CONFIGS_TABLE = "AppConfigs";
    public static String PATH_INTEG_FILTER_TABLE = "IntegrationFilter";
    public static String PATH_APP_OFFLINE_DATA = "AppOfflineData";
    public static String PATH_APP_MEDIA_DETAILS = "AppMediaDetails";


    /**
     * Build and return a {@link Uri} that references the given {@code path}.
     */
    private static Uri getContentUri(String path) {
        // Android Uri objects are immutable, so buildUpon works on a copy and the shared base URI
        // is never altered. appendPath encodes the segment before adding it, for example
        // PATH_CHAT_BG gives <base>/ChatBG. If the provider's CONTENT_URI is still null when a
        // nested class initializes, this call throws, and that class then fails to initialize.
        return SynomexContentProvider.CONTENT_URI.buildUpon().appendPath(path).build();
    }

    /**
     * Interface fields are implicitly public static final, so each COLUMN_* here is a compile-time
     * constant that can be inlined into callers. The _id column follows the Android convention
     * that CursorAdapter needs a column named _id.
     */
    interface AppMediaDetails {
        String TABLE_NAME = "AppMediaDetails";

        String COLUMN_ID = "_id";

        /**
         * This uses the same column name, offlineDataID, as AppOfflineData.COLUMN_OFFLINE_DATA_ID.
         */
        String COLUMN_OFFLINE_DATA_ID = "offlineDataID";

        String COLUMN_MEDIA_ID = "mediaID";

        String COLUMN_FILE_NAME = "fileName";

        String COLUMN_S3FILE_PATH = "s3FilePath";

        String COLUMN_FILE_SIZE_BYTES = "fileSizeBytes";

        String COLUMN_IMAGE_TYPE = "imageType";

        String COLUMN_INSTRUCATION_NUMBER = "instructionNumber";

        String COLUMN_UPLOAD_STATUS = "uploadStatus";

        String COLUMN_UPLOAD_DATE = "uploadDate";
    }

    /**
     * Implementing the interface makes its TABLE_NAME and COLUMN_* constants members of this
     * public class. CONTENT_URI is built once, when this class is first initialized.
     */
    public static class AppMediaDetailsTable implements AppMediaDetails {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_APP_MEDIA_DETAILS);
    }

    /**
     * Each row keeps a local _id together with a separate offlineDataID value, an intID, an
     * action, a data payload and a send date.
     */
    interface AppOfflineData {
        String TABLE_NAME = "AppOfflineData";

        String COLUMN_ID = "_id";

        String COLUMN_OFFLINE_DATA_ID = "offlineDataID";

        String COLUMN_INT_ID = "intID";

        String COLUMN_OFFLINE_ACTION = "offlineAction";

        String COLUMN_OFFLINE_DATA = "offlineData";

        String COLUMN_SEND_DATE = "sendDate";
    }

    public static class AppOfflineDataTable implements AppOfflineData {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_APP_OFFLINE_DATA);
    }

    /**
     * The orgID and userID columns identify the owner of the row. loadControl uses the same column
     * name as AppConfigs.COLUMN_LOAD_CONTROL.
     */
    interface UserConfig {
        String TABLE_NAME = "UserConfig";

        String COLUMN_ID = "_id";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_USER_ID = "userID";

        String COLUMN_SELECTED_TAB = "selectedTab";

        String COLUMN_SELECTED_THEME = "selectedTheme";

        String COLUMN_LOAD_CONTROL = "loadControl";
    }

    public static class UserConfigTable implements UserConfig {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_USER_CONFIG_TABLE);
    }

    /**
     * integrationId and authUserId use the same column names as the matching columns in
     * Integration.
     */
    interface IntegrationFilter {
        String TABLE_NAME = "IntegrationFilter";

        String COLUMN_ID = "_id";

        String COLUMN_INTEGRATION_ID = "integrationId";

        /**
         * Several other tables name this column orgID, so SQL written against this table must use
         * organizationID.
         */
        String COLUMN_ORG_ID = "organizationID";

        String COLUMN_AUTH_USER_ID = "authUserId";

        String COLUMN_FILTER_CRITERIA = "filterCriteria";
    }

    public static class IntegrationFilterTable implements IntegrationFilter {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_INTEG_FILTER_TABLE);
    }

    /**
     * Column names for the AppConfigs table. Two of them, orgID and loadControl, also appear as
     * column names in other tables in this file.
     */
    interface AppConfigs {
        String TABLE_NAME = "AppConfigs";

        String COLUMN_ID = "_id";

        String COLUMN_DEFAULT_TAB = "defaultTab";

        String COLUMN_DEFAULT_THEME = "defaultTheme";

        String COLUMN_APP_FILES_HOST = "appFileHost";

        String COLUMN_FILES_HOST = "fileHost";

        String COLUMN_ANDROID_BUILD_VERSION = "androidBuildVersion";

        String COLUMN_BASE_URL = "baseURL";

        String COLUMN_DEVICE_TYPE = "deviceType";

        String COLUMN_APP_BRANDING_NAME = "appBrandingName";

        String COLUMN_AUTH_KEY = "authKey";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_APP_INTEGRATION_ID = "appIntID";

        String COLUMN_APP_LOGO = "appLogo";

        String COLUMN_SHOW_SETTING_TAB = "showSettingTab";

        String COLUMN_SHOW_RECENT_TAB = "showRecentTab";

        String COLUMN_DEFAULT_ORG = "defaultOrg";

        String COLUMN_DEFAULT_CUSTOM_APP = "defCustApp";

        String COLUMN_DEFAULT_INTEGRATION_COMMAND = "defIntCmd";

        String COLUMN_SHOW_TABS = "showTabs";

        String COLUMN_SHOW_APPS_TAB = "showAppsTab";

        String COLUMN_SHOW_FILE_TAB = "showFileTab";

        String COLUMN_SHOW_CONTACT_TAB = "showContactTab";

        String COLUMN_HOST = "host";

        String COLUMN_PRIVACY_POLICY_URL = "privacyPolicyURL";

        String COLUMN_TERMS_OF_SERVICE_URL = "TermsOfServiceURL";

        String COLUMN_PASSWORD_WATER_MARK = "passwordWaterMark";

        String COLUMN_EMAIL_WATER_MARK = "emailWaterMark";

        String COLUMN_EMAIL_EXAMPLE = "emailExample";

        String COLUMN_BYPASS_LOGIN = "byPassLogin";

        String COLUMN_SEARCH_DOMAIN = "searchDomain";

        String COLUMN_SOCKET_HOST = "socketHost";

        String COLUMN_REST_SERVER_DOMAIN = "restServerDomain";

        String COLUMN_INTEGRATIONS_DOMAIN = "integrationDomain";

        String COLUMN_SHOW_APPS = "showApps";

        String COLUMN_LOAD_URL = "loadUrl";

        String COLUMN_HELP_CENTRE_URL = "helpCenterURL";

        /**
         * This uses the same column name as UserConfig.COLUMN_LOAD_CONTROL.
         */
        String COLUMN_LOAD_CONTROL = "loadControl";

        String COLUMN_ELASTIC_SEARCH_URL = "elasticSearchUrl";
    }

    public static class AppConfigsTable implements AppConfigs {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_APP_CONFIGS_TABLE);
    }

    /**
     * Rows are keyed by userID and orgID. The users and groups columns come as separate push,
     * email and desktop triples, next to single pushSetting, desktopSetting and emailSetting
     * columns.
     */
    interface NotificationSettings {
        String TABLE_NAME = "NotificationSettings";

        String COLUMN_ID = "_id";

        String COLUMN_USER_ID = "userID";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_PUSH_SETTING_USERS = "pushSettingsUsers";

        String COLUMN_EMAIL_SETTING_USERS = "emailSettingsUsers";

        String COLUMN_DESKTOP_SETTING_USERS = "desktopSettingsUsers";

        String COLUMN_PUSH_SETTING_GROUPS = "pushSettingsGroups";

        String COLUMN_EMAIL_SETTING_GROUPS = "emailSettingsGroups";

        String COLUMN_DESKTOP_SETTING_GROUPS = "desktopSettingsGroups";

        String COLUMN_PUSH_SETTING = "pushSetting";

        String COLUMN_DESKTOP_SETTING = "desktopSetting";

        String COLUMN_EMAIL_SETTING = "emailSetting";

        String COLUMN_NOTIFICATIONS = "notifications";

        String COLUMN_SNOOZE = "snooze";

        String COLUMN_REPLY_TIME = "replyTime";

        String COLUMN_EMAIL_REPLY = "emailReply";

        String COLUMN_DIGEST_INTERVAL = "digestInterval";

        String COLUMN_EMAIL_DIGEST = "emailDigest";
    }

    public static class NotificationSettingsTable implements NotificationSettings {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_NOTIFICATION_SETTINGS);
    }

    /**
     * Holds a local _id together with a separate ToolbarMenuId value, plus integrationID and a
     * sort column.
     */
    interface ToolbarMenu {
        String TABLE_NAME = "ToolbarMenu";

        String COLUMN_ID = "_id";

        String COLUMN_TOOLBAR_MENU_ID = "ToolbarMenuId";

        String COLUMN_INTEGRATION_ID = "integrationID";

        String COLUMN_CREATED_ON = "createdOn";

        String COLUMN_UPDATED_ON = "updatedOn";

        String COLUMN_NAME = "name";

        String COLUMN_LABEL = "label";

        String COLUMN_ICON = "icon";

        String COLUMN_SORT = "sort";

        String COLUMN_REDIRECT_APP_FUNCTION = "redirectAppFunction";

        String COLUMN_NATIV_APP_FUNCTION = "nativAppFunction";
    }

    public static class ToolbarMenuTable implements ToolbarMenu {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_TOOLBAR_MENU);
    }

    /**
     * Besides _id, this has only two columns: the searched text and a score column named
     * searchKeyScore.
     */
    interface SearchHistory {
        String TABLE_NAME = "SearchHistory";

        String COLUMN_ID = "_id";

        String COLUMN_SEARCH_TEXT = "searchText";

        String COLUMN_SEARCH_KEY_SCORE = "searchKeyScore";
    }

    public static class SearchHistoryTable implements SearchHistory {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_SEARCH_HISTORY);
    }

    interface OrgFieldTag {
        String TABLE_NAME = "OrgFieldTag";

        String COLUMN_ID = "_id";

        /**
         * This uses the same column name, tagId, as UserFieldTag.COLUMN_TAG_ID.
         */
        String COLUMN_TAG_ID = "tagId";

        String COLUMN_NAME = "name";

        String COLUMN_CREATED_BY = "createdBy";

        String COLUMN_TYPE = "type";

        String COLUMN_FIELD_TYPE = "fieldType";

        String COLUMN_ORGANIZATION_ID = "organizationId";

        String COLUMN_IS_PUBLIC = "isPublic";

        String COLUMN_IS_APPLIED_TO_ALL = "isAppliedToAll";

        /**
         * The stored column is createdAt, the same text as Group.COLUMN_GROUP_CREATED_AT.
         */
        String COLUMN_CREATED_ON = "createdAt";
    }

    public static class OrgFieldTagTable implements OrgFieldTag {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_ORG_FIELD_TAG);
    }

    /**
     * Each row holds a tagId, a userID, a value and an isAdded column.
     */
    interface UserFieldTag {
        String TABLE_NAME = "UserFieldTag";

        String COLUMN_ID = "_id";

        String COLUMN_TAG_ID = "tagId";

        String COLUMN_USER_ID = "userID";

        String COLUMN_VALUE = "value";

        String COLUMN_IS_ADDED = "isAdded";
    }

    public static class UserFieldTagTable implements UserFieldTag {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_USER_FIELD_TAG);
    }

    /**
     * Besides _id, each row has a shortcode, an emoji name and a category column.
     */
    interface Emoji {
        String TABLE_NAME = "Emoji";

        String COLUMN_ID = "_id";

        String COLUMN_SHORTCODE = "shortcode";

        String COLUMN_EMOJI_NAME = "emojiName";

        String COLUMN_CATEGORY = "category";
    }

    public static class EmojiTable implements Emoji {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_EMOJI);
    }

    /**
     * messageID uses the same column name as Reaction.COLUMN_MESSSAGE_ID.
     */
    interface PostComment {
        String TABLE_NAME = "PostComment";

        String COLUMN_ID = "_id";

        String COLUMN_MESSAGE_ID = "messageID";

        String COLUMN_COMMENT_ID = "commentID";

        String COLUMN_USER_ID = "userID";

        String COLUMN_COMMENT = "comment";

        String COLUMN_CREATION_TIME = "creationTime";
    }

    public static class PostCommentTable implements PostComment {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_POST_COMMENT);
    }

    /**
     * Each row holds a reactionID and a userID.
     */
    interface ReactionDetails {
        String TABLE_NAME = "ReactionDetails";

        String COLUMN_ID = "_id";

        String COLUMN_REACTION_ID = "reactionID";

        String COLUMN_USER_ID = "userID";
    }

    /**
     * This class exposes two URIs: CONTENT_URI from PATH_REACTION_DETAILS and
     * CONTENT_URI_USER_DETAILS from PATH_REACTION_USER_DETAILS.
     */
    public static class ReactionDetailsTable implements ReactionDetails {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_REACTION_DETAILS);

        public static Uri CONTENT_URI_USER_DETAILS = getContentUri(Tables.PATH_REACTION_USER_DETAILS);
    }

    /**
     * Besides _id, each row holds messageID, reaction, count and displayOrder.
     */
    interface Reaction {
        String TABLE_NAME = "Reaction";

        String COLUMN_ID = "_id";

        String COLUMN_MESSSAGE_ID = "messageID";

        String COLUMN_REACTION = "reaction";

        String COLUMN_COUNT = "count";

        String COLUMN_DISPLAY_ORDER = "displayOrder";
    }

    public static class ReactionTable implements Reaction {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_REACTION);
    }

    /**
     * Each row holds a chatId, an orgID and a chatBGImage column.
     */
    interface ChatBG {
        String TABLE_NAME = "ChatBG";

        String COLUMN_ID = "_id";

        String COLUMN_CHAT_ID = "chatId";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_CHAT_BG_IMAGE = "chatBGImage";
    }

    public static class ChatBGTable implements ChatBG {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_CHAT_BG);
    }

    /**
     * It declares only names: the table name and the orgID and userId columns. No public class in
     * this file implements it, so as a package-private interface its constants can be reached only
     * from inside this package.
     */
    interface OrganizationContact {
        String TABLE_NAME = "OrganizationContact";

        String COLUMN_ID = "_id";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_USER_ID = "userId";
    }

    /**
     * Rows hold a local _id together with an orgID column, the same column name used by
     * OrganizationContact and several other tables.
     */
    interface Organization {
        String TABLE_NAME = "Organization";

        String COLUMN_ID = "_id";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_NAME = "name";

        String COLUMN_TYPE = "type";

        String COLUMN_ADMIN = "admin";

        String COLUMN_STATUS = "status";

        String COLUMN_DESCRIPTION = "description";

        String COLUMN_SUB_DOMAIN = "subDomain";

        String COLUMN_LOGO_IMAGE = "logoImage";

        String COLUMN_LOGO_THUMBNAIL = "logoThumnail";

        String COLUMN_IS_DELETE = "isDelete";

        /**
         * The constant is named COLUMN_UPDATE_ON, but the stored column is logoChangeDate.
         */
        String COLUMN_UPDATE_ON = "logoChangeDate";
    }

    /**
     * Uses PATH_ORGNAZATION_TABLE, whose value is Organization, the same text as TABLE_NAME.
     */
    public static class OrgnaizationTable implements Organization {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_ORGNAZATION_TABLE);
    }

    /**
     * Rows hold commandRowId, paramKey, title, type, placeholder, required, isSelect and options.
     * The constant COLUMN_IS_REQUIRED stores the column named required.
     */
    interface IntegrationCommandParameter {
        String TABLE_NAME = "IntegrationCommandParameter";
        String COLUMN_ID = "_id";
        String COLUMN_COMMAND_ROW_ID = "commandRowId";
        String COLUMN_PARAM_KEY = "paramKey";
        String COLUMN_TITLE = "title";
        String COLUMN_TYPE = "type";
        String COLUMN_PLACEHOLDER = "placeholder";
        String COLUMN_IS_REQUIRED = "required";
        String COLUMN_IS_SELECT = "isSelect";
        String COLUMN_OPTIONS = "options";
    }


    /**
     * The URI comes from PATH_INTEGRATION_COMMAND_PARAMETER, whose value matches TABLE_NAME.
     */
    public static class IntegrationCommandParamTableModel implements IntegrationCommandParameter {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_INTEGRATION_COMMAND_PARAMETER);
    }

    /**
     * Rows hold integrationRowId, command text, display and ordering columns (position, disOrder),
     * and flags such as deleted, isDatabaseCall and isFavourite.
     */
    interface IntegrationCommand {
        String TABLE_NAME = "IntegrationCommand";
        String COLUMN_ID = "_id";
        String COLUMN_INTEGRATION_ROW_ID = "integrationRowId";
        String COLUMN_COMMAND = "command";
        String COLUMN_FULL_COMMAND = "fullCommand";
        String COLUMN_FILE_NAME = "fName";
        String COLUMN_DELETED = "deleted";
        String COLUMN_DISPLAY_NAME = "displayName";
        String COLUMN_POSITION = "position";
        String COLUMN_IS_DB_CALL = "isDatabaseCall";
        String COLUMN_QUERY_MODE = "qMode";
        String COLUMN_ORDER = "disOrder";
        String COLUMN_DEFAULT_FIELD = "defaultField";
        String COLUMN_SEARCH_FIELD = "searchField";
        String COLUMN_REDIRECT_URL = "redirectUrl";
        String COLUMN_BADGE_COUNT = "badgeCnt";
        String COLUMN_IS_FAVOURITE = "isFavourite";

    }

    public static class IntegrationCommandTableModel implements IntegrationCommand {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_INTEGRATION_COMMAND);
    }

    /**
     * Rows hold authUserId and integrationId, the same column names used by IntegrationFilter,
     * plus token, ordering and app-version columns.
     */
    interface Integration {
        String TABLE_NAME = "Integration";
        String COLUMN_ID = "_id";
        String COLUMN_AUTH_USER_ID = "authUserId";
        String COLUMN_INTEGRATION_ID = "integrationId";
        String COLUMN_INTEGRATION_NAME = "integrationName";
        String COLUMN_EXPIRED_TIME = "expiredTime";
        String COLUMN_DISPLAY_ORDER = "displayOrder";
        String COLUMN_HIDE_MOBILE_HEADER = "hideMobileHeader";
        String COLUMN_SORT = "sort";
        String COLUMN_INDEX = "indexOfIntegration";
        String COLUMN_TOKEN_KEY = "tokenKey";
        String COLUMN_AUTH_ROW_ID = "authRowId";
        String COLUMN_CREATION_DATE = "creationDate";
        String COLUMN_MOBILE_ICON = "mobileIcon";
        String COLUMN_SECRET_KEY = "secretKey";
        String COLUMN_LABEL = "label";
        String COLUMN_CONFIG_URL = "configUrl";
        String COLUMN_APP_VERSION = "appVersion";
        String COLUMN_IS_APP_VER_CHANGED = "isAppVerChanged";
        String COLUMN_IS_CUSTOM_APP = "isCustomApp";
        String COLUMN_IS_OAUTH = "isOAuth";
        String COLUMN_LFC = "lFC";
    }


    public static class IntegrationTableModel implements Integration {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_INTEGRATION);
    }

    /**
     * Column names for the AuthenticateUser table. lSPrivacy, profileKey, privacyId, orgID,
     * lastSeen, roleId, userType, status and isActive are also column names in User.
     */
    interface AuthenticateUser {
        String TABLE_NAME = "AuthenticateUser";
        String COLUMN_ID = "_id";
        String COLUMN_USER_ID = "userID";
        String COLUMN_NAME = "name";
        String COLUMN_ROLE = "roleId";
        String COLUMN_USER_TYPE = "userType";
        String COLUMN_PHONE = "phone";
        String COLUMN_CHAT_BG_FILENAME = "chatBgFilename";
        String COLUMN_LAST_SEEN = "lastSeen";
        String COLUMN_STATUS = "status";
        String COLUMN_CHAT_LAYOUT_ID = "chatLayoutId";
        String COLUMN_THEME_ID = "themeId";
        String COLUMN_CAN_SEND_LOG = "canSendLog";
        String COLUMN_SYNC_DATE = "syncDate";
        String COLUMN_LAST_SYNC_MESSAGE_DATE = "lastSyncMessageDate";
        String COLUMN_PROFILE_PHOTO_DOWNLOAD_DATE = "profilePhotoDownloadDate";
        String COLUMN_ORG_ID = "orgID";
        String COLUMN_WEB_URL = "webURL";
        String COLUMN_AUTHENTICATION_DATE = "authenticationDate";
        String COLUMN_DEACTIVATION_DATE = "diactivationDate";
        String COLUMN_IS_ACTIVE = "isActive";
        String COLUMN_IS_FIRST_LOGIN = "isFirstLogin";
        String COLUMN_PERMISSION = "permission";
        String COLUMN_COUNTRY_CODE = "countryCode";
        String COLUMN_EMAIL_ID = "email_Id";
        String COLUMN_OTP = "otp";
        String COLUMN_OTP_REQUEST_DATE = "otpRequestDate";
        String COLUMN_OTP_VALIDATION_DATE = "otpValidationDate";
        String COLUMN_OTP_METHOD = "otpMethod";
        String COLUMN_ADDRESS_BOOK_ID = "addressBookID";
        String COLUMN_PERSON_ID = "personID";
        String COLUMN_PRIVACY_ID = "privacyId";
        String COLUMN_PROFILE_KEY = "profileKey";
        String COLUMN_PROFILE_VARIFICATION_DATE = "profileVarificationDate";
        String COLUMN_UPDATE_PROFILE_KEY = "updateProfileKey";
        String COLUMN_UPDATE_PROFILE_THUMBNAIL = "updateProfileThumb";
        String COLUMN_LOAD_CONTACT_DATE = "loadContactsDate";
        String COLUMN_SYNC_CONTACT_DATE = "syncContactsDate";
        String COLUMN_LAST_UPDATE_PROFILE_DATE = "lastUpdateProfileDate";
        String COLUMN_PHOTO_PATH = "profilePhotoPath";
        String COLUMN_IS_NOTIFICATION_SOUND_ON = "isNotificationSoundOn";
        String COLUMN_PROFILE_PHOTO_UPDATE_DATE = "profilePhotoUpdateDate";
        String COLUMN_PROFILE_THUMBNAIL_URL = "profileThumbURL";
        String COLUMN_IS_TERMS_AND_CONDITION_ACCEPTED = "isTermsAndConditionAccepted";
        String COLUMN_IS_ENBALED_LOG = "isEnabledLogs";
        String COLUMN_USER_LAST_SEEN_PRIVACY = "lSPrivacy";
    }


    /**
     * The URI comes from PATH_AUTHENTICATE_USER, whose value equals TABLE_NAME.
     */
    public static class AuthenticatedUserTableModel implements AuthenticateUser {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_AUTHENTICATE_USER);
    }

    /**
     * Rows hold activityMessageID, activityType, sender id, name and phone, and affectedUserID.
     */
    interface GroupActivity {
        String TABLE_NAME = "GroupActivity";
        String COLUMN_ID = "_id";
        String COLUMN_MESSAGE_ID = "activityMessageID";
        String COLUMN_ACTIVITY_TYPE = "activityType";
        String COLUMN_SENDER_ID = "senderUserId";
        String COLUMN_SENDER_NAME = "senderUserName";
        String COLUMN_SENDER_PHONE = "senderPhone";
        String COLUMN_AFFECTED_USER_ID = "affectedUserID";

    }


    /**
     * Uses PATH_GROUP_ACTIVTY_TABLE, whose value is GroupActivity, matching TABLE_NAME.
     */
    public static class GroupActivityTableModel implements GroupActivity {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_GROUP_ACTIVTY_TABLE);
    }

    interface GroupMember {
        String TABLE_NAME = "GroupMember";
        String COLUMN_ID = "_id";
        /**
         * The stored column is groupRefId. The UserTableModel selections compare it with
         * Group.COLUMN_GROUP_ID, which is groupId.
         */
        String COLUMN_GROUP_ID = "groupRefId";
        String COLUMN_MEMBER_ID = "memberId";
        String COLUMN_IS_DELETE = "isDelete";
        String COLUMN_DATE_JOINED = "dateJoined";
        String COLUMN_USER_NAME = "userName";
        String COLUMN_USER_PHONE = "userPhone";
        /**
         * This interface field is built when the GroupMember interface itself is first
         * initialized. That is separate from GroupMemberTableModel's own CONTENT_URI.
         */
        Uri CONTENT_URI = getContentUri(Tables.PATH_GROUP_MEMBER_TABLE);

    }


    /**
     * This class exposes three URIs. The later two come from the GetGroupMemberDetails and
     * GetUngroupMembers segments, not from GroupMember.
     */
    public static class GroupMemberTableModel implements GroupMember {
        /**
         * This field hides GroupMember.CONTENT_URI. Both are built from PATH_GROUP_MEMBER_TABLE,
         * so they hold equal URIs, but GroupMemberTableModel.CONTENT_URI always resolves to this
         * field.
         */
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_GROUP_MEMBER_TABLE);
        public static Uri CONTENT_URI_GET_MEMBER_DETAILS = getContentUri(Tables.PATH_GET_GROUP_MEMBER_DETAILS_TABLE);
        public static Uri CONTENT_URI_GET_UNGROUP_MEMBERS = getContentUri(Tables.PATH_GET_UNGROUP_MEMBERS_TABLE);
    }


    interface Group {
        /**
         * The table is stored as Groups, while its URI segment is Group. The UserTableModel
         * selections put this name directly into raw SQL, so renaming the table means changing it
         * here.
         */
        String TABLE_NAME = "Groups";

        String COLUMN_ID = "_id";

        /**
         * The selection builders read groupId values from Groups and match them against
         * GroupMember's groupRefId.
         */
        String COLUMN_GROUP_ID = "groupId";

        String COLUMN_GROUP_NAME = "groupName";

        String COLUMN_ADMIN_USER_ID = "adminUserId";

        /**
         * The selection builders compare this column with a ? argument supplied by the caller.
         */
        String COLUMN_IS_PUBLIC = "isPublic";
        String COLUMN_GROUP_MESSAGE_ID = "groupMessageId";
        String COLUMN_IS_ACKNOWLEDGE = "isAcknowledge";
        String COLUMN_IS_FAVORITE = "isFavorite";
        String COLUMN_IS_MUTE_NOTIFICATION = "isMuteNotification";

        String COLUMN_GROUP_PROFILE_THUMBNAIL_URL = "groupProfileThumbURL";

        String COLUMN_GROUP_PROFILE_PIC = "groupProfilePic";

        String COLUMN_GROUP_PROFILE_KEY = "groupProfileKey";

        String COLUMN_GROUP_CREATED_AT = "createdAt";
        String COLUMN_UPDATE_GROUP_PROFILE_THUMBNAIL = "updateGroupProfileThumbnail";
        String COLUMN_UPDATE_GROUP_PROFILE_KEY = "updateGroupProfileKey";
        String COLUMN_IS_GROUP_DELETE = "isGroupDelete";
        String COLUMN_CHAT_BACKGROUND_IMAGE_PATH = "chatBgImagePath";
        String COLUMN_GROUP_IMAGE_UPDATE_DATE = "imageUpdateDate";

        String COLUMN_LAST_UPDATE_GROUP_PROFILE_DATE = "lastUpdateGroupProfileDate";

        String COLUMN_GROUP_MESSAGE_UNREAD_COUNT = "groupMsgUnreadCount";
        String COLUMN_PHONE = "phoneNumber";
        String COLUMN_ALLOW_TRANSMISSION_MEDIUM_TYPES = "allowedTransmissionMediumTypes";
        String COLUMN_MUTE_FOR_TIME_TYPE = "muteForTimeType";
        String COLUMN_START_MUTE_TIME = "startMuteTime";
        /**
         * This field is hidden in GroupTableModel by a field of the same name built from the same
         * path.
         */
        Uri CONTENT_URI = getContentUri(Tables.PATH_GROUP_TABLE);
    }


    /**
     * CONTENT_URI here hides Group.CONTENT_URI, and both come from PATH_GROUP_TABLE.
     */
    public static class GroupTableModel implements Group {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_GROUP_TABLE);

    }

    /**
     * The recent-chat table stores messageId, userId, groupId, mailMessageId, chatType,
     * organizationId and an unread count.
     */
    interface RecentChatMessage {
        String TABLE_NAME = "RecentChatMessage";

        String COLUMN_ID = "_id";

        String COLUMN_MESSAGE_ID = "messageId";

        String COLUMN_USER_ID = "userId";

        String COLUMN_GROUP_ID = "groupId";

        String COLUMN_MAIL_MESSAGE_ID = "mailMessageId";
        String COLUMN_CHAT_TYPE = "chatType";
        String COLUMN_ORG_ID = "organizationId";
        String COLUMN_MESSAGE_UNREAD_COUNT = "unreadCount";
        /**
         * This uses the same path as RecentMessageTableModel.CONTENT_URI, which hides it in that
         * class.
         */
        Uri CONTENT_URI = getContentUri(Tables.PATH_RECENT_MESSAGE_DETAILS_TABLE);
        /**
         * Declared only on the interface. RecentMessageTableModel inherits it, so
         * RecentMessageTableModel.CONTENT_URI_RAW_QUERY resolves here.
         */
        Uri CONTENT_URI_RAW_QUERY = getContentUri(Tables.PATH_RECENT_MESSAGE_DETAILS_TABLE_RAW_QUERY);
    }


    /**
     * CONTENT_URI hides the interface field of the same name. The class adds the IsAvailable and
     * getUnreadMessageCount URIs and inherits CONTENT_URI_RAW_QUERY.
     */
    public static class RecentMessageTableModel implements RecentChatMessage {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_RECENT_MESSAGE_DETAILS_TABLE);
        public static Uri CONTENT_URI_IS_AVAILBLE = getContentUri(Tables.PATH_RECENT_MESSAGE_DETAILS_IS_RECORD_AVAILABLE);
        public static Uri CONTENT_URI_GET_UNREAD_MESSAGE_COUNT = getContentUri(Tables.PATH_RECENT_MESSAGE_GET_UNREAD_COUNT);
    }


    /**
     * Unlike most interfaces here, this one declares no _id constant. Its own key column is
     * chatMessageFileId.
     */
    interface ChatMessageFile {
        String TABLE_NAME = "ChatMessageFile";
        String COLUMN_MESSAGE_FILE_ID = "chatMessageFileId";
        String COLUMN_MEDIA_FILE_NAME = "fileName";
        String COLUMN_MEDIA_DURATION = "mediaDuration";
        String COLUMN_CONTENT_SIZE = "contentSize";
        String COLUMN_MEDIA_ID = "mediaId";
        String COLUMN_DOWNLOAD_ATTEMPTS = "downloadAttempts";
        String COLUMN_LAST_UPLOAD_ATTEMPTS = "lastUploadAttempts";

        String COLUMN_LAST_UPLOAD_ERROR = "lastUploadError";
        String COLUMN_LAST_DOWNLOAD_ERROR = "lastDownloadError";

        String COLUMN_UPLOADED_DATE = "uploadedDate";
        String COLUMN_DOWNLOAD_START_DATE = "downloadStartDate";
        String COLUMN_DOWNLOAD_FINISH_DATE = "downloadFinishDate";
        String COLUMN_FILE_PATH = "path";
        String COLUMN_FILE_TYPE = "fileType";
        String COLUMN_CAPTION = "caption";
        String COLUMN_COMMENT = "comment";
        String COLUMN_VIEW_COUNT = "viewCount";
        String COLUMN_LAST_VIEW_DATE = "lastViewDate";
        String COLUMN_MEDIA_SOURCE_URL = "mediaSourceUrl";
        String COLUMN_NUM_OF_PDF_PAGES = "numOfPdfPages";
        String COLUMN_DOWNLOAD_ABORT_ATTEMPT = "downloadAbortAttempt";
        String COLUMN_IS_NEED_TO_UPLOAD = "isNeedToUpload";
        String COLUMN_LAST_UPLOAD_ATTEMPT_DATE = "lastUploadAttemptDate";
        String COLUMN_MEDIA_THUMBNAIL = "thumbnail";
    }

    /**
     * Declares only the key column chatMessageTextId and the text column message_content.
     */
    interface ChatMessageText {
        String TABLE_NAME = "ChatMessageText";
        String COLUMN_MESSAGE_TEXT_ID = "chatMessageTextId";
        String COLUMN_MESSAGE_CONTENT = "message_content";
    }

    /**
     * Besides _id, a message row carries messageId, clientMessageId and chatMessageRowId, sender
     * and target, and a series of lifecycle date columns.
     */
    interface ChatMessage {
        String TABLE_NAME = "ChatMessage";

        String COLUMN_ID = "_id";
        String COLUMN_MESSAGE_SCORE = "messageScore";
        String COLUMN_IS_DELETED = "isMessageDelete";
        String COLUMN_IS_DELIVERED = "isDelivered";
        String COLUMN_IS_TASK = "isTask";
        String COLUMN_IS_MAIL = "isMail";
        String COLUMN_IS_FAVORITE = "isFavorite";
        String COLUMN_CHAT_MESSAGE_TYPE = "chatMessageType";

        String COLUMN_CHAT_MESSAGE_ROW_ID = "chatMessageRowId";

        String COLUMN_MESSAGE_TYPE = "type";
        String COLUMN_IS_READ = "isRead";

        String COLUMN_MESSAGE_ID = "messageId";

        String COLUMN_CLIENT_MESSAGE_ID = "clientMessageId";

        String COLUMN_SENDER = "sender";

        String COLUMN_TARGET = "target";

        String COLUMN_CREATION_DATE = "creationDate";
        String COLUMN_SERVER_RECEIVED_DATE = "serverReceivedDate";
        String COLUMN_DELIVERY_DATE = "deliveryDate";
        String COLUMN_READ_DATE = "readDate";
        String COLUMN_DELETE_DATE = "deleteDate";
        String COLUMN_DELIVERY_NOTIFIED_DATE = "deliveryNotifiedDate";
        String COLUMN_READ_NOTIFIED_DATE = "readNotifiedDate";
        String COLUMN_DELETE_NOTIFIED_DATE = "deleteNotifiedDate";
        String COLUMN_UPDATED_BY = "updatedBy";
        String COLUMN_FILE_BUCKET_TYPE = "fileBucketType";
        String COLUMN_GROUP_ID = "groupId";
        String COLUMN_MAP_APP_MESSAGE_KEY = "mapAppMessageKey";
        String COLUMN_MENTIONS = "mentions";
        String COLUMN_SORT_DATE = "sortDate";
        String COLUMN_ACTION_TYPE_ID = "actionTypeId";
        String COLUMN_IS_ITEM = "isItem";
        String COLUMN_INTEGRATION_ID = "IntegrationId";
        String COLUMN_CLICK_EVENTS = "clickEvents";
        String COLUMN_ADDED_ACTION = "addedAction";
        String COLUMN_PATH_QUETY_MODE = "pathQMode";
        String COLUMN_INTEG_APPOINTMENT_DATE = "appointmentDate";
        String COLUMN_INTEG_JSON_DATA = "jsonData";
        String COLUMN_SOURCE_TRANSMISSION_MEDIUM_TYPE = "sourceTransmissionMediumType";
        String COLUMN_SYNC_DATE = "syncDate";
        String COLUMN_UPDATE_DATE = "updateDate";
    }

    /**
     * The class inherits TABLE_NAME from all three interfaces. A reference to
     * ChatMessageTableModel.TABLE_NAME is therefore ambiguous and will not compile, so callers
     * must name the interface, as in ChatMessage.TABLE_NAME. Tables.ChatMessageText and
     * Tables.ChatMessageFile are qualified because the nested classes below reuse those simple
     * names.
     */
    public static class ChatMessageTableModel implements ChatMessage, Tables.ChatMessageText, Tables.ChatMessageFile {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_CHAT_MESSAGE_TABLE);
        public static Uri CONTENT_URI_JOIN = getContentUri(Tables.PATH_CHAT_MESSAGE_TABLE_RAW_QUERY);
        public static Uri CONTENT_URI_MEDIA_MESSAGES = getContentUri(Tables.PATH_CHAT_MEDIA_MESSAGE_TABLE_RAW_QUERY);
        public static Uri CONTENT_URI_UNDELIVERED_MESSAGE = getContentUri(Tables.PATH_MESSAGE_TABLE_UNDELIVERED_MESSAGE);
        public static Uri CONTENT_URI_GET_LAST_MESSAGE = getContentUri(Tables.PATH_MESSAGE_TABLE_GET_LAST_MESSAGE);
        public static Uri CONTENT_URI_GET_MESSAGE = getContentUri(Tables.PATH_MESSAGE_TABLE_MESSAGE_BY_ID);
        public static Uri CONTENT_URI_MESSAGE_COUNT = getContentUri(Tables.PATH_MESSAGE_TABLE_MESSAGE_COUNT);

        /**
         * Inside ChatMessageTableModel this nested class shadows the Tables.ChatMessageFile
         * interface name. ChatMessageTableModel.ChatMessageFile.CONTENT_URI is the file-table URI,
         * while the columns stay on Tables.ChatMessageFile.
         */
        public static class ChatMessageFile {
            public static Uri CONTENT_URI = getContentUri(Tables.PATH_CHAT_MESSAGE_FILE_TABLE);
        }

        /**
         * This shadows the Tables.ChatMessageText interface in the same way and carries only the
         * text-table URI.
         */
        public static class ChatMessageText {
            public static Uri CONTENT_URI = getContentUri(Tables.PATH_CHAT_MESSAGE_TEXT_TABLE);
        }
    }

    interface Contact {
        String TABLE_NAME = "Contact";

        String COLUMN_ID = "_id";

        String COLUMN_PHONE = "phoneNumber";

        /**
         * The contact identifier is stored in the column named userId, the same text as
         * User.COLUMN_USER_ID.
         */
        String COLUMN_CONTACT_ID = "userId";

        String COLUMN_NAME = "displayName";

        String COLUMN_STATUS = "status";

        String COLUMN_PHONE_TYPE = "phoneType";

        String COLUMN_LAST_SEEN = "lastseen";

        /**
         * ContactTableModel hides this field with one built from the same PATH_CONTACT_TABLE
         * segment.
         */
        Uri CONTENT_URI = getContentUri(Tables.PATH_CONTACT_TABLE);
    }

    public static class ContactTableModel implements Contact {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_CONTACT_TABLE);
    }

    interface User {
        String TABLE_NAME = "User";
        /**
         * User carries both a table name and a view name. getUserQuerySelection's inner subquery
         * reads from TABLE_NAME, User, not from this view.
         */
        String VIEW_NAME = "UserView";

        String COLUMN_ID = "_id";

        String COLUMN_USER_ID = "userId";

        String COLUMN_USER_NAME = "name";

        String COLUMN_ROLE = "roleId";

        String COLUMN_USER_TYPE = "userType";

        String COLUMN_EMAIL_ADDRESS = "emailAddress";

        String COLUMN_USER_STATUS = "status";

        String COLUMN_IS_ACTIVE = "isActive";

        String COLUMN_CONTACT_CREATED_DATE = "contactCreatedDate";

        String COLUMN_CONTACT_NAME = "contactName";

        String COLUMN_DELETED_DATE = "deletedDate";

        String COLUMN_USER_PHONE = "phoneNumber";

        String COLUMN_IS_LOCKED = "isLocked";

        String COLUMN_USER_PHOTO_URI = "photoUri";

        String COLUMN_PROFILE_KEY = "profileKey";

        String COLUMN_IS_FAVORITE = "isFavorite";

        String COLUMN_IS_HIDDEN = "isHidden";

        String COLUMN_IS_BLOCKED = "isBlocked";

        String COLUMN_USER_LAST_SEEN = "lastSeen";

        String COLUMN_PRIVACY_ID = "privacyId";

        String COLUMN_USER_LAST_SEEN_PRIVACY = "lSPrivacy";

        String COLUMN_ORG_ID = "orgID";

        String COLUMN_ADDRESS_BOOK_NUMBER = "addressbookNumber";

        String COLUMN_ADDRESS_BOOK_CONTACT_NAME = "adressBookContactName";

        String COLUMN_ADDRESS_BOOK_RECORD_ID = "AddressbookRecordId";

        String COLUMN_ADDRESS_BOOK_SYNC_DATE = "addressbookLocalSyncDate";

        String COLUMN_ADDRESS_BOOK_RECORD_TYPE = "addressBookRecordType";

        String COLUMN_PERSON_ID = "personId";

        String COLUMN_USER_PROFILE_PHOTO_DOWNLOAD_DATE = "profilePhotoDownloadDate";

        String COLUMN_USER_PROFILE_PHOTO_UPDATED_DATE = "profilePhotoUpdatedDate";

        String COLUMN_ALLOWED_TRANSMISSION_MEDIUMS = "allowedTransmissionMediums";


        String COLUMN_MESSAGE_ID = "messageId";
        String COLUMN_IS_ONLINE = "isOnline";
        String COLUMN_LAST_MESSAGE_DATE = "lastMessageDate";
        String COLUMN_MESSAGE_UNREAD_COUNT = "messageUnreadCount";
        String COLUMN_PROFILE_THUMBNAIL_URL = "profileThumbURL";
        String COLUMN_CHAT_BG_IMAGE_BLOB = "chatBGImageBlob";
        String COLUMN_UPDATED_ON = "updatedOn";
    }

    /**
     * Carries only a view name and declares no columns or URI.
     */
    interface ChatMessageView {
        String VIEW_NAME = "ChatMessageView";
    }


    /**
     * Like ChatMessageView it holds only a view name, but it is declared public, so code outside
     * the package can read it.
     */
    public interface ChatMessageViewRecent {
        String VIEW_NAME = "ChatMessageViewRecent";
    }

    /**
     * This class exposes three URIs and the selection builders below. Those builders combine this
     * class's inherited User constants with the Group and GroupMember constants.
     */
    public static class UserTableModel implements User {
        public static Uri CONTENT_URI = getContentUri(Tables.PATH_USER_TABLE);
        /**
         * Built from PATH_USER_TABLE_WITH_UNIQUE_ADRESS_BOOK_ID.
         */
        public static Uri CONTENT_URI_FOR_UNIQUE_ADRESS_BOOK_ID = getContentUri(Tables.PATH_USER_TABLE_WITH_UNIQUE_ADRESS_BOOK_ID);
        public static Uri CONTENT_URI_FOR_GET_VALID_USER_LIST = getContentUri(Tables.PATH_USER_TABLE_GET_VALID_USER_LIST);


        /**
         * Evaluates to "userType != 2 AND userType != 3". Under SQL rules a row whose userType is
         * NULL fails both comparisons, so such rows are excluded too.
         */
        public static String NO_JARVIS_OR_SUPPORT_USER_CLAUSE = COLUMN_USER_TYPE + " != 2 AND " + COLUMN_USER_TYPE + " != 3";

        /**
         * Selection for users who share a public group with the given member.
         */
        public static String getUserQuerySelectionForGuest() {
            // Needs four ? arguments in this order: orgID, a userId to leave out, the value
            // matched against Groups.isPublic, and a memberId. With arguments (o, u, p, u), it
            // keeps rows with deletedDate 0 in org o, other than u, whose userId is a memberId in
            // some group whose isPublic equals p and that u is also a member of.
            String guestUserPublicGroupSelection = COLUMN_DELETED_DATE + " = 0 AND " + COLUMN_ORG_ID + " =? AND " + COLUMN_USER_ID + " !=? AND " + COLUMN_USER_ID + " IN (SELECT " + GroupMember.COLUMN_MEMBER_ID + " FROM " + GroupMember.TABLE_NAME + " WHERE " + GroupMember.COLUMN_GROUP_ID + " IN (SELECT " + Group.COLUMN_GROUP_ID + " FROM " + Group.TABLE_NAME + " WHERE " + Group.COLUMN_IS_PUBLIC + " =? AND " + Group.COLUMN_GROUP_ID + " IN (SELECT " + GroupMember.COLUMN_GROUP_ID + " FROM " + GroupMember.TABLE_NAME + " WHERE " + GroupMember.COLUMN_MEMBER_ID + " =? )))";

            return guestUserPublicGroupSelection;
        }

        /**
         * Selection for users, leaving out those of the given role unless they share a public group with the given member.
         */
        public static String getUserQuerySelection() {
            // Needs five ? arguments in this order: orgID, userId to leave out, roleId, isPublic
            // value, memberId. The middle subquery lists users of that role who share no matching
            // public group with the memberId, and the outer NOT IN drops them. If that subquery
            // ever returns a NULL userId, the outer NOT IN is never true and no rows are selected.
            return COLUMN_DELETED_DATE + " = 0 AND " + COLUMN_ORG_ID + " =? AND " + COLUMN_USER_ID + " !=? AND " + COLUMN_USER_ID + " NOT IN (SELECT " + COLUMN_USER_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ROLE + " =? AND " + COLUMN_USER_ID + " NOT IN (SELECT " + GroupMember.COLUMN_MEMBER_ID + " FROM " + GroupMember.TABLE_NAME + " WHERE " + GroupMember.COLUMN_GROUP_ID + " IN (SELECT " + Group.COLUMN_GROUP_ID + " FROM " + Group.TABLE_NAME + " WHERE " + Group.COLUMN_IS_PUBLIC + " =? AND " + Group.COLUMN_GROUP_ID + " IN (SELECT " + GroupMember.COLUMN_GROUP_ID + " FROM " + GroupMember.TABLE_NAME + " WHERE " + GroupMember.COLUMN_MEMBER_ID + " =? ))))";
        }

        /**
         * Needs three ? arguments in this order: orgID, roleId, and a groupRefId. For example
         * ("o", "r", "g") selects rows in org o with role r that are members of group g. Unlike
         * the two builders above, it applies no deletedDate filter and excludes no user.
         */
        public static String getGuestUsersFromGroupQuerySelection() {

            return (COLUMN_ORG_ID + " =? AND " + COLUMN_ROLE + " =? AND " + COLUMN_USER_ID + " IN (SELECT " + GroupMember.COLUMN_MEMBER_ID + " FROM " + GroupMember.TABLE_NAME + " WHERE " + GroupMember.COLUMN_GROUP_ID + " =?)");
        }

    }

}
