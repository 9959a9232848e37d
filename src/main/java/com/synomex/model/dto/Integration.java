/*
 * Describes one configured integration for an authenticated user and moves it between memory and
 * the IntegrationTableModel table. save(Context) writes directly through IntegrationDAO and
 * inserts, updates or deletes depending on rowId and isDeleted. save() and remove() instead build
 * ContentProviderOperation objects that a caller applies, for example in a batch. Static helpers
 * look integrations up by ID through the DAO, rewrite the display order, format the newest
 * creation date, and build configuration polling URLs from the current user's org and user IDs.
 */
package com.synomex.model.dto;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.synomex.App;
import com.synomex.dao.IntegrationDAO;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.IntegrationCommand;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.List;

public class Integration {
	/**
	 * -1 means no table row exists yet; both save overloads branch on this value to choose between
	 * insert and update.
	 */
	private long rowId = -1;
	private String authUserId;
	private String integrationId;
	private String integrationName;
	private String configURL;
	private long creationDate;
	/**
	 * Starts at -1 until a display order is set, for example by updateDisplayOrderForIntegration.
	 */
	private int displayOrder = -1;
	private List<IntegrationCommand> integrationCommands;
	private boolean isDeleted;
	private String index;
	private boolean isOauth;
	private int sort;
	private boolean isCustomApp;
	private String secretKey;
	private String tokenKey;
	private long expiredTime;
	private String mobileIcon;
	private String label;
	private int appVersion;
	/**
	 * Stored as an int flag: the setter writes 1 for true and 0 for false, and isAppVerChanged
	 * reads true only for exactly 1.
	 */
	private int isAppVerChanged;
	/**
	 * isLFC is true only when this equals 1, so any other value, such as 2, reads as false.
	 */
	private int loadFromClient;
	/**
	 * isHideMobileHeader treats only 1 as true, the same way isLFC does.
	 */
	private int hideMobileHeader;

	public String getAuthUserId() {
		return authUserId;
	}
	
	public void setAuthUserId(String authUserId) {
		this.authUserId = authUserId;
	}
	
	public String getIntegrationId() {
		return integrationId;
	}

	public void setIntegrationId(String integration_id) {
		this.integrationId = integration_id;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getIntegrationName() {
		return integrationName;
	}

	public void setIntegrationName(String name) {
		this.integrationName = name;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public List<IntegrationCommand> getIntegrationCommands() {
		return integrationCommands;
	}

	public void setIntegrationCommands(List<IntegrationCommand> integrationCommands) {
		this.integrationCommands = integrationCommands;
	}	
	
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}
		
	public boolean isOauth() {
		return isOauth;
	}

	public void setOAuth(boolean isOauth) {
		this.isOauth = isOauth;
	}	

	public String getMobileIcon() {
		return mobileIcon;
	}

	public void setMobileIcon(String mobileIcon) {
		this.mobileIcon = mobileIcon;
	}	
	
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}	
	
	public boolean isCustomApp() {
		return isCustomApp;
	}

	public void setCustomApp(boolean isCustomApp) {
		this.isCustomApp = isCustomApp;
	}	
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}	
	
	public int getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}	

	public boolean isAppVerChanged() {
		return isAppVerChanged == 1;
	}

	public void setAppVerChanged(boolean appVerChanged) {
		this.isAppVerChanged = appVerChanged?1:0;
	}	
	
	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public String getTokenKey() {
		return tokenKey;
	}

	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}
	
	public long getExpiredTime() {
		return expiredTime;
	}
	
	public void setExpiredTime(long expiredIn) {
		this.expiredTime = expiredIn;
	}
	
	public int getLoadFromClient() {
		return loadFromClient;
	}
	
	public boolean isLFC() {
		return loadFromClient == 1;
	}
	
	public void setLoadFromClient(int loadFromClient) {
		this.loadFromClient = loadFromClient;
	}

	public boolean isHideMobileHeader() {
		return hideMobileHeader == 1;
	}

	public int getHideMobileHeader() {
		return hideMobileHeader;
	}

	public void setHideMobileHeader(int hideMobileHeader) {
		this.hideMobileHeader = hideMobileHeader;
	}

	public void save(Context con) {
		try {
			IntegrationDAO integrationDAO = new IntegrationDAO(con, this);
			if(null != integrationDAO) {								
					// With rowId -1 the DAO inserts and the returned ID is kept. Otherwise
					// isDeleted decides between deleting the existing row and updating it.
					if(this.rowId==-1)
						this.rowId = integrationDAO.save();
					else{
						if(isDeleted)
							integrationDAO.remove();
						else
							integrationDAO.update();
					}	
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(
					Integration.class.getSimpleName(), e);
		}
	}
	
	/**
	 * Builds a delete but does not run it. The delete matches both integrationId and authUserId,
	 * so the same integration ID stored for another user is untouched, and rowId is not consulted.
	 */
	public ContentProviderOperation remove() {
		return ContentProviderOperation.newDelete(
				Tables.IntegrationTableModel.CONTENT_URI)
				.withSelection("integrationId =? AND authUserId =?",
						new String[] { integrationId,authUserId }).build();
	}
	
	/**
	 * Batch counterpart of save(Context). It builds an insert when rowId is -1, or an update of
	 * the row whose _id equals rowId, taking its values from IntegrationDAO.getContentValue.
	 * Unlike save(Context), it ignores isDeleted and never changes rowId. It returns null if
	 * building the operation throws.
	 */
	public ContentProviderOperation save() {
		ContentProviderOperation operation = null;
		try {
			// The DAO is built with the application context because this overload takes no Context
			// parameter.
			IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance().getApplicationContext(), this);			
			if (this.rowId == -1) {
				operation = ContentProviderOperation.newInsert(
						Tables.IntegrationTableModel.CONTENT_URI)
						.withValues(integrationDAO
	        		    .getContentValue()).build();				
			} else {
			    operation = ContentProviderOperation.newUpdate(
			    		Tables.IntegrationTableModel.CONTENT_URI)
		    		    .withValues(integrationDAO
	        		    .getContentValue())
		    		    .withSelection("_id =? ", new String[] { String.valueOf(this.rowId) })
                        .build();
			}				
	    } catch (Exception e) {
			LogUtility.printErrorMessage(Integration.class.getSimpleName(), e);
		}
		return operation;
	}
	
	/**
	 * Gets the latest created integration's creation date.
	 * 
	 * @param con
	 *            Application context.
	 * @return creation date as String
	 */
	public static String getLatestIntegrationCreationDate(Context con) {
		// Asks the DAO for the newest integration and formats its creationDate in UTC, as an
		// ISO-8601 style string with milliseconds and a literal Z suffix.
		IntegrationDAO integrationDAO = new IntegrationDAO(con);
		Integration latestCreatedIntegration = integrationDAO
				.getLatestCreatedIntegration();
		return Utility.convertToUTCTimeZone(
				latestCreatedIntegration.getCreationDate(),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}

	/**
	 * updates the display order of the given integration id
	 * 
	 * @param integration_id
	 *            integration_id of the integration
	 * @param displayOrder
	 *            display order of the integration
	 */
	public static void updateDisplayOrderForIntegration(String integration_id,int displayOrder) {
		// The write goes through save(Context), so the loaded object's rowId and isDeleted decide
		// what reaches the table.
		IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance()
				.getApplicationContext());
		Integration integrationObj = integrationDAO
				.getConfiguredIntegrationDetails(integration_id);
		// An ID with no stored configuration leaves the table unchanged and raises no error.
		if (integrationObj != null) {
			integrationObj.setDisplayOrder(displayOrder);
			integrationObj.save(App.getInstance().getApplicationContext());
		}
	}

	public String getConfigURL() {
		return configURL;
	}

	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}

	/**
	 * returns the object of integration if available in the database using the given
	 * integration_id
	 */
	public static Integration getIntegrationObj(Context con, String integration_id) {
		IntegrationDAO integrationDAO = new IntegrationDAO(con);
		return integrationDAO.getConfiguredIntegrationDetails(integration_id);
	}


	/**
	 * Checks for the configured Integrations
	 * 
	 * @param integrationId
	 *            integrationId
	 * @return true if the given integrationId has a configured Integration
	 *         otherwise false
	 */

	public static boolean hasConfig(String integrationId) {
		Integration integration = getIntegrationObj(App.getInstance().getApplicationContext(), integrationId);
		// True exactly when the DAO returns a non-null configured object for this ID.
		if (integration != null)
			return true;
		return false;
	}	

	/**
	 * Constructs the configuration url for integrations to be polled from the
	 * servers.
	 * 
	 * @param con
	 *            Application context.
	 * @param integrationAuth
	 *            Auth keyword referring to the integration.
	 * @return Absolute URL for configuration polling
	 */
	public static String constructIntegrationURL(Context con,
			String integrationAuth) {
		Organization.currentOrganization(con);
		final String url = "https://login.%s/configuration/%s/%s/%s";
		// Fills the four placeholders in order: a fixed domain, then integrationAuth, then the
		// current user's org ID and user ID.
		return String.format(url, "appserver.example", integrationAuth,
				AuthenticatedUser.currentUser().getOrgID(), AuthenticatedUser
						.currentUser().getUserId());
	}

	/**
	 * Constructs the non- auth based configuration url for integrations to be polled from the
	 * servers.
	 * 
	 * 
	 * @param con
	 *            Application context.
	 * @param integrationId
	 *            integration_id.
	 * @return Absolute URL for configuration polling
	 */
	public static String constructIntegrationNonAuthURL(Context con,
			String integrationId) {
		Organization organization = Organization.currentOrganization(con);
		final String url = "https://%s.%s/nonauthconfig/%s/%s/%s";
		// Unlike the auth URL, the host starts with the current organization's subdomain. The path
		// then carries integrationId, the org ID and the user ID, in that order.
		return String.format(url, organization.getSubDomain(),
				"appserver.example", integrationId, AuthenticatedUser
						.currentUser().getOrgID(), AuthenticatedUser
						.currentUser().getUserId());
	}
}
