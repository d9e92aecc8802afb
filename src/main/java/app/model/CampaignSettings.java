/*
 * Models a settings object for JSON through GenericJson: fifteen @Key fields mapped by field name,
 * three of them lists of strings and one a list of ColumnSpec entries, with undeclared keys kept
 * in the inherited map. Setters assign by reference and return this for chaining, and getters hand
 * back the same objects, so a returned list can be changed in place.
 */
package app.model;

import java.util.List;

public final class CampaignSettings extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private Integer weight;
    @com.google.api.client.util.Key
    private List<String> regions;
    @com.google.api.client.util.Key
    private String owner;
    @com.google.api.client.util.Key
    private List<String> viewers;
    /**
     * Each element of the JSON array under items is parsed into a ColumnSpec, so its width and
     * header become available through that type's getters.
     */
    @com.google.api.client.util.Key
    private List<ColumnSpec> items;
    @com.google.api.client.util.Key
    private Integer count;
    @com.google.api.client.util.Key
    private String note;
    @com.google.api.client.util.Key
    private String name;
    @com.google.api.client.util.Key
    private List<String> tags;
    @com.google.api.client.util.Key
    private String type;
    @com.google.api.client.util.Key
    private String status;
    @com.google.api.client.util.Key
    private String url;
    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long ttl;
    @com.google.api.client.util.Key
    private String description;
    @com.google.api.client.util.Key
    private Integer priority;

    public String getOwner() {
        return owner;
    }

    public List<String> getViewers() {
        return viewers;
    }

    public List<ColumnSpec> getItems() {
        return items;
    }

    public Integer getCount() {
        return count;
    }

    public String getNote() {
        return note;
    }

    /**
     * Narrows the return type for chaining; a name matching a declared field assigns it, and any
     * other name is stored in the generic map.
     */
    @Override
    public CampaignSettings set(String fieldName, Object value) {
        return (CampaignSettings) super.set(fieldName, value);
    }

    public CampaignSettings setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The list is stored as passed, not copied, so adding to it afterwards changes what this
     * object serializes.
     */
    public CampaignSettings setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public CampaignSettings setType(String type) {
        this.type = type;
        return this;
    }

    public CampaignSettings setStatus(String status) {
        this.status = status;
        return this;
    }

    public CampaignSettings setUrl(String url) {
        this.url = url;
        return this;
    }

    public CampaignSettings setTtl(Long ttl) {
        this.ttl = ttl;
        return this;
    }

    public CampaignSettings setDescription(String description) {
        this.description = description;
        return this;
    }

    public CampaignSettings setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    public CampaignSettings setWeight(Integer weight) {
        this.weight = weight;
        return this;
    }

    public CampaignSettings setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    public CampaignSettings setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public CampaignSettings setViewers(List<String> viewers) {
        this.viewers = viewers;
        return this;
    }

    public CampaignSettings setItems(List<ColumnSpec> items) {
        this.items = items;
        return this;
    }

    public CampaignSettings setCount(Integer count) {
        this.count = count;
        return this;
    }

    public CampaignSettings setNote(String note) {
        this.note = note;
        return this;
    }

    /**
     * Returns GenericJson's copy cast back to CampaignSettings.
     */
    @Override
    public CampaignSettings clone() {
        return (CampaignSettings) super.clone();
    }

    public String getName() {
        return name;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public Long getTtl() {
        return ttl;
    }

    public String getDescription() {
        return description;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getWeight() {
        return weight;
    }

    public List<String> getRegions() {
        return regions;
    }

}
