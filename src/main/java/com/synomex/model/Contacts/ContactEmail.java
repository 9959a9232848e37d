package com.synomex.model.Contacts;

/**
 * An e-mail address of an address-book contact.
 */
public class ContactEmail {

    public String address;
    public String type;

    public ContactEmail(String address, String type) {
        this.address = address;
        this.type = type;
    }
}
