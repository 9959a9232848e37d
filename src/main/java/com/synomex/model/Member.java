/*
 * Models one row of the group-member table and moves it between content-provider cursors,
 * ContentValues, Parcels and ContentProviderOperations. Instance methods write or look up the row
 * whose groupRefId and memberId equal this object's groupId and userId, so those two fields must
 * be set first. buildContentValues supplies the column map shared by save, update, newInsert and
 * newUpdate. Static helpers query the same table, or its member-details URI, by group or member id
 * and turn the results into Member lists, id lists or UserInfo lists. Most database methods catch
 * exceptions and return an empty or default result, but delete and isGroupMember let them
 * propagate.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Comparator;

public class Member implements Parcelable,ICacheable {

	private static final String TAG = Member.class.getSimpleName();
	/**
	 * groupId and userId together identify the row. Every where-clause in this class that uses
	 * them matches groupRefId and memberId against them, in that order.
	 */
	public String phoneNumber, name, userId,groupId,dateJoined;
	/**
	 * Stored in the isDelete column as the string "true" or "false" (see buildContentValues), not
	 * as a number.
	 */
	public boolean isDeleted;

	/**
	 * Builds a key-only member with just userId and groupId set. That is enough for delete,
	 * isMemberExist and the update methods to find the row.
	 */
	public static Member createMemberObject(String id, String groupId) {
		Member member = new Member();
		member.userId = id;
		member.groupId = groupId;
		return member;
	}

	public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
		@Override
		public Member createFromParcel(Parcel source) {
			return new Member(source);
		}

		@Override
		public Member[] newArray(int size) {
			return new Member[size];
		}
	};

	public Member(){}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
	 * other shifts every value into the wrong field.
	 */
	private Member(Parcel source) {
		this.phoneNumber = source.readString();
		this.name = source.readString();
		this.userId = source.readString();
		this.groupId = source.readString();
		this.dateJoined = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.phoneNumber);
		dest.writeString(this.name);
		dest.writeString(this.userId);
		dest.writeString(this.groupId);
		dest.writeString(this.dateJoined);
	}

    @Override
    public int save(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            ContentValues args = buildContentValues();
            // The returned URI's last segment is parsed as an integer row id. A non-numeric
            // segment throws and falls through to -1.
            Uri uri = cResolver.insert(Tables.GroupMemberTableModel.CONTENT_URI, args);
            if (uri != null) {
                return Integer.valueOf(uri.getLastPathSegment());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
        // -1 means the insert returned no URI or threw.
        return -1;
    }

    public ContentProviderOperation newInsert() {
		// The operation is only built here; errors surface when the batch is applied.
		ContentProviderOperation op = ContentProviderOperation
				.newInsert(Tables.GroupMemberTableModel.CONTENT_URI).withValues(buildContentValues()).build();
		return op;
	}

    public ContentProviderOperation newUpdate() {
		// Uses the same key as update and delete. The values include groupRefId and memberId,
		// which rewrite the key columns to the same values.
		String where = "groupRefId =? AND memberId =?";
		ContentValues args = buildContentValues();
		String[] selectionArgs = { groupId, userId };
		ContentProviderOperation op = ContentProviderOperation
				.newUpdate(Tables.GroupMemberTableModel.CONTENT_URI)
				.withSelection(where, selectionArgs).withValues(args).build();
		return op;
	}

    public void update(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            String where = "groupRefId =? AND memberId =?";
            String[] selectionargs = {groupId, userId};
            ContentValues args = buildContentValues();
            // The updated-row count is discarded, and nothing is inserted when no row matches.
            cResolver.update(Tables.GroupMemberTableModel.CONTENT_URI, args, where, selectionargs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }

	public ContentValues buildContentValues() {
		ContentValues args = new ContentValues();
		args.put("groupRefId", groupId);
		args.put("memberId", userId);
		args.put("dateJoined", dateJoined);
		args.put("userName", name);
		args.put("userPhone", phoneNumber);
		// Stored as text through Boolean.toString, so queries elsewhere compare isDelete with
		// Boolean.toString(false) rather than 0.
		args.put("isDelete", Boolean.toString(isDeleted));
		return args;
	}

    /**
     * Returns the number of rows removed. Exceptions from the resolver are not caught here.
     */
    public int delete(Context context) {
        String where = "groupRefId =? AND memberId =?";
        String[] selectionArgs = {groupId, userId};
        return context.getContentResolver().delete(Tables.GroupMemberTableModel.CONTENT_URI, where, selectionArgs);
    }

	/**
	 * Writes only the isDelete column for this member's row, so other columns keep their stored
	 * values. Returns the number of rows updated, or -1 if the update threw. It uses the
	 * application context, so it takes no Context argument.
	 */
	public int updateMemberDeletedStatusInLocalDB() {
		int id = -1;
		try {
			ContentResolver cResolver = App.getInstance()
					.getApplicationContext().getContentResolver();
			String where = "groupRefId =? AND memberId =?";
			String[] selectionargs = { groupId, userId };
			ContentValues args = new ContentValues();
			args.put("isDelete", Boolean.toString(isDeleted));
			id = cResolver.update(Tables.GroupMemberTableModel.CONTENT_URI, args,
					where, selectionargs);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printErrorMessage(TAG, e);
		}
		return id;
	}

	public static ArrayList<Member> getGroupMemberList(ArrayList<ContentValues> contentValues) {
		ArrayList<Member> membersList = new ArrayList<Member>();
		for (ContentValues contentValue : contentValues) {
			Member member = new Member();
			member.userId = contentValue.getAsString("memberId");
			member.groupId = contentValue.getAsString("groupRefId");
			member.phoneNumber = contentValue.getAsString("userPhone");
			member.name = contentValue.getAsString("userName");
			member.dateJoined = contentValue.getAsString("dateJoined");
			// When userName is null or empty, the name column of the same row is tried instead.
			if (TextUtils.isEmpty(member.name)) {
				member.name = contentValue.getAsString("name");
			}
			membersList.add(member);
		}
		return membersList;
	}

	/**
	 * Queries the member-details URI for all rows of groupID and collects their memberId values in
	 * cursor order. On an exception the list gathered so far, possibly empty, is returned.
	 */
	public static ArrayList<String> getGroupMemberIDList(Context context, String groupID) {
        ArrayList<String> membersList = new ArrayList<>();
		Cursor cursor = null;
		try {
			String[] selArgs = {String.valueOf(groupID)};
			cursor = context.getContentResolver().query(Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS, null, "groupRefId =?", selArgs, null);
			ArrayList<ContentValues> contentValues  = SynomexHelper.getContentValueFromCursor(cursor, false);
			for (ContentValues contentValue : contentValues) {
                membersList.add(contentValue.getAsString("memberId"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return membersList;
	}

    /**
     * True when at least one row has this groupId and userId. A null cursor or a query exception
     * gives false.
     */
    public boolean isMemberExist() {
        Cursor cursor = null;
        boolean isMemberExist = false;
        try {
            ContentResolver cr = App.getInstance().getApplicationContext()
                    .getContentResolver();
            String selection = "groupRefId =? AND memberId =?";
            String[] selectionArgs = {groupId, userId};
            cursor = cr.query(Tables.GroupMemberTableModel.CONTENT_URI, null,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                isMemberExist = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isMemberExist;
    }

	/**
	 * Resolves a name in three steps and stops at the first non-empty result: User.getDisplayName,
	 * then this object's phoneNumber, then the userPhone column of the matching member-details
	 * row. It can still return null or empty if all three are empty.
	 */
	public String getNameOfMemberFromLocalDB() {
		String memberName = User.getDisplayName(App.getInstance()
				.getApplicationContext(), userId);
		if (TextUtils.isEmpty(memberName)) {
			memberName = phoneNumber;
		}
		if (TextUtils.isEmpty(memberName)) {
			Cursor cursor = null;
			try {
				String selection = "groupRefId =? AND memberId =?";
				String[] selectionargs = { groupId, userId };
				cursor = App.getInstance().getApplicationContext()
						.getContentResolver()
						.query(Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS, null, selection,
								selectionargs, null);
				if (cursor != null && cursor.moveToFirst()) {
					memberName = cursor.getString(cursor.getColumnIndex("userPhone"));
				}
			} catch (Exception e) {
				LogUtility.printErrorMessage(TAG, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return memberName;
	}

	/**
	 * Example: name "" with phoneNumber "555" gives "555". The stored row is not consulted.
	 */
	public String getMemberName() {
		return TextUtils.isEmpty(name) ? phoneNumber : name;
	}

	/**
	 * Returns true only when the list is non-empty and no member is the current user. Trace: for
	 * [A, B] with neither current, retVal ends true; for [A, Me], it is set false and the loop
	 * breaks; an empty list never enters the loop and returns false.
	 */
	public static boolean hasMeRemovedFromGroup(ArrayList<Member> groupMembers) {
		boolean retVal = false;
		for (Member member : groupMembers) {
			if (Utility.isCurrentUser(member.userId)) {
				retVal = false;
				break;
			} else {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Returns a new list, in input order, of the members whose isDeleted is false. The input list
	 * is not changed.
	 */
	public static ArrayList<Member> getActiveMembers(
			ArrayList<Member> groupMembers) {
		ArrayList<Member> activeMembers = new ArrayList<Member>();
		for (Member member : groupMembers) {
			if (!member.isDeleted)
				activeMembers.add(member);
		}
		return activeMembers;
	}

	/**
	 * Compares names ignoring case. Both names must be non-null, because lhs.name is dereferenced
	 * and rhs.name is passed to compareToIgnoreCase.
	 */
	public static Comparator<Member> SORT_BY_NAME = new Comparator<Member>() {
		@Override
		public int compare(Member lhs, Member rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	};

	/**
	 * Fills the message's sender fields from the group-member row only when both displayName and
	 * sender username are empty. If either is set, the query is skipped.
	 */
	public static void getMemberNameIfNotInContactList(Message message) {
		if (!TextUtils.isEmpty(message.displayName) || !TextUtils.isEmpty(message.getSenderUsername())) {
			return;
		}
		
		Cursor cursor = null;
		try {
			String where = "groupRefId =? AND memberId =?";
			// message.target serves as the group id and message.sender as the member id.
			String[] selectionargs = {message.target, message.sender};
			cursor = App
					.getInstance()
					.getApplicationContext()
					.getContentResolver()
					.query(Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS, null, where,
							selectionargs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The display name gets the userPhone column and the sender username gets
				// userName. If no row matches, the message is left unchanged.
				message.setDisplayName(cursor.getString(cursor
						.getColumnIndex("userPhone")));

				message.setSenderUsername(cursor.getString(cursor.getColumnIndex("userName")));
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

    /**
     * Takes the ids as arguments and has no catch block, so a query exception reaches the caller.
     * The result is the opposite of Utility.isCursorEmpty.
     */
    public static boolean isGroupMember(String groupId, String memberId) {
        boolean isGroupMember;
        Cursor cursor = null;
        try {
            String where = "groupRefId =? AND memberId =?";
            String[] selectionargs = {groupId, memberId};
            cursor = App
                    .getInstance()
                    .getApplicationContext()
                    .getContentResolver()
                    .query(Tables.GroupMemberTableModel.CONTENT_URI, null, where,
                            selectionargs, null);
            if (Utility.isCursorEmpty(cursor)) {
                isGroupMember = false;
            } else {
                isGroupMember = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isGroupMember;
    }

    public static Member getGroupMember(Context ctx, String groupId,
                                        String userID) {
        Cursor cursor = null;
        // Never returns null. When no row matches or the query fails, every string field stays
        // null and isDeleted stays false, so callers must check userId to tell a hit from a miss.
        Member member = new Member();
        try {
            String[] argumentsUsed = {groupId, userID};
            String selection = "groupRefId =? AND memberId =?";
            cursor = ctx.getContentResolver().query(
                    Tables.GroupMemberTableModel.CONTENT_URI, null,
                    selection, argumentsUsed, null);
            if (cursor != null && cursor.moveToFirst()) {
                member.userId = cursor.getString(cursor.getColumnIndex("memberId"));
                member.groupId = cursor.getString(cursor.getColumnIndex("groupRefId"));
                member.phoneNumber = cursor.getString(cursor.getColumnIndex("userPhone"));
                member.name = cursor.getString(cursor.getColumnIndex("userName"));
                member.dateJoined = cursor.getString(cursor.getColumnIndex("dateJoined"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return member;
    }

    /**
     * True when the current user's organisation has at least one non-public group that orgAdminId
     * belongs to. The subquery names the GroupMember table and its columns directly, so it depends
     * on that table's actual name. Any failure, including one from
     * AuthenticatedUser.currentUser(), yields false.
     */
    public static boolean isOrgAdminMemberOfGroup(Context ctx, String orgAdminId) {
        Cursor cursor = null;
        boolean rtnVal = false;
        try {
            String selection = "isPublic =? AND orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
            String[] selectionargs = {Boolean.toString(false),
                    AuthenticatedUser.currentUser().getOrgID(), orgAdminId};
            cursor = ctx.getContentResolver().query(Tables.GroupTableModel.CONTENT_URI, null, selection, selectionargs, null);
            if (cursor != null && cursor.moveToFirst()) {
                rtnVal = true;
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
     * Get the User Info details of Group from the Group ID.
     *
     * @param isWithoutAuthUser True if Current user is to be excluded from the List
     * @return array of {@link UserInfo} Object
     */
    public static ArrayList<UserInfo> getGroupMemberUserInfoFromGroupId(String groupID,boolean isWithoutAuthUser){
        ArrayList<UserInfo> response = new ArrayList<UserInfo>();
        Cursor cursor = null;
        try{
            ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();

            // Only rows whose isDelete text equals "false" and whose deletedDate is 0 are
            // returned, so members flagged in either column are left out.
            String[] selectionArgs = {String.valueOf(groupID),Boolean.toString(false)};
            cursor = cr.query(Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS, null, "groupRefId =? AND isDelete =? AND deletedDate = 0", selectionArgs, null);
            // A null cursor makes moveToFirst throw, and the catch then returns the empty list.
            if(cursor.moveToFirst()){
                do{
                    // Rows for which UserInfo.getUserInfoFromCursor returns null are skipped. With
                    // isWithoutAuthUser true, the current user's row is skipped as well.
                    UserInfo user = UserInfo.getUserInfoFromCursor(cursor);
                    if(user != null) {
                        if (isWithoutAuthUser) {
                            if (!Utility.isCurrentUser(user.getUserId())) {
                                response.add(user);
                            }
                        } else {
                            response.add(user);
                        }
                    }
                }while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return response;
    }

    /**
     * Removes the user's rows from every group, since only memberId is matched. Exceptions are
     * printed and swallowed.
     */
    public static void removeDeleteUserFromGroupMember(String userID) {
        try {
            String where = "memberId =?";
            String[] selectionArgs = {userID};
            App.getInstance().getApplicationContext().getContentResolver()
                    .delete(Tables.GroupMemberTableModel.CONTENT_URI, where, selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
