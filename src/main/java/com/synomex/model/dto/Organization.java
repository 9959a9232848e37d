/*
 * Holds the team record of the signed-in user, loaded and saved through OrganizationDAO.
 * currentOrganization finds the org id from the current user, or else from the stored preference,
 * and loads the stored row, falling back to an object that holds only that id. save checks by id
 * whether a row exists and inserts or updates accordingly. rowId stays -1 until this object has
 * been inserted.
 */
package com.synomex.model.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.synomex.dao.OrganizationDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.LogUtility;

import java.util.Date;

/**
 * The organization (team) of the user, stored by OrganizationDAO.
 */
public class Organization {

    /**
     * -1 means this object has not been inserted; save sets it from the DAO's insert result.
     */
    private int rowId = -1;
    private String id;
    private String name;
    private String type;
    private String admin;
    private String description;
    private String subDomain;
    private String logoImageFilePath;
    /**
     * In-memory logo image; the stored file is at logoImageFilePath.
     */
    private Bitmap logoThumnail;
    private Date updatedOn;
    private boolean delete;

    public Organization() {
    }

    /**
     * For a record whose database row is already known.
     */
    public Organization(int rowId) {
        this.rowId = rowId;
    }

    /**
     * The organization of the signed-in user: stored, or else one that holds only its id (never
     * null while an org id is known).
     */
    public static Organization currentOrganization(Context context) {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        // With no signed-in user, the org id saved in preferences is used.
        String orgId = user != null ? user.getOrgID() : new SynomexPref(context).getCurrentOrg();
        // Null or empty id gives null, so callers must handle null.
        if (TextUtils.isEmpty(orgId)) {
            return null;
        }
        Organization organization = new OrganizationDAO(context).getStoredOrgnaization(orgId);
        // Nothing stored yet: the fallback carries only the id, other fields are null and rowId
        // stays -1.
        if (organization == null) {
            organization = new Organization();
            organization.setId(orgId);
        }
        return organization;
    }

    /** Inserts the organization, or updates the stored one with the same id. */
    public void save(Context context) {
        try {
            OrganizationDAO dao = new OrganizationDAO(context, this);
            // Looks the row up by id; a row found means update, no row means insert.
            if (dao.getStoredOrgnaization(id) == null) {
                // Only an insert changes rowId; after an update rowId keeps whatever value it had.
                rowId = dao.save();
            } else {
                dao.update();
            }
        } catch (Exception ex) {
            LogUtility.printErrorMessage(Organization.class.getSimpleName(), ex);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getLogoImageFilePath() {
        return logoImageFilePath;
    }

    public void setLogoImageFilePath(String logoImageFilePath) {
        this.logoImageFilePath = logoImageFilePath;
    }

    public Bitmap getLogoThumnail() {
        return logoThumnail;
    }

    public void setLogoThumnail(Bitmap logoThumnail) {
        this.logoThumnail = logoThumnail;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
