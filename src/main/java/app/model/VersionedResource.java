/*
 * Pairs a KeyValue resource with an integer version, both optional and mapped by field name. The
 * version is a plain JSON number, and nothing here compares or increments it; setters chain by
 * returning this.
 */
package app.model;

public final class VersionedResource extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private KeyValue resource;

    @com.google.api.client.util.Key
    private Integer version;

    @Override
    public VersionedResource clone() {
        return (VersionedResource) super.clone();
    }

    public KeyValue getResource() {
        return resource;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public VersionedResource set(String fieldName, Object value) {
        return (VersionedResource) super.set(fieldName, value);
    }

    public VersionedResource setResource(KeyValue resource) {
        this.resource = resource;
        return this;
    }

    public VersionedResource setVersion(Integer version) {
        this.version = version;
        return this;
    }

}
