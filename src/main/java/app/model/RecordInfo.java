/*
 * Binds a JSON object with a 64-bit size, a string title, an integer rank and a string kind
 * through GenericJson. Setters return this so calls chain, and getters return null for keys absent
 * from the parsed JSON.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class RecordInfo extends GenericJson {

  @JsonString
  @Key
  private Long size;

  @Key
  private String title;

  @Key
  private Integer rank;

  @Key
  private String kind;

  @Override
  public RecordInfo clone() {
    return (RecordInfo) super.clone();
  }

  public Long getSize() {
    return size;
  }

  public String getTitle() {
    return title;
  }

  public Integer getRank() {
    return rank;
  }

  public String getKind() {
    return kind;
  }

  @Override
  public RecordInfo set(String fieldName, Object value) {
    return (RecordInfo) super.set(fieldName, value);
  }

  public RecordInfo setSize(Long size) {
    this.size = size;
    return this;
  }

  public RecordInfo setTitle(String title) {
    this.title = title;
    return this;
  }

  public RecordInfo setRank(Integer rank) {
    this.rank = rank;
    return this;
  }

  public RecordInfo setKind(String kind) {
    this.kind = kind;
    return this;
  }

}
