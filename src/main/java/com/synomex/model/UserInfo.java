/*
 * Models a person or group contact and links it to the app's content provider tables. Rows come in
 * from a Cursor through getUserInfoFromCursor or from ContentValues through getContact. The static
 * query helpers build selections scoped to the current organization and user, and turn each
 * matching row into a UserInfo. Instances move between Android components as Parcelables, so
 * writeToParcel and CREATOR must keep the same field order. Instance helpers derive display text,
 * target ids and role or type checks from the public fields, which callers may also set directly.
 */
package com.synomex.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.IFavouriteItem;
import com.synomex.fragment.SelectPeopleFragment;
import com.synomex.model.dto.Organization;
import com.synomex.model.dto.RolePermissions;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Sorting and equality use different fields: compareTo looks at the lowercased name, while equals
 * looks only at userId.
 */
public class UserInfo implements Parcelable, Comparable<UserInfo> {
    public static final String TAG = UserInfo.class.getSimpleName();
    /**
     * Provider row _id. It has no setter and is filled only by the constructor that takes it,
     * getContact, getUserInfoFromCursor and the parcel reader.
     */
    private int rowId;
    /**
     * getContact sets this to -1 when the ContentValues have no AddressbookRecordId; otherwise it
     * stays 0 unless set.
     */
    public int addressBookPhoneId;
    public String phoneNumber;
    public String name;
    public String type;
    public String status;
    public String lastseen;
    public String userId;
    public String personId;
    public String groupId;
    public String msgContent;
    public String addressBookName;
    public String contactName;
    public String emailAddress;
    /**
     * A text list of medium codes that checkIsAllowedTransmissionForUser tests by substring
     * search.
     */
    public String allowedTransmissionMediumType;
    public boolean isGroup;
    public boolean isGroupAdmin;
    public int roleId;
    /**
     * Private, with no field access from outside; it is compared against AppConstant.UserType
     * values by isJarvisUser, isSupportUser and isNormalUser.
     */
    private int userType;
    public String profileKey;
    public String profileThumbURL;
    public String designation;
    public boolean isOnline;
    public boolean isBlocked;
    public boolean isFavorite;
    public boolean hasJoined;
    public String photoUri;
    public boolean isPublic;
    /**
     * Any value above zero marks the user as deleted (see isDeleted); the ungroup-member query
     * keeps only rows where it is 0.
     */
    public long deletedDate;
    public String displayName;
    public long startMuteTime;
    public int muteForTimeType;
    /**
     * The boolean setter stores 1 for active and 2 for inactive; the default 0 also reads as
     * inactive.
     */
    public int lastSeenPrivacy;

    public int getLastSeenPrivacy() {
        return lastSeenPrivacy;
    }

    /**
     * Only the value 1 counts as active, so 0, 2 or any other number returns false.
     */
    public boolean isLastSeenPrivacyActive(){
        return this.lastSeenPrivacy == 1 ? true : false;
    }

    public void setLastSeenPrivacy(int lastSeenPrivacy) {
        this.lastSeenPrivacy = lastSeenPrivacy;
    }

    public void setLastSeenPrivacy(boolean lastSeenPrivacy) {
        // Maps true to 1 and false to 2, never to 0, so an object set this way holds a different
        // number from a fresh one even though both read as inactive.
        this.lastSeenPrivacy = lastSeenPrivacy == true ? 1 : 2;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getRowId() {
        return rowId;
    }

    public UserInfo() {

    }

    /**
     * The only constructor that sets rowId.
     */
    public UserInfo(int rowId, String userId, int addressBookPhoneId, String number,
                    String name, String type, String status) {
        super();
        this.rowId = rowId;
        this.addressBookPhoneId = addressBookPhoneId;
        this.phoneNumber = number;
        this.userId = userId;
        this.name = name;
        this.type = type;
        this.status = status;
    }

    public UserInfo(int id, String userId, String number, String name,
                    String phoneType, String status) {

        // rowId keeps its default of 0 here.
        addressBookPhoneId = id;
        phoneNumber = number;
        this.name = name;
        type = phoneType;
        this.userId = userId;
    }

    /**
     * Builds an entry from ids, name and email; phoneNumber stays null and addressBookPhoneId
     * stays 0.
     */
    public UserInfo(String userId, String name, String emailId, String pid) {
        super();
        this.emailAddress = emailId;
        this.userId = userId;
        this.personId = pid;
        this.name = name;

    }

    public int getAddressBookPhoneId() {
        return addressBookPhoneId;
    }

    public void setAddressBookPhoneId(int addressBookPhoneId) {
        this.addressBookPhoneId = addressBookPhoneId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneType() {
        return type;
    }

    public void setPhoneType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPersonId() {
        return this.personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * @return the emailAddress
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @param emailAddress the emailAddress to set
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getAllowedTransmissionMediumType() {
        return allowedTransmissionMediumType;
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

    public String getProfileThumbURL() {
        return profileThumbURL;
    }

    public String getDesignation() {
        return designation;
    }


    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setProfileThumbURL(String profileThumbURL) {
        this.profileThumbURL = profileThumbURL;
    }

    public void setAllowedTransmissionMediumType(
            String allowedTransmissionMediumType) {
        this.allowedTransmissionMediumType = allowedTransmissionMediumType;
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

    public String getLastseen() {
        return lastseen;
    }

    public void setLastseen(String lastseen) {
        this.lastseen = lastseen;
    }

    public boolean isDeleted() {
        // Only a positive value counts, so 0 and negative values both mean not deleted.
        return deletedDate > 0;
    }

    @Override
    public int compareTo(UserInfo another) {
        // Compares lowercased names, so "bob" and "Bob" give 0. If either name is null or empty
        // the result is -1 whichever side it is on: comparing an unnamed user to "Ann" and "Ann"
        // to an unnamed user both return -1.
        if (!TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(another.name)) {
            return this.name.toLowerCase().compareTo(
                    another.name.toLowerCase());
        }
        return -1;
    }

    public boolean isGroup() {
        // A user counts as a group whenever groupId is non-empty; the public isGroup field is not
        // consulted.
        return !TextUtils.isEmpty(groupId);
    }

    /**
     * This method will return targetId. For user it will be userId or for group it will groupId,
     * falling back to the phone number when no id is set.
     */
    public String getTargetId() {
        // For a group this copies groupId into userId before the check, so after the call this
        // object's userId holds the group id.
        if (isGroup()) {
            userId = groupId;
        }

        // An empty id falls back to phoneNumber, which may itself be null.
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        } else {
            return phoneNumber;
        }
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public boolean isGuestUser() {
        return (roleId == RolePermissions.ROLE_ID_GUEST) ? true : false;
    }

    public boolean isRestrictedUser() {
        return roleId == RolePermissions.ROLE_ID_RESTRICTED_USER;
    }

    public void setAddressBookName(String addressBookName) {
        this.addressBookName = addressBookName;
    }

    /**
     * @return the startMuteTime
     */
    public long getStartMuteTime() {
        return startMuteTime;
    }

    /**
     * @param startMuteTime the startMuteTime to set
     */
    public void setStartMuteTime(long startMuteTime) {
        this.startMuteTime = startMuteTime;
    }

    /**
     * @return the muteForTime
     */
    public int getMuteForTimeType() {
        return muteForTimeType;
    }

    /**
     * @param muteForTime the muteForTime to set
     */
    public void setMuteForTimeType(int muteForTime) {
        this.muteForTimeType = muteForTime;
    }

    public boolean isJarvisUser(){
        return this.userType == AppConstant.UserType.JARVIS;
    }

    public boolean isSupportUser(){
        return this.userType == AppConstant.UserType.SUPPORT;
    }

    public boolean isNormalUser(){
        return this.userType == AppConstant.UserType.NORMAL;
    }

    /**
     * Reads one row held in ContentValues, keyed by user-table column names. Any exception is
     * printed and makes the method return null rather than a partly filled object, for example
     * when _id, isFavorite or userType is absent and cannot be unboxed into an int.
     */
    public static UserInfo getContact(ContentValues cv) {
        UserInfo contactInfo = null;
        try {
            int rowId = cv.getAsInteger("_id");
            String phoneNumber = cv.getAsString("phoneNumber");
            String name = cv.getAsString("name");
            Integer adressBookId = cv.getAsInteger("AddressbookRecordId");
            String adressContactName = cv
                    .getAsString("contactName");
            String status = cv.getAsString("status");
            String userId = cv.getAsString("userId");

            String lastSeen = cv.getAsString("lastSeen");
            String personId = cv.getAsString("personId");

            String profileKey = cv.getAsString("profileKey");
            String profileThumbURL = cv
                    .getAsString("profileThumbURL");
            // designation is filled from the adressBookContactName column, as in
            // getUserInfoFromCursor.
            String designation = cv
                    .getAsString("adressBookContactName");

            // These flags are stored as text, so only a case-insensitive "true" yields true; null
            // or any other text gives false.
            boolean isBlocked = Boolean.parseBoolean(cv
                    .getAsString("isBlocked"));

            boolean isOnline = Boolean.parseBoolean(cv
                    .getAsString("isOnline"));
            // Favourite is stored as an integer, and only 1 counts as true.
            int favorite = cv.getAsInteger("isFavorite");
            boolean isFavorite = (favorite == 1) ? true : false;
            String emailAddress = cv.getAsString("emailAddress");

            String allowedTransmissionMediumType = cv
                    .getAsString("allowedTransmissionMediums");
            Integer roleId = cv.getAsInteger("roleId");
            Integer userType = cv.getAsInteger("userType");
            contactInfo = new UserInfo();
            contactInfo.rowId = rowId;
            // A missing AddressbookRecordId is recorded as -1.
            if (adressBookId != null) {
                contactInfo.addressBookPhoneId = adressBookId.intValue();
            } else {
                contactInfo.addressBookPhoneId = -1;
            }
            contactInfo.phoneNumber = phoneNumber;
            contactInfo.status = status;
            contactInfo.lastseen = lastSeen;
            contactInfo.userId = userId;
            contactInfo.personId = personId;
            contactInfo.isBlocked = isBlocked;
            contactInfo.isOnline = isOnline;
            contactInfo.name = name;
            contactInfo.contactName = adressContactName;
            contactInfo.emailAddress = emailAddress;
            contactInfo.allowedTransmissionMediumType = allowedTransmissionMediumType;
            contactInfo.profileKey = profileKey;
            contactInfo.profileThumbURL = profileThumbURL;
            contactInfo.designation = designation;
            // A missing roleId defaults to 50.
            contactInfo.roleId = roleId == null ? 50 : roleId.intValue();
            contactInfo.isFavorite = isFavorite;
            contactInfo.userType = userType;
        } catch (Exception e) {
            e.printStackTrace();
            contactInfo = null;
        }
        return contactInfo;
    }

    public String getDisplayName(int displayNameOption) {
        // Prefers addressBookName. When it is empty, returns the first non-empty value of
        // contactName, name and phoneNumber. If all four are empty it returns addressBookName
        // itself, so the result can be null or empty.
        if (TextUtils.isEmpty(addressBookName)) {
            // If no Addressbook name then show Contact Formated Name
            if (!TextUtils.isEmpty(contactName)) {
                return contactName;
            }
            // If no Contact Format Name then show given name
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            // Otherwise show Phone Number
            if (!TextUtils.isEmpty(phoneNumber)) {
                return phoneNumber;
            }
        }
        return addressBookName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // Fields are written in a fixed order that createFromParcel reads back one for one. Adding
        // or moving a field needs the same change on both sides, or every later value lands in the
        // wrong field. isGroup, isGroupAdmin, isOnline, isBlocked, isFavorite, hasJoined,
        // isPublic, msgContent and displayName are not written, so a copy read back holds their
        // default values.
        parcel.writeInt(rowId);
        parcel.writeString(phoneNumber);
        parcel.writeInt(addressBookPhoneId);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeString(status);
        parcel.writeString(lastseen);
        parcel.writeString(userId);
        parcel.writeString(personId);
        parcel.writeString(contactName);
        parcel.writeString(addressBookName);
        parcel.writeString(groupId);
        parcel.writeString(emailAddress);
        parcel.writeString(allowedTransmissionMediumType);
        parcel.writeString(profileKey);
        parcel.writeString(profileThumbURL);
        parcel.writeString(designation);
        parcel.writeInt(roleId);
        parcel.writeInt(userType);
        parcel.writeLong(deletedDate);
        parcel.writeString(photoUri);
        parcel.writeLong(startMuteTime);
        parcel.writeInt(muteForTimeType);
        parcel.writeInt(lastSeenPrivacy);

    }

    /**
     * Rebuilds an instance through the no-argument constructor and assigns fields in exactly the
     * order writeToParcel used.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel parcel) {
            UserInfo info = new UserInfo();
            info.rowId = parcel.readInt();
            info.phoneNumber = parcel.readString();
            info.addressBookPhoneId = parcel.readInt();
            info.name = parcel.readString();
            info.type = parcel.readString();
            info.status = parcel.readString();
            info.lastseen = parcel.readString();
            info.userId = parcel.readString();
            info.personId = parcel.readString();
            info.contactName = parcel.readString();
            info.addressBookName = parcel.readString();
            info.groupId = parcel.readString();
            info.emailAddress = parcel.readString();
            info.allowedTransmissionMediumType = parcel.readString();
            info.profileKey = parcel.readString();
            info.profileThumbURL = parcel.readString();
            info.designation = parcel.readString();
            info.roleId = parcel.readInt();
            info.userType = parcel.readInt();
            info.deletedDate = parcel.readLong();
            info.photoUri = parcel.readString();
            info.startMuteTime = parcel.readLong();
            info.muteForTimeType = parcel.readInt();
            info.lastSeenPrivacy = parcel.readInt();
            return info;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Fetches all user Ids and return in the json array
     */
    public static JSONArray getAllContactIdsFromDB(Context context) {
        // Collects the userId of every user-table row whose orgID equals the current user's
        // organization, in provider order. Errors are logged and whatever was collected so far is
        // returned, so an empty array can mean either no users or a failure.
        JSONArray nameArray = new JSONArray();
        Cursor cursor = null;
        try {

            ContentResolver cr = context.getContentResolver();
            String selection = "orgID =?";

            cursor = cr.query(Tables.UserTableModel.CONTENT_URI, null,
                    selection, new String[]{AuthenticatedUser.currentUser()
                            .getOrgID()}, null
            );

            // moveToFirst returns false for an empty result, so the do-while body runs only when a
            // first row exists.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String userId = cursor.getString(cursor
                            .getColumnIndex("userId"));

                    nameArray.put(userId);

                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG, ex);
        } finally {
            // Closing in finally releases the cursor on both the normal path and the error path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return nameArray;

    }

    /**
     * Removes user from user table
     *
     * @return number of deleted rows, or -1 on error
     */
    public static int removeUserForID(Context context, String userId) {
        int rowsDeleted = -1;
        try {
            // Deletion is limited to the current organization, so a row with the same userId under
            // another orgID is kept.
            String selection = "userId = ? AND orgID =?";
            ContentResolver cr = context.getContentResolver();
            rowsDeleted = cr.delete(Tables.UserTableModel.CONTENT_URI, selection, new String[]{userId
                    , AuthenticatedUser.currentUser().getOrgID()});
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG, ex);
        }

        return rowsDeleted;
    }

    public boolean isAvailable(Context context) {

        // True when the contact table has at least one row with this object's phoneNumber. A query
        // error is printed and reported as false.
        ContentResolver cr = context.getContentResolver();

        String selectCriteria = "phoneNumber= ?";

        Cursor cursor = null;
        boolean found = false;
        try {
            cursor = cr.query(
                    Tables.ContactTableModel.CONTENT_URI,
                    null,
                    selectCriteria,
                    new String[]{phoneNumber}, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                found = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return found;

    }

    public String getContactNameByTargetId(Context context) {

        // Matches the contact table on phoneNumber and returns the displayName column of the first
        // matching row, or null when nothing matches. There is no try block here, so a query
        // exception reaches the caller.
        String displayName = null;

        ContentResolver cr = context.getContentResolver();

        String selectCriteria = "phoneNumber= ?";

        Cursor cursor = cr.query(
                Tables.ContactTableModel.CONTENT_URI,
                null,
                selectCriteria,
                new String[]{phoneNumber}, null
        );

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                // Copying the row into ContentValues lets the value be read by column name without
                // looking up its index first.
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                displayName = cv
                        .getAsString("displayName");

            }
            cursor.close();
        }
        return displayName;

    }

    public boolean isExist(Context context) {
        // Checks the user table for a row whose AddressbookRecordId equals this object's
        // addressBookPhoneId. The cursor is closed on both return paths, but query exceptions are
        // not caught.
        ContentResolver cr = context.getContentResolver();

        String selection = "AddressbookRecordId =?";

        Cursor cursor = cr.query(
                Tables.UserTableModel.CONTENT_URI,
                null,
                selection,
                new String[]{String.valueOf(addressBookPhoneId)}, null
        );

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }

        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * This method returns UserInfo object from cursor.
     */
    public static UserInfo getUserInfoFromCursor(Cursor cursor) {
        // Reads the row the cursor currently points at; the caller positions and later closes the
        // cursor. Any failing read is printed and makes the method return null.
        UserInfo user = null;
        try {
            int rowId = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            String phoneNumber = cursor
                    .getString(cursor
                            .getColumnIndex("phoneNumber"));
            String userId = cursor
                    .getString(cursor
                            .getColumnIndex("userId"));
            String personId = cursor
                    .getString(cursor
                            .getColumnIndex("personId"));
            String status = cursor.getString(cursor
                    .getColumnIndex("status"));
            String lastSeen = cursor.getString(cursor
                    .getColumnIndex("lastSeen"));
            String name = cursor
                    .getString(cursor
                            .getColumnIndex("name"));
            String contactName = cursor
                    .getString(cursor
                            .getColumnIndex("contactName"));

            Integer adressBookId = cursor
                    .getInt(cursor
                            .getColumnIndex("AddressbookRecordId"));

            // As in getContact, isBlocked and isOnline are parsed from text, and isFavorite counts
            // only when it is 1.
            boolean isBlocked = Boolean.parseBoolean(cursor
                    .getString(cursor
                            .getColumnIndex("isBlocked")));

            boolean isOnline = Boolean.parseBoolean(cursor
                    .getString(cursor
                            .getColumnIndex("isOnline")));
            int isFavorite = cursor
                    .getInt(cursor
                            .getColumnIndex("isFavorite"));
            boolean isFavoriteVal = (isFavorite == 1) ? true : false;

            String emailAddress = cursor
                    .getString(cursor
                            .getColumnIndex("emailAddress"));
            String allowedTransmissionMediumType = cursor
                    .getString(cursor
                            .getColumnIndex("allowedTransmissionMediums"));

            String profileKey = cursor
                    .getString(cursor
                            .getColumnIndex("profileKey"));
            String profileThumbURL = cursor
                    .getString(cursor
                            .getColumnIndex("profileThumbURL"));
            String designation = cursor
                    .getString(cursor
                            .getColumnIndex("adressBookContactName"));
            int roleId = cursor
                    .getInt(cursor
                            .getColumnIndex("roleId"));

            int userType = cursor
                    .getInt(cursor
                            .getColumnIndex("userType"));
            long deletedDate = cursor.getLong(cursor.getColumnIndex("deletedDate"));


            String photoUrl = cursor.getString(cursor.getColumnIndex("photoUri"));

            // The privacy flag comes from the lSPrivacy column and keeps the same 0, 1 or 2
            // meaning as the field.
            int lastSeenPrivacy = cursor.getInt(cursor.getColumnIndex("lSPrivacy"));


            user = new UserInfo();
            user.rowId = rowId;

            if (adressBookId != null) {
                user.addressBookPhoneId = adressBookId.intValue();
            } else {
                user.addressBookPhoneId = 0;
            }

            user.phoneNumber = phoneNumber;
            user.status = status;
            user.lastseen = lastSeen;
            user.userId = userId;
            user.personId = personId;
            user.isBlocked = isBlocked;
            user.isOnline = isOnline;

            user.name = name;
            user.contactName = contactName;

            user.emailAddress = emailAddress;
            user.allowedTransmissionMediumType = allowedTransmissionMediumType;
            user.profileKey = profileKey;
            user.profileThumbURL = profileThumbURL;
            user.designation = designation;
            user.roleId = roleId;

            user.isFavorite = isFavoriteVal;
            user.userType = userType;
            user.deletedDate = deletedDate;
            user.photoUri = photoUrl;
            user.lastSeenPrivacy = lastSeenPrivacy;

        } catch (Exception e) {
            user = null;
            e.printStackTrace();

        }

        return user;
    }

    public boolean checkIsAllowedTransmissionForUser() {

        // Searches the medium string for the digit 1 or 2 anywhere by substring, so "2" and "1,3"
        // pass, and so do "12" and "31" because they contain a 1. Null or empty returns false.
        if (!TextUtils.isEmpty(allowedTransmissionMediumType)) {
            if (allowedTransmissionMediumType.contains(String.valueOf(1))
                    || allowedTransmissionMediumType.contains(String.valueOf(2))) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method returns UserInfo object based on userId
     */
    public static UserInfo getUserInfoByTarget(String userId) {
        // Matches on userId alone, with no organization filter, and keeps only the first matching
        // row. A null userId skips the query and returns null, as do no match and any error.
        Cursor userCursor = null;
        UserInfo userInfo = null;
        if (userId != null) {
            ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();
            try {
                String Selection = "userId =?";
                String[] Args = new String[]{userId};
                userCursor = contentResolver.query
                        (Tables.UserTableModel.CONTENT_URI, null, Selection, Args, null);
                if (userCursor != null && userCursor.moveToFirst()) {
                    userInfo = getUserInfoFromCursor(userCursor);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (userCursor != null) {
                    userCursor.close();
                }
            }
        }
        return userInfo;
    }

    /**
     * This method returns UserInfo object based on Person Id
     */
    public static UserInfo getUserInfoForPersonID(String personId) {
        // Same pattern as getUserInfoByTarget, but matches the personId column.
        Cursor userCursor = null;
        UserInfo userInfo = null;
        if (personId != null) {
            ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();
            String[] Args = new String[]{personId};
            try {
                String Selection = "personId =?";
                userCursor = contentResolver.query
                        (Tables.UserTableModel.CONTENT_URI, null, Selection, Args, null);
                if (userCursor != null && userCursor.moveToFirst()) {
                    userInfo = getUserInfoFromCursor(userCursor);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (userCursor != null) {
                    userCursor.close();
                }
            }
        }
        return userInfo;
    }


    @Override
    public boolean equals(Object obj) {
        // Identity is userId only. Two distinct objects are unequal whenever the argument's userId
        // is null, even when this one's is null too. A null userId here with a non-null one in the
        // argument is also unequal. Subclass instances never equal a plain UserInfo because
        // getClass must match.
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if ((this.userId == null) && (((UserInfo) obj).userId != null)) {
            return false;
        } else if (((UserInfo) obj).userId == null) {
            return false;
        } else {
            if (!this.userId.equals(((UserInfo) obj).userId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return user list by current organization
     *
     * @return user list
     */
    public static ArrayList<UserInfo> getUserListForOrganization() {
        // Returns null, not an empty list, when the query finds no rows or when anything throws
        // before the first row is read. Rows that fail to convert are skipped.
        Cursor cursor = null;
        ArrayList<UserInfo> users = null;
        try {
            Organization organization = Organization.currentOrganization(App.getInstance()
                    .getApplicationContext());
            // A null or empty organization id becomes "", so the selection argument is never null.
            String orgId = (TextUtils.isEmpty(organization.getId())) ? "" : organization
                    .getId();
            ContentResolver cr = App.getInstance().getApplicationContext()
                    .getContentResolver();
            String where = "orgID =?";
            String[] args = new String[]{orgId };
            cursor =
                    cr.query(Tables.UserTableModel.CONTENT_URI, null, where,
                            args,
                            "name ASC");

            // The list is created only after a first row is found, which is why an empty result
            // yields null.
            if (cursor != null && cursor.moveToFirst()) {
                users = new ArrayList<UserInfo>();
                do {
                    UserInfo user = getUserInfoFromCursor(cursor);
                    if (user != null) {
                        users.add(user);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Returns the users visible to the current user, sorted by name
     */
    public static ArrayList<UserInfo> getAllUserDetails() {
        // Takes the visibility selection from Tables.UserTableModel, using the guest variant for
        // guest users. Returns an empty list when nothing matches, but null when building the
        // selection throws. A row that fails conversion is added as null, and an exception after
        // the list exists returns the rows read so far.
        Cursor cursor = null;
        ArrayList<UserInfo> userInfoList = null;
        try {
            String selection = "";
            String[] selectionArgs = null;
            if(AuthenticatedUser.currentUser().isGuestUser()) {
                selection = Tables.UserTableModel.getUserQuerySelectionForGuest();
                // Argument order must match the placeholders of the guest selection: org id,
                // current user id, the text false, then the user id again.
                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser()
                                .getOrgID(),
                        AuthenticatedUser.currentUser()
                                .getUserId(),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser()
                                .getUserId()
                };
            } else {
                selection = Tables.UserTableModel
                        .getUserQuerySelection();
                // The non-guest selection takes one more argument, the text 100, between the user
                // id and false; the order must match getUserQuerySelection's placeholders.
                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser()
                                .getOrgID(),
                        AuthenticatedUser.currentUser()
                                .getUserId(),
                        String.valueOf(100),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser()
                                .getUserId()
                };
            }
            userInfoList = new ArrayList<UserInfo>();

            // Sorting on LOWER(name) makes the order case-insensitive.
            String sortOrder = "LOWER(name) ASC";

            CursorLoader cursorLoader = new CursorLoader(App.getInstance().getApplicationContext(),
                    Tables.UserTableModel.CONTENT_URI,
                    null, selection,
                    selectionArgs,
                    sortOrder);
            // loadInBackground is called directly, so the query runs synchronously on the calling
            // thread rather than through a LoaderManager.
            cursor = cursorLoader.loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    UserInfo userInfo = getUserInfoFromCursor(cursor);
                    userInfoList.add(userInfo);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userInfoList;
    }

    /**
     * Return favourite user list visible to the current user
     *
     * @return favourite user list
     */
    public static ArrayList<IFavouriteItem> getAllFavouriteUser() {
        Cursor cursor = null;
        ArrayList<IFavouriteItem> users = null;
        try {
            // Prepends isFavorite = 1 to the same visibility selection that getAllUserDetails
            // uses, and wraps each row in a FavouriteItem.
            String selection = "isFavorite = 1";
            String[] selectionArgs = null;
            if(AuthenticatedUser.currentUser().isGuestUser()) {
                // The extra condition has no placeholder, so the argument arrays stay the same as
                // in getAllUserDetails.
                selection += (" AND " + Tables.UserTableModel
                        .getUserQuerySelectionForGuest());
                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser()
                                .getOrgID(),
                        AuthenticatedUser.currentUser()
                                .getUserId(),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser()
                                .getUserId()
                };
            } else {
                selection += (" AND " + Tables.UserTableModel
                        .getUserQuerySelection());
                selectionArgs = new String[]{
                        AuthenticatedUser.currentUser()
                                .getOrgID(),
                        AuthenticatedUser.currentUser()
                                .getUserId(),
                        String.valueOf(100),
                        Boolean.toString(false),
                        AuthenticatedUser.currentUser()
                                .getUserId()
                };
            }
            users = new ArrayList<IFavouriteItem>();

            String sortOrder = "LOWER(name) ASC";

            CursorLoader cursorLoader = new CursorLoader(App.getInstance().getApplicationContext(),
                    Tables.UserTableModel.CONTENT_URI,
                    null, selection,
                    selectionArgs,
                    sortOrder);
            cursor = cursorLoader.loadInBackground();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    UserInfo user = getUserInfoFromCursor(cursor);
                    FavouriteItem tofavItem = new FavouriteItem(user);
                    users.add(tofavItem);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    public String getLastSeenTime(Context context) {
        String statusOrLastSeen = "";
        // Picks text in priority order: the raw status for users who never logged in, the
        // localized online string for Jarvis or support users, and otherwise a formatted last-seen
        // time. If lastseen is empty or formats to an empty string, it falls back to status, which
        // may be null.
        if(checkUserNeverLoggedIn()) {
            statusOrLastSeen = getStatus();
        } else if(isJarvisUser() || isSupportUser()) {
            statusOrLastSeen = context.getResources().getString(R.string.online);
        } else {
            if (!TextUtils.isEmpty(getLastseen())) {
                // lastseen is stored in UTC and is converted to local time before formatting.
                String lastSeen = SynomexHelper.getLastSeenMessageTime(Utility.convertUTCDateToLocalDate(getLastseen()));
                if (!TextUtils.isEmpty(lastSeen)) {
                    return String.format(context.getResources().getString(R.string.last_seen_time), lastSeen);
                }
            }
            statusOrLastSeen = getStatus();
        }
        return statusOrLastSeen;
    }

    public static TreeMap<String, ArrayList<UserInfo>> getAllUserIndexedMapList() {
        // Groups getAllUserDetails by the lowercased first character of name, so "Alice" and
        // "adam" go under "a". The LinkedHashMap keeps each bucket in the name order returned by
        // the query. The TreeMap then reorders the buckets with
        // SelectPeopleFragment.SORT_BY_NAME_FIELD.
        Map<String, ArrayList<UserInfo>> mapList = new LinkedHashMap<String, ArrayList<UserInfo>>();
        ArrayList<UserInfo> list = getAllUserDetails();
        if (list != null) {
            for (UserInfo userInfo : list) {
                String indexKey = (Utility.isEmpty(userInfo.name)) ? "" : String.valueOf(userInfo.name.charAt(0)).toLowerCase();
                // Digits, symbols, empty names and null names all share the "#" bucket, for
                // example "9lives"; a letter in any script gets its own bucket.
                if (TextUtils.isEmpty(indexKey) || !Character.isLetter(indexKey.charAt(0))) {
                    indexKey = "#";
                }
                if (mapList.containsKey(indexKey)) {
                    mapList.get(indexKey).add(userInfo);
                } else {
                    ArrayList<UserInfo> userInfoArrayList = new ArrayList<UserInfo>();
                    userInfoArrayList.add(userInfo);
                    mapList.put(indexKey, userInfoArrayList);
                }
            }
        }
        TreeMap<String, ArrayList<UserInfo>> treeMap = new TreeMap<String, ArrayList<UserInfo>>(SelectPeopleFragment.SORT_BY_NAME_FIELD);
        treeMap.putAll(mapList);
        return treeMap;
    }

    public static ArrayList<UserInfo> getUnGroupMemberListForGroup(Context context, String groupId) {
        ArrayList<UserInfo> unGroupMemberList = new ArrayList<UserInfo>();
        Cursor cursor = null;
        try {
            // An empty or null groupId returns an empty list without running a query.
            if(!TextUtils.isEmpty(groupId)) {
                // Keeps users of the current organization who can still join the group: not
                // deleted, not the current user, roleId not 100, not Jarvis or support users, and
                // not already listed in GroupMember for this groupRefId.
                String selection = "deletedDate = 0 AND orgID =? AND userId !=?  AND roleId != 100 AND "
                        + Tables.UserTableModel.NO_JARVIS_OR_SUPPORT_USER_CLAUSE
                        + " AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";
                // These fill the three placeholders in order: org id, current user id, then the
                // group id used by the subquery.
                String[] selectionArgs = new String[]{
                        AuthenticatedUser.currentUser().getOrgID(),
                        AuthenticatedUser.currentUser().getUserId(),
                        groupId
                };
                String sortOrder = "LOWER(name) ASC";

                // The query runs against CONTENT_URI_GET_UNGROUP_MEMBERS rather than the user
                // table URI, and it runs synchronously through loadInBackground.
                CursorLoader cursorLoader = new CursorLoader(context, Tables.GroupMemberTableModel.CONTENT_URI_GET_UNGROUP_MEMBERS,
                        null, selection,
                        selectionArgs, sortOrder);
                cursor = cursorLoader.loadInBackground();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        UserInfo userInfo = getUserInfoFromCursor(cursor);
                        unGroupMemberList.add(userInfo);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unGroupMemberList;
    }

    public boolean checkUserNeverLoggedIn() {
        // The comparison ignores case. A null status returns false because the constant is the
        // receiver of equalsIgnoreCase.
        return AppConstant.STATUS_NEVER_LOGGED_IN.equalsIgnoreCase(status);
    }
}
