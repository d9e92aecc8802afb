/*
 * Binds five string keys of one JSON object, fieldA through fieldE, to fields through GenericJson.
 * Each setter stores its argument and returns this so calls chain, and a getter gives null when
 * its key was absent.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class FieldSet extends GenericJson {

  @Key
  private String fieldA;

  @Key
  private String fieldB;

  @Key
  private String fieldC;

  @Key
  private String fieldD;

  @Key
  private String fieldE;

  public FieldSet setFieldE(String fieldE) {
    this.fieldE = fieldE;
    return this;
  }

  @Override
  public FieldSet clone() {
    return (FieldSet) super.clone();
  }

  public String getFieldA() {
    return fieldA;
  }

  public String getFieldB() {
    return fieldB;
  }

  public String getFieldC() {
    return fieldC;
  }

  public String getFieldD() {
    return fieldD;
  }

  public String getFieldE() {
    return fieldE;
  }

  @Override
  public FieldSet set(String fieldName, Object value) {
    return (FieldSet) super.set(fieldName, value);
  }

  public FieldSet setFieldA(String fieldA) {
    this.fieldA = fieldA;
    return this;
  }

  public FieldSet setFieldB(String fieldB) {
    this.fieldB = fieldB;
    return this;
  }

  public FieldSet setFieldC(String fieldC) {
    this.fieldC = fieldC;
    return this;
  }

  public FieldSet setFieldD(String fieldD) {
    this.fieldD = fieldD;
    return this;
  }

}
