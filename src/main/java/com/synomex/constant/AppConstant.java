/*
 * Holds the app's shared constants: Intent extra keys, socket event names and payload keys,
 * broadcast actions, numeric type codes, date patterns and server base URLs. Most members are
 * string or int literals, which Java inlines wherever they are used. A few are worked out when the
 * class is first loaded, from app resources, from AppConfigManager's config or from other
 * constants. Because of that, touching any computed member (for example APP_TAG, baseActivity or
 * IMAGE_RELATIVE_URL) runs all of AppConstant's static setup. That setup reads REST_URLS and
 * SocketFactory, so the app instance and its config must be ready first.
 */
package com.synomex.constant;

import android.app.Activity;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.service.AppConfigManager;
import com.synomex.utils.Utility;

/**
 * Static fields are set in the order they are written. FOLDER_PARENT_NAME can read APP_TAG only
 * because APP_TAG is declared above it. IMAGE_RELATIVE_URL loads REST_URLS, which in turn loads
 * SocketFactory and reads AppConfigManager. STATUS_NEVER_LOGGED_IN calls App.getInstance() during
 * that same setup.
 */
public class AppConstant {


    /**
     * The private constructor means the class can't be instantiated, so every member is reached
     * statically.
     */
    private AppConstant() {
    }

    /**
     * Read from string resources when the class loads. Since it is not a compile-time constant,
     * every name built from it below is also worked out at load time rather than inlined.
     */
    public static final String APP_TAG = Utility.getResString(R.string.app_name);

    /**
     * All three invalid markers share the value -1, so a single comparison against any of them
     * gives the same answer.
     */
    public static final int INVALID_ID = -1;
    public static final int INVALID_CODE = -1;
    public static final int INVALID_TYPE = -1;


    public static final int DEFAULT_MESSAGE_SIZE = 70;
    public static final int MAX_CHAR = 25;
    public static final int IMAGE_THUMB_SIZE_64 = 64;
    public static final int IMAGE_THUMB_SIZE_128 = 128;

    /**
     * A JSON object keyed by storage provider, with four entries. Each entry carries an _id, a
     * label and a viewLink. Three entries add an oauthUrl name and one adds a validateApi name
     * instead, so code reading it has to handle whichever of the two keys is present.
     */
    public static final String DRIVE_TYPE_SERVERS = "{\"googledrive\":{\"_id\":\"5593e50dbf730202e5aaf4eb\",\"label\":\"Google Drive\",\"viewLink\":\"https://drive.google.com/file/d\",\"oauthUrl\":\"authGoogleDrive\"},\"onedrive\":{\"_id\":\"5593e83cbf730202e5aaf4fb\",\"label\":\"OneDrive\",\"viewLink\":\"https://onedrive.live.com/redir?resid=\",\"oauthUrl\":\"authOneDrive\"},\"dropbox\":{\"_id\":\"55a68a08a83f80f6b6d5c925\",\"label\":\"Dropbox\",\"viewLink\":\"https://www.dropbox.com/home/\",\"oauthUrl\":\"authDropbox\"},\"nomadesk\":{\"_id\":\"56bd918cefd226110debf17f\",\"label\":\"Nomadesk\",\"viewLink\":\"https://mynomadesk.com\",\"validateApi\":\"validateNomadeskApiKey\"}}";


    /**
     * These extra keys are string literals, so callers get them inlined. Sender and receiver must
     * use the same constant, because several values differ from their field names
     * (EXTRA_FILTER_WITH is "extra_is_filter_with").
     */
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_LFC = "extra_lfc";
    public static final String EXTRA_MEDIA_ID = "extra_media_Id";
    public static final String EXTRA_PROFILE_THUMB_URL = "extra_profile_thumb_url";
    public static final String EXTRA_GROUP_NAME = "extra_group_name";
    public static final String EXTRA_ADDRESS_BOOK_PHONE_ID = "extra_address_book_phone_id";
    public static final String EXTRA_GROUP_DETAILS = "extra_group_details";
    public static final String EXTRA_FILTER_WITH = "extra_is_filter_with";
    public static final String EXTRA_IS_GROUP = "extra_is_group";
    public static final String EXTRA_IS_PUBLIC = "extra_is_public";
    public static final String EXTRA_GROUP_ID = "extra_group_unikey";
    public static final String EXTRA_USER_DETAILS = "extra_user_details";
    public static final String EXTRA_USER_NAME = "extra_user_name";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    public static final String EXTRA_USER_EMAIL_ADDRESS = "extra_user_email_address";
    public static final String EXTRA_AUTH_USER_EMAIL_ADDRESS = "extra_auth_user_email_address";
    public static final String EXTRA_SHARE_WITH = "extra_is_share_with";
    /**
     * EXTRA_SHARE_FILE_PATH_LIST and EXTRA_SHARE_FILE_PATH hold the same key string. If both are
     * put into one Bundle, the later put replaces the earlier value.
     */
    public static final String EXTRA_SHARE_FILE_PATH_LIST = "extra_share_file_path";
    public static final String EXTRA_SHARE_FILE_PATH = "extra_share_file_path";
    public static final String EXTRA_SHARE_FILE_TYPE = "extra_share_file_type";
    public static final String EXTRA_SHARE_TEXT_MESSAGE = "extra_share_text_message";
    public static final String EXTRA_LOCAL_URL = "extra_local_url";
    public static final String EXTRA_FILENAME_URL = "extra_filename_url";
    public static final String EXTRA_CAN_SHOW_MSG_BTN = "extra_can_show_msg_button";
    public static final String EXTRA_UNREAD_MSG_COUNT = "extra_unread_msg_count";
    public static final String EXTRA_SORT_DATE = "extra_sort_date";
    public static final String EXTRA_SHOW_SIGN_UP = "extra_show_sign_up_screen";
    public static final String EXTRA_SHOW_VALID_USER = "extra_show_valid_user";
    public static final String EXTRA_INITIAL_SETUP_PROFILE = "extra_initial_setup_profile";
    public static final String EXTRA_WEB_URL = "extra_web_url";
    public static final String EXTRA_APP_URL = "extra_app_url";
    public static final String EXTRA_APP_COMMAND = "extra_app_command";
    public static final String EXTRA_IS_APP_COMMAND = "extra_is_app_command";
    public static final String EXTRA_FWD_COMMAND_MSG = "extra_fwd_command_msg";
    public static final String EXTRA_SCREEN_TITLE = "extra_screen_title";
    public static final String EXTRA_INTEGRATION_ID = "extra_web_integrationId";
    public static final String EXTRA_PROFILE_KEY = "extra_profile_key";
    public static final String EXTRA_SHARE_WITH_MUTIPLE = "extra_share_with_multiple";
    public static final String EXTRA_MESSAGE_ID = "extra_messageId";
    public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    public static final String EXTRA_IS_HIDE_MOBILE_HEADER = "extra_is_hide_mobile_header";
    public static final String EXTRA_CHAT_STATE = "extra_chat_state";
    public static final String EXTRA_COMPOSE_MAIL_STATE = "extra_compose_mail_state";
    public static final String EXTRA_MAIL_MESSAGE_ID = "extra_mail_messages_id";
    /**
     * Unlike the extras above, this key and the next have no "extra_" prefix. This one has the
     * same value as ChatContact.PARAM_CONTACT_NAME.
     */
    public static final String EXTRA_CONTACT_NAME = "contactName";
    public static final String EXTRA_CONTACT_NUMBER = "contactNumber";
    public static final String EXTRA_NOTIFICATION_DATA = "extra_notification_data";
    public static final String EXTRA_WEB_URL_LOAD_DIRECTLY = "extra_web_url_load_directly";
    public static final String EXTRA_ACTION = "extra_action";

    /**
     * A single mutable static slot shared by all code. It holds whichever Activity was assigned to
     * it last.
     */
    public static Activity baseActivity;

    /**
     * Each "+ Videos", "+ Audio", "+ Files" and "+ Images" folder name is the app name plus a
     * suffix, so changing the app_name resource renames all four folders. The plain names below
     * stay fixed.
     */
    public static final String FOLDER_PARENT_NAME = AppConstant.APP_TAG;
    public static final String FOLDER_NAME_VIDEO = AppConstant.FOLDER_PARENT_NAME + " Videos";
    public static final String FOLDER_NAME_AUDIO = AppConstant.FOLDER_PARENT_NAME + " Audio";
    public static final String FOLDER_NAME_FILES = AppConstant.FOLDER_PARENT_NAME + " Files";
    public static final String FOLDER_NAME_PROFILE_THUMB = "ProfileThumb";
    public static final String FOLDER_NAME_PROFILE_PICTURE = "Profile Pictures";
    public static final String FOLDER_NAME_CHAT_BG = "ChatBG";
    public static final String FOLDER_NAME_MEDIA = "Media";
    public static final String FOLDER_NAME_IMAGE = AppConstant.FOLDER_PARENT_NAME + " Images";
    public static final String FOLDER_NAME_SOCIAL_PROFILE = "SocialProfile";
    public static final String FOLDER_NAME_WEB_HTML = "WebHtml";

    public static final String FILE_NAME_SOCIAL_PROFILE_LN = "SocialProfile_ln";

    /**
     * A SimpleDateFormat pattern with milliseconds and a quoted 'Z'. The Z is literal text, so the
     * formatter's time zone must be set to UTC separately, and parsing does not read an offset
     * from the input.
     */
    public static  final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Has no zone and no milliseconds, so a value formatted with it is read in whatever time zone
     * the formatter is given.
     */
    public static final String LOCAL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * The name of the Android secure-settings entry that lists enabled notification listener
     * components.
     */
    public static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Android's system broadcast action for an incoming SMS.
     */
    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";


    /**
     * Built from the file server base plus "/images/". The trailing slash lets a file name be
     * appended directly, giving base/images/name. The base is fixed when REST_URLS loads.
     */
    public static final String IMAGE_RELATIVE_URL = REST_URLS.MEDIA_THUMB_BASE_URL + "/images/";
    public static final int DEVICE_TYPE = 2;

    /**
     * Mutable and shared. It starts at -1, the same value as INVALID_CODE.
     */
    public static int SOCKET_DISCONNECT_ERR_CODE = -1;


    /**
     * This local action name has no application-id prefix, unlike the actions in
     * BroadCastReceiver.
     */
    public interface LocalActivationReceiver {
        String ACTION_NAME = "SMS_RECEIVED_FROM_SERVER";

    }

    /**
     * The action strings contain the text ${applicationId} exactly as written, since Java
     * substitutes nothing inside string literals. Matching works only when sender and receiver use
     * these same constants.
     */
    public interface BroadCastReceiver {
        /**
         * This is a data key, not an action, even though it sits among the action names.
         */
        String CONTACT_ID = "adminUserId";
        String LOCAL_ACTION = "${applicationId}.CONTACT_CHANGE";
        String LOCAL_SYNC_FAILED = "${applicationId}.SYNC_FAILED";
        String LOCAL_GROUP_PEOPLE_UPDATE = "${applicationId}.GROUP_PEOPLE_UPDATE";
        String LOCAL_GROUP_MEMBER_ADDED = "${applicationId}.GROUP_MEMBER_ADDED";
        String LOCAL_GROUP_MEMBER_REMOVED = "${applicationId}.GROUP_MEMBER_REMOVED";
        String LOCAL_ADD_SESSION = "${applicationId}.ADD_SESSION";
        String LOCAL_UPDATE_CHAT_PROFILE = "${applicationId}.UPDATE_CHAT_PROFILE";
        String LOCAL_APPS_ONBOARD_RECEIVER = "${applicationId}.APPS_ONBOARD_RECEIVER";
        String LOCAL_CONTACT_ONBOARD_RECEIVER = "${applicationId}.CONTACT_ONBOARD_RECEIVER";
        String LOCAL_RECENT_ONBOARD_RECEIVER = "${applicationId}.RECENT_ONBOARD_RECEIVER";
        String LOCAL_FILES_ONBOARD_RECEIVER = "${applicationId}.FILES_ONBOARD_RECEIVER";
        String LOCAL_TERMINATE_SESSION = "${applicationId}.TERMINATE_SESSION";
        String LOCAL_RELOAD_APP_CONFIG_RECEIVER = "${applicationId}.RELOAD_APP_CONFIG_RECEIVER";
        String SERVER_EVENT_ACTION = "${applicationId}.SERVER_EVENT";
        String LOCAL_USER_STATUS_CHANGED = "${applicationId}.USER_STATUS_CHANGED";
        String FORCE_APP_UPGRADE_RECEIVER = "${applicationId}.FORCE_APP_UPGRADE_RECEIVER";
        String USER_ROLE_CHANGE_RECEIVER = "${applicationId}.USER_ROLE_CHANGE_RECEIVER";
        String LOCAL_UPDATE_INTEGRATION_CMD_RECEIVER = "${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER";
        String LOCAL_EXIT_SPLASH = "${applicationId}.EVENT_EXIT_SPLASH";
        String LOCAL_NOTE_UPDATED = "${applicationId}.NOTE_UPDATED";
        String LOCAL_POST_COMMENT_LIKE_ADDED = "${applicationId}.POST_COMMENT_LIKE_ADDED";
        String LOCAL_SEARCH_KEY_ADDED = "${applicationId}.SEARCH_KEY_ADDED";
        String LOCAL_ALL_POST_OR_NOTE_DELETED = "${applicationId}.ALL_POST_OR_NOTE_DELETED";
    }


    /**
     * Events in this group use an "auth:" prefix, while most other groups use bare names.
     */
    public interface AuthIO {

        String DATA = "data";
        /**
         * AUTH_TOKEN and PARAM_TOKEN both hold "token", so they name the same JSON field.
         */
        String AUTH_TOKEN = "token";
        String SOCKET_SESSION = "session";
        String REFRESH_TOKEN = "refreshToken";
        String EVENT_GET_AUTH_TOKEN_FROM_PERM_TOKEN = "auth:get_auth_from_token";
        String EVENT_GET_AUTH_TOKEN_FROM_OTP = "auth:get_auth_from_otp";
        String EVENT_VOICE_CALL = "auth:send_voice_call";
        String EVENT_SEND_SMS = "auth:send_sms";
        String PHONE_NUMBER = "mNumber";
        String OTP_NUMBER = "otpNumber";
        String PARAM_TOKEN = "token";
        String PARAM_TOKEN_DATA = "tokenData";
        String PARAM_SECRET_KEY = "secretKey";
        String PARAM_USER_ID = "userID";
        String EMAIL = "email";
        String COUNTRY = "country";
        String APP_ID = "appId";
        String TIMESTAMP = "timestamp";
        String DEVICE_ID = "deviceId";
        String DEVICE_TYPE = "deviceType";
        String DEVICE_MODEL = "deviceModel";
        String DEVICE_OS_VERSION = "osVersion";
        /**
         * Lower-case "orgid" here. JSON keys match case-sensitively, so it differs from "orgId" or
         * "orgID".
         */
        String ORG_ID = "orgid";
        String STATUS_CODE = "statusCode";
        String STATUS = "status";
        String EXISTING_OBJECTS = "existingObjects";
        String USER_INTEGRATIONS = "userIntegrations";
        String DELETED_USER_INTEGRATIONS = "deletedIntegrations";

    }

    /**
     * PARAM_USER_ID here is "userId", while AuthIO.PARAM_USER_ID is "userID". The two are
     * different keys.
     */
    public interface ContactIO {

        String PARAM_USER = "user";
        String PARAM_PHOTO_ID = "photoID";
        String PARAM_USER_ID = "userId";
        String PARAM_ROLE_TYPE = "roleType";
        String PARAM_USER_TYPE = "userType";
        String PARAM_IS_DELETE = "isDelete";
        String PARAM_WEB_URL = "userURL";
        /**
         * Starts with a capital I. Case-sensitive matching means it does not match "isFavorite".
         */
        String PARAM_IS_FAVORITE = "IsFavorite";
        String PARAM_PERSON_ID = "personID";
        String PARAM_IS_ONLINE = "isOnline";
        String PARAM_UPDATED_ON = "updatedOn";
        String PARAM_EMAIL = "email";
        String PARAM_DESIGNATION = "designation";
        String PARAM_IS_FIRST_LOGIN = "isFirstLogin";
        String PARAM_PERMISSION = "permission";
        String PARAM_IS_BLOCKED = "isBlocked";
        String PARAM_STATUS_PRIVACY = "statusPrivacy";
        String PARAM_PRIVACY = "privacy";
        String PARAM_LAST_SEEN_PRIVACY = "lastSeenPrivacy";
        String PARAM_PROFILE_IMAGE_PRIVACY = "profileImagePrivacy";
        String PARAM_PROFILE_PHOTO_UPDATE_DATE = "profilePhotoUpdateDate";
        String PARAM_PROFILE_PHOTO_DOWNLOAD_DATE = "profilePhotoDownloadDate";
        String PARAM_ALLOWED_TRANSMISSION_TYPES = "alllowTransmissionTypes";
        String PARAM_SOCIAL_PROFILE_TYPE = "socialType";
        String PARAM_USER_SOCIAL_PROFILES = "socialProfiles";
        String PARAM_ADDRESS_BOOK_PHONE = "addressBookPhone";

    }


    /**
     * The event names and payload keys in long form. SNChatIO repeats many of these field names
     * with short values, so switching the interface switches the key set.
     */
    public interface ChatIO {

        /**
         * Its name differs from the next field's only by one letter's case, yet it holds a
         * different event name. A slip in case picks the other event.
         */
        String EVENt_GET_CHAT_MESSAGES_V5 = "getChatMessagesV5";
        String EVENT_GET_CHAT_MESSAGES_V5 = "gcm";
        String EVENT_GCMV2 = "gcmV2";
        String EVENT_NEW_ACTIVITY = "newActivity";
        String EVENT_REGISTER_APP_TOKEN = "registerAppToken";
        String EVENT_UPDATE_UNREAD_COUNT = "updateUnreadCount";
        String EVENT_NEW_INTEGRATION_ADDED = "integrationAdded";
        String EVENT_INTEGRATION_DELETED = "integrationDeleted";
        String EVENT_OWNER_SHIP_TRANSFER = "ownershipTransfer";
        String EVENT_UPDATE_UNREAD_COUNT_V2 = "uuc";
        String EVENT_TERMINATE_SESSION = "terminateSession";
        String EVENT_CREATE_GROUP = "createGroupV2";
        String EVENT_SYNC_MOBILE_V5 = "syncMobileV5";
        String EVENT_SYNC_MOBILE_V6 = "syncMobileV6";
        String EVENT_SYNC_MOBILE_V7 = "syncMobileV7";
        /**
         * A different key from ChatTransmission.PARAM_CHAT_TANSMISSION_MEDIUM_TYPE, so the two are
         * not interchangeable.
         */
        String SOURCE_TRANSMISSION_MEDIUM_TYPE = "sourceTransmissionMediumType";
        String PARAM_IS_PUBLIC = "isPublic";
        String PARAM_IS_DELETE = "isDelete";
        String PARAM_CREATED_ON = "createdOn";
        String PARAM_DELETED_GROUPS = "deletedGroups";
        String PARAM_GROUP = "group";
        String PARAM_MEMBER_ADDED = "memberAdded";
        String PARAM_MEMBER_DELETED = "memberDeleted";
        String PARAM_MENTIONS = "mentions";
        String EMIT_USERS = "emitUsers";
        String EMIT_DATA = "emitData";
        String MAP_APP_MESSAGE_KEY = "mapAppMessageKey";
        String EMIT_ACTIVITY = "emitActivity";
        String MESSAGE = "message";
        String MESSAGE_ID = "messageID";
        String UPDATED_BY = "updatedBy";
        String ACTION_TYPE_ID = "actionTypeID";
        String CLICK_EVENTS = "clickEvents";
        String COMMAND_BADGE_COUNT = "bCnt";
        String COMMAND_NAME = "cNm";
        String GROUP_ID = "groupId";
        String INTEGRATION_ID = "intID";


        String EVENT_GET_GROUP_ACTIVITY_MESSAGES = "getGroupActivityMessages";
        String EVENT_RESET_GROUP_UNREAD_COUNT = "resetGroupUnreadCount";
        String EVENT_ADD_GROUP_MEMBERS = "addMembersToGroupV2";
        String EVENT_REMOVE_GROUP_MEMBERS = "removeMembersFromGroupV2";
        String EVENT_REMOVE_GROUP = "removeGroupV2";
        String EVENT_ADD_BULK_PROFILE_FIELDS = "addedBulkProfileFields";
        String EVENT_SET_TYPING = "setTypingStatusV2";
        String EVENT_VIEW_TYPING = "typingStatusUpdate";
        String ADDED_RECENT_ACTION = "addedRecentAction";
        String EVENT_SAVE_SEARCH_KEY_ADDED = "syncSearchKeyAdded";
        String EVENT_RESIGN_FROM_GROUP = "resignFromGroupV2";
        String EVENT_GROUP_DELETED = "groupDeleted";
        String EVENT_GROUP_USER_REMOVED = "groupUserRemoved";
        String EVENT_GROUP_USER_ADDED = "groupUserAdded";
        String EVENT_GROUP_UPDATED = "groupUpdated";
        String EVENT_TRANSFER_OWNER_SHIP = "transferOwnerShipV2";
        String EVENT_USER_TAGS_ADDED = "userTagsAdded";
        String EVENT_CREATE_GROUP_V3 = "createGroupV3";
        String EVENT_UPDATE_GROUP_V3 = "updateGroupV3";
        String EVENT_UPDATE_GROUP = "updateGroupV2";

        String EVENT_MESSAGE_NOTE_UPDATE = "messageNoteUpdate";
        String EVENT_ORG_TAG_ADDED = "tagAdded";
        String EVENT_MESSAGE_POST_LIKES_ADDED = "messagePostLikesAdded";
        String EVENT_MESSAGE_POST_COMMENTS_ADDED = "messagePostCommentsAdded";
        String EVENT_GET_GROUP_INFO = "getGroupDetailsV2";

        String EVENT_GET_MESSAGES = "getChatMessagesV2";
        String EVENT_GET_USER_GROUPS = "getUserGroupsV2";
        String EVENT_GET_GROUP_UPDATES = "getGroupUpdatesV2";
        String EVENT_CHAT_MESSAGE = "sendNewChatMessage";
        String EVENT_CHAT_MESSAGE_V2 = "sendNewChatMessageV2";
        String EVENT_GET_NEW_CHAT_MESSAGES = "newChatMessages";
        String EVENT_MESSAGE_STATUS_UPDATE = "messageStatusUpdate";
        String EVENT_MESSAGE_STATUS_UPDATE_V2 = "messageStatusUpdateV2";
        String EVENT_MESSAGE_STATUS_UPDATE_V4 = "messageStatusUpdateV4";

        String EVENT_MESSAGE_DELIVERED = "messageDelivered";
        String EVENT_MESSAGE_READ = "messageRead";

        String EVENT_UPDATE_CHAT_MESSAGES = "updateChatMessagesV2";

        String EVENT_GET_CONTENT_TYPE_MESSAGES_V2 = "getOrganizationContentTypeMessagesV2";
        String EVENT_GROUP_INVITED = "groupInvited";
        String EVENT_GROUP_CREATED = "groupCreated";
        String MESSAGE_COUNT = "messageCount";
        String PARAM_IS_ADMIN = "isAdmin";
        String PARAM_DATE_JOINED = "dateJoined";
        String PARAM_IMAGE_UPDATE_DATE = "imageUpdateDate";
        String PARAM_GROUP_PROFILE_THUMB = "groupProfileThumb";
        String PARAM_GROUP_PROFILE_IMAGE = "groupProfileImage";
        String PARAM_GROUP_NAME = "groupName";
        String PARAM_GROUP_MEMBERS = "groupMembers";

        String PARAM_GROUP_ID = "groupID";
        String PARAM_SERVER_EVENT = "serverEvent";
        String PARAM_ACTIVITY =  "activity";


        String PARAM_UID = "uID";
        String PARAM_SINCE_DATE = "sinceDate";
        /**
         * Ends with a space so a sender name can be appended directly, giving "Message from
         * <sender>".
         */
        String NEW_INCOMING_MESSAGE_TICKER = "Message from ";
        /**
         * Has spaces on both sides, so joining sender and text gives "<sender> : <text>".
         */
        String NOTIFICATION_MESSAGE_SAPERATOR = " : ";

        String VIA_EMAIL = "viaEmail";
        String PARAM_ACTIVITY_META_DATA = "activityMetaData";
        String LOCAL_URL_PATH = "localUrlPath";
        String DATE_SINCE = "dateSince";
        String TYPING_STATUS = "typingStatus";

        String PARAM_AFFECTED_USER_NAME = "affectedUserName";
        String PARAM_USER_NAME = "userName";
        String PARAM_USER_PHONE = "userPhone";
        String PARAM_AFFECTED_USER_ID = "affectedUserID";
        /**
         * The same key as ContactIO.PARAM_USER_ID, but not the same as AuthIO.PARAM_USER_ID
         * ("userID").
         */
        String PARAM_USER_ID = "userId";
        String PARAM_NEW_ADMIN_USER_ID = "newAdminUserID";
        String PARAM_ADMIN_USER_ID = "adminUserID";
        String PARAM_USER_ADDED = "userAdded";
        String PARAM_USER_REMOVED = "userRemoved";
        String LIMIT = "limit";
        String PARAM_DATE_CREATED = "dateCreated";
        String MESSAGE_TIME = "createdAt";
        String READ_DATE = "readDate";
        String INTEGRATION_APP_VERSION = "appVer";
        String DELIVERED_DATE = "deliveredDate";
        String IS_TASK = "isTask";
        String TYPE = "contentType";
        String TARGET_USER_ID = "targetID";
        String TARGET_PHONE_ID = "targetPhone";
        String TARGET = "target";
        String SENDER_NAME = "senderName";
        String SENDER_PHONE = "senderPhone";
        String SENDER_USER_ID = "senderUserID";
        String SENDER = "sender";
        String MESSAGES = "messages";
        String ORGANIZATION_ID = "organizationID";
        String CHAT_TYPE = "targetType";
        String IS_DELETED = "isDeleted";
        String MESSAGE_TEXT = "messageText";
        String URL = "url";
        String CLIENT_MESSAGE_ID = "clientMessageID";
        String PARAM_MESSAGE_CONTENT = "messageContent";
        String READ = "read";
        String DELIVERED = "delivered";
        String DELIVERY_DATE = "deliveryDate";
        String SERVER_RECEIVED_DATE = "serverReceivedDate";
        /**
         * CREATED_ON and CREATED_DATE both hold "createdDate", whereas PARAM_CREATED_ON above
         * holds "createdOn".
         */
        String CREATED_ON = "createdDate";
        String CREATED_DATE = "createdDate";
        String MESSAGE_IS_MEDIA = "isMedia";
        String MESSAGE_MEDIA_ID = "mediaID";
        String MEDIA_META_DATA = "mediaMetaData";
        String PARAM_DOWNLOAD_MEDIA_TYPE = "downloadmediatype";
        String PARAM_KEY = "key";
        String MESSAGE_SCORE = "messageScore";
        String UPDATE_DATE = "updatedOn";
        String PARAM_ACTIVITY_TYPE = "activityType";
    }

    /* Short key names used in compact message payloads */
    public interface SNChatIO {
        /**
         * Field names mirror ChatIO for the keys listed here. Two pairs collide: MEDIA_ID and
         * MESSAGE_ID are both "mID", and UPDATED_ON and UPDATE_DATE are both "uOn". One JSON
         * object can hold only one value under each colliding key.
         */
        String ACTION_TYPE_ID = "aTID";
        String ADDED_RECENT_ACTION = "aRAct";
        String AUTH_TOKEN = "tk";
        String CAPTION = "caption";
        String CHAT_TYPE = "tT";
        String CREATED_DATE = "cD";
        String CREATED_ON = "cOn";
        String DELIVERED_DATE = "dedDt";
        String DELIVERY_DATE = "dDt";
        String EMIT_USERS = "eU";
        String FILENAME = "fNm";
        String INTEGRATION_ID = "iID";
        /**
         * A separate key in the payload key set, held here alongside the short keys.
         */
        String IS_SHORT_NAME = "isSN";
        String LABEL = "lbl";
        String MAP_APP_MESSAGE_KEY = "mAMKey";
        String MEDIA_ID = "mID";
        String MEDIA_META_DATA = "mMD";
        String MEDIA_TYPE = "mType";
        String MESSAGE_ID = "mID";
        String MESSAGE_IS_MEDIA = "iM";
        String MESSAGE_SCORE = "mScore";
        String MESSAGE_TEXT = "m";
        String MOBILE_ICON = "mobIc";
        String NAME = "name";
        String NATIVE_APP_FUNCTION = "nAFun";
        String ORGANIZATION_ID = "oID";
        String PARAM_SERVER_EVENT = "sEv";
        String READ_DATE = "rDt";
        String REDIRECT_APP_FUNCTION = "rAFun";
        String SENDER_NAME = "sNm";
        String SENDER_USER_ID = "sUID";
        String SERVER_RECEIVED_DATE = "srDt";
        String SIZE = "size";
        String SOURCE_TRANSMISSION_MEDIUM_TYPE = "sTMT";
        String TARGET_USER_ID = "tID";
        String THUMB = "thumb";
        String TYPE = "cT";
        String UPDATED_BY = "uBy";
        String UPDATED_ON = "uOn";
        String UPDATE_DATE = "uOn";
        String UPLOAD_DATE = "uDt";
    }


    /**
     * EVENT_CONTACT_UPDATE here is "contactUpdate", while ChatContact's field of the same name is
     * "user:contactUpdate". The interface used decides which event is sent.
     */
    public interface SettingsIO {
        String EVENT_CONTACT_UPDATE = "contactUpdate";
        String EVENT_UPDATE_PROFILE = "updateProfileV2";

        String EVENT_UPDATE_USERS_LAST_SEEN_V3 = "updateUserLastSeenV3";

        String EVENT_GET_USERS_LAST_SEEN_V2 = "getUsersLastSeenV2";
        String EVENT_ADD_USER_TAG_BULK_V3 = "addUserTagBulkV3";

        String EVENT_SET_PRIVACY = "settings:set_privacy";
        String EVENT_UPDATE_NOTIFICATION = "updateNotifications";

        String PARAM_IS_PROFILE_IMAGE_SHOW = "isProfileImageShow";
        String PARAM_STATUS = "status";
        String PARAM_IS_LAST_SEEN_SHOW = "isLastSeenShow";
        String PARAM_IS_STATUS_SHOW = "isStatusShow";
        String PARAM_PHOTO_THUMB = "profileThumb";
        String EVENT_GET_USER_INTEGRATIONS_PROJECTS = "getUserIntegrationProjects";
        String EVENT_USER_ROLE_CHANGED = "userRoleChanged";
        String EVENT_RESET_INTEGRATION_CMD_BADGE = "resetIntegrationCommandBadge";
        String EVENT_SYNC_USER_INTEGRATIONS = "syncUserIntegrations";
        String EVENT_SYNC_USER_ROLE_SETTING = "syncUserRoleSetting";
        String EVENT_SYNC_USER_INTEGRATIONS_COMMANDS = "syncUserIntegrationCommands";
        /**
         * One of the two events in this group that uses a "user:" style prefix; most use bare
         * names.
         */
        String EVENT_CONNECTION_STATUS_UPDATE = "user:ConnectionStatusUpdate";
        String EVENT_USER_DELETED = "userDeleted";



    }

    /**
     * This group mixes "user:"-prefixed events with the bare "syncPeopleV2". PARAM_SINCE_DATE has
     * the same value as ChatIO.PARAM_SINCE_DATE.
     */
    public interface ChatContact {

        String EVENT_GET_CONTACT_DETAILS = "user:get_user_details";
        String EVENT_ADD_NEW_CONTACT = "user:add_contact";
        String EVENT_GET_CONTACT_LIST = "syncPeopleV2";
        String PARAM_ID = "_id";
        String PARAM_NAME = "name";
        String PARAM_LAST_SEEN = "lastSeen";
        String EVENT_CONTACT_UPDATE = "user:contactUpdate";
        String EVENT_SEND_CONTACT_LIST = "user:send_contact_list";
        String PARAM_CONTACT_NAME = "contactName";
        String PARAM_USERS = "users";
        String EVENT_BLOCK_USER = "user:block_user";
        String EVENT_UNBLOCK_USER = "user:unblock_user";
        /**
         * The deleted-contacts key is "deletedObjects", not a contact-specific name.
         */
        String PARAM_DELETED_CONTACTS = "deletedObjects";
        String PARAM_CONTACT = "contact";
        String PARAM_CONTACTS = "contacts";
        String PARAM_DELETE_USER_ID = "deleteUserID";
        String PARAM_SINCE_DATE = "sinceDate";

        String PARAM_LAST_SEEN_PRIVACY = "lastSeenPrivacy";
    }


    /**
     * A fixed English string rather than a string resource, so it is not translated.
     */
    public interface ErrorMessage {
        String TIMEOUT_MESSAGE = "Request timeout";
    }

    /**
     * These keys go with EVENT_SEND_MESSAGE_BY_OTHER_TRANSMISSION. PARAM_MESSAGE_IDS is plural,
     * which suggests a list, while PARAM_CHAT_MESSAGE_ID names a single id.
     */
    public interface ChatTransmission {

        String EVENT_SEND_MESSAGE_BY_OTHER_TRANSMISSION = "sendMessageByOtherTransmission";
        String PARAM_CHAT_MESSAGE_ID = "chatMessageID";
        String PARAM_TRANSMISSION_ACTIVITY = "transmissionActivity";
        String PARAM_MESSAGE_IDS = "messageIDs";
        String PARAM_ACTIVITY_DATA = "activityData";
        String PARAM_TRANSMISSION_DATE = "transmissionDate";
        String PARAM_TRANSMISSION_ACTIVITY_ID = "transmissionActivityID";
        String PARAM_CHAT_TANSMISSION_MEDIUM_TYPE = "transmissionMediumType";

    }

    /**
     * Three medium codes, 0 to 2, with 0 for secure chat.
     */
    public interface ChatTransmissionType {
        int TYPE_SECURE_CHAT = 0;
        int TYPE_EMAIL = 1;
        int TYPE_PHONE = 2;

    }

    /**
     * The search event takes its text under PARAMS_SEARCH_TEXT.
     */
    public interface GlobalSearchParams {
        String EVENT_GLOBAL_SEARCH = "search";
        String PARAMS_SEARCH_TEXT = "searchText";
    }

    /**
     * Query prefixes end in a colon, so the value follows with no space, as in "in:" followed
     * directly by the value.
     */
    public interface OperatorType {
        String FROM_OPR = "from:";
        String HAS_OPR = "has:";
        String IN_OPR = "in:";
        String TO_OPR = "to:";
    }


    /**
     * The message update event sits beside three action codes, 1 to 2 to 3, for reaction, comment
     * and tag. No code 0 is defined.
     */
    public interface ActionType {
        String EVENT_MESSAGE_UPDATE_V2 = "messageUpdateV2";
        int ACTION_TYPE_REACTION = 1;
        int ACTION_TYPE_COMMENT = 2;
        int ACTION_TYPE_TAG = 3;
    }


    /**
     * Organization sync and branding event names.
     */
    public interface OrganizationParams {
        String EVENT_GET_ALL_ORG = "syncOrganizationV2";
        String EVENT_GET_USER_BRANDING = "getUserBranding";
    }

    /**
     * The event name for updating the push identifier. Codes from PUSH_SERVICE_TYPE identify the
     * push service.
     */
    public interface PushParams {
        String EVENT_UPDATE_PUSH_IDENTIFIER = "updatePushIdentifierV2";
    }


    /**
     * Each host prefers the value from the app config when it is non-empty, and otherwise falls
     * back to a fixed host. TextUtils.isEmpty treats null and "" the same, so either gives the
     * fallback. The fields are evaluated once, when the class loads. Other URLs copy them at that
     * point, so reassigning a field later does not change WebPageUrls, REST_URLS or
     * IntegrationCommandURL.
     */
    public static class SocketFactory {
        /**
         * getAppConfig() is called twice per field, once for the check and once for the value, so
         * the config must give the same answer both times.
         */
        public static String SOCKET_TO_HOST_NEW = TextUtils.isEmpty(AppConfigManager.getAppConfig().getSocketSerURL()) ?
                "https://socket.vendor.example" : AppConfigManager.getAppConfig().getSocketSerURL();
        public static String BASE_FILE_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getFileSerURL()) ?
                "https://files.vendor.example" : AppConfigManager.getAppConfig().getFileSerURL();
        public static String BASE_APPS_FILE_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getAppFileSerURL()) ?
                "https://appfiles.vendor.example" : AppConfigManager.getAppConfig().getAppFileSerURL();
        public static String INTEGRATION_COMMAND_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getIntegrationSerURL()) ?
                "https://integration.vendor.example" : AppConfigManager.getAppConfig().getIntegrationSerURL();
       /**
        * The fallback host here follows the same empty-check rule as the fields above.
        */
       public static String ELASTIC_SEARCH_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getElasticSearchUrl()) ?
               "https://login.vendor.example" : AppConfigManager.getAppConfig().getElasticSearchUrl();

    }

    /**
     * Reading any URL here loads SocketFactory, because these fields are not compile-time
     * constants. Each URL is paired with a page title.
     */
    public interface WebPageUrls {
        String BILLING_WEB_URL = SocketFactory.SOCKET_TO_HOST_NEW + "/billing";
        String BILLING_PAGE_TITLE = "Billing Information";
        String INVITATION_WEB_URL = SocketFactory.SOCKET_TO_HOST_NEW + "/invitations";
        String INVITATION_PAGE_TITLE = "Invitation";
        String ORGANIZATION_WEB_URL = SocketFactory.SOCKET_TO_HOST_NEW + "/organizationsettings";
        String ORGANIZATION_SETTING_PAGE_TITLE = "Organizations Settings";
    }

    /**
     * The REST base takes the configured value when it is non-empty. Otherwise it reads the JVM
     * system property "synomex.outside.url", and only if that is unset does it use the fixed
     * default.
     */
    public static class REST_URLS {
        public static String BASE_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getRestSerURL()) ?
                System.getProperty("synomex.outside.url", "https://api.vendor.example") : AppConfigManager.getAppConfig().getRestSerURL();
        /**
         * Both media bases copy the file-server host as it stood when REST_URLS loaded.
         */
        public static String MEDIA_BASE_URL = SocketFactory. BASE_FILE_DOMAIN_URL;
        public static String MEDIA_THUMB_BASE_URL = SocketFactory. BASE_FILE_DOMAIN_URL;
        /**
         * The endpoint names are relative and have no leading slash, so whoever joins them to a
         * base has to supply the separator.
         */
        public static String UPLOAD_PHOTO = "updatePhotoV2";
        public static String UPLOAD_CHAT_MEDIA = "upload";
        public static String DOWNLOAD_CHAT_MEDIA = "download";
        public static String UPLOAD_ROOFING_MEDIA = "uploadFile";
        public static String UPLOAD_GOOGLE_DRIVE = "googleupload";
        public static String UPLOAD_ONE_DRIVE = "onedriveupload";
        public static String UPLOAD_DROP_BOX = "dropboxupload";
    }

    /**
     * Each URL prefers the config value and falls back to a string resource when the config value
     * is null or empty.
     */
    public static class TermOrPrivacy_URLS {
        public static String PRIVACY_POLICY_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getPrivacyPolicyURL()) ?
                Utility.getResString(R.string.private_policy_url) : AppConfigManager.getAppConfig().getPrivacyPolicyURL();
        public static String TERMS_OF_SERVICES_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getTermsOfServiceURL()) ?
                Utility.getResString(R.string.terms_url) : AppConfigManager.getAppConfig().getTermsOfServiceURL();
    }

    /**
     * Read through App.getInstance() during AppConstant's static setup, so the app instance must
     * exist before the class is first loaded.
     */
    public static final String STATUS_NEVER_LOGGED_IN = App.getInstance().getApplicationContext().getResources().getString(R.string.never_logged_in);

    /**
     * Seven codes, 0 to 6, with 0 meaning no activity.
     */
    public interface ActivityType {
        int ACTIVITY_TYPE_NONE = 0;
        int ACTIVITY_TYPE_GROUP_CREATED = 1;
        int ACTIVITY_TYPE_GROUP_PHOTO_CHANGED = 2;
        int ACTIVITY_TYPE_GROUP_NAME_CHANGED = 3;
        int ACTIVITY_TYPE_GROUP_MEMBER_ADDED = 4;
        int ACTIVITY_TYPE_GROUP_MEMBER_REMOVED = 5;
        int ACTIVITY_TYPE_ADMIN_CHANDED = 6;
    }

    /**
     * Codes run 0 to 9 and then 11, so 10 is unused. The text labels below cover nine types and
     * have none for activity or map app.
     */
    public interface MessageType {
        int TYPE_MESSAGE = 0;
        int TYPE_IMAGE = 1;
        int TYPE_VIDEO = 2;
        int TYPE_LOCATION = 3;
        int TYPE_CONTACT = 4;
        int TYPE_AUDIO = 5;
        int TYPE_ACTIVTY = 6;
        int TYPE_FILE = 7;

        int TYPE_POST = 8;
        int TYPE_NOTE = 9;
        int TYPE_MAP_APP = 11;

        /**
         * These English labels are fixed strings, not resources.
         */
        String TYPE_MESSAGE_TEXT = "Text";
        String TYPE_AUDIO_TEXT = "Audio";
        String TYPE_VIDEO_TEXT = "Video";
        String TYPE_LOCATION_TEXT = "Location";
        String TYPE_CONTACT_TEXT = "Contact";
        String TYPE_IMAGE_TEXT = "Image";
        String TYPE_FILE_TEXT = "File";
        String TYPE_POST_TEXT = "Post";
        String TYPE_NOTE_TEXT = "Note";
    }

    public interface OtpMethod {
        String PHONE = "phone";
        String SMS = "sms";
    }

    /**
     * Read is 1 and unread is 0, so a read flag can be stored as 0 or 1.
     */
    public interface Chats {
        int READ_MESSAGE = 1;
        int UNREAD_MESSAGE = 0;
    }

    /**
     * EVENT_TERMINATE_SESSION has the same value as ChatIO.EVENT_TERMINATE_SESSION, so both
     * constants send the same event.
     */
    public interface Session {
        String EVENT_GET_USER_ACTIVE_SESSIONS = "getUserActiveSessions";
        String EVENT_TERMINATE_SESSION = "terminateSession";
        String EVENT_TERMINATE_ALL_SESSIONS = "terminateAllSessions";
        String EVENT_ADD_SESSION = "addSession";

    }

    /**
     * Invited is 0 and normal is 1.
     */
    public interface OrgStatus {
        int NORMAL = 1;
        int INVITED = 0;
    }


    public interface InvitationParams {

        String EVENT_ACCEPT_INVITATION = "";
        String EVENT_SYNC_INVITATIONS = "";
    }

    /**
     * Built from SocketFactory.INTEGRATION_COMMAND_DOMAIN_URL when this interface is first read,
     * so a later change to that field is not picked up.
     */
    public interface IntegrationCommandURL {

        String INTEGRATION_COMMAND_V2_URL = SocketFactory.INTEGRATION_COMMAND_DOMAIN_URL + "/IntegrationCommandV2";
    }

    /**
     * Auth and account event names. The value sent is what counts: EVENT_RESET_DEFAULT_PASSWORD
     * sends "getDefaultPasswordStatus".
     */
    public interface AuthorizationParams {
        String EVENT_GET_FILE_MOBILE_DETALS = "getFileMobileDetails";
        String EVENT_GET_MESSAGE_APP_KEY = "getMessageAppKey";
        String EVENT_SYNC_OS = "syncOS";
        String EVENT_RESET_DEFAULT_PASSWORD = "getDefaultPasswordStatus";
        /**
         * The same event string as SettingsIO.EVENT_UPDATE_PROFILE.
         */
        String EVENT_UPDATE_PROFILE_V2 = "updateProfileV2";
        String EVENT_RESEND_INVIATION = "resendInvitation";

        String EVENT_AUTHENTICATION_TYPE = "getAuthenticationMethod";

        String EVENT_LOGIN = "loginV2";
        String EVENT_GET_AUTH_TOKEN_SECRET_KEY_V2 = "getAuthTokenSecretKeyV2";
        String EVENT_LOGOUT = "logout";
        String EVENT_REFRESH_TOKEN_V2 = "refreshTokenV2";
        String EVENT_GET_USER_ORGANIZATIONS = "getUserOrganizations";
        String EVENT_GET_TAGS = "getTags";
        String EVENT_GET_SEARCH_KEYS = "getSearchKeys";
        String EVENT_RESET_PASSWORD = "resetPassword";

        String EVENT_GET_USER_NOTIFICATIONS_V2 = "getUserNotificationsV2";
        String EVENT_CHANGE_PASSWORD = "updatePassword";
        String EVENT_SET_APPS_TOKEN = "setAppsToken";
        String EVENT_SAVE_SEARCH_KEY = "saveSearchKeys";
        String EVENT_SAVE_CLICK_ANALYSIS = "SaveClickAnalysis";

    }

    /**
     * The public static final modifiers are implicit for interface fields. This single value is
     * the "password" authentication type.
     */
    public static interface AuthenticationType {
        public static final String PASSWORD = "password";
    }

    /**
     * Input field kinds, coded 1 to 3.
     */
    public interface FieldType {
        int TEXTBOX = 1;
        int DATE_PICKER = 2;
        int MAP = 3;
    }

    /**
     * User kinds, coded 1 to 3. No 0 is defined.
     */
    public interface UserType {
        int NORMAL = 1;
        int JARVIS = 2;
        int SUPPORT = 3;
    }

    /**
     * Onboarding status and first-login update event names.
     */
    public interface Onboarding {
        String EVENT_GET_ON_BOARDING_STATUS = "getOnboardingStatus";
        String EVENT_UPDATE_USER_FIRST_LOGIN_DATA = "updateUserFirstLoginData";
    }

    public interface Favourite {
        String EVENT_FAVOURITE_ADD = "contactsFavoritesAdded";
    }

    public interface Feedback {
        String EVENT_FEEDBACK = "sendUserFeedback";
    }


    /**
     * Push service codes. ANDROID is 2, the same number as AppConstant.DEVICE_TYPE.
     */
    public interface PUSH_SERVICE_TYPE {
        int APNS = 1;
        int ANDROID = 2;
    }

    /**
     * Eight sync codes, 1 to 8.
     */
    public interface PUSH_EVENT_TYPE {
        int SYNC_ORG = 1;
        int SYNC_ITEM_TYPES = 2;
        int SYNC_ITEM_TAGS = 3;
        int SYNC_GROUP = 4;
        int SYNC_MSG = 5;
        int SYNC_ITEMS = 6;
        int SYNC_CONFIG = 7;
        int SYNC_MAIL = 8;


    }

    /**
     * Push message kinds, 1 or 2.
     */
    public interface PUSH_MSG_TYPE {
        int CONTENT_CHANGE = 1;
        int OTHER = 2;
    }

    /**
     * Extension codes run 11 to 17. TXT shares 11 with MessageType.TYPE_MAP_APP, so a bare 11 does
     * not say which set it came from.
     */
    public interface FileExtensionType {
        int TXT = 11;
        int DOC = 12;
        int CSV = 13;
        int PDF = 14;
        int PPT = 15;
        int EXCEL = 16;
        int OTHER = 17;

    }

    /**
     * Log event name and log codes. The severities are 1 to 3; the event codes 9, 18, 21, 22 and
     * 23 sit apart from them.
     */
    public interface KinsisLogType {
        String PUT_LOG_EVENT = "putLogs";
        int ERROR = 1;
        int INFORMATION = 2;
        int WARNING = 3;
        int LOG_NEW_MESSAGE = 18;
        int LOG_MESSAGE = 9;
        int USER_LOGOUT = 21;
        int MANUAL_LOGOUT = 22;
        int LOG_UPLOAD_FILE_FAILED = 23;

        /**
         * LOG_LOAD_MORE uses 2001, far outside the range of the other log codes.
         */
        int LOG_LOAD_MORE = 2001;

    }


}
