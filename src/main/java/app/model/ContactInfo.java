/*
 * Holds four optional contact strings, each read from and written to the JSON key of the same
 * name, with unknown keys kept by GenericJson; setters return this so several can be chained.
 */
package app.model;

public final class ContactInfo extends com.google.api.client.json.GenericJson {

    /**
     * Values are stored as given; no format check is made on email, phone, address or fax.
     */
    @com.google.api.client.util.Key
    private String email;

    @com.google.api.client.util.Key
    private String phone;

    @com.google.api.client.util.Key
    private String address;

    @com.google.api.client.util.Key
    private String fax;

    @Override
    public ContactInfo clone() {
        return (ContactInfo) super.clone();
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getFax() {
        return fax;
    }

    /**
     * A fieldName of email assigns the field above; a name with no matching field is stored in the
     * generic map instead.
     */
    @Override
    public ContactInfo set(String fieldName, Object value) {
        return (ContactInfo) super.set(fieldName, value);
    }

    public ContactInfo setEmail(String email) {
        this.email = email;
        return this;
    }

    public ContactInfo setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ContactInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public ContactInfo setFax(String fax) {
        this.fax = fax;
        return this;
    }

}
