/*
 * Holds one toolbar menu entry and persists it to local storage. An entry has labels, icon
 * references, the app functions it points to, a sort position, and creation and update stamps.
 * save is the only method with logic; the rest read and write fields.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.dao.ToolbarMenuDAO;
import com.synomex.utils.LogUtility;

public class ToolbarMenu
{
	   /**
	    * Defaults to 0, not -1. save inserts only when this is exactly -1, so a new entry is
	    * inserted only after setRowId(-1); otherwise it takes the update path.
	    */
	   long rowId;
	   String toolbarId, label, name, integrationID, icon, redirectAppFunction, nativAppFunction, createdOn, updatedOn;
	   int sortOrder, resIcon;

	   public int getResIcon()
	   {
		   return resIcon;
	   }

	   public void setResIcon(int resIcon)
	   {
		   this.resIcon = resIcon;
	   }

	   public long getRowId()
	   {
		   return rowId;
	   }

	   public void setRowId(long rowId)
	   {
		   this.rowId = rowId;
	   }

	   public String getUpdatedOn()
	   {
		   return updatedOn;
	   }

	   public void setUpdatedOn(String updatedOn)
	   {
		   this.updatedOn = updatedOn;
	   }

	   public String getRedirectAppFunction()
	   {
		   return redirectAppFunction;
	   }

	   public void setRedirectAppFunction(String redirectAppFunction)
	   {
		   this.redirectAppFunction = redirectAppFunction;
	   }

	   public String getNativAppFunction()
	   {
		   return nativAppFunction;
	   }

	   public void setNativAppFunction(String nativAppFunction)
	   {
		   this.nativAppFunction = nativAppFunction;
	   }

	   public String getName()
	   {
		   return name;
	   }

	   public void setName(String name)
	   {
		   this.name = name;
	   }

	   public String getIntegrationID()
	   {
		   return integrationID;
	   }

	   public void setIntegrationID(String integrationID)
	   {
		   this.integrationID = integrationID;
	   }

	   public String getIcon()
	   {
		   return icon;
	   }

	   public void setIcon(String icon)
	   {
		   this.icon = icon;
	   }

	   public String getCreatedOn()
	   {
		   return createdOn;
	   }

	   public void setCreatedOn(String createdOn)
	   {
		   this.createdOn = createdOn;
	   }

	   public String getToolbarId()
	   {
		   return toolbarId;
	   }

	   public void setToolbarId(String toolbarId)
	   {
		   this.toolbarId = toolbarId;
	   }

	   public String getLabel()
	   {
		   return label;
	   }

	   public void setLabel(String label)
	   {
		   this.label = label;
	   }

	   public int getSortOrder()
	   {
		   return sortOrder;
	   }

	   public void setSortOrder(int sortOrder)
	   {
		   this.sortOrder = sortOrder;
	   }

	   /**
	    * Exceptions from building or calling the DAO are logged under this class's name and
	    * swallowed. After a failed insert rowId keeps -1, so the next save inserts again.
	    */
	   public void save(Context context)
	    {
	        try
	        {
	        	ToolbarMenuDAO dao = new ToolbarMenuDAO(context, this);

	            // The null check guards only the if that follows; both branches hang off it
	            // without braces.
	            if (dao != null)
	                if (this.rowId == -1)
	                {
	                	rowId = dao.save();
	                }
	                else
	                {
	                	dao.update();
	                }
	        }
	        catch (Exception e)
	        {
	            LogUtility.printErrorMessage(ToolbarMenu.class.getSimpleName(), e);
	        }
	    }
}
