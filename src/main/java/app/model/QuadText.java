/*
 * Binds four string keys of one JSON object, alpha, beta, gamma and delta, to fields through
 * GenericJson annotations. Each setter stores its argument and returns this, so all four can be
 * set in one chain.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class QuadText extends GenericJson {

  @Key
  private String alpha;

  @Key
  private String beta;

  @Key
  private String gamma;

  @Key
  private String delta;

  @Override
  public QuadText clone() {
    return (QuadText) super.clone();
  }

  public String getAlpha() {
    return alpha;
  }

  public String getBeta() {
    return beta;
  }

  public String getGamma() {
    return gamma;
  }

  public String getDelta() {
    return delta;
  }

  @Override
  public QuadText set(String fieldName, Object value) {
    return (QuadText) super.set(fieldName, value);
  }

  public QuadText setAlpha(String alpha) {
    this.alpha = alpha;
    return this;
  }

  public QuadText setBeta(String beta) {
    this.beta = beta;
    return this;
  }

  public QuadText setGamma(String gamma) {
    this.gamma = gamma;
    return this;
  }

  public QuadText setDelta(String delta) {
    this.delta = delta;
    return this;
  }

}
