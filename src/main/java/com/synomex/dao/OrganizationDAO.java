/*
 * Persists Organization records through the content resolver at
 * Tables.OrgnaizationTable.CONTENT_URI and converts them to and from JSON. Each instance wraps one
 * Organization in the org field, and save, update and remove act on that object. The JSON
 * constructor first loads any stored row with the same _id and then overlays the incoming fields,
 * so a later update() keeps stored columns the JSON does not carry. The static list methods query
 * only orgID values and reload each full row through getStoredOrgnaization, which costs one
 * further query per organization.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.database.Tables;
import com.synomex.model.dto.Organization;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class OrganizationDAO extends BaseDAO{

	/**
	 * The one organization this DAO writes, updates or removes; it stays null when built with only
	 * a Context, and save, update and remove then throw IllegalStateException.
	 */
	private Organization org;
	
	public OrganizationDAO(Context context) {
		super(context);
	}
	
	public OrganizationDAO(Context context,Organization org) {
		super(context);
		this.org = org;
	}
	
	/**
	 * Builds the wrapped organization from server JSON via updateOrg; throws if the JSON is null
	 * or has no _id.
	 */
	public OrganizationDAO(Context context,JSONObject org) throws Exception {
		super(context);
		updateOrg(org);
	}

	@Override
	public int save() throws Exception {
		
		if(this.org == null) {
			throw new IllegalStateException("Organization should not be null");
		}
		
		int rowId;
		
		ContentResolver cr = getContext().getContentResolver();
		// The returned URI ends in the new row id, which ContentUris.parseId reads back.
		Uri uri= cr.insert(Tables.OrgnaizationTable.CONTENT_URI, getContentValues(org));
		rowId = (int) ContentUris.parseId(uri);
	
		return rowId;
	}

	@Override
	public void update() throws Exception {
		if(this.org == null) {
			throw new IllegalStateException("Organization should not be null");
		}
		
		// Rows are matched by the server orgID rather than the local _id, so every row sharing
		// that orgID is rewritten.
		String where = "orgID = ? ";
		String[] selectionArgs = new String[]{org.getId()};
		
		ContentResolver cr = getContext().getContentResolver();
		cr.update(Tables.OrgnaizationTable.CONTENT_URI, getContentValues(org), where, selectionArgs);
	}

	@Override
	public boolean remove() throws Exception {
		if(this.org == null) {
			throw new IllegalStateException("Organization should not be null");
		}
		
		String where = "orgID = ? ";
		String[] selectionArgs = new String[]{org.getId()};
		
		ContentResolver cr = getContext().getContentResolver();
		// delete returns the number of removed rows; zero means no row had this orgID, and the
		// method then reports false.
		int count = cr.delete(Tables.OrgnaizationTable.CONTENT_URI, where, selectionArgs);
		if(count == 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Maps the organization onto the organization table's column names; the thumbnail bitmap is
	 * stored as bytes from Utility.getBytes and the update date as text.
	 */
	private ContentValues getContentValues(Organization org)
	{
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("admin", org.getAdmin());
		contentValues.put("orgID", org.getId());
		contentValues.put("name", org.getName());
		contentValues.put("description", org.getDescription());
		contentValues.put("subDomain", org.getSubDomain());
		contentValues.put("logoImage", org.getLogoImageFilePath());
		
		
		// Store formatted date into database
		String date = "";
		// A null update date is still written, as an empty string, rather than leaving the column
		// out.
		if(org.getUpdatedOn() != null) {
			// The quoted 'T' and 'Z' are literal characters, so the text is in SimpleDateFormat's
			// default time zone; buildOrgnaizationObject parses with the same pattern, so a stored
			// value reads back to the same instant to the millisecond.
			SimpleDateFormat gmtFormate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			date = gmtFormate.format(org.getUpdatedOn());
		}
		contentValues.put("logoChangeDate", date);

		contentValues.put("type", org.getType());
		contentValues.put("logoThumnail", Utility.getBytes(org.getLogoThumnail()));
		contentValues.put("isDelete", org.isDelete());
		
		return contentValues;
	}
	
	/**
	 * Serializes the wrapped organization. When org is null it returns an empty object, and on any
	 * exception it logs and returns the keys put so far.
	 */
	public JSONObject createJSONObject() {
		
		JSONObject jsonOject = new JSONObject();
		try {
			if(org != null) {
				jsonOject.put("_id", org.getId());
				jsonOject.put("admin", org.getAdmin());
				jsonOject.put("name", org.getName());
				jsonOject.put("desciption", org.getDescription());
				jsonOject.put("subDomain", org.getSubDomain());
				jsonOject.put("logoImageFilePath", org.getLogoImageFilePath());
				
				// The thumbnail bitmap goes out as text produced by Utility.getBase64Data.
				jsonOject.put("logoThumnail",Utility.getBase64Data(org.getLogoThumnail()));
				jsonOject.put("type", org.getType());
				
				
				
				// logoChangedDate is left out entirely when no update date is set.
				if(org.getUpdatedOn() != null){
					SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					jsonOject.put("logoChangedDate",dateFormate.format(org.getUpdatedOn()));
				}
			}
		} catch(Exception ex) {
			LogUtility.printErrorMessage(OrganizationDAO.class.getSimpleName(), ex);
		}
		
		return jsonOject;
	}
	
	
	/**
	 * Fills org from server JSON: a missing _id makes getString throw, while the other keys are
	 * read through Utility.getJsonObjectValue and cast to String.
	 */
	private void updateOrg(JSONObject jsonObject) throws Exception
	{
		if(jsonObject == null)
		{
			throw new IllegalArgumentException("Invalid JSON object");
		}
		String id = jsonObject.getString("_id");
		// Starting from the stored row keeps fields the JSON does not set, such as description,
		// type and the delete flag; a fresh Organization is used when nothing is stored.
		this.org      = this.getStoredOrgnaization(id);
		
		if(this.org == null)
			this.org  = new Organization();
		
		this.org.setId(id);
		// These setters run whether or not each key is present, so they replace the stored values
		// with whatever Utility.getJsonObjectValue yields.
		this.org.setName((String)Utility.getJsonObjectValue(jsonObject, "name"));
		this.org.setLogoThumnail(Utility.getBitmap((String)Utility.getJsonObjectValue(jsonObject,"logoThumbnail")));
		this.org.setLogoImageFilePath((String)Utility.getJsonObjectValue(jsonObject, "logoImage"));
		this.org.setAdmin((String)Utility.getJsonObjectValue(jsonObject, "adminUserID"));
		this.org.setSubDomain((String)Utility.getJsonObjectValue(jsonObject, "subdomain"));
		
		String dateStr = (String)Utility.getJsonObjectValue(jsonObject, "updatedOn");
		// A date that fails to convert is logged and leaves the previous updatedOn in place,
		// rather than failing the whole load.
		if(!Utility.isEmpty(dateStr)) {
			try {
				this.org.setUpdatedOn(Utility.convertUTCDateToLocalDateTime(dateStr));
			} catch(Exception ex) {
				LogUtility.printErrorMessage(OrganizationDAO.class.getSimpleName(), ex);
			} 
		}
	}
	
	public Organization getOrg(){
		return this.org;
	}
	
	
	//Get all organization
	static public Set<Organization> getAllOrganization(Context context){
		// Returns null, not an empty set, when the query gives no cursor or no rows; otherwise it
		// returns a LinkedHashSet in cursor order.
		Set<Organization> allOrg = null;
		 OrganizationDAO dao = new OrganizationDAO(context);
		
		
		String[] projection = new String[]{"orgID"};
		
		//All user organization
		Cursor c = dao.query(Tables.OrgnaizationTable.CONTENT_URI, projection, null, null, null);
		
		// On a fresh cursor, moveToNext lands on the first row, so the do-while below starts there
		// and the set is created only when a row exists.
		if(c!=null&&c.moveToNext())
			allOrg = new LinkedHashSet<Organization>();
		else {
			if(c!=null)
				c.close();
			return allOrg;
		}
		//build a set from cursor
		do
		{
		    ContentValues contentValues = new ContentValues();
		    DatabaseUtils.cursorRowToContentValues(c, contentValues); 
		  
		    // Each orgID is reloaded in full by its own query; rows whose reload returns null are
		    // skipped.
		    Organization org = dao.getStoredOrgnaization(contentValues.getAsString("orgID"));
		    if(org !=null)
		    	allOrg.add(org);
		}while(c.moveToNext());
		c.close();
		
		return allOrg;
	}
	
	//Get all invited organization
	static public Set<Organization> getAllInvitedOrganization(Context context){
		// Same scan as getAllOrganization, but limited to rows whose status is 0; returns null
		// when none match.
		Set<Organization> allOrg = null;
			OrganizationDAO dao = new OrganizationDAO(context);
			
			
			String[] projection = new String[]{"orgID"};
			
			String where = "status = ? ";
			// Selection arguments are strings, so the status is passed as the text of 0.
			String[] selectionArgs = new String[]{String.valueOf(0)};
			
			//All invited organization
			Cursor c = dao.query(Tables.OrgnaizationTable.CONTENT_URI, projection, where, selectionArgs, null);
			
			if(c!=null&&c.moveToNext())
				allOrg = new LinkedHashSet<Organization>();
			else {
				if(c!=null)
					c.close();
				return allOrg;
			}
			//build a set from cursor
			do
			{
			    ContentValues contentValues = new ContentValues();
			    DatabaseUtils.cursorRowToContentValues(c, contentValues); 
			  
			    Organization org = dao.getStoredOrgnaization(contentValues.getAsString("orgID"));
			    if(org !=null)
			    	allOrg.add(org);
			}while(c.moveToNext());
			c.close();
			
			return allOrg;
		}
	
	//Get all normal organization
	static public Set<Organization> getAllNormalOrganization(Context context){
		// Same scan, limited to rows whose status is 1; returns null when none match.
		Set<Organization> allOrg = null;
		 OrganizationDAO dao = new OrganizationDAO(context);
		
		
		String[] projection = new String[]{"orgID"};
		
		String where = "status = ? ";
		String[] selectionArgs = new String[]{String.valueOf(1)};
		
		//All normal organization
		Cursor c = dao.query(Tables.OrgnaizationTable.CONTENT_URI, projection, where, selectionArgs, null);
		
		if(c!=null&&c.moveToNext())
			allOrg = new LinkedHashSet<Organization>();
		else {
			if(c!=null)
				c.close();
			return allOrg;
		}
		//build a set from cursor
		do
		{
		    ContentValues contentValues = new ContentValues();
		    DatabaseUtils.cursorRowToContentValues(c, contentValues); 
		  
		    Organization org = dao.getStoredOrgnaization(contentValues.getAsString("orgID"));
		    if(org !=null)
		    	allOrg.add(org);
		}while(c.moveToNext());
		c.close();
		
		return allOrg;
	}
	
	
	/**
	 * Returns null for a null or empty orgId without querying. Otherwise only the first matching
	 * row is read, and buildOrgnaizationObject closes the cursor.
	 */
	public Organization getStoredOrgnaization(String orgId){
		
		Organization org = null;
		Cursor c = null;
		if(!TextUtils.isEmpty(orgId)){
			
			String where = "orgID = ? ";
			String[] selectionArgs = new String[]{orgId};
		
			 c = query(Tables.OrgnaizationTable.CONTENT_URI, null, where, selectionArgs, null);
			 
			 org = buildOrgnaizationObject(getContext(),c);			
		
		} 
		
		return org;
	}
	
	/**
	 * Reads at most one row, from the cursor's next position. Any exception is printed and the
	 * partly built organization, or null, is returned; the cursor is closed in every case.
	 */
	private Organization buildOrgnaizationObject(Context context,Cursor cursor){
		Organization org = null;
		try {
			if(cursor != null){
				if(cursor.moveToNext()){
					
					int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					org = new Organization(rowId);
					org.setAdmin(cursor.getString(cursor.getColumnIndex("admin")));
					org.setId(cursor.getString(cursor.getColumnIndex("orgID")));
					org.setName(cursor.getString(cursor.getColumnIndex("name")));
					org.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					org.setSubDomain(cursor.getString(cursor.getColumnIndex("subDomain")));
					org.setLogoImageFilePath(cursor.getString(cursor.getColumnIndex("logoImage")));
					String dateStr = cursor.getString(cursor.getColumnIndex("logoChangeDate"));
					
					if(!Utility.isEmpty(dateStr)) {
						try {
							SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							// A stored date that does not match the pattern is logged and leaves
							// updatedOn unset.
							org.setUpdatedOn(dateFormate.parse(dateStr));
						} catch(Exception ex) {
							LogUtility.printErrorMessage(OrganizationDAO.class.getSimpleName(), ex);
						}
					}
					
					
					
					org.setType(cursor.getString(cursor.getColumnIndex("type")));
					
					// isDelete is stored as an integer, and only the value 1 counts as deleted.
					org.setDelete(cursor.getInt(cursor.getColumnIndex("isDelete"))==1);
					
					byte[] logoThumnail = cursor.getBlob(cursor.getColumnIndex("logoThumnail"));
					// A null blob leaves the thumbnail unset; bytes that BitmapFactory cannot
					// decode give a null bitmap.
					if(logoThumnail != null){
						Bitmap logo = BitmapFactory.decodeByteArray(logoThumnail, 0, logoThumnail.length);
						org.setLogoThumnail(logo);
					}
					
					
				}
				
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return org;
	}
	
}
