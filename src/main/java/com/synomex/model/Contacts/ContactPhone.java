package com.synomex.model.Contacts;

/**
 * A phone number of an address-book contact.
 */
public class ContactPhone {

    public String number;
    public String type;

    public ContactPhone(String number, String type) {
        this.number = number;
        this.type = type;
    }
}
