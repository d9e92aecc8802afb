/*
 * Binds two string keys of a JSON object, titleText and bodyText, through GenericJson. Setters
 * return this so calls chain, and getters return null until a value is set or parsed.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class TextPairB extends GenericJson {

  @Key
  private String titleText;

  @Key
  private String bodyText;

  /**
   * Narrows the inherited clone result to TextPairB.
   */
  @Override
  public TextPairB clone() {
    return (TextPairB) super.clone();
  }

  public String getTitleText() {
    return titleText;
  }

  public String getBodyText() {
    return bodyText;
  }

  @Override
  public TextPairB set(String fieldName, Object value) {
    return (TextPairB) super.set(fieldName, value);
  }

  public TextPairB setTitleText(String titleText) {
    this.titleText = titleText;
    return this;
  }

  public TextPairB setBodyText(String bodyText) {
    this.bodyText = bodyText;
    return this;
  }

}
