/*
 * Binds a JSON object with two 64-bit values, startValue and endValue, each marked @JsonString;
 * either may be null on its own. Setters return this so calls can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class RangeLong extends GenericJson {

  @JsonString
  @Key
  private Long startValue;

  @JsonString
  @Key
  private Long endValue;

  @Override
  public RangeLong clone() {
    return (RangeLong) super.clone();
  }

  public Long getStartValue() {
    return startValue;
  }

  public Long getEndValue() {
    return endValue;
  }

  @Override
  public RangeLong set(String fieldName, Object value) {
    return (RangeLong) super.set(fieldName, value);
  }

  public RangeLong setStartValue(Long startValue) {
    this.startValue = startValue;
    return this;
  }

  public RangeLong setEndValue(Long endValue) {
    this.endValue = endValue;
    return this;
  }

}
