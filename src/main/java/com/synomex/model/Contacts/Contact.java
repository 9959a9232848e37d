package com.synomex.model.Contacts;

import java.util.ArrayList;

/**
 * A contact of the device's address book, offered for invitation.
 */
public class Contact {

    /** The address-book contact id (a number). */
    public String id;
    public String name;
    public String photoUri;
    public ArrayList<ContactEmail> emails = new ArrayList<>();
    public ArrayList<ContactPhone> numbers = new ArrayList<>();

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The first e-mail address, or null. */
    public String getEmail() {
        return emails.isEmpty() ? null : emails.get(0).address;
    }

    /** The first phone number, or null. */
    public String getPhoneNumber() {
        return numbers.isEmpty() ? null : numbers.get(0).number;
    }
}
