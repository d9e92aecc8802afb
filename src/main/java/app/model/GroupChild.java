package app.model;

import com.google.api.client.json.GenericJson;

/**
 * JSON model of one entry of a {@link TitledGroup}; its keys are kept as parsed.
 */
public final class GroupChild extends GenericJson {

  @Override
  public GroupChild clone() {
    return (GroupChild) super.clone();
  }

  @Override
  public GroupChild set(String fieldName, Object value) {
    return (GroupChild) super.set(fieldName, value);
  }

}
