/*
 * Binds a JSON object with an integer count and a 64-bit total through GenericJson; setters return
 * this so calls can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class CountPair extends GenericJson {

  @Key
  private Integer count;

  @JsonString
  @Key
  private Long total;

  @Override
  public CountPair clone() {
    return (CountPair) super.clone();
  }

  public Integer getCount() {
    return count;
  }

  public Long getTotal() {
    return total;
  }

  @Override
  public CountPair set(String fieldName, Object value) {
    return (CountPair) super.set(fieldName, value);
  }

  public CountPair setCount(Integer count) {
    this.count = count;
    return this;
  }

  public CountPair setTotal(Long total) {
    this.total = total;
    return this;
  }

}
