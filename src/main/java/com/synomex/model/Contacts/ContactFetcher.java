/*
 * Builds the contact list in three passes over the Contacts provider. The first pass reads
 * contacts keyed by id in query order, and the next two attach every e-mail row and every phone
 * row to the contact whose id the row names. Contacts without addresses or numbers stay in the
 * list with empty lists.
 */
package com.synomex.model.Contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the device's address book (needs READ_CONTACTS): every contact with its e-mail addresses
 * and phone numbers.
 */
public class ContactFetcher {

    private final Context context;

    public ContactFetcher(Context context) {
        this.context = context;
    }

    public ArrayList<Contact> fetchAll() {
        ContentResolver resolver = context.getContentResolver();
        // Insertion order is kept so the returned list follows the provider's order; a repeated id
        // replaces the earlier contact but keeps its place.
        LinkedHashMap<String, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI}, null, null, null);
        // A null cursor skips this pass, and the later passes then find no contact to attach rows
        // to, so the result is empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = new Contact(cursor.getString(0), cursor.getString(1));
                contact.photoUri = cursor.getString(2);
                contacts.put(contact.id, contact);
            }
            cursor.close();
        }
        cursor = resolver.query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, Email.ADDRESS, Email.TYPE},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Rows naming a contact the first pass did not return are dropped.
                Contact contact = contacts.get(cursor.getString(0));
                if (contact != null) {
                    contact.emails.add(new ContactEmail(cursor.getString(1), cursor.getString(2)));
                }
            }
            cursor.close();
        }
        cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = contacts.get(cursor.getString(0));
                if (contact != null) {
                    contact.numbers.add(new ContactPhone(cursor.getString(1), cursor.getString(2)));
                }
            }
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
