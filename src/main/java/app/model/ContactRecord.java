/*
 * Wraps a single ContactInfo under the JSON key contact, so the nested object is parsed into that
 * type; setContact stores the given instance and returns this.
 */
package app.model;

public final class ContactRecord extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private ContactInfo contact;

    @Override
    public ContactRecord clone() {
        return (ContactRecord) super.clone();
    }

    public ContactInfo getContact() {
        return contact;
    }

    @Override
    public ContactRecord set(String fieldName, Object value) {
        return (ContactRecord) super.set(fieldName, value);
    }

    public ContactRecord setContact(ContactInfo contact) {
        this.contact = contact;
        return this;
    }

}
