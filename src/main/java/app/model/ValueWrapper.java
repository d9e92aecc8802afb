/*
 * Wraps one CampaignSettings under the JSON key value through GenericJson, with the same shape as
 * ValueHolder; the setter returns this so it can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ValueWrapper extends GenericJson {

  @Key
  private CampaignSettings value;

  @Override
  public ValueWrapper clone() {
    return (ValueWrapper) super.clone();
  }

  public CampaignSettings getValue() {
    return value;
  }

  @Override
  public ValueWrapper set(String fieldName, Object value) {
    return (ValueWrapper) super.set(fieldName, value);
  }

  public ValueWrapper setValue(CampaignSettings value) {
    this.value = value;
    return this;
  }

}
