/*
 * Wraps one CampaignSettings under the JSON key value, bound through GenericJson; the setter
 * stores the reference and returns this so calls can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ValueHolder extends GenericJson {

  @Key
  private CampaignSettings value;

  @Override
  public ValueHolder clone() {
    return (ValueHolder) super.clone();
  }

  public CampaignSettings getValue() {
    return value;
  }

  @Override
  public ValueHolder set(String fieldName, Object value) {
    return (ValueHolder) super.set(fieldName, value);
  }

  public ValueHolder setValue(CampaignSettings value) {
    this.value = value;
    return this;
  }

}
