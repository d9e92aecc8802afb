/*
 * Binds three string keys of one JSON object, first, second and third, through GenericJson. Each
 * setter assigns its field and returns this, so a caller can build the object in a single chained
 * expression.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class TripleText extends GenericJson {

  @Key
  private String first;

  @Key
  private String second;

  @Key
  private String third;

  @Override
  public TripleText clone() {
    return (TripleText) super.clone();
  }

  public String getFirst() {
    return first;
  }

  public String getSecond() {
    return second;
  }

  public String getThird() {
    return third;
  }

  /**
   * Sets a value by JSON key name and returns this typed as TripleText.
   */
  @Override
  public TripleText set(String fieldName, Object value) {
    return (TripleText) super.set(fieldName, value);
  }

  public TripleText setFirst(String first) {
    this.first = first;
    return this;
  }

  public TripleText setSecond(String second) {
    this.second = second;
    return this;
  }

  public TripleText setThird(String third) {
    this.third = third;
    return this;
  }

}
