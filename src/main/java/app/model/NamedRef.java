/*
 * Binds a JSON object with two string keys, name and url, through GenericJson. Setters return this
 * so calls chain, and getters return null for keys that were absent.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class NamedRef extends GenericJson {

  @Key
  private String name;

  @Key
  private String url;

  /**
   * Narrows the clone result to NamedRef so no cast is needed.
   */
  @Override
  public NamedRef clone() {
    return (NamedRef) super.clone();
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public NamedRef set(String fieldName, Object value) {
    return (NamedRef) super.set(fieldName, value);
  }

  public NamedRef setName(String name) {
    this.name = name;
    return this;
  }

  public NamedRef setUrl(String url) {
    this.url = url;
    return this;
  }

}
