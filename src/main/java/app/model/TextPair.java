/*
 * Binds two string keys of a JSON object, keyText and valueText, through GenericJson; setters
 * return this so both can be set in one chain.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class TextPair extends GenericJson {

  @Key
  private String keyText;

  @Key
  private String valueText;

  @Override
  public TextPair clone() {
    return (TextPair) super.clone();
  }

  public String getKeyText() {
    return keyText;
  }

  public String getValueText() {
    return valueText;
  }

  /**
   * Writes a field by its JSON key name, or stores an unknown name as an extra entry, and returns
   * this as TextPair.
   */
  @Override
  public TextPair set(String fieldName, Object value) {
    return (TextPair) super.set(fieldName, value);
  }

  public TextPair setKeyText(String keyText) {
    this.keyText = keyText;
    return this;
  }

  public TextPair setValueText(String valueText) {
    this.valueText = valueText;
    return this;
  }

}
