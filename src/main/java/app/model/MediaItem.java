/*
 * Binds one JSON object with eleven declared keys. The scalars are caption, rating, position,
 * sourceName and starred. There is a list of Long ids, a nested LabelSet parent and a
 * ReportResponse extra, and lists of Collection, Batch and TextPair. Values enter through the
 * chained setters, set() or GenericJson parsing, and leave through the getters, which return the
 * stored references. Boxed scalar types let an absent key stay null instead of defaulting to 0 or
 * false.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import java.util.List;

public final class MediaItem extends GenericJson {

  @Key
  private String caption;

  @Key
  private Double rating;

  @JsonString
  @Key
  private List<Long> ids;

  @Key
  private List<Collection> children;

  @Key
  private LabelSet parent;

  @Key
  private Integer position;

  @Key
  private String sourceName;

  @Key
  private List<Batch> tagItems;

  @Key
  private List<TextPair> tagGroups;

  @Key
  private Boolean starred;

  @Key
  private ReportResponse extra;

  static {
    // Runs once at class initialization, fetching the library's placeholder null instances for
    // Collection and TextPair, the element types of children and tagGroups.
    Data.nullOf(Collection.class);
    Data.nullOf(TextPair.class);
  }

  public List<Long> getIds() {
    return ids;
  }

  @Override
  public MediaItem set(String fieldName, Object value) {
    return (MediaItem) super.set(fieldName, value);
  }

  public MediaItem setChildren(List<Collection> children) {
    this.children = children;
    return this;
  }

  public MediaItem setParent(LabelSet parent) {
    this.parent = parent;
    return this;
  }

  public MediaItem setPosition(Integer position) {
    this.position = position;
    return this;
  }

  public MediaItem setSourceName(String sourceName) {
    this.sourceName = sourceName;
    return this;
  }

  public MediaItem setTagItems(List<Batch> tagItems) {
    this.tagItems = tagItems;
    return this;
  }

  public MediaItem setTagGroups(List<TextPair> tagGroups) {
    this.tagGroups = tagGroups;
    return this;
  }

  public MediaItem setStarred(Boolean starred) {
    this.starred = starred;
    return this;
  }

  public MediaItem setExtra(ReportResponse extra) {
    this.extra = extra;
    return this;
  }

  public MediaItem setCaption(String caption) {
    this.caption = caption;
    return this;
  }

  public MediaItem setRating(Double rating) {
    this.rating = rating;
    return this;
  }

  public MediaItem setIds(List<Long> ids) {
    this.ids = ids;
    return this;
  }

  @Override
  public MediaItem clone() {
    return (MediaItem) super.clone();
  }

  public List<Collection> getChildren() {
    return children;
  }

  public LabelSet getParent() {
    return parent;
  }

  public Integer getPosition() {
    return position;
  }

  public String getSourceName() {
    return sourceName;
  }

  public List<Batch> getTagItems() {
    return tagItems;
  }

  public List<TextPair> getTagGroups() {
    return tagGroups;
  }

  public Boolean getStarred() {
    return starred;
  }

  public ReportResponse getExtra() {
    return extra;
  }

  public String getCaption() {
    return caption;
  }

  public Double getRating() {
    return rating;
  }

}
