/*
 * Same shape as ContactCollection: a contacts array parsed element by element into ContactInfo,
 * with a chaining setter and a typed clone.
 */
package app.model;

import java.util.List;

public final class ContactList extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private List<ContactInfo> contacts;
    static {

        // Creates ContactInfo's cached null marker once, when this class is first initialized.
        com.google.api.client.util.Data.nullOf(ContactInfo.class);
    }

    @Override
    public ContactList clone() {
        return (ContactList) super.clone();
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    @Override
    public ContactList set(String fieldName, Object value) {
        return (ContactList) super.set(fieldName, value);
    }

    public ContactList setContacts(List<ContactInfo> contacts) {
        this.contacts = contacts;
        return this;
    }

}
