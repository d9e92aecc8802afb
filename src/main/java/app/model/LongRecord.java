/*
 * Binds a JSON object whose only declared key, id, holds a 64-bit value.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class LongRecord extends GenericJson {

  @JsonString
  @Key
  private Long id;

  @Override
  public LongRecord clone() {
    return (LongRecord) super.clone();
  }

  public Long getId() {
    return id;
  }

  @Override
  public LongRecord set(String fieldName, Object value) {
    return (LongRecord) super.set(fieldName, value);
  }

  public LongRecord setId(Long id) {
    this.id = id;
    return this;
  }

}
