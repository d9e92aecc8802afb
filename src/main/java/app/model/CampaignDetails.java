/*
 * Carries a flat campaign record to and from JSON through GenericJson: each @Key field is read and
 * written under a key equal to its field name, and keys the class does not declare are kept in the
 * inherited map. Three fields hold nested objects rather than scalars: paging, location and
 * resource. Setters assign and return this so calls chain, and every field stays null until it is
 * set or parsed. Five Long time fields carry @JsonString, so they travel as quoted strings while
 * the counts stay plain numbers.
 */
package app.model;

public final class CampaignDetails extends com.google.api.client.json.GenericJson {

    /**
     * Boxed Integer, like the other counts here, so an absent key stays null rather than reading
     * as zero; a null field is left out when the object is written.
     */
    @com.google.api.client.util.Key
    private Integer clickCount;

    @com.google.api.client.util.Key
    private Boolean active;

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long startTime;

    @com.google.api.client.util.Key
    private Integer impressions;

    /**
     * The PageSpec instance is stored by reference, so changes made to it after setPaging also
     * show in this object.
     */
    @com.google.api.client.util.Key
    private PageSpec paging;

    @com.google.api.client.util.Key
    private String headline;

    @com.google.api.client.util.Key
    private String imageUrl;

    @com.google.api.client.util.Key
    private String landingUrl;

    /**
     * Same string encoding as startTime; nothing here checks that endTime comes after startTime.
     */
    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long endTime;

    @com.google.api.client.util.Key
    private String language;

    @com.google.api.client.util.Key
    private String country;

    @com.google.api.client.util.Key
    private String currency;

    @com.google.api.client.util.Key
    private RecordInfo location;

    @com.google.api.client.util.Key
    private String category;

    @com.google.api.client.util.Key
    private String subcategory;

    @com.google.api.client.util.Key
    private String brand;

    @com.google.api.client.util.Key
    private Integer budget;

    /**
     * modifiedTime, createdTime and expiryTime use the same quoted-string encoding as startTime.
     */
    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long modifiedTime;

    @com.google.api.client.util.Key
    private VersionedResource resource;

    @com.google.api.client.util.Key
    private String notes;

    @com.google.api.client.util.Key
    private String keyword;

    @com.google.api.client.util.Key
    private String source;

    @com.google.api.client.util.Key
    private String medium;

    /**
     * rank and frequency are plain JSON numbers; no range is enforced on either.
     */
    @com.google.api.client.util.Key
    private Integer rank;

    @com.google.api.client.util.Key
    private Integer frequency;

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long createdTime;

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long expiryTime;

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    public RecordInfo getLocation() {
        return location;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getBrand() {
        return brand;
    }

    public Integer getBudget() {
        return budget;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public VersionedResource getResource() {
        return resource;
    }

    public String getNotes() {
        return notes;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getSource() {
        return source;
    }

    public String getMedium() {
        return medium;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Narrows the return type so chained calls keep CampaignDetails; a name matching a declared
     * field such as headline assigns that field, and any other name goes into the inherited map.
     */
    @Override
    public CampaignDetails set(String fieldName, Object value) {
        return (CampaignDetails) super.set(fieldName, value);
    }

    /**
     * Each setter assigns without validation, accepts null and returns this, so calls such as
     * setActive(true).setBudget(500) chain on one object.
     */
    public CampaignDetails setClickCount(Integer clickCount) {
        this.clickCount = clickCount;
        return this;
    }

    public CampaignDetails setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public CampaignDetails setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public CampaignDetails setImpressions(Integer impressions) {
        this.impressions = impressions;
        return this;
    }

    public CampaignDetails setPaging(PageSpec paging) {
        this.paging = paging;
        return this;
    }

    public CampaignDetails setHeadline(String headline) {
        this.headline = headline;
        return this;
    }

    public CampaignDetails setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public CampaignDetails setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
        return this;
    }

    public CampaignDetails setEndTime(Long endTime) {
        this.endTime = endTime;
        return this;
    }

    public CampaignDetails setLanguage(String language) {
        this.language = language;
        return this;
    }

    public CampaignDetails setCountry(String country) {
        this.country = country;
        return this;
    }

    public CampaignDetails setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public CampaignDetails setLocation(RecordInfo location) {
        this.location = location;
        return this;
    }

    /**
     * Returns GenericJson's copy cast to CampaignDetails; the cast holds because the copy keeps
     * the runtime class.
     */
    @Override
    public CampaignDetails clone() {
        return (CampaignDetails) super.clone();
    }

    public CampaignDetails setCategory(String category) {
        this.category = category;
        return this;
    }

    public Integer getClickCount() {
        return clickCount;
    }

    public CampaignDetails setSubcategory(String subcategory) {
        this.subcategory = subcategory;
        return this;
    }

    public CampaignDetails setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public CampaignDetails setBudget(Integer budget) {
        this.budget = budget;
        return this;
    }

    public CampaignDetails setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public CampaignDetails setResource(VersionedResource resource) {
        this.resource = resource;
        return this;
    }

    public Long getStartTime() {
        return startTime;
    }

    public CampaignDetails setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public Integer getImpressions() {
        return impressions;
    }

    public CampaignDetails setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /**
     * Getters return the stored object itself, so a returned PageSpec or VersionedResource can be
     * changed in place.
     */
    public PageSpec getPaging() {
        return paging;
    }

    public CampaignDetails setSource(String source) {
        this.source = source;
        return this;
    }

    public String getHeadline() {
        return headline;
    }

    public CampaignDetails setMedium(String medium) {
        this.medium = medium;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public CampaignDetails setRank(Integer rank) {
        this.rank = rank;
        return this;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public CampaignDetails setFrequency(Integer frequency) {
        this.frequency = frequency;
        return this;
    }

    public Long getEndTime() {
        return endTime;
    }

    public CampaignDetails setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Stored as given; nothing compares expiryTime with startTime or endTime.
     */
    public CampaignDetails setExpiryTime(Long expiryTime) {
        this.expiryTime = expiryTime;
        return this;
    }

}
