/*
 * Holds one optional string under the JSON key alias; GenericJson maps the annotated field to that
 * key by name and keeps any other keys in its own map.
 */
package app.model;

public final class Alias extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private String alias;

    @Override
    public Alias clone() {
        return (Alias) super.clone();
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public Alias set(String fieldName, Object value) {
        return (Alias) super.set(fieldName, value);
    }

    public Alias setAlias(String alias) {
        this.alias = alias;
        return this;
    }

}
