/*
 * Groups the commands of one integration for display, along with its title, label, icon and
 * display flags. Lists of items are ordered by SORT_ASCENDING on displayOrder. loadFromClient and
 * hideMobileHeader are stored as ints and read as booleans.
 */
package com.synomex.model;

import java.util.Comparator;
import java.util.List;

public class IntegrationItem {

    private String title;
    private String label;
    private List<IntegrationCommand> commands;
    private int displayOrder;
    private int iconResId;
    private boolean isExpanded;
    private String integrationId;
    private String mobileIcon;
    private boolean isCustomApp;
    /**
     * Kept separate from displayOrder; SORT_ASCENDING does not read it.
     */
    private int sort;
    private int loadFromClient;
    private int hideMobileHeader;


    public IntegrationItem(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setCommands(List<IntegrationCommand> commands) {
        this.commands = commands;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public List<IntegrationCommand> getCommands() {
        return commands;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int order) {
        displayOrder = order;
    }

    public int getIcon() {
        return iconResId;
    }

    public void setIcon(int iconResId) {
        this.iconResId = iconResId;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getMobileIcon() {
        return mobileIcon;
    }

    public void setMobileIcon(String mobileIcon) {
        this.mobileIcon = mobileIcon;
    }

    public boolean isCustomApp() {
        return isCustomApp;
    }

    public void setCustomApp(boolean customApp) {
        isCustomApp = customApp;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Orders by displayOrder, lowest first, and returns only -1, 0 or 1, so it cannot overflow the
     * way subtracting the two orders could. For example, orders 2 and 5 give -1, which places the
     * first item ahead. Equal orders compare as 0, so a stable sort such as Collections.sort keeps
     * their input order.
     */
    public static Comparator<IntegrationItem> SORT_ASCENDING = new Comparator<IntegrationItem>() {
        @Override
        public int compare(IntegrationItem o, IntegrationItem o2) {
            int ffirstitem = o.getDisplayOrder();
            int seconditem = o2.getDisplayOrder();

            int result = 0;
            if (ffirstitem > seconditem)
                result = 1;
            else if (ffirstitem == seconditem)
                result = 0;
            else
                result = -1;
            return result;
        }
    };

    public int getLoadFromClient() {
        return loadFromClient;
    }

    /**
     * True only when loadFromClient is exactly 1; any other value, including the default 0, reads
     * as false.
     */
    public boolean isLFC() {
        return (loadFromClient == 1);
    }

    public void setLoadFromClient(int loadFromClient) {
        this.loadFromClient = loadFromClient;
    }

    /**
     * Same rule as isLFC: only a stored value of 1 counts as hidden.
     */
    public boolean isHideMobileHeader() {
        return (hideMobileHeader == 1);
    }

    public void setHideMobileHeader(int hideMobileHeader) {
        this.hideMobileHeader = hideMobileHeader;
    }



}
