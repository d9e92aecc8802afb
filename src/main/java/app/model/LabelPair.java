/*
 * Binds two string keys of a JSON object, labelA and labelB, through GenericJson; setters return
 * this so calls can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class LabelPair extends GenericJson {

  @Key
  private String labelA;

  @Key
  private String labelB;

  @Override
  public LabelPair clone() {
    return (LabelPair) super.clone();
  }

  public String getLabelA() {
    return labelA;
  }

  public String getLabelB() {
    return labelB;
  }

  @Override
  public LabelPair set(String fieldName, Object value) {
    return (LabelPair) super.set(fieldName, value);
  }

  public LabelPair setLabelA(String labelA) {
    this.labelA = labelA;
    return this;
  }

  public LabelPair setLabelB(String labelB) {
    this.labelB = labelB;
    return this;
  }

}
