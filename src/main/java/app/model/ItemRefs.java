/*
 * Binds a JSON object holding two NamedRef values, primary and secondary, and an integer count
 * through GenericJson. Each setter returns this, so a caller can fill all three keys in one
 * chained expression.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ItemRefs extends GenericJson {

  @Key
  private NamedRef primary;

  @Key
  private NamedRef secondary;

  /**
   * Boxed Integer, so a missing count stays null rather than reading as 0.
   */
  @Key
  private Integer count;

  @Override
  public ItemRefs clone() {
    return (ItemRefs) super.clone();
  }

  public NamedRef getPrimary() {
    return primary;
  }

  public NamedRef getSecondary() {
    return secondary;
  }

  public Integer getCount() {
    return count;
  }

  @Override
  public ItemRefs set(String fieldName, Object value) {
    return (ItemRefs) super.set(fieldName, value);
  }

  public ItemRefs setPrimary(NamedRef primary) {
    this.primary = primary;
    return this;
  }

  public ItemRefs setSecondary(NamedRef secondary) {
    this.secondary = secondary;
    return this;
  }

  public ItemRefs setCount(Integer count) {
    this.count = count;
    return this;
  }

}
