/*
 * Pairs a list of RangeLong items with one EntryMetadata, both mapped by field name. The static
 * block makes RangeLong's cached null marker ready when the class loads, and setters chain by
 * returning this.
 */
package app.model;

import java.util.List;

public final class GroupEntry extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private List<RangeLong> items;

    @com.google.api.client.util.Key
    private EntryMetadata metadata;
    static {

        com.google.api.client.util.Data.nullOf(RangeLong.class);
    }

    @Override
    public GroupEntry clone() {
        return (GroupEntry) super.clone();
    }

    public List<RangeLong> getItems() {
        return items;
    }

    public EntryMetadata getMetadata() {
        return metadata;
    }

    @Override
    public GroupEntry set(String fieldName, Object value) {
        return (GroupEntry) super.set(fieldName, value);
    }

    public GroupEntry setItems(List<RangeLong> items) {
        this.items = items;
        return this;
    }

    public GroupEntry setMetadata(EntryMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

}
