package com.synomex.model.dto;

import com.synomex.model.AuthenticatedUser;

import java.util.ArrayList;

/**
 * The list is static, so all instances share the restrictions of the role loaded last.
 */
public class RolePermissions {
	public static final int ROLE_ID_ADMIN = 1;
	public static final int ROLE_ID_MODERATOR = 150;
	public static final int ROLE_ID_FULL_USER = 20;
	public static final int ROLE_ID_RESTRICTED_USER = 50;
	public static final int ROLE_ID_GUEST = 100;

	public static final int ACTION_CREATE_GROUP = 1001;
	public static final int ACTION_CREATE_BROADCAST = 1002;
	public static final int ACTION_EDIT_GROUP = 1003;

	// list containing actions restricted depending on role.
	private static ArrayList<Integer> permissionList = null;

	/**
	 * Constructing an instance replaces the shared list with an empty one, which drops
	 * restrictions until getPermissionsForRole runs again.
	 */
	public RolePermissions() {
		permissionList = new ArrayList<Integer>();
	}

	/**
	 * get permissions for particular role. populates the permission list
	 * accordingly
	 * 
	 * @param roleID
	 *            role id for application.
	 */
	public void getPermissionsForRole(int roleID) {
		if (null == permissionList) {
			permissionList = new ArrayList<Integer>();
		} else {
			permissionList.clear();
		}

		// Only restricted and guest roles get restrictions. Admin, moderator, full user and
		// unknown ids leave the list empty, so nothing is restricted.
		switch (roleID) {
		case ROLE_ID_RESTRICTED_USER:
			addPermissionForRestrictedUser();
			break;
		case ROLE_ID_GUEST:
			addPermissionForGuestUser();
			break;
		default:
			break;
		}
	}

	/**
	 * Permissions for restricted user. Populate list with actions restricted
	 * for application.
	 */
	private void addPermissionForRestrictedUser() {
		permissionList.add(ACTION_CREATE_GROUP);
		permissionList.add(ACTION_CREATE_BROADCAST);
	}

	/**
	 * Permissions for guest user. Populate list with actions restricted for
	 * application.
	 */
	private void addPermissionForGuestUser() {
		permissionList.add(ACTION_CREATE_GROUP);
		permissionList.add(ACTION_CREATE_BROADCAST);
		permissionList.add(ACTION_EDIT_GROUP);
	}

	/**
	 * function to check whether the action is in the permission list of the
	 * current role. This functions check for only those users which have
	 * restricted permissions.
	 * 
	 * @param actionCode
	 *            the action to be taken.
	 * @return true if the action is restricted for the role else false.
	 */
	public static boolean canTakeAction(int actionCode) {
		// Before any role is loaded, or when the list is empty, every action counts as
		// unrestricted.
		if (null != permissionList && !permissionList.isEmpty()) {
			return permissionList.contains(actionCode);
		}
		return false;
	}

	/**
	 * function to check whether user can create group or not.This function
	 * checks for both fully privileged users and restricted users.
	 * 
	 * @return true if user can create group else false.
	 */
	public static boolean canCreateGroup() {
		// Guests are always refused, whatever the list holds. Other users are refused only when
		// the action is listed.
		if (!isGuestUser()) {
			if (canTakeAction(ACTION_CREATE_GROUP)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * function to check whether user can create broadcast or not.This function
	 * checks for both fully privileged users and restricted users.
	 * 
	 * @return true if user can create broadcast else false.
	 */
	public static boolean canCreateBroadcast() {
		if (!isGuestUser()) {
			if (canTakeAction(ACTION_CREATE_BROADCAST)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * function to check whether user can edit a group or not.This function
	 * checks for both fully privileged users and restricted users.
	 * 
	 * @return true if user can edit group else false.
	 */
	public static boolean canEditGroup() {
		if (!isGuestUser()) {
			if (canTakeAction(ACTION_EDIT_GROUP)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Checks for guest user or not.
	 * 
	 * @return true if guest user.
	 */
	private static boolean isGuestUser() {
		AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
		if (authenticatedUser.isGuestUser()) {
			return true;
		}
		return false;
	}
}
