/*
 * Binds four keys of one JSON object, tagsA through tagsD, each a list of strings, through
 * GenericJson. Setters store the given list reference as is and return this so calls chain.
 * Getters hand back that same list, so changes made through it show in this object.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class StringLists extends GenericJson {

  @Key
  private List<String> tagsA;

  @Key
  private List<String> tagsB;

  @Key
  private List<String> tagsC;

  @Key
  private List<String> tagsD;

  @Override
  public StringLists clone() {
    return (StringLists) super.clone();
  }

  public List<String> getTagsA() {
    return tagsA;
  }

  public List<String> getTagsB() {
    return tagsB;
  }

  public List<String> getTagsC() {
    return tagsC;
  }

  public List<String> getTagsD() {
    return tagsD;
  }

  /**
   * Sets a value by JSON key name, writing a matching list field or else keeping an extra map
   * entry, and returns this as StringLists.
   */
  @Override
  public StringLists set(String fieldName, Object value) {
    return (StringLists) super.set(fieldName, value);
  }

  public StringLists setTagsA(List<String> tagsA) {
    this.tagsA = tagsA;
    return this;
  }

  public StringLists setTagsB(List<String> tagsB) {
    this.tagsB = tagsB;
    return this;
  }

  public StringLists setTagsC(List<String> tagsC) {
    this.tagsC = tagsC;
    return this;
  }

  public StringLists setTagsD(List<String> tagsD) {
    this.tagsD = tagsD;
    return this;
  }

}
