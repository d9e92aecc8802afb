/*
 * Binds a JSON object carrying a list of MediaItem under items and a string under cursor. Getters
 * return null for absent keys, and setters return this so several can be chained in one
 * expression.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class ItemCollection extends GenericJson {

  @Key
  private List<MediaItem> items;

  @Key
  private String cursor;

  /**
   * Narrows the GenericJson clone result to ItemCollection so callers need no cast.
   */
  @Override
  public ItemCollection clone() {
    return (ItemCollection) super.clone();
  }

  public List<MediaItem> getItems() {
    return items;
  }

  public String getCursor() {
    return cursor;
  }

  @Override
  public ItemCollection set(String fieldName, Object value) {
    return (ItemCollection) super.set(fieldName, value);
  }

  public ItemCollection setItems(List<MediaItem> items) {
    this.items = items;
    return this;
  }

  public ItemCollection setCursor(String cursor) {
    this.cursor = cursor;
    return this;
  }

}
