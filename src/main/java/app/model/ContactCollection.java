/*
 * Wraps a list of ContactInfo under the JSON key contacts, so GenericJson parses each array
 * element into a ContactInfo; the setter chains by returning this.
 */
package app.model;

import java.util.List;

public final class ContactCollection extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private List<ContactInfo> contacts;
    static {

        // Runs once at class initialization; the result of Data.nullOf is discarded, so the call
        // only creates and caches ContactInfo's null marker.
        com.google.api.client.util.Data.nullOf(ContactInfo.class);
    }

    @Override
    public ContactCollection clone() {
        return (ContactCollection) super.clone();
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    @Override
    public ContactCollection set(String fieldName, Object value) {
        return (ContactCollection) super.set(fieldName, value);
    }

    public ContactCollection setContacts(List<ContactInfo> contacts) {
        this.contacts = contacts;
        return this;
    }

}
