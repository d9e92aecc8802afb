/*
 * Binds two string keys of a JSON object, nextPageToken and prevPageToken, through GenericJson. A
 * getter returns null when its key was missing from the parsed JSON, and setters return this so
 * calls can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class PageLinks extends GenericJson {

  @Key
  private String nextPageToken;

  @Key
  private String prevPageToken;

  @Override
  public PageLinks clone() {
    return (PageLinks) super.clone();
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public String getPrevPageToken() {
    return prevPageToken;
  }

  /**
   * Sets a value by JSON key name and returns this typed as PageLinks.
   */
  @Override
  public PageLinks set(String fieldName, Object value) {
    return (PageLinks) super.set(fieldName, value);
  }

  public PageLinks setNextPageToken(String nextPageToken) {
    this.nextPageToken = nextPageToken;
    return this;
  }

  public PageLinks setPrevPageToken(String prevPageToken) {
    this.prevPageToken = prevPageToken;
    return this;
  }

}
