/*
 * Represents one team profile field, with a getter and setter per stored column. save inserts or
 * updates through OrgFieldTagDAO depending on rowId. A static lookup finds the tag chosen for
 * grouping, checking the stored tags first and the preferences second. Tags sort by name
 * regardless of case.
 */
package com.synomex.model;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.dao.OrgFieldTagDAO;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.LogUtility;

/**
 * A profile field defined for the team (a tag), by which people can be grouped; rowId stays -1
 * until the row has been stored.
 */
public class OrgFieldTag implements Comparable<OrgFieldTag> {

    /**
     * -1 marks a tag that has not been saved; save replaces it with the id the DAO returns on
     * insert.
     */
    private long rowId = -1;
    private String tagId;
    private String name;
    private String organizationId;
    private int isPublic;
    private int fieldType;
    private int type;
    private String createdBy;
    private String createdOn;
    private int isAppliedToAll;

    /**
     * The tag chosen to group people by (its id and name are kept in the preferences), or null
     * when people are grouped by name.
     */
    public static OrgFieldTag getOrgFieldTagByTagId(Context context) {
        SynomexPref pref = new SynomexPref(context);
        String tagId = pref.getUserFieldTagId();
        // Null and empty both count as no choice.
        if (TextUtils.isEmpty(tagId)) {
            return null;
        }
        OrgFieldTag orgFieldTag = new OrgFieldTagDAO(context).getStoredOrgFieldTag(context, tagId);
        // When the database has no such tag, one is built from the preferences alone. Its name is
        // the value stored under the tag id as key, and its other fields keep their defaults,
        // including rowId -1, so saving it would insert a new row.
        if (orgFieldTag == null) {
            orgFieldTag = new OrgFieldTag();
            orgFieldTag.setTagId(tagId);
            orgFieldTag.setName(pref.getValue(tagId));
        }
        return orgFieldTag;
    }

    /** Inserts when rowId is -1 and keeps the returned id, so later calls update that row. */
    public void save(Context context) {
        // Any failure, including one while building the DAO, is logged and swallowed. rowId then
        // stays as it was, so after a failed first insert the next save inserts again.
        try {
            OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(context, this);
            if (rowId == -1) {
                rowId = orgFieldTagDAO.save();
            } else {
                orgFieldTagDAO.update();
            }
        } catch (Exception ex) {
            LogUtility.printErrorMessage(OrgFieldTag.class.getSimpleName(), ex);
        }
    }

    /** By name, ignoring case. */
    @Override
    public int compareTo(OrgFieldTag another) {
        // Null names compare as empty and so sort before every named tag. Because case is ignored,
        // "alpha" sorts before "Beta".
        String mine = name == null ? "" : name;
        return mine.compareToIgnoreCase(another.name == null ? "" : another.name);
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public int getIsAppliedToAll() {
        return isAppliedToAll;
    }

    public void setIsAppliedToAll(int isAppliedToAll) {
        this.isAppliedToAll = isAppliedToAll;
    }
}
