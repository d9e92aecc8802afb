/*
 * Binds a JSON object holding a list of FieldSet objects under groups and a string under groupName
 * through GenericJson; setters return this so calls can be chained.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import java.util.List;

public final class GroupList extends GenericJson {

  static {
    // Executed once, when GroupList is first initialized, to obtain the library's placeholder null
    // instance for FieldSet, the element type of groups.
    Data.nullOf(FieldSet.class);
  }

  @Key
  private List<FieldSet> groups;

  @Key
  private String groupName;

  @Override
  public GroupList clone() {
    return (GroupList) super.clone();
  }

  public List<FieldSet> getGroups() {
    return groups;
  }

  public String getGroupName() {
    return groupName;
  }

  @Override
  public GroupList set(String fieldName, Object value) {
    return (GroupList) super.set(fieldName, value);
  }

  public GroupList setGroups(List<FieldSet> groups) {
    this.groups = groups;
    return this;
  }

  public GroupList setGroupName(String groupName) {
    this.groupName = groupName;
    return this;
  }

}
