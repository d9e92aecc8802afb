/*
 * Carries one optional display name under the JSON key displayName; calling set with any other
 * name stores that key in the generic map, and setDisplayName chains by returning this.
 */
package app.model;

public final class EntryMetadata extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private String displayName;

    @Override
    public EntryMetadata clone() {
        return (EntryMetadata) super.clone();
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public EntryMetadata set(String fieldName, Object value) {
        return (EntryMetadata) super.set(fieldName, value);
    }

    public EntryMetadata setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

}
