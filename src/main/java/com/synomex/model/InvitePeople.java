/*
 * Plain holder for an invitation request, filled through setters and read back field by field.
 */
package com.synomex.model;

import com.synomex.model.Contacts.Contact;

import java.util.ArrayList;

/**
 * An invitation request: who invites, in which language and team, and the contacts invited.
 */
public class InvitePeople {

    private String currentLanguage;
    private String name;
    private String action;
    private String organizationID;
    /**
     * Starts empty rather than null, so callers can add to getPeopleList at once. setPeopleList
     * stores the given list itself and the getter returns that same list, so changes made through
     * either reference show in the request.
     */
    private ArrayList<Contact> peopleList = new ArrayList<>();

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    public ArrayList<Contact> getPeopleList() {
        return peopleList;
    }

    public void setPeopleList(ArrayList<Contact> peopleList) {
        this.peopleList = peopleList;
    }
}
