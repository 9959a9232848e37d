package com.synomex.delegate;

import com.synomex.model.UserInfo;

/**
 * Told when a person or group is selected or deselected in a list.
 */
public interface IDidItemSelectedListener {

    void onDidItemSelected(UserInfo userInfo, boolean isNewSelected, int selectedCount);
}
