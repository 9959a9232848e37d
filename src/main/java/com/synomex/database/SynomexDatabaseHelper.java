/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper. The
 * nested interfaces hold only SQL text: table, index and view definitions at the current schema,
 * plus ALTER and DROP statements grouped by schema version. onCreate builds the full current
 * schema for a new install. onUpgrade runs, in ascending order, each step whose threshold is above
 * the stored version, so one call can lift a database from any older version. Most steps go
 * through execQuery, which logs and swallows failures so the rest of the migration still runs; a
 * few call execSQL directly and let errors escape.
 */
package com.synomex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synomex.pref.SynomexPref;
import com.synomex.utils.Utility;

public class SynomexDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used only by the integration command rebuild helper, which resets the stored integration
     * sync date through it.
     */
    private SynomexPref pref;

    public final String TAG = SynomexDatabaseHelper.class.getSimpleName();

    /**
     * This name is the database file inside the app's private database directory. Changing it
     * makes the helper open a different, empty file, which then goes through onCreate instead of
     * onUpgrade.
     */
    public static final String DATABASE_NAME = "gwcc.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A new file gets onCreate
     * and never onUpgrade, so onCreate alone must produce the full version 36 schema. An older
     * file gets onUpgrade with its stored number as oldVersion. Raising this value means adding a
     * matching oldVersion branch, or existing installs never receive the change.
     */
    public static final int DATABASE_VERSION = 36;

    /**
     * No database is opened here. SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade,
     * only on the first getWritableDatabase or getReadableDatabase call. The null factory selects
     * the default cursor.
     */
    public SynomexDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        pref = new SynomexPref(context);
    }

    /**
     * SQLiteOpenHelper calls onConfigure on every open, before onCreate or onUpgrade. Foreign key
     * enforcement is per connection in SQLite, so it must be set here each time. Without it, none
     * of the ON DELETE CASCADE clauses below would remove child rows.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Every statement here uses IF EXISTS, so dropping a table that is absent is not an error.
     * onUpgrade uses the Integration entry.
     */
    interface DropTable {

        String USER_FIELD_TAG_TABLE = "Drop table IF EXISTS UserFieldTag";
        String USER_CONFIG_TABLE = "Drop table IF EXISTS UserConfig";
        String ORG_FIELD_TAG_TABLE = "Drop table IF EXISTS OrgFieldTag";
        String USER_TABLE = "Drop table IF EXISTS User";
        String MESSAGE_FILE_TABLE = "Drop table IF EXISTS ChatMessageFile";
        String MESSAGE_TEXT_TABLE = "Drop table IF EXISTS ChatMessageText";
        String MESSAGE_TABLE = "Drop table IF EXISTS ChatMessage";
        String RECENT_MESSAGE_TABLE = "Drop table IF EXISTS RecentChatMessage";
        String ORGNAZATION_TABLE = "Drop table IF EXISTS Organization";

        String GROUP_MEMBER_TABLE = "Drop table IF EXISTS GroupMember";
        String GROUP_TABLE = "Drop table IF EXISTS Groups";
        String GROUP_ACTIVIY_TABLE = "Drop table IF EXISTS GroupActivity";
        String INTEGRATION = "Drop table IF EXISTS Integration";
        String INTEGRATION_COMMAND = "Drop table IF EXISTS IntegrationCommand";
        String INTEGRATION_COMMAND_PARAM = "Drop table IF EXISTS IntegrationCommandParameter";
        String SEARCH_HISTORY_TABLE = "Drop table IF EXISTS SearchHistory";
        String SEARCH_TOOLBAR_MENU_TABLE = "Drop table IF EXISTS ToolbarMenu";
        String NOTIFICATION_SETTINGS_TABLE = "Drop table IF EXISTS NotificationSettings";
        String APP_OFFLINE_DATA_TABLE = "Drop table IF EXISTS AppOfflineData";
        String APP_MEDIA_DETAILS_TABLE = "Drop table IF EXISTS AppMediaDetails";
        String APP_CONFIGS_TABLE = "Drop table IF EXISTS AppConfigs";
    }

    /**
     * All table statements use CREATE TABLE IF NOT EXISTS and describe the current schema, columns
     * from later ALTER steps included. Running one during an upgrade on a database that already
     * has the table changes nothing. Running it on a database that lacks the table creates it
     * complete, so the later ALTER steps for that table then hit existing columns and fail inside
     * execQuery.
     */
    interface CreateQuery{
        /**
         * Also run at the start of onCreate. onConfigure already enables the same setting through
         * the platform API.
         */
        String ENABLE_FOREIGN_KEY_SUPPORT = "PRAGMA foreign_keys = ON;";
        String AUTO_INDEX_TURN_OFF = "PRAGMA automatic_index = off;";

        /**
         * phoneNumber, userId and personId are each UNIQUE. Inserting a second row with the same
         * non-null value fails unless the caller picks a conflict algorithm. SQLite lets several
         * rows hold NULL in a UNIQUE column. Flag columns are a mix of TEXT and INTEGER types, so
         * callers must read each one with its own type.
         */
        String USER_TABLE = "CREATE TABLE IF NOT EXISTS User ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "AddressbookRecordId INTEGER, privacyId INTEGER, phoneNumber TEXT UNIQUE, userId TEXT UNIQUE, personId TEXT UNIQUE, orgID TEXT , contactCreatedDate TEXT, " +
                "name TEXT, adressBookContactName TEXT, contactName TEXT, status TEXT, photoUri TEXT," +
                " deletedDate INTEGER DEFAULT 0, addressbookLocalSyncDate TEXT DEFAULT 000000, lastSeen TEXT, profilePhotoUpdatedDate TEXT DEFAULT 000000, profilePhotoDownloadDate TEXT DEFAULT 000000, addressBookRecordType TEXT, "
                + "addressbookNumber TEXT, updatedOn TEXT, emailAddress TEXT, allowedTransmissionMediums TEXT, isActive TEXT DEFAULT false, " +
                "isLocked TEXT DEFAULT false, isBlocked TEXT DEFAULT false, isOnline TEXT DEFAULT false, isHidden TEXT DEFAULT false, roleId INTEGER, " +
                "profileKey TEXT, profileThumbURL TEXT ,isFavorite INTEGER DEFAULT 0, " +
                "userType INTEGER DEFAULT 1, lSPrivacy INTEGER DEFAULT 1  ) ";

        /**
         * Holds the signed-in account's profile and settings. The columns from versions 16, 20,
         * 28, 33 and 35 are already part of this definition, so a fresh install has them without
         * any ALTER step.
         */
        String AUTHENTICATE_USER = "CREATE TABLE IF NOT EXISTS AuthenticateUser ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, addressBookID INTEGER,"
                + " privacyId INTEGER, phone TEXT, userID TEXT, name TEXT, isActive TEXT, status TEXT, email_Id TEXT," +
                " webURL TEXT, countryCode TEXT, profilePhotoUpdateDate TEXT DEFAULT 000000, profilePhotoDownloadDate TEXT DEFAULT 000000, syncDate TEXT," +
                " diactivationDate TEXT, lastSeen TEXT, personID TEXT, otpRequestDate TEXT, otpMethod TEXT," +
                " otp TEXT, isTermsAndConditionAccepted TEXT, otpValidationDate TEXT, authenticationDate TEXT," +
                " loadContactsDate TEXT, syncContactsDate TEXT, lastSyncMessageDate TEXT DEFAULT 000000, " +
                "profileVarificationDate TEXT DEFAULT -1, profilePhotoPath TEXT, permission TEXT, roleId INTEGER," +
                " profileKey TEXT, updateProfileKey TEXT, lastUpdateProfileDate LONG, updateProfileThumb TEXT, profileThumbURL TEXT, " +
                "themeId INTEGER DEFAULT 0, chatLayoutId INTEGER DEFAULT 1, isNotificationSoundOn INTEGER DEFAULT 1, " +
                "userType INTEGER DEFAULT 1, isFirstLogin INTEGER DEFAULT 0, isEnabledLogs INTEGER DEFAULT 0, canSendLog INTEGER DEFAULT 0, lSPrivacy INTEGER DEFAULT 1, " +
                "chatBgFilename TEXT DEFAULT null " +
                " ) ";

        /**
         * Version 15 of onUpgrade drops and recreates this table from this same text. Any column
         * added here must also be handled for databases already past that drop, through an ALTER
         * step in a later version.
         */
        String INTEGRATION = "CREATE TABLE IF NOT EXISTS Integration"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, authUserId TEXT, integrationId TEXT, integrationName TEXT, " +
                "creationDate LONG, displayOrder INTEGER DEFAULT -1, configUrl TEXT, indexOfIntegration TEXT, " +
                "isOAuth TEXT DEFAULT false, label TEXT, mobileIcon TEXT, sort INTEGER DEFAULT -1, isCustomApp INTEGER DEFAULT 0," +
                "isAppVerChanged INTEGER DEFAULT 0," +
                "appVersion INTEGER DEFAULT 0," +
                "secretKey TEXT, expiredTime INTEGER DEFAULT 000000,lFC INTEGER DEFAULT 0," +
                "tokenKey TEXT, hideMobileHeader INTEGER DEFAULT 0 ) ";

        /**
         * integrationRowId defaults to -1, and the other table does not refer to it with a foreign
         * key. Deleting an Integration row therefore leaves its commands in place.
         */
        String INTEGRATION_COMMAND = "CREATE TABLE IF NOT EXISTS IntegrationCommand"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, integrationRowId INTEGER DEFAULT -1, integrationId TEXT, " +
                "displayName TEXT, command TEXT, fullCommand TEXT, isFavourite INTEGER DEFAULT 0, isDatabaseCall TEXT DEFAULT false, searchField TEXT, " +
                "defaultField TEXT, position INTEGER DEFAULT 0, redirectUrl TEXT, disOrder INTEGER DEFAULT -1, badgeCnt INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, fName TEXT, qMode TEXT  ) ";

        /**
         * commandRowId is likewise a plain column with default -1 and no foreign key to
         * IntegrationCommand. Parameter rows stay when their command is deleted.
         */
        String INTEGRATION_COMMAND_PARAM = "CREATE TABLE IF NOT EXISTS IntegrationCommandParameter"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, commandRowId INTEGER DEFAULT -1 , title TEXT, type INTEGER DEFAULT 0," +
                " paramKey TEXT, placeholder TEXT, required INTEGER DEFAULT 0, isSelect INTEGER DEFAULT 0, options TEXT  ) ";

        /**
         * sender and target are NOT NULL, so an insert that omits either one fails. The columns
         * from the other tables' foreign keys and both views refer to this table's _id. Renaming
         * or dropping _id would break all of them.
         */
        String CHAT_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS ChatMessage ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " orgID TEXT, sender TEXT NOT NULL, target TEXT NOT NULL," +
                " messageId TEXT, clientMessageId TEXT, type INTEGER, " +
                "chatMessageType INTEGER, creationDate TEXT DEFAULT 000000, serverReceivedDate TEXT DEFAULT 000000, " +
                "readDate TEXT DEFAULT 000000, readNotifiedDate INTEGER DEFAULT 000000, " +
                "syncDate TEXT DEFAULT 000000, deliveryDate TEXT DEFAULT 000000, deliveryNotifiedDate INTEGER DEFAULT 000000," +
                " updateDate TEXT DEFAULT 000000, sortDate TEXT DEFAULT 000000, isRead TEXT DEFAULT false, " +
                "isDelivered TEXT DEFAULT false, isMessageDelete TEXT DEFAULT false," +
                " deleteDate INTEGER DEFAULT 0, deleteNotifiedDate INTEGER DEFAULT 0, groupId TEXT, sourceTransmissionMediumType INTEGER DEFAULT 0," +
                "isMail TEXT DEFAULT false, isItem TEXT DEFAULT false, isFavorite TEXT DEFAULT false, messageScore INTEGER DEFAULT 0, fileBucketType INTEGER DEFAULT 0, mentions TEXT, updatedBy TEXT," +
                " addedAction INTEGER DEFAULT 0, actionTypeId INTEGER DEFAULT 0, mapAppMessageKey TEXT, isTask INTEGER DEFAULT 0," +
                " clickEvents TEXT, IntegrationId TEXT, pathQMode TEXT, jsonData TEXT, appointmentDate TEXT  ) ";

        /**
         * The foreign key makes each text row belong to one ChatMessage row. Deleting that message
         * deletes its text rows as well, but only while onConfigure has enforcement on.
         */
        String CHAT_MESSAGE_TEXT_TABLE = "CREATE TABLE IF NOT EXISTS ChatMessageText (" + " _id INTEGER PRIMARY KEY AUTOINCREMENT, chatMessageRowId INTEGER, chatMessageTextId TEXT, " + "message_content TEXT, FOREIGN KEY(chatMessageRowId) REFERENCES ChatMessage(_id) ON DELETE CASCADE ) ";

        /**
         * Cascades from ChatMessage the same way the text table does. The recent view lists many
         * of these columns by name. A column added here does not reach that view unless the view
         * definition is changed too.
         */
        String CHAT_MESSAGE_FILE_TABLE = "CREATE TABLE IF NOT EXISTS ChatMessageFile (" + " _id INTEGER PRIMARY KEY AUTOINCREMENT, chatMessageRowId INTEGER, chatMessageFileId TEXT, "
                + "mediaId TEXT, fileType TEXT, path TEXT, mediaSourceUrl TEXT, viewCount INTEGER DEFAULT 0, downloadAbortAttempt INTEGER DEFAULT 0, downloadAttempts INTEGER DEFAULT 0, " +
                "downloadStartDate TEXT DEFAULT 000000, downloadFinishDate TEXT DEFAULT 000000, lastDownloadError INTEGER DEFAULT 0, lastViewDate TEXT DEFAULT 000000, " +
                "thumbnail TEXT, isNeedToUpload TEXT DEFAULT false, uploadedDate TEXT DEFAULT 000000, lastUploadAttemptDate TEXT DEFAULT 000000, lastUploadAttempts INTEGER DEFAULT 0, " +
                "lastUploadError INTEGER DEFAULT 0, fileName TEXT, contentSize INTEGER DEFAULT 0, mediaDuration TEXT DEFAULT 000000, caption TEXT, comment TEXT," +
                " numOfPdfPages INTEGER DEFAULT -1, FOREIGN KEY(chatMessageRowId) REFERENCES ChatMessage(_id) ON DELETE CASCADE ) ";

        /**
         * userId and groupId are each UNIQUE, giving at most one recent entry per user and per
         * group. Because SQLite UNIQUE lets NULLs repeat, group entries can leave userId null and
         * the reverse. The recent view joins messageId to ChatMessage._id, so this column stores
         * the local row id, not the server message id.
         */
        String RECENT_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS RecentChatMessage ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + " organizationId TEXT, userId TEXT UNIQUE, groupId TEXT UNIQUE, chatType TEXT, messageId TEXT, unreadCount INTEGER DEFAULT 0  ) ";

        /**
         * groupId must be UNIQUE, because SQLite only accepts a foreign key whose parent column is
         * a primary key or has a unique index. GroupMember points to this column.
         */
        String GROUP_TABLE = "CREATE TABLE IF NOT EXISTS Groups ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + " orgID TEXT, groupName TEXT, groupId TEXT NOT NULL UNIQUE, " +
                "adminUserId TEXT NOT NULL, groupProfilePic TEXT, createdAt TEXT, imageUpdateDate TEXT, chatBgImagePath TEXT," +
                " allowedTransmissionMediumTypes TEXT, isGroupDelete TEXT DEFAULT false," +
                " isPublic TEXT DEFAULT false, isAcknowledge TEXT DEFAULT false," +
                " groupProfileKey TEXT, updateGroupProfileKey TEXT, lastUpdateGroupProfileDate LONG, updateGroupProfileThumbnail TEXT, groupProfileThumbURL TEXT, " +
                "isMuteNotification INTEGER DEFAULT 0,muteForTimeType INTEGER, startMuteTime LONG, isFavorite INTEGER DEFAULT 0 ) ";

        /**
         * Members link to Groups through the text groupId, not _id. Deleting a group row removes
         * its member rows by cascade.
         */
        String GROUP_MEMBER_TABLE = "CREATE TABLE IF NOT EXISTS GroupMember" +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, groupRefId TEXT, memberId TEXT, dateJoined TEXT" +
                ", userName TEXT, userPhone TEXT, isDelete TEXT DEFAULT false, FOREIGN KEY(groupRefId) REFERENCES Groups(groupId) ON DELETE CASCADE  ) ";

        String GROUP_ACTIVITY_TABLE = "CREATE TABLE IF NOT EXISTS GroupActivity ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "activityMessageID TEXT UNIQUE, senderUserId TEXT, senderUserName TEXT, senderPhone TEXT," +
                " activityType INTEGER, affectedUserID TEXT  ) ";

        String CHAT_BG = "CREATE TABLE IF NOT EXISTS ChatBG"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatId TEXT, orgID TEXT, chatBGImage BLOB  ) ";

        String REACTION = "CREATE TABLE IF NOT EXISTS Reaction"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, reaction TEXT, messageID TEXT," +
                " count INTEGER DEFAULT 0,displayOrder INTEGER DEFAULT 0  ) ";

        /**
         * Each row links to one Reaction row by _id. Deleting the reaction removes its detail
         * rows.
         */
        String REACTION_DETAILS = "CREATE TABLE IF NOT EXISTS ReactionDetails" +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, reactionID INTEGER, userID TEXT," +
                " FOREIGN KEY(reactionID) REFERENCES Reaction(_id) ON DELETE CASCADE  ) ";

        String EMOJI = "CREATE TABLE IF NOT EXISTS Emoji"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, shortcode TEXT, category TEXT,"
                + " emojiName TEXT  ) ";

        String POST_COMMENT = "CREATE TABLE IF NOT EXISTS PostComment"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, commentID TEXT, comment TEXT, messageID TEXT, userID TEXT, creationTime LONG  ) ";

        String USER_FIELD_TAG_TABLE = "CREATE TABLE IF NOT EXISTS UserFieldTag" +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, tagId TEXT, userID TEXT, value TEXT, isAdded INTEGER DEFAULT 0  ) ";

        String ORG_FIELD_TAG_TABLE = "CREATE TABLE IF NOT EXISTS OrgFieldTag" +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, tagId TEXT, name TEXT, organizationId TEXT, isPublic INTEGER DEFAULT 1," +
                " fieldType INTEGER DEFAULT -1, type INTEGER DEFAULT -1, createdBy TEXT, createdAt TEXT, isAppliedToAll INTEGER DEFAULT 0  ) ";

        /**
         * orgID is NOT NULL and UNIQUE, so inserting a second row for the same organization fails
         * unless a conflict algorithm is given.
         */
        String ORGNAZATION = "CREATE TABLE IF NOT EXISTS Organization"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT NOT NULL UNIQUE, admin TEXT," +
                " name TEXT, description TEXT, subDomain TEXT, logoImage TEXT, logoThumnail BLOB, " +
                "logoChangeDate INTEGER DEFAULT 0000, type TEXT, status INTEGER DEFAULT 0, isDelete INTEGER  ) ";

        /**
         * The UNIQUE constraint on searchText makes a repeated search fail on plain insert.
         * Callers that insert with a replace or ignore conflict algorithm get one row per text.
         */
        String SEARCH_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS SearchHistory"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, searchText TEXT UNIQUE, " +
                "searchKeyScore TEXT DEFAULT 000000  ) ";

        String NOTIFICATION_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS NotificationSettings"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, orgID TEXT, notifications TEXT DEFAULT false, " +
                "snooze INTEGER DEFAULT 0, desktopSetting TEXT DEFAULT NULL, desktopSettingsUsers TEXT DEFAULT NULL, " +
                "desktopSettingsGroups TEXT DEFAULT NULL, pushSetting TEXT DEFAULT false, pushSettingsUsers TEXT DEFAULT NULL," +
                " pushSettingsGroups TEXT DEFAULT NULL, emailSetting TEXT DEFAULT false, emailSettingsUsers TEXT DEFAULT NULL," +
                " emailSettingsGroups TEXT DEFAULT NULL, emailDigest TEXT DEFAULT false, digestInterval INTEGER DEFAULT 0," +
                " emailReply TEXT DEFAULT false, replyTime INTEGER DEFAULT 0  ) ";

        String TOOLBAR_MENU_TABLE = "CREATE TABLE IF NOT EXISTS ToolbarMenu"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ToolbarMenuId TEXT, createdOn TEXT, icon TEXT, " +
                "integrationID TEXT, label TEXT, name TEXT, nativAppFunction TEXT, redirectAppFunction TEXT, updatedOn TEXT, sort INTEGER DEFAULT 0  ) ";

        String INTEGRATION_FILTER_TABLE = "CREATE TABLE IF NOT EXISTS IntegrationFilter"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, integrationId TEXT, authUserId TEXT, organizationID TEXT," +
                " filterCriteria TEXT  ) ";

        //Offline Functionality
        String APP_OFFLINE_TABLE = "CREATE TABLE IF NOT EXISTS AppOfflineData"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, offlineDataID TEXT, intID TEXT, offlineData TEXT," +
                " offlineAction TEXT, sendDate TEXT  ) ";

        String APP_MEDIA_DETAILS_TABLE = "CREATE TABLE IF NOT EXISTS AppMediaDetails "
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, offlineDataID TEXT, fileName TEXT, fileSizeBytes TEXT," +
                " uploadDate TEXT, mediaID TEXT, s3FilePath TEXT, uploadStatus INTEGER, instructionNumber INTEGER, imageType INTEGER  ) ";

        /**
         * Already holds the columns that versions 28, 31 and 34 add by ALTER. A database that gets
         * this table from onUpgrade below 29 therefore has them, and the later ALTERs for it fail
         * quietly in execQuery.
         */
        String APP_CONFIGS_TABLE = "CREATE TABLE IF NOT EXISTS AppConfigs"
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, restServerDomain TEXT, host TEXT," +
                " socketHost TEXT, fileHost TEXT, elasticSearchUrl TEXT, searchDomain TEXT, integrationDomain TEXT," +
                " privacyPolicyURL TEXT, TermsOfServiceURL TEXT, helpCenterURL TEXT, loadControl TEXT, loadUrl TEXT, defaultTab INTEGER DEFAULT 0, defaultTheme INTEGER DEFAULT 0," +
                " deviceType INTEGER DEFAULT 0, byPassLogin INTEGER DEFAULT 0, defaultOrg TEXT, appLogo TEXT, baseURL TEXT," +
                " androidBuildVersion TEXT, showTabs INTEGER DEFAULT 1, showApps INTEGER DEFAULT 1, authKey TEXT, defCustApp INTEGER DEFAULT 0, appIntID TEXT, defIntCmd TEXT," +
                " appBrandingName TEXT, showAppsTab INTEGER DEFAULT 1, showRecentTab INTEGER DEFAULT 1, showContactTab INTEGER DEFAULT 1," +
                " showFileTab INTEGER DEFAULT 1, showSettingTab INTEGER DEFAULT 1, emailWaterMark TEXT, passwordWaterMark TEXT, emailExample TEXT, appFileHost TEXT  ) ";
    }

    /**
     * Every index uses IF NOT EXISTS, so both onCreate and onUpgrade can run them again safely.
     * SQLite can use a composite index only for queries that constrain its leading columns in
     * order, starting here with orgID.
     */
    interface CreateIndex{
        String CHAT_MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS index_chat ON ChatMessage ( orgID, sender, target, isMessageDelete, type, chatMessageType, messageId, syncDate, readDate, readNotifiedDate, deliveryDate, deliveryNotifiedDate)";
        String CHAT_MESSAGE_INDEX_FOR_TYPE = "CREATE INDEX IF NOT EXISTS index_chat_type ON ChatMessage ( orgID, sender, target, isMessageDelete, type)";
        String POST_COMMENT_INDEX = "CREATE INDEX IF NOT EXISTS index_post_comment ON PostComment ( messageID, commentID)";
        String REACTION_INDEX = "CREATE INDEX IF NOT EXISTS index_reaction ON Reaction ( messageID, count, reaction)";

        /**
         * Has the same leading columns as index_chat, with sortDate and _id appended.
         */
        String CHAT_MESSAGE_INDEX_NEW = "CREATE INDEX IF NOT EXISTS index_chat_new ON ChatMessage ( orgID, sender, target, isMessageDelete, type, chatMessageType, messageId, syncDate, readDate, readNotifiedDate, deliveryDate, deliveryNotifiedDate, sortDate, _id)";
        /**
         * Serves lookups by messageId alone. The composite indexes above cannot be used for that
         * because they start with orgID.
         */
        String CHAT_MESSAGE_MID_INDEX = "CREATE INDEX IF NOT EXISTS index_chat_message_mId ON ChatMessage ( messageId)";
        String USER_INDEX_USER_ID = "CREATE INDEX IF NOT EXISTS index_user_uId ON User ( userId,orgID)";
    }

    /**
     * Neither view uses IF NOT EXISTS. Running a view statement when the view already exists
     * throws, and whether that stops the upgrade depends on whether it goes through execSQL or
     * execQuery.
     */
    interface CreateView{
        /**
         * The LEFT JOINs keep messages that have no text or no file row, filling those columns
         * with NULL. A message with one text row and two file rows comes out as two view rows, one
         * per file. SELECT * carries the columns of all three tables, including each table's _id
         * and chatMessageRowId.
         */
        String CHAT_MESSAGE_VIEW = "CREATE VIEW ChatMessageView AS Select * from ChatMessage LEFT JOIN ChatMessageText ON (ChatMessage._id = ChatMessageText.chatMessageRowId) " +
                "LEFT JOIN ChatMessageFile ON (ChatMessage._id = ChatMessageFile.chatMessageRowId)";

        /**
         * Starts from RecentChatMessage, so it gives one row per recent entry when each message
         * has at most one text and one file row. An entry whose messageId matches no ChatMessage
         * row still appears, with every message column NULL. File columns are listed one by one,
         * so a new ChatMessageFile column appears here only if added to this list.
         */
        String CHAT_MESSAGE_VIEW_RECENT = "CREATE VIEW ChatMessageViewRecent AS SELECT \n" +
                "ChatMessage.*,\n" +
                "ChatMessageText.message_content,\n" +
                "ChatMessageFile.mediaId,\n" +
                "ChatMessageFile.fileType,\n" +
                "ChatMessageFile.path,\n" +
                "ChatMessageFile.viewCount,\n" +
                "ChatMessageFile.downloadAbortAttempt,\n" +
                "ChatMessageFile.downloadAttempts,\n" +
                "ChatMessageFile.downloadStartDate,\n" +
                "ChatMessageFile.downloadFinishDate,\n" +
                "ChatMessageFile.lastDownloadError,\n" +
                "ChatMessageFile.lastViewDate,\n" +
                "ChatMessageFile.thumbnail,\n" +
                "ChatMessageFile.isNeedToUpload,\n" +
                "ChatMessageFile.uploadedDate,\n" +
                "ChatMessageFile.lastUploadAttemptDate,\n" +
                "ChatMessageFile.lastUploadAttempts,\n" +
                "ChatMessageFile.lastUploadError,\n" +
                "ChatMessageFile.fileName,\n" +
                "ChatMessageFile.contentSize,\n" +
                "ChatMessageFile.mediaDuration,\n" +
                "ChatMessageFile.caption,\n" +
                "ChatMessageFile.comment,\n" +
                "ChatMessageFile.numOfPdfPages,\n" +
                "userId, \n" +
                "chatType,\n" +
                "unreadCount, organizationId" +
                " FROM RecentChatMessage" +
                " LEFT JOIN ChatMessage ON RecentChatMessage.messageId = ChatMessage._id" +
                " LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId" +
                " LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId";
    }

    /**
     * Each ALTER interface holds ADD COLUMN statements. SQLite rejects adding a column that
     * already exists, so these only run through execQuery, which swallows that error when the
     * table came from a full create statement.
     */
    interface ALTER_TABLE_V8 {
        String CHAT_MESSAGE_COLUMN_BUCKET_TYPE = "Alter table ChatMessage add column fileBucketType INTEGER DEFAULT 0 ";
    }

    /**
     * onUpgrade runs this statement under the version 8 check and again under the version 13
     * check. A database below 8 passes both, so the second attempt hits the existing column and is
     * swallowed by execQuery.
     */
    interface ALTER_TABLE_V7 {
        String INTEGRATION_COLUMN_CONFIG_URL = "Alter table Integration add column configUrl TEXT ";
    }

    /**
     * Adds the mute columns to Groups for databases below version 3. The Groups definition in
     * CreateQuery already has them.
     */
    interface ALTER_TABLE_V3 {
        String GROUP_IS_MUTE_NOTIFICATION = "Alter table Groups add column isMuteNotification INTEGER DEFAULT 0 ";
        String GROUP_MUTE_FOR_TIME = "Alter table Groups add column muteForTimeType INTEGER ";
        String GROUP_START_MUTE_TIME = "Alter table Groups add column startMuteTime LONG ";
    }

    interface ALTER_TABLE_V16 {
        String USER_COLUMN_DELETE_DATE = "Alter table User add column deletedDate INTEGER DEFAULT 0 ";
        String AUTH_USER_COLUMN_THEME = "Alter table AuthenticateUser add column themeId INTEGER DEFAULT 0 ";
        String AUTH_USER_COLUMN_CHAT_LAYOUT = "Alter table AuthenticateUser add column chatLayoutId INTEGER DEFAULT 1 ";
        String AUTH_USER_COLUMN_IS_NOTIFICATION_ON = "Alter table AuthenticateUser add column isNotificationSoundOn INTEGER DEFAULT 1 ";
    }

    interface ALTER_TABLE_V17 {
        String CHAT_MSG_COLUMN_MENTIONS = "Alter table ChatMessage add column mentions TEXT ";
    }

    interface ALTER_TABLE_V19 {
        String USER_COLUMN_IS_FAVOURITE = "Alter table User add column isFavorite INTEGER DEFAULT 0 ";
        String GROUP_COLUMN_IS_FAVOURITE = "Alter table Groups add column isFavorite INTEGER DEFAULT 0 ";
    }

    interface ALTER_TABLE_V20 {
        String USER_COLUMN_USER_TYPE = "Alter table User add column userType INTEGER DEFAULT 1 ";
        String AUTH_COLUMN_USER_TYPE = "Alter table AuthenticateUser add column userType INTEGER DEFAULT 1 ";
        String AUTH_COLUMN_IS_FIRST_LOGIN = "Alter table AuthenticateUser add column isFirstLogin INTEGER DEFAULT 0 ";
    }

    interface ALTER_TABLE_V21 {
        String MESSAGE_FILE_COLUMN_CAPTION = "Alter table ChatMessageFile add column caption TEXT ";
        String MESSAGE_FILE_COLUMN_COMMENT = "Alter table ChatMessageFile add column comment TEXT ";
    }

    interface ALTER_TABLE_V22 {
        String MESSAGE_COLUMN_UPDATED_BY = "Alter table ChatMessage add column updatedBy TEXT ";
    }

    interface ALTER_TABLE_V23 {
        String MESSAGE_COLUMN_ADDED_RECENT_ACTION = "Alter table ChatMessage add column addedAction INTEGER DEFAULT 0 ";
        String MESSAGE_COLUMN_ACTION_TYPE_ID = "Alter table ChatMessage add column actionTypeId INTEGER DEFAULT 0 ";
        String MESSAGE_COLUMN_MAP_APP_MSG_KEY = "Alter table ChatMessage add column mapAppMessageKey TEXT ";
        String MESSAGE_COLUMN_IS_TASK = "Alter table ChatMessage add column isTask INTEGER DEFAULT 0 ";
    }
    interface ALTER_TABLE_V26 {
        String MESSAGE_COLUMN_CLICK_EVENTS = "Alter table ChatMessage add column clickEvents TEXT ";
    }
    interface ALTER_TABLE_V27 {
        String TOOLBAR_MENU_COLUMN_SORT_ORDER = "Alter table ToolbarMenu add column sort INTEGER DEFAULT 0 ";
    }
    /**
     * These statements run for databases below 28. The log permission entry is also reused by the
     * branches for version 29 and 30, and the branding entry by the version 30 branch only.
     */
    interface ALTER_TABLE_V28 {
        String CHAT_MESSAGE_COLUMN_INTEGRATION_ID = "Alter table ChatMessage add column IntegrationId TEXT ";
        String INTEG_COLUMN_LABEL = "Alter table Integration add column label TEXT ";
        String INTEG_COLUMN_MOBILE_ICON = "Alter table Integration add column mobileIcon TEXT ";
        String INTEG_COLUMN_SORT = "Alter table Integration add column sort INTEGER DEFAULT -1 ";
        String INTEG_COLUMN_IS_CUSTOM_APP = "Alter table Integration add column isCustomApp INTEGER DEFAULT 0 ";
        String INTEG_COLUMN_SECRET_KEY = "Alter table Integration add column secretKey TEXT";
        String INTEG_COLUMN_EXPIRED_TIME = "Alter table Integration add column expiredTime INTEGER DEFAULT 000000 ";
        String INTEG_CMD_COLUMN_DELETED = "Alter table IntegrationCommand add column deleted INTEGER DEFAULT 0 ";
        String INTEG_CMD_COLUMN_BADGE_COUNT = "Alter table IntegrationCommand add column badgeCnt INTEGER DEFAULT 0 ";
        String INTEG_CMD_COLUMN_ORDER = "Alter table IntegrationCommand add column disOrder INTEGER DEFAULT -1 ";
        String INTEG_CMD_COLUMN_REDIRECT_URL = "Alter table IntegrationCommand add column redirectUrl TEXT ";
        String INTEG_COLUMN_APP_VER = "Alter table Integration add column appVersion INTEGER DEFAULT 0 ";
        String INTEG_COLUMN_IS_APP_VER_CHANGED = "Alter table Integration add column isAppVerChanged INTEGER DEFAULT 0 ";
        String ORG_FIELD_TAG_COLUMN_IS_APPLIED_ALL = "Alter table OrgFieldTag add column isAppliedToAll INTEGER DEFAULT 0 ";
        String AUTH_USER_COLUMN_IS_ENABLED_ALL = "Alter table AuthenticateUser add column isEnabledLogs INTEGER DEFAULT 0 ";
        String AUTH_USER_COLUMN_CAN_SEND_LOG = "Alter table AuthenticateUser add column canSendLog INTEGER DEFAULT 0 ";
        String INTEG_CLM_LFC = "Alter table Integration add column lFC INTEGER DEFAULT 0 ";
        String INTEG_CLM_TOKEN_KEY = "Alter table Integration add column tokenKey TEXT ";
        String INTEG_CMD_CLM_FNM = "Alter table IntegrationCommand add column fName TEXT ";
        String INTEG_CMD_CLM_QM = "Alter table IntegrationCommand add column qMode TEXT ";
        String CHAT_MSG_CLM_PATH_QUERY_MODE = "Alter table ChatMessage add column pathQMode TEXT ";
        String APP_BRANDING_NAME_COLUMN = "Alter table AppConfigs add column appBrandingName TEXT ";
    }

    /**
     * Run through the two private helper methods when upgrading from below version 31.
     */
    interface ALTER_TABLE_V31 {
        String  APP_CONFIG_COLUMN_SHOW_APPS_TAB = "Alter table AppConfigs add column showAppsTab INTEGER DEFAULT 1 ";
        String  APP_CONFIG_COLUMN_SHOW_RECENT_TAB = "Alter table AppConfigs add column showRecentTab INTEGER DEFAULT 1 ";
        String  APP_CONFIG_COLUMN_SHOW_CONTACT_TAB = "Alter table AppConfigs add column showContactTab INTEGER DEFAULT 1 ";
        String  APP_CONFIG_COLUMN_SHOW_FILE_TAB = "Alter table AppConfigs add column showFileTab INTEGER DEFAULT 1 ";
        String  APP_CONFIG_COLUMN_SHOW_SETTING_TAB = "Alter table AppConfigs add column showSettingTab INTEGER DEFAULT 1 ";

        String  APP_CONFIG_COLUMN_EMAIL_WATER_MARK = "Alter table AppConfigs add column emailWaterMark TEXT ";
        String  APP_CONFIG_COLUMN_PASSWORD_WATER_MARK = "Alter table AppConfigs add column passwordWaterMark TEXT ";
        String  APP_CONFIG_COLUMN_EMAIL_EXAMPLE = "Alter table AppConfigs add column emailExample TEXT ";
    }

    interface ALTER_TABLE_V32 {
        String INTEG_COLUMN_HIDE_MOBILE_HEADER = "Alter table Integration add column hideMobileHeader INTEGER DEFAULT 0 ";
    }

    /**
     * The first two statements add columns to ChatMessage, and the last two add the last-seen
     * privacy column to User and to AuthenticateUser.
     */
    interface ALTER_TABLE_V33 {
        String INTEG_COLUMN_JSON_DATA = "Alter table ChatMessage add column jsonData TEXT ";
        String INTEG_COLUMN_APPOINTMENT_DATE = "Alter table ChatMessage add column appointmentDate TEXT ";
        String USER_COLUMN_LAST_SEEN_PRIVACY = "Alter table User add column lSPrivacy INTEGER DEFAULT 1 ";
        String AUTH_USER_COLUMN_LAST_SEEN_PRIVACY = "Alter table AuthenticateUser add column lSPrivacy INTEGER DEFAULT 1 ";
    }

    interface ALTER_TABLE_V34 {
        String CHAT_MESSAGE_FILE_COLUMN_NUM_OF_PDF_PAGES = "Alter table ChatMessageFile add column numOfPdfPages INTEGER DEFAULT -1 ";
        String APP_CONFIG_COLUMN_APP_FILES_HOST = "Alter table AppConfigs add column appFileHost TEXT ";

    }

    /**
     * Runs in the version 35 step and again in the flavor-specific version 36 step. On the second
     * run execQuery swallows the error for the existing column.
     */
    interface ALTER_TABLE_V35 {
        String AUTH_USER_COLUMN_CHAT_BG_FILENAME = "Alter table AuthenticateUser add column chatBgFilename TEXT DEFAULT null ";

    }

    /**
     * SQLiteOpenHelper runs this once, inside a transaction, when the file has no version yet. An
     * exception from any plain execSQL call here rolls back the whole create, and the version is
     * not stored. Each view is created after the tables it reads.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLite keeps foreign key enforcement off unless enabled
        database.execSQL(CreateQuery.ENABLE_FOREIGN_KEY_SUPPORT);

        database.execSQL(CreateQuery.USER_TABLE);
        database.execSQL(CreateQuery.AUTHENTICATE_USER);
        database.execSQL(CreateQuery.INTEGRATION);
        // These two go through execQuery, so a failure is only logged and creation goes on with
        // the next table.
        execQuery(database, CreateQuery.INTEGRATION_COMMAND);
        execQuery(database, CreateQuery.INTEGRATION_COMMAND_PARAM);
        database.execSQL(CreateQuery.CHAT_MESSAGE_TABLE);
        database.execSQL(CreateQuery.CHAT_MESSAGE_TEXT_TABLE);
        database.execSQL(CreateQuery.CHAT_MESSAGE_FILE_TABLE);
        database.execSQL(CreateQuery.RECENT_MESSAGE_TABLE);
        database.execSQL(CreateQuery.GROUP_TABLE);
        database.execSQL(CreateQuery.GROUP_MEMBER_TABLE);
        database.execSQL(CreateQuery.GROUP_ACTIVITY_TABLE);
        database.execSQL(CreateView.CHAT_MESSAGE_VIEW);
        database.execSQL(CreateQuery.CHAT_BG);
        database.execSQL(CreateQuery.REACTION);
        database.execSQL(CreateQuery.REACTION_DETAILS);
        database.execSQL(CreateQuery.EMOJI);
        database.execSQL(CreateQuery.POST_COMMENT);
        database.execSQL(CreateQuery.USER_FIELD_TAG_TABLE);
        database.execSQL(CreateQuery.ORG_FIELD_TAG_TABLE);
        database.execSQL(CreateQuery.ORGNAZATION);
        database.execSQL(CreateQuery.SEARCH_HISTORY_TABLE);
        database.execSQL(CreateQuery.NOTIFICATION_SETTINGS_TABLE);
        database.execSQL(CreateQuery.TOOLBAR_MENU_TABLE);
        database.execSQL(CreateIndex.CHAT_MESSAGE_INDEX);
        database.execSQL(CreateIndex.CHAT_MESSAGE_INDEX_FOR_TYPE);
        database.execSQL(CreateIndex.POST_COMMENT_INDEX);
        database.execSQL(CreateIndex.REACTION_INDEX);

        database.execSQL(CreateQuery.APP_CONFIGS_TABLE);
        database.execSQL(CreateQuery.INTEGRATION_FILTER_TABLE);
        database.execSQL(CreateQuery.APP_OFFLINE_TABLE);
        database.execSQL(CreateQuery.APP_MEDIA_DETAILS_TABLE);

        database.execSQL(CreateIndex.CHAT_MESSAGE_INDEX_NEW);
        database.execSQL(CreateIndex.CHAT_MESSAGE_MID_INDEX);
        database.execSQL(CreateIndex.USER_INDEX_USER_ID);

        database.execSQL(CreateView.CHAT_MESSAGE_VIEW_RECENT);
    }

    /**
     * SQLiteOpenHelper runs this in one transaction whenever the stored version is below
     * DATABASE_VERSION, and stores newVersion only if it returns normally. Steps are independent
     * if-blocks, not else-if, so a database at version 20 runs every block from the version 21
     * check onward. A database at 35 reaches only the flavor-specific block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Creates Integration with the full current column set. A database this old then fails
            // each later Integration ALTER inside execQuery. The table is dropped and recreated
            // anyway under the version 15 check.
            execQuery(db, CreateQuery.INTEGRATION);
        }
        if (oldVersion < 3) {
            execQuery(db, ALTER_TABLE_V3.GROUP_IS_MUTE_NOTIFICATION);
            execQuery(db, ALTER_TABLE_V3.GROUP_MUTE_FOR_TIME);
            execQuery(db, ALTER_TABLE_V3.GROUP_START_MUTE_TIME);
        }
        if (oldVersion < 4) {
            execQuery(db, CreateQuery.INTEGRATION_COMMAND);
            execQuery(db, CreateQuery.INTEGRATION_COMMAND_PARAM);
        }

        // The threshold is 8 while the statement comes from the V7 group. A database at exactly
        // version 7 gets the column here.
        if (oldVersion < 8) {
            execQuery(db, ALTER_TABLE_V7.INTEGRATION_COLUMN_CONFIG_URL);
        }

        if (oldVersion < 13) {
            // The CHAT_BG create uses IF NOT EXISTS, and the two ALTERs run through execQuery. A
            // repeat on a database that already has these objects is therefore harmless.
            execQuery(db, CreateQuery.CHAT_BG);
            execQuery(db, ALTER_TABLE_V8.CHAT_MESSAGE_COLUMN_BUCKET_TYPE);
            execQuery(db, ALTER_TABLE_V7.INTEGRATION_COLUMN_CONFIG_URL);
        }

        // True for every version below 15. Dropping Integration deletes all of its rows, and the
        // create that follows rebuilds it with the current full schema. Data stored there before
        // the upgrade is gone afterwards.
        if (oldVersion < 14 || oldVersion < 15) {
            execQuery(db, DropTable.INTEGRATION);
            execQuery(db, CreateQuery.INTEGRATION);
        }

        if (oldVersion < 16) {
            execQuery(db, ALTER_TABLE_V16.USER_COLUMN_DELETE_DATE);
            execQuery(db, ALTER_TABLE_V16.AUTH_USER_COLUMN_THEME);
            execQuery(db, ALTER_TABLE_V16.AUTH_USER_COLUMN_CHAT_LAYOUT);
            execQuery(db, ALTER_TABLE_V16.AUTH_USER_COLUMN_IS_NOTIFICATION_ON);
        }

        if (oldVersion < 17) {
            execQuery(db, ALTER_TABLE_V17.CHAT_MSG_COLUMN_MENTIONS);
        }

        // All three use IF NOT EXISTS. ReactionDetails refers to Reaction, which is created first.
        if (oldVersion < 18) {
            execQuery(db, CreateQuery.REACTION);
            execQuery(db, CreateQuery.REACTION_DETAILS);
            execQuery(db, CreateQuery.EMOJI);
        }

        if (oldVersion < 19) {
            execQuery(db, ALTER_TABLE_V19.USER_COLUMN_IS_FAVOURITE);
            execQuery(db, ALTER_TABLE_V19.GROUP_COLUMN_IS_FAVOURITE);
        }

        if (oldVersion < 20) {
            execQuery(db, ALTER_TABLE_V20.USER_COLUMN_USER_TYPE);
            execQuery(db, ALTER_TABLE_V20.AUTH_COLUMN_USER_TYPE);
            execQuery(db, ALTER_TABLE_V20.AUTH_COLUMN_IS_FIRST_LOGIN);
        }

        if (oldVersion < 21) {
            execQuery(db, CreateQuery.POST_COMMENT);
            execQuery(db, ALTER_TABLE_V21.MESSAGE_FILE_COLUMN_CAPTION);
            execQuery(db, ALTER_TABLE_V21.MESSAGE_FILE_COLUMN_COMMENT);
        }

        if (oldVersion < 22) {
            execQuery(db, ALTER_TABLE_V22.MESSAGE_COLUMN_UPDATED_BY);
        }

        if (oldVersion < 23) {
            execQuery(db, ALTER_TABLE_V23.MESSAGE_COLUMN_ADDED_RECENT_ACTION);
            execQuery(db, ALTER_TABLE_V23.MESSAGE_COLUMN_ACTION_TYPE_ID);
            execQuery(db, CreateQuery.USER_FIELD_TAG_TABLE);
            execQuery(db, CreateQuery.ORG_FIELD_TAG_TABLE);
        }
        if (oldVersion < 24) {
            execQuery(db, ALTER_TABLE_V23.MESSAGE_COLUMN_MAP_APP_MSG_KEY);
            execQuery(db, ALTER_TABLE_V23.MESSAGE_COLUMN_IS_TASK);
        }
        // These index statements call execSQL directly, so an error here would abort the upgrade
        // transaction. IF NOT EXISTS keeps a repeat from failing when the index is already there.
        if (oldVersion < 25) {
            execQuery(db, CreateQuery.SEARCH_HISTORY_TABLE);
            db.execSQL(CreateIndex.CHAT_MESSAGE_INDEX);
            db.execSQL(CreateIndex.CHAT_MESSAGE_INDEX_FOR_TYPE);
            db.execSQL(CreateIndex.POST_COMMENT_INDEX);
            db.execSQL(CreateIndex.REACTION_INDEX);
        }
        if (oldVersion < 26) {
            execQuery(db, CreateQuery.NOTIFICATION_SETTINGS_TABLE);
            execQuery(db, CreateQuery.TOOLBAR_MENU_TABLE);
            execQuery(db, ALTER_TABLE_V26.MESSAGE_COLUMN_CLICK_EVENTS);
        }
        if (oldVersion < 27) {
            execQuery(db, ALTER_TABLE_V27.TOOLBAR_MENU_COLUMN_SORT_ORDER);
        }
        // The first two branches here are exclusive. A database below 28 takes only this one. A
        // database at 28 whose flavor check passes takes only the next one. Every database then
        // goes through the steps for 30 to 36 in the block that follows.
        if (oldVersion < 28) {
            execQuery(db, ALTER_TABLE_V28.CHAT_MESSAGE_COLUMN_INTEGRATION_ID);
            // Runs between ALTER steps. Every drop inside uses IF EXISTS, so a database that never
            // had those tables goes through without error.
            dropAllUnUsedTables(db);

            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_LABEL);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_MOBILE_ICON);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_SORT);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_IS_CUSTOM_APP);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_SECRET_KEY);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_EXPIRED_TIME);
            execQuery(db, ALTER_TABLE_V28.INTEG_CMD_COLUMN_REDIRECT_URL);
            execQuery(db, ALTER_TABLE_V28.INTEG_CMD_COLUMN_ORDER);
            execQuery(db, ALTER_TABLE_V28.INTEG_CMD_COLUMN_BADGE_COUNT);
            execQuery(db, ALTER_TABLE_V28.INTEG_CMD_COLUMN_DELETED);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_APP_VER);
            execQuery(db, ALTER_TABLE_V28.INTEG_COLUMN_IS_APP_VER_CHANGED);
            execQuery(db, ALTER_TABLE_V28.ORG_FIELD_TAG_COLUMN_IS_APPLIED_ALL);
            execQuery(db, ALTER_TABLE_V28.AUTH_USER_COLUMN_IS_ENABLED_ALL);
            execQuery(db, ALTER_TABLE_V28.AUTH_USER_COLUMN_CAN_SEND_LOG);
            execQuery(db, ALTER_TABLE_V28.INTEG_CLM_LFC);
            execQuery(db, ALTER_TABLE_V28.INTEG_CLM_TOKEN_KEY);
            execQuery(db, ALTER_TABLE_V28.INTEG_CMD_CLM_FNM);
            execQuery(db, ALTER_TABLE_V28.INTEG_CMD_CLM_QM);
            execQuery(db, ALTER_TABLE_V28.CHAT_MSG_CLM_PATH_QUERY_MODE);
            // A plain execSQL call, so a failure here aborts the upgrade. IF NOT EXISTS makes it a
            // no-op when AppConfigs already exists.
            db.execSQL(CreateQuery.APP_CONFIGS_TABLE);

        } else if (oldVersion < 29 && (Utility.isHokuApps() || Utility.isOPMConnect())) {
            execQuery(db, ALTER_TABLE_V28.AUTH_USER_COLUMN_CAN_SEND_LOG);
            db.execSQL(CreateQuery.APP_CONFIGS_TABLE);
        }
        // Always true when onUpgrade runs with DATABASE_VERSION at 36. The inner checks pick steps
        // by version: a database at 29 runs the blocks for 30 through 35, while one at 34 runs
        // only the version 35 block and, for its flavor, the last one.
        if (oldVersion < 36) {
            // Repeats two version 28 columns for databases below 30 in one flavor. Where the
            // column is already present, execQuery swallows the error.
            if (oldVersion < 30 && Utility.isHokuApps()) {
                execQuery(db, ALTER_TABLE_V28.AUTH_USER_COLUMN_CAN_SEND_LOG);
                execQuery(db, ALTER_TABLE_V28.APP_BRANDING_NAME_COLUMN);
            }

            // AppConfigs exists by this point only if an earlier step created it. On a database at
            // 28 or 29 where no step created it, the ALTERs fail and execQuery swallows each
            // failure.
            if (oldVersion < 31) {
                addTabConfigurationColumns(db);
                addEdiTextWaterMarkConfigColumns(db);
            }

            if (oldVersion < 32) {
                execQuery(db, ALTER_TABLE_V32.INTEG_COLUMN_HIDE_MOBILE_HEADER);
            }

            if (oldVersion < 33) {
                execQuery(db, ALTER_TABLE_V33.INTEG_COLUMN_JSON_DATA);
                execQuery(db, ALTER_TABLE_V33.INTEG_COLUMN_APPOINTMENT_DATE);
                execQuery(db, ALTER_TABLE_V33.USER_COLUMN_LAST_SEEN_PRIVACY);
                execQuery(db, ALTER_TABLE_V33.AUTH_USER_COLUMN_LAST_SEEN_PRIVACY);
                // Called directly, so unlike the ALTERs above, a failure here ends the upgrade and
                // rolls it back.
                db.execSQL(CreateQuery.INTEGRATION_FILTER_TABLE);
            }
            if(oldVersion < 34){
                // Both use IF NOT EXISTS, so a repeat is harmless, but an error from either one
                // escapes and rolls back the upgrade.
                db.execSQL(CreateQuery.APP_OFFLINE_TABLE);
                db.execSQL(CreateQuery.APP_MEDIA_DETAILS_TABLE);
                execQuery(db, ALTER_TABLE_V34.APP_CONFIG_COLUMN_APP_FILES_HOST);
                execQuery(db, ALTER_TABLE_V34.CHAT_MESSAGE_FILE_COLUMN_NUM_OF_PDF_PAGES);
            }
            if(oldVersion < 35 ){
                // The indexes are safe to repeat. The view below is not, because CREATE VIEW has
                // no IF NOT EXISTS and execSQL lets the error escape.
                db.execSQL(CreateIndex.CHAT_MESSAGE_INDEX_NEW);
                db.execSQL(CreateIndex.CHAT_MESSAGE_MID_INDEX);
                db.execSQL(CreateIndex.USER_INDEX_USER_ID);

                execQuery(db, ALTER_TABLE_V35.AUTH_USER_COLUMN_CHAT_BG_FILENAME);

                db.execSQL(CreateView.CHAT_MESSAGE_VIEW_RECENT);
            }

            // Partly repeats the version 35 steps for this flavor; the view may already exist
            if(oldVersion < 36 && Utility.isRoofingSouthwest()) {

                db.execSQL(CreateIndex.CHAT_MESSAGE_MID_INDEX);
                db.execSQL(CreateIndex.USER_INDEX_USER_ID);

                execQuery(db, ALTER_TABLE_V35.AUTH_USER_COLUMN_CHAT_BG_FILENAME);

                execQuery(db, CreateView.CHAT_MESSAGE_VIEW_RECENT);
            }
        }
    }

    /**
     * Each column is added in a separate execQuery call, so a failure on one column does not stop
     * the next.
     */
    private void addTabConfigurationColumns(SQLiteDatabase db) {
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_SHOW_APPS_TAB);
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_SHOW_RECENT_TAB);
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_SHOW_CONTACT_TAB);
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_SHOW_FILE_TAB);
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_SHOW_SETTING_TAB);
    }

    /**
     * Adds the email and password watermark and the email example columns. Like the tab helper,
     * each statement fails or succeeds on its own.
     */
    private void addEdiTextWaterMarkConfigColumns(SQLiteDatabase db) {
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_EMAIL_WATER_MARK);
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_PASSWORD_WATER_MARK);
        execQuery(db, ALTER_TABLE_V31.APP_CONFIG_COLUMN_EMAIL_EXAMPLE);
    }

    /**
     * SQLiteException, which execSQL throws for bad or conflicting SQL, is a RuntimeException and
     * is caught by the first clause. The error is printed and the method returns normally, so an
     * upgrade step such as adding an existing column does not abort the migration. The caller
     * cannot tell whether the statement took effect.
     */
    private void execQuery(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dropAndRecreateIntegrationCommandTable(SQLiteDatabase db) {
        db.execSQL(DropTable.INTEGRATION_COMMAND);
        db.execSQL(DropTable.INTEGRATION_COMMAND_PARAM);
        db.execSQL(CreateQuery.INTEGRATION_COMMAND);
        db.execSQL(CreateQuery.INTEGRATION_COMMAND_PARAM);
        pref.setLastIntegrationSyncDate(-1L);
    }

    private void dropMessageView(SQLiteDatabase db) {
        db.execSQL("Drop view IF EXISTS ChatMessageView");
    }

    /**
     * Drops a fixed list of tables that no statement in this class creates. Every statement uses
     * IF EXISTS, so a missing table is skipped without error, but the calls are plain execSQL and
     * any other error escapes to onUpgrade.
     */
    private void dropAllUnUsedTables(SQLiteDatabase db) {
        db.execSQL("Drop table IF EXISTS UserPrivacy");
        db.execSQL("Drop table IF EXISTS TransmissionActivity");
        db.execSQL("Drop table IF EXISTS ActionEntity");
        db.execSQL("Drop table IF EXISTS LinkedInProfile");
        db.execSQL("Drop table IF EXISTS LinkedInProfilePosition");
        db.execSQL("Drop table IF EXISTS LinkedInProfileEducation");
        db.execSQL("Drop table IF EXISTS LinkedInProfileRecommendationsReceived");
        db.execSQL("Drop table IF EXISTS LinkedInProfileIMAccount");
        db.execSQL("Drop table IF EXISTS LinkedInProfilePhoneNumber");
        db.execSQL("Drop table IF EXISTS UserSocialProfile");
        db.execSQL("Drop table IF EXISTS UserEmails");
        db.execSQL("Drop table IF EXISTS UserEmailConfigurations");
        db.execSQL("Drop table IF EXISTS UserEmailInbox");
        db.execSQL("Drop table IF EXISTS EmailMessage");
        db.execSQL("Drop table IF EXISTS EmailTO");
        db.execSQL("Drop table IF EXISTS EmailCC");
        db.execSQL("Drop table IF EXISTS EmailBCC");
        db.execSQL("Drop table IF EXISTS EmailAttachments");
        db.execSQL("Drop table IF EXISTS Inbox");
        db.execSQL("Drop table IF EXISTS OrganizationTags");
        db.execSQL("Drop table IF EXISTS OrganizationItemTags");
        db.execSQL("Drop table IF EXISTS Tags");
        db.execSQL("Drop table IF EXISTS Item");
        db.execSQL("Drop table IF EXISTS ItemTypes");
        db.execSQL("Drop table IF EXISTS TaskItem");
        db.execSQL("Drop table IF EXISTS ItemUser");
        db.execSQL("Drop table IF EXISTS ItemGroup");
        db.execSQL("Drop table IF EXISTS ItemRelation");
        db.execSQL("Drop table IF EXISTS ItemUserRelation");
        db.execSQL("Drop table IF EXISTS ItemAction");
    }

}
