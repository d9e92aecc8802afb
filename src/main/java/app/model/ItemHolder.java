/*
 * Wraps a single SearchFilter under the JSON key item, bound through GenericJson; the setter
 * stores the given reference and returns this.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ItemHolder extends GenericJson {

  @Key
  private SearchFilter item;

  @Override
  public ItemHolder clone() {
    return (ItemHolder) super.clone();
  }

  public SearchFilter getItem() {
    return item;
  }

  @Override
  public ItemHolder set(String fieldName, Object value) {
    return (ItemHolder) super.set(fieldName, value);
  }

  public ItemHolder setItem(SearchFilter item) {
    this.item = item;
    return this;
  }

}
