/*
 * Maps one row of the user table, reached through Tables.UserTableModel.CONTENT_URI and the app's
 * ContentResolver, to and from a User object. Instances are filled by getUserFromCursor and
 * written back by save, update, updateUserByRowId or as batch operations from
 * getInsertOrUpdateOperation, newInsert, newUpdate and newDelete. The static methods query or
 * change single columns keyed by userId, personId, email or phone number. Some of them are scoped
 * to the organization of AuthenticatedUser.currentUser(); the rest match a userId in any
 * organization. isBlocked and isOnline are stored as the strings "true"/"false", isFavorite as
 * 1/0, and deletedDate 0 means not deleted. Most methods catch and log exceptions and return a
 * default such as null, false, -1, "" or an empty collection.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.model.dto.Organization;
import com.synomex.model.dto.RolePermissions;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data models : User table
 */

public class User implements ICacheable, Comparable<User> {

    private static final String TAG = User.class.getSimpleName();

    /**
     * Stays -1 until getUserFromCursor copies the row's "_id" into it; updateUserByRowId uses it
     * as its only selection key.
     */
    public int rowId = -1;
    public String phoneNumber;
    public String userId;
    private String orgId;
    private String personId;
    public String status;
    public String userName;
    public String lastSeen;
    /**
     * Soft-delete marker in milliseconds: 0 means the user is not deleted, updateUserDeleted
     * stores the current time, and isUserDeleted treats any value above 0 as deleted.
     */
    public long deletedDate;
    public String contactName;
    public String photoUri;
    public String profilePhotoUpdatedDate;
    public String profilePhotoDownloadDate;
    /**
     * Stored as the text of Boolean.toString and read back with Boolean.parseBoolean, so a stored
     * null or any other text reads as false.
     */
    public boolean isOnline;
    public boolean isBlocked;
    public int addressBookRecordId;
    public String addressBookRecordType;
    public String addressbookNumber;
    public String emailAddress;
    public String allowedTransmissionMediumType;
    /**
     * Persisted in the column "adressBookContactName", not in a column of its own name.
     */
    private String designation;
    /**
     * isGroup, groupId and groupAdminId live only in memory: no column mapping in this class reads
     * or writes them.
     */
    private boolean isGroup;
    private String groupId;
    private String groupAdminId;
    private String profileKey;
    private String profileThumbURL;
    public String updatedOn;
    private int roleId;
    private boolean isFavorite;
    private int userType;
    /**
     * 1 means last-seen privacy is active and 2 inactive, as the boolean setter writes; a new User
     * holds 0, which isLastSeenPrivacyActive also treats as inactive.
     */
    public int lastSeenPrivacy;
    private int privacyId;

    /**
     * Reads the row the cursor is already positioned on; the caller must have moved the cursor
     * there. contactName, photoUri, profilePhotoUpdatedDate, profilePhotoDownloadDate and
     * updatedOn are not read here, so a User loaded this way and saved again writes null into
     * those columns. The get...FromLocalDB methods read some of them one at a time.
     */
    public static User getUserFromCursor(Cursor cur) {
        User userData = new User();
        try {
            userData.rowId = cur.getInt(cur.getColumnIndex("_id"));
            userData.phoneNumber = cur.getString(cur.getColumnIndex("phoneNumber"));
            userData.userId = cur.getString(cur.getColumnIndex("userId"));
            userData.orgId = cur.getString(cur.getColumnIndex("orgID"));
            userData.personId = cur.getString(cur.getColumnIndex("personId"));
            userData.status = cur.getString(cur.getColumnIndex("status"));
            userData.userName = cur.getString(cur.getColumnIndex("name"));
            userData.lastSeen = cur.getString(cur.getColumnIndex("lastSeen"));
            userData.deletedDate = cur.getLong(cur.getColumnIndex("deletedDate"));
            // Only the text "true", in any letter case, gives true, which matches the
            // Boolean.toString values the write methods store.
            userData.isBlocked = Boolean.parseBoolean(cur.getString(cur.getColumnIndex("isBlocked")));
            userData.isOnline = Boolean.parseBoolean(cur.getString(cur.getColumnIndex("isOnline")));
            userData.emailAddress = cur.getString(cur.getColumnIndex("emailAddress"));
            userData.allowedTransmissionMediumType = cur.getString(cur.getColumnIndex("allowedTransmissionMediums"));
            userData.profileKey = cur.getString(cur.getColumnIndex("profileKey"));
            userData.profileThumbURL = cur.getString(cur.getColumnIndex("profileThumbURL"));
            userData.designation = cur.getString(cur.getColumnIndex("adressBookContactName"));
            userData.roleId = cur.getInt(cur.getColumnIndex("roleId"));
            // isFavorite is stored as an integer, so only 1 counts as favorite and any other value
            // gives false.
            userData.isFavorite = cur.getInt(cur.getColumnIndex("isFavorite")) == 1;
            userData.userType = cur.getInt(cur.getColumnIndex("userType"));
            userData.lastSeenPrivacy = cur.getInt(cur.getColumnIndex("lSPrivacy"));
        } catch (Exception ex) {
            // Any column read that throws ends the filling at that line, so later fields keep
            // their defaults; the partly filled object is still returned and this method never
            // returns null.
            ex.printStackTrace();
        }
        return userData;
    }

    /**
     * Existence is checked by userId alone, in any organization, and the update chosen here
     * selects on userId alone too. The choice is fixed when the operation is built, not when
     * the batch is applied, and it runs a query on the calling thread.
     */
    public ContentProviderOperation getInsertOrUpdateOperation() {
        // isUserExist returns false for a null userId without querying, so a User with no userId
        // always yields an insert.
        if (isUserExist(userId))
            return newUpdate();
        else
            return newInsert();
    }

    /**
     * Unlike newUpdate, the delete selects on both userId and orgId, so it removes only the row
     * stored under this object's organization.
     */
    public ContentProviderOperation newDelete() {
        return ContentProviderOperation.newDelete(Tables.UserTableModel.CONTENT_URI)
                .withSelection("userId =? AND orgID =?", new String[]{userId, orgId}).build();
    }

    /**
     * Uses the same 22 columns as save, so a batch insert and a direct save store identical rows.
     */
    public ContentProviderOperation newInsert() {
        return ContentProviderOperation.newInsert(Tables.UserTableModel.CONTENT_URI)
                .withValues(getContentValues()).build();
    }

    public ContentProviderOperation newUpdate() {
        // userId is UNIQUE in the table, so this matches the one row of the user, also a row
        // stored without or with another orgID, and moves it to orgId.
        String selectCriteria = "userId =?";
        String[] selectionArgs = new String[]{userId};
        return ContentProviderOperation.newUpdate(Tables.UserTableModel.CONTENT_URI)
                .withSelection(selectCriteria, selectionArgs).withValues(getContentValues()).build();
    }

    /**
     * Holds every column that save writes, with the same keys getUserFromCursor reads. Fields that
     * are null become NULL in the row, so an update built from this object overwrites existing
     * values. isOnline, profilePhotoDownloadDate and privacyId are not included, so batch
     * operations leave those columns as they are.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("phoneNumber", phoneNumber);
        values.put("userId", userId);
        values.put("name", userName);
        values.put("deletedDate", deletedDate);
        values.put("status", status);
        values.put("lastSeen", lastSeen);
        values.put("personId", personId);
        values.put("contactName", contactName);
        values.put("photoUri", photoUri);
        values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
        values.put("emailAddress", emailAddress);
        values.put("allowedTransmissionMediums", allowedTransmissionMediumType);
        values.put("profileKey", profileKey);
        values.put("profileThumbURL", profileThumbURL);
        values.put("updatedOn", updatedOn);
        // Written as "true"/"false" text so that Boolean.parseBoolean in getUserFromCursor and the
        // "isOnline =?" style selections match it.
        values.put("isBlocked", Boolean.toString(isBlocked));
        values.put("orgID", orgId);
        values.put("roleId", roleId);
        values.put("adressBookContactName", designation);
        values.put("isFavorite", isFavorite ? 1 : 0);
        values.put("userType", userType);
        values.put("lSPrivacy", lastSeenPrivacy);
        return values;
    }

    /**
     * Counts rows of the current organization. With no organization id the argument becomes "", so
     * only rows whose orgID is the empty string are counted, because a NULL orgID never equals a
     * bound value in SQL. A null cursor, no row or an exception gives 0.
     */
    public static int getCountOfUserForOrg() {
        Cursor cursor = null;
        int i = 0;
        try {
            Organization org = Organization.currentOrganization(App.getInstance().getApplicationContext());
            // TextUtils.isEmpty is true for null as well, so a null id is replaced by "" and the
            // bound argument is never null.
            String orgID = TextUtils.isEmpty(org.getId()) ? "" : org.getId();
            Context context = App.getInstance().getApplicationContext();
            ContentResolver cr = context.getContentResolver();
            String selectCriteria = "orgID =?";
            String[] selectionArgs = new String[]{orgID};
            String[] projection = {"count(*)"};
            cursor = cr.query(Tables.UserTableModel.CONTENT_URI, projection, selectCriteria, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The projection holds only count(*), so the result is the single column at index
                // 0.
                i = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return i;
    }

    /**
     * Looks up the user only inside the signed-in user's organization; a row with the same userId
     * under another orgID is not found. Returns the first matching row, or null when there is none
     * or the query fails.
     */
    public static User getUserForId(String userId) {
        String selectCriteria = "orgID =? AND userId = ?";
        User user = null;
        Cursor cursor = null;
        try {
            Context context = App.getInstance().getApplicationContext();
            ContentResolver cr = context.getContentResolver();
            String[] projection = null;
            String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), userId};
            // A null projection returns every column, which getUserFromCursor needs because it
            // reads each column by name.
            cursor = cr.query(Tables.UserTableModel.CONTENT_URI, projection, selectCriteria, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                user = User.getUserFromCursor(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Returns the users of the current organization whose userId is not null; the list is empty
     * when there is no organization id, no match or an error, and is never null.
     */
    public static ArrayList<User> getAllUsers() {
        String selectCriteria;
        ArrayList<User> usersList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (AuthenticatedUser.currentUser().getOrgID() != null) {
                selectCriteria = "userId is not null" + " and orgID =?";
                String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID()};
                cursor = App.getInstance().getApplicationContext().getContentResolver().query(Tables.UserTableModel.CONTENT_URI, null, selectCriteria, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        User user = getUserFromCursor(cursor);
                        if (user != null)
                            usersList.add(user);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return usersList;
    }

    /**
     * Collects the email addresses of the users matched by the table's user selection, using a
     * guest variant when the signed-in user is a guest. Returns null if building the selection
     * throws before the set is created; afterwards it returns a possibly empty set.
     */
    public static Set<String> getUserEmailIDs() {
        Cursor cursor = null;
        String selection;
        String[] selectionArgs;
        Set<String> emailAddresses = null;
        try {
            if (AuthenticatedUser.currentUser().isGuestUser()) {
                selection = Tables.UserTableModel.getUserQuerySelectionForGuest();
                // The argument order must match the placeholders of getUserQuerySelectionForGuest:
                // organization id, user id, "false", user id.
                selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), AuthenticatedUser.currentUser().getUserId(), Boolean.toString(false), AuthenticatedUser.currentUser().getUserId()};
            } else {
                selection = Tables.UserTableModel.getUserQuerySelection();
                // The argument order must match the placeholders of getUserQuerySelection:
                // organization id, user id, "100", "false", user id; the guest variant has no
                // numeric argument.
                selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), AuthenticatedUser.currentUser().getUserId(), String.valueOf(100), Boolean.toString(false), AuthenticatedUser.currentUser().getUserId()};
            }
            emailAddresses = new HashSet<String>();

            CursorLoader cursorLoader = new CursorLoader(App.getInstance().getApplicationContext(), Tables.UserTableModel.CONTENT_URI, null, selection, selectionArgs, "LOWER(name) ASC");
            // loadInBackground is called directly, so the query runs synchronously on the calling
            // thread; the "LOWER(name) ASC" order is lost once the values go into the HashSet.
            cursor = cursorLoader.loadInBackground();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Duplicate addresses collapse into one entry, and users with no address add a
                    // single null element.
                    emailAddresses.add(cursor.getString(cursor.getColumnIndex("emailAddress")));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return emailAddresses;
    }

    /**
     * Returns the userId of every row in the current organization, including null entries for rows
     * without a userId, unlike getAllUsers. The list is created before anything can throw, so the
     * caller always gets a list, possibly partly filled after an error.
     */
    public static ArrayList<String> getAllUsersID() {
        ArrayList<String> usersID = null;
        Cursor cursor = null;
        try {
            usersID = new ArrayList<String>();
            if (AuthenticatedUser.currentUser().getOrgID() == null) {
                // The early return still runs the finally block, where the cursor is still null.
                return usersID;
            }
            cursor = App.getInstance().getApplicationContext().getContentResolver().query(Tables.UserTableModel.CONTENT_URI,
                    new String[]{"userId"},
                    "orgID =?",
                    new String[]{AuthenticatedUser.currentUser().getOrgID()}, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String eachUserID = cursor.getString(cursor.getColumnIndex("userId"));
                    usersID.add(eachUserID);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return usersID;
    }

    /**
     * Searches every organization, because the selection has no orgID. A null userId, no row or a
     * failed query all give false.
     */
    public static boolean isUserExist(String userId) {
        Cursor cursor = null;
        boolean isUserExist = false;
        if (userId == null) {
            return isUserExist;
        }
        try {
            ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
            cursor = cr.query(Tables.UserTableModel.CONTENT_URI,
                    null,
                    "userId =?",
                    new String[]{userId}, null);

            if (cursor != null && cursor.moveToFirst()) {
                isUserExist = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isUserExist;
    }

    /**
     * Finds rows that have a userId but no phone number, such as the ones saveUnknownUser stores
     * without a sender phone, across all organizations. It returns null rather than an empty list
     * when Utility.isCursorEmpty reports no rows. Query exceptions are not caught here.
     */
    public static List<String> getUnknownUsers() {
        String selection = "userId is not null and phoneNumber is null";
        List<String> userList = null;
        Cursor cursor = App.getInstance().getApplicationContext().getContentResolver().query(Tables.UserTableModel.CONTENT_URI,
                null, selection, null, null);
        if (!Utility.isCursorEmpty(cursor)) {
            userList = getUserList(cursor);
        }
        if (cursor != null)
            cursor.close();
        return userList;
    }

    /**
     * Walks the cursor from its first row and skips null userIds, so the list can be empty but
     * never holds null.
     */
    private static List<String> getUserList(Cursor cursor) {
        List<String> userList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String userID = cursor.getString(cursor.getColumnIndex("userId"));
                if (userID != null) {
                    userList.add(userID);
                }
            } while (cursor.moveToNext());
        }
        return userList;
    }

    /**
     * Returns the stored name of the first row with this userId in any organization, or "" when no
     * row is found or the query fails; a row with a NULL name gives null.
     */
    public static String getDisplayName(Context context, String userId) {
        String selectCriteria = "userId= ?";
        String username = "";
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    Tables.UserTableModel.CONTENT_URI, null,
                    selectCriteria, new String[]{userId}, null);
            if (cur != null && cur.moveToFirst())
                username = cur.getString(cur.getColumnIndex("name"));
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        } finally {
            if (cur != null)
                cur.close();
        }
        return username;
    }

    /**
     * The signed-in user is never stored as an unknown contact. The id from SynomexPref must be
     * non-null, because equals is called on it.
     */
    public static void createUserIfNotExist(String userId, String senderPhone, String senderName) {
        // isUserExist runs before the comparison, so the existence query is made even when userId
        // is the signed-in user's own id.
        SynomexPref synomexPref = new SynomexPref(App.getInstance().getApplicationContext());
        String currentUserID = synomexPref.getUserId();
        boolean isUserExist = isUserExist(userId);
        if (!isUserExist && !currentUserID.equals(userId)) {
            saveUnknownUser(userId, senderPhone, senderName);
        }
    }

    /**
     * Stores only userId, phoneNumber and name, so every other column, orgID included, takes its
     * table default. A later newUpdate selects on userId alone and can then fill in the
     * organization and the remaining columns.
     */
    private static void saveUnknownUser(String userId, String senderPhone, String senderName) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("phoneNumber", senderPhone);
        values.put("name", senderName);
        App.getInstance().getApplicationContext().getContentResolver().insert(Tables.UserTableModel.CONTENT_URI, values);
    }

    /**
     * Returns the userId of the first row whose emailAddress equals the argument exactly, in any
     * organization, or null when nothing matches or the query fails.
     */
    public static String getUserIDByEmailAddress(Context context, String emailAddress) {
        String selectCriteria = "emailAddress= ?";
        String userID = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    Tables.UserTableModel.CONTENT_URI, null,
                    selectCriteria, new String[]{emailAddress}, null);
            if (cur != null && cur.moveToFirst())
                userID = cur.getString(cur.getColumnIndex("userId"));
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        } finally {
            if (cur != null)
                cur.close();
        }
        return userID;
    }

    /**
     * Checks only the in-memory bitmap cache under userId, not the database. When nothing is
     * cached it shows the "no profile photo" message as a side effect and returns false.
     */
    public static boolean hasProfilePic(String userId) {
        boolean isPhotoExist = true;
        if (App.getInstance().getBitmapFromMemCache(userId) == null) {
            Utility.showMessage(App.getInstance().getApplicationContext(), App.getInstance().getApplicationContext().getResources().getString(R.string.err_msg_no_profile_photo));
            isPhotoExist = false;
        }
        return isPhotoExist;
    }

    /**
     * A null personID returns null without querying; otherwise it returns the userId of the first
     * row with that personId, or null.
     */
    public static String getUserID(String personID) {
        String userID = null;
        if (personID != null) {
            String selectCriteria = "personId= ? ";
            Cursor cur = null;
            try {
                cur = App.getInstance().getApplicationContext().getContentResolver().query(
                        Tables.UserTableModel.CONTENT_URI, null,
                        selectCriteria, new String[]{personID}, null);
                if (cur != null && cur.moveToFirst())
                    userID = cur.getString(cur.getColumnIndex("userId"));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return userID;
    }

    /**
     * Finds the _id of a row whose stored number, stripped of '-', '(', ')' and spaces, matches
     * the argument in one of four forms. For "+441234567890" (13 chars) the arguments are the full
     * number, its last ten digits "1234567890", the pattern "0%" with "1234567890" again, and
     * "441234567890". A stored "0123-456-7890" strips to "01234567890" and matches the third
     * clause, because it starts with 0 and SUBSTR(...,2) is "1234567890". The argument itself is
     * not stripped, and a null argument throws at length().
     */
    public static int getUserRowId(String phoneNumber) {
        // Stored numbers are compared with '-', '(', ')' and spaces stripped
        final String userFormatingQuery = "replace(replace(replace(replace(phoneNumber,'-', ''), '(', ''), ')', ''),' ', '' )";
        // Stays -1 when no row matches; otherwise it is the _id of the first matching row the
        // provider returns.
        int rowId = -1;
        Context context = App.getInstance().getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String phNumberMaxLength = phoneNumber;
        String withoutPlusPrefixPhNumber = phoneNumber;
        // Numbers of ten characters or fewer are used whole, so all the exact-match arguments are
        // then the input itself.
        if (phoneNumber.length() > 10) {
            phNumberMaxLength = phoneNumber.substring(phoneNumber.length() - 10);
        }
        if (phoneNumber.length() > 10) {
            // Only for numbers longer than ten characters, everything up to and including the
            // first '+' is dropped, wherever that '+' sits.
            int positionOfPlusChar = withoutPlusPrefixPhNumber.indexOf('+');
            if (positionOfPlusChar != -1)
                withoutPlusPrefixPhNumber = withoutPlusPrefixPhNumber.substring(positionOfPlusChar + 1, withoutPlusPrefixPhNumber.length());
        }
        // Matches the full number, its last 10 digits, the last 10 digits behind a leading 0, or the number without '+'
        String selectCriteria =
                userFormatingQuery + " =? OR " +
                        userFormatingQuery + " =? OR " +
                        "(" + userFormatingQuery + " like ? AND SUBSTR(" + userFormatingQuery + ",2) = ?)";

        selectCriteria = selectCriteria + " OR " + userFormatingQuery + " =?";
        // The order must follow the placeholders: full number, last ten, the "0%" pattern, last
        // ten again for SUBSTR, then the number without '+'.
        String[] selectionArgs = new String[]{phoneNumber, phNumberMaxLength, "0%", phNumberMaxLength, withoutPlusPrefixPhNumber};

        Cursor cursor = cr.query(Tables.UserTableModel.CONTENT_URI,
                null, selectCriteria, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        if (cursor != null)
            cursor.close();
        return rowId;
    }

    /**
     * Returns profilePhotoUpdatedDate of the first row with this userId in any organization, or
     * null when there is no row, the value is NULL or the query fails.
     */
    public static String getUserPhotoUpdateDateFromLocalDB(Context context, String userID) {
        String selectCriteria = "userId =?";
        String photoUpdatedDate = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    Tables.UserTableModel.CONTENT_URI, null,
                    selectCriteria, new String[]{userID}, null);
            if (cur != null && cur.moveToFirst())
                photoUpdatedDate = cur.getString(cur.getColumnIndex("profilePhotoUpdatedDate"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }

        return photoUpdatedDate;
    }

    /**
     * Reads profilePhotoDownloadDate, which only updateUserContactPhotoPathAndDownloadDate writes;
     * the full-row write methods leave it untouched.
     */
    public static String getUserPhotoDownloadDateFromLocalDB(Context context, String userID) {
        String selectCriteria = "userId =?";
        String photoDownloadedDate = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(Tables.UserTableModel.CONTENT_URI,
                    null, selectCriteria, new String[]{userID}, null);
            if (cur != null && cur.moveToFirst())
                photoDownloadedDate = cur.getString(cur.getColumnIndex("profilePhotoDownloadDate"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        return photoDownloadedDate;
    }

    /**
     * Sets isOnline on every row with this userId, in any organization, and returns true when at
     * least one row changed. The logged value is the number of rows updated.
     */
    public static boolean updateUserContactConnectionStatusInLocalDB(Context context, String userId, boolean connectionStatus) {
        boolean isUpdated = false;
        try {
            String selectCriteria = "userId= ?";
            String[] selectionArgs = new String[]{userId};
            final ContentValues values = new ContentValues();
            values.put("isOnline", Boolean.toString(connectionStatus));
            int rowId = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            LogUtility.printDebugMessage(TAG + ": updateUserContactConnectionStatusInLocalDB :: row id : " + Integer.toString(rowId));
            if (rowId > 0)
                isUpdated = true;
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
        return isUpdated;
    }

    /**
     * connectionStatus is the blocked flag here; it is written as "true"/"false" text to every row
     * with this userId.
     */
    public static boolean updateUserBlockInLocalDB(Context context, String userId, boolean connectionStatus) {
        boolean isUpdated = false;
        try {
            String selectCriteria = "userId= ?";
            String[] selectionArgs = new String[]{userId};
            final ContentValues values = new ContentValues();
            values.put("isBlocked", Boolean.toString(connectionStatus));
            int rowId = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            LogUtility.printDebugMessage(TAG + ": updateUserBlockInLocalDB :: row id : " + Integer.toString(rowId));
            if (rowId > 0)
                isUpdated = true;
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
        return isUpdated;
    }

    /**
     * Writes only the arguments that are not null, so either value can be updated alone. With both
     * null the update carries no values; an exception thrown from it is logged and gives false.
     */
    public static boolean updateUserContactPhotoPathAndDownloadDate(Context context, String userId, String photoUri, String photoUriDownloadDate) {
        boolean isUpdated = false;
        try {
            final ContentValues values = new ContentValues();
            String selectCriteria = "userId= ?";
            String[] selectionArgs = new String[]{userId};
            if (photoUriDownloadDate != null)
                values.put("profilePhotoDownloadDate", photoUriDownloadDate);
            if (photoUri != null)
                values.put("photoUri", photoUri);

            int rowUpdate = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            LogUtility.printDebugMessage(TAG + ": updateUserContactPhotoPathAndDownloadDate :: row id : " + Integer.toString(rowUpdate));
            if (rowUpdate > 0)
                isUpdated = true;
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
        return isUpdated;
    }

    /**
     * Returns photoUri of the first row with this userId in any organization, or null.
     */
    public static String getProfilePhotoUriFromLocalDB(Context context, String userid) {
        String selectCriteria = "userId =?";
        String photoUri = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(Tables.UserTableModel.CONTENT_URI, null, selectCriteria, new String[]{userid}, null);
            if (cur != null && cur.moveToFirst())
                photoUri = cur.getString(cur.getColumnIndex("photoUri"));
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        } finally {
            if (cur != null)
                cur.close();
        }
        return photoUri;
    }

    /**
     * Soft-deletes the user in the current organization by stamping deletedDate with the current
     * time in milliseconds; the row itself stays and isUserDeleted reads the stamp back.
     */
    public static void updateUserDeleted(String userId) {
        try {
            String selectCriteria = "orgID =? AND userId = ?";
            String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), userId};
            final ContentValues values = new ContentValues();
            long currentTimestampInMS = SynomexHelper.getCurrentDateTimeInMS();
            values.put("deletedDate", currentTimestampInMS);
            Context context = App.getInstance().getApplicationContext();
            context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a row for this userId in the current organization has deletedDate above 0; a
     * missing user gives false. Failures are printed and also sent through KinsisLog.
     */
    public static boolean isUserDeleted(String userId) {
        boolean isUserDeleted = false;
        Cursor cursor = null;
        try {
            String selectCriteria = "orgID =? AND userId = ? AND deletedDate > 0";
            String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), userId};
            Context context = App.getInstance().getApplicationContext();
            cursor = context.getContentResolver().query(Tables.UserTableModel.CONTENT_URI, null, selectCriteria, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                isUserDeleted = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("User :: isUserDeleted : " + "Exception = " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isUserDeleted;
    }

    /**
     * Stores privacyId as the decimal text of the int for every row with this userId, in any
     * organization. Exceptions are not caught here.
     */
    public static void updateUserPrivacyId(String userId, int privacyId) {
        String selectCriteria = "userId =?";
        String[] selectionArgs = new String[]{userId};
        final ContentValues values = new ContentValues();
        values.put("privacyId", Integer.toString(privacyId));
        Context context = App.getInstance().getApplicationContext().getApplicationContext();
        context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
    }

    /**
     * Marks every user still stored as online, in all organizations, as offline. The selection
     * matches only the exact text "true", which is what Boolean.toString stores.
     */
    public static void changeConnectionStatus() {
        try {
            final String selectCriteria = "isOnline =?";
            final String[] selectionArgs = new String[]{Boolean.toString(true)};
            final ContentValues values = new ContentValues();
            values.put("isOnline", Boolean.toString(false));
            Context context = App.getInstance().getApplicationContext();
            int rowUpdated = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            LogUtility.printDebugMessage(TAG + ": changeConnectionStatus :: row id : " + Integer.toString(rowUpdated));
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
    }

    /**
     * Returns the privacyId text of the first row with this userId, or "" when the cursor is null
     * or has no rows; a NULL column gives null.
     */
    private static String getPrivacyId(String userId) {
        String selectCriteria = "userId =?";
        String[] selectionArgs = new String[]{userId};
        Cursor cursor = App.getInstance().getApplicationContext().getContentResolver().query(Tables.UserTableModel.CONTENT_URI,
                new String[]{"privacyId"}, selectCriteria, selectionArgs, null);
        if (cursor != null) {
            // A new cursor starts before its first row, so moveToNext lands on the first row just
            // as moveToFirst would.
            if (cursor.moveToNext()) {
                String privacyId = cursor.getString(cursor.getColumnIndex("privacyId"));
                cursor.close();
                return privacyId;
            }
            cursor.close();
        }
        return "";
    }

    /**
     * Returns the lastSeen text of the first row with this userId in any organization, or null.
     */
    public static String getLastSeenTimeFromLocalDB(Context context, String userId) {
        String selectCriteria = "userId= ?";
        String[] selectionArgs = new String[]{userId};
        String lastSeenTime = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(Tables.UserTableModel.CONTENT_URI, null, selectCriteria, selectionArgs, null);
            if (cur != null && cur.moveToFirst()) {
                lastSeenTime = cur.getString(cur.getColumnIndex("lastSeen"));
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return lastSeenTime;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Maps the four known role constants to labels; any other roleId, including the default 0
     * unless it equals one of those constants, is labelled "Full User".
     */
    public String getUserRole() {
        switch (roleId) {
            case RolePermissions.ROLE_ID_ADMIN:
                return "Admin User";
            case RolePermissions.ROLE_ID_GUEST:
                return "Guest User";
            case RolePermissions.ROLE_ID_MODERATOR:
                return "Moderate User";
            case RolePermissions.ROLE_ID_RESTRICTED_USER:
                return "Restricted User";
            default:
                return "Full User";
        }
    }

    public boolean isGuestUser() {
        return (roleId == RolePermissions.ROLE_ID_GUEST);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getGroupAdminId() {
        return groupAdminId;
    }

    public void setGroupAdminId(String groupAdminId) {
        this.groupAdminId = groupAdminId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAllowedTransmissionMediumsType() {
        return allowedTransmissionMediumType;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setAllowedTransmissionMediumsType(String allowedTransmissionMediumsType) {
        this.allowedTransmissionMediumType = allowedTransmissionMediumsType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getProfileThumbURL() {
        return profileThumbURL;
    }

    public void setProfileThumbURL(String profileThumbURL) {
        this.profileThumbURL = profileThumbURL;
    }

    /**
     * Inserts a new row with the same 22 columns as getContentValues, including "0 means not
     * deleted" for deletedDate. The inserted Uri is discarded and the method returns -1 whether or
     * not the insert succeeded.
     */
    @Override
    public int save(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("phoneNumber", phoneNumber);
            values.put("userId", userId);
            values.put("name", userName);
            values.put("deletedDate", deletedDate); /*0 represents user is not deleted*/
            values.put("status", status);
            values.put("lastSeen", lastSeen);
            values.put("personId", personId);
            values.put("contactName", contactName);
            values.put("photoUri", photoUri);
            values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
            values.put("emailAddress", emailAddress);
            values.put("allowedTransmissionMediums", allowedTransmissionMediumType);
            values.put("profileKey", profileKey);
            values.put("profileThumbURL", profileThumbURL);
            values.put("updatedOn", updatedOn);
            values.put("isBlocked", Boolean.toString(isBlocked));
            values.put("orgID", orgId);
            values.put("roleId", roleId);

            values.put("adressBookContactName", designation);
            values.put("userType", userType);
            values.put("isFavorite", isFavorite ? 1 : 0);
            values.put("lSPrivacy", lastSeenPrivacy);
            context.getContentResolver().insert(Tables.UserTableModel.CONTENT_URI, values);
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
        return -1;
    }

    /**
     * Updates every row with this userId, in any organization, and returns true when at least one
     * changed. Unlike save it leaves personId and isBlocked as stored, and it writes the same 20
     * columns as getContentValuesObj.
     */
    public boolean update(Context context) {
        boolean isUpdated = false;
        try {
            String selectCriteria = "userId =?";
            String[] selectionArgs = new String[]{userId};
            final ContentValues values = new ContentValues();
            values.put("phoneNumber", phoneNumber);
            values.put("userId", userId);
            values.put("name", userName);
            values.put("deletedDate", deletedDate);
            values.put("contactName", contactName);
            values.put("status", status);
            values.put("lastSeen", lastSeen);
            values.put("emailAddress", emailAddress);
            values.put("allowedTransmissionMediums", allowedTransmissionMediumType);
            values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
            values.put("profileKey", profileKey);
            values.put("photoUri", photoUri);
            values.put("updatedOn", updatedOn);
            values.put("orgID", orgId);
            values.put("roleId", roleId);
            values.put("profileThumbURL", profileThumbURL);
            values.put("adressBookContactName", designation);
            values.put("userType", userType);
            values.put("isFavorite", isFavorite ? 1 : 0);
            values.put("lSPrivacy", lastSeenPrivacy);
            int rowId = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            LogUtility.printDebugMessage(TAG + ": update :: row id : " + Integer.toString(rowId));
            if (rowId > 0)
                isUpdated = true;
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
        return isUpdated;
    }

    /**
     * Updates the row whose _id equals rowId, which must have been set from a loaded row, for
     * example by getUserFromCursor. It writes 16 columns and leaves photoUri, profileKey,
     * profileThumbURL, adressBookContactName, isFavorite and lSPrivacy as stored.
     */
    public boolean updateUserByRowId(Context context) {
        boolean isUpdated = false;
        try {
            String selectCriteria = "_id =?";
            String[] selectionArgs = new String[]{Integer.toString(rowId)};
            final ContentValues values = new ContentValues();
            values.put("phoneNumber", phoneNumber);
            values.put("userId", userId);
            values.put("name", userName);
            values.put("deletedDate", deletedDate);
            values.put("contactName", contactName);
            values.put("status", status);
            values.put("lastSeen", lastSeen);
            values.put("personId", personId);
            values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
            values.put("emailAddress", emailAddress);
            values.put("allowedTransmissionMediums", allowedTransmissionMediumType);
            values.put("updatedOn", updatedOn);
            values.put("isBlocked", Boolean.toString(isBlocked));
            values.put("orgID", orgId);
            values.put("roleId", roleId);
            values.put("userType", userType);
            int rowUpdated = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
            LogUtility.printDebugMessage(TAG + ": updateUserByRowId :: row id : " + Integer.toString(rowUpdated));
            if (rowUpdated > 0)
                isUpdated = true;
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
        return isUpdated;
    }

    /**
     * Holds the same 20 columns that update writes, without personId and isBlocked, so a row
     * written from these values keeps its stored person id and blocked flag.
     */
    public ContentValues getContentValuesObj() {
        ContentValues values = new ContentValues();
        values.put("phoneNumber", phoneNumber);
        values.put("userId", userId);
        values.put("name", userName);
        values.put("deletedDate", deletedDate);
        values.put("contactName", contactName);
        values.put("status", status);
        values.put("lastSeen", lastSeen);
        values.put("emailAddress", emailAddress);
        values.put("allowedTransmissionMediums", allowedTransmissionMediumType);
        values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
        values.put("profileKey", profileKey);
        values.put("photoUri", photoUri);
        values.put("updatedOn", updatedOn);
        values.put("orgID", orgId);
        values.put("roleId", roleId);
        values.put("profileThumbURL", profileThumbURL);
        values.put("adressBookContactName", designation);
        values.put("userType", userType);
        values.put("isFavorite", isFavorite ? 1 : 0);
        values.put("lSPrivacy", lastSeenPrivacy);
        return values;
    }

    /**
     * Orders users by userName, case-sensitively. For example, "Bob" sorts before "alice" because
     * 'B' (66) comes before 'a' (97). Users with empty names sort first and compare equal to each
     * other; a null other user gives -1.
     */
    @Override
    public int compareTo(User another) {
        if (another == null) {
            return -1;
        }
        boolean isThisEmpty = TextUtils.isEmpty(this.userName);
        boolean isAnotherEmpty = TextUtils.isEmpty(another.userName);
        if (isThisEmpty || isAnotherEmpty) {
            return isThisEmpty == isAnotherEmpty ? 0 : (isThisEmpty ? -1 : 1);
        }
        return this.userName.compareTo(another.userName);
    }

    /**
     * Receivers registered for this exact action string get this user's userId in the
     * "adminUserId" extra.
     */
    public void broadcastIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("${applicationId}.SERVER_EVENT");
        intent.putExtra("adminUserId", userId);
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing when lastSeen is null or empty, so a stored value is never cleared here.
     * Otherwise it updates only the row of this userId in the current organization.
     */
    public void updateLastSeenDate(Context context) {
        try {
            if (!TextUtils.isEmpty(lastSeen)) {
                String selectCriteria = "orgID =? AND userId =?";
                String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), userId};

                final ContentValues values = new ContentValues();
                values.put("lastseen", lastSeen);
                int id = context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, values, selectCriteria, selectionArgs);
                LogUtility.printDebugMessage(TAG + ": updateLastSeenDate :: id : " + id);
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
    }

    /**
     * Checks the stored photoUri of the first row with this user's userId.
     */
    public boolean isAvailableProfilePhoto(Context context) {
        boolean rtnVal = false;
        ContentValues values = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Tables.UserTableModel.CONTENT_URI, null, "userId =?", new String[]{userId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    values = new ContentValues();
                    // Copies the whole first row into ContentValues to read photoUri; a NULL or
                    // empty value gives false, as do no row and a failed query.
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    if (!TextUtils.isEmpty(values.getAsString("photoUri"))) {
                        rtnVal = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rtnVal;
    }

    /**
     * True only when userType equals AppConstant.UserType.JARVIS.
     */
    public boolean isJarvisUser() {
        boolean isJarvisUser = false;
        if (userType == AppConstant.UserType.JARVIS) {
            isJarvisUser = true;
        }
        return isJarvisUser;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * Sets isFavorite for this userId in the current organization and returns the number of rows
     * changed. isFav is meant to be 1 or 0, since readers treat only 1 as favorite. Exceptions are
     * not caught here.
     */
    public static int updateFavorite(Context context, String userId, int isFav) {
        String selection = "orgID =?" + " AND " + "userId" + " = ?";
        String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), userId};
        ContentValues cv = new ContentValues();
        cv.put("isFavorite", isFav);
        return context.getContentResolver().update(Tables.UserTableModel.CONTENT_URI, cv, selection, selectionArgs);
    }

    /**
     * Reads isFavorite for this userId in the current organization. No row, a failure or any value
     * other than 1 gives false.
     */
    public static boolean isFavorite(Context context, String userId) {
        Cursor cur = null;
        int isFav = 0;
        try {
            String selection = "orgID =?" + " AND " + "userId" + " = ?";
            String[] selectionArgs = new String[]{AuthenticatedUser.currentUser().getOrgID(), userId};
            cur = context.getContentResolver().query(Tables.UserTableModel.CONTENT_URI, null, selection, selectionArgs, null);
            if (cur != null && cur.moveToFirst()) {
                isFav = cur.getInt(cur.getColumnIndex("isFavorite"));
                cur.close();
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        } finally {
            if (cur != null)
                cur.close();
        }
        return isFav == 1;
    }

    /**
     * Get LastSeen privacy
     */
    public int getLastSeenPrivacy() {
        return lastSeenPrivacy;
    }

    /**
     * Is last seen privacy active
     */
    public boolean isLastSeenPrivacyActive() {
        // Only 1 counts as active, so the default 0 and the inactive value 2 both give false.
        return lastSeenPrivacy == 1;
    }

    /**
     * Set last seen privacy
     */
    public void setLastSeenPrivacy(int lastSeenPrivacy) {
        this.lastSeenPrivacy = lastSeenPrivacy;
    }

    /**
     * Set last seen privacy state: 1 when active, 2 when inactive
     */
    public void setLastSeenPrivacy(boolean lastSeenPrivacy) {
        // Maps true to 1 and false to 2, so a value set through this method is never the unset 0.
        this.lastSeenPrivacy = lastSeenPrivacy ? 1 : 2;
    }
}
