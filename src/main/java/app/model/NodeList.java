/*
 * Binds a JSON object whose declared key, nodes, holds a list of Snapshot. The setter stores the
 * given list reference and returns this, and the getter returns that same reference.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class NodeList extends GenericJson {

  @Key
  private List<Snapshot> nodes;

  @Override
  public NodeList clone() {
    return (NodeList) super.clone();
  }

  public List<Snapshot> getNodes() {
    return nodes;
  }

  @Override
  public NodeList set(String fieldName, Object value) {
    return (NodeList) super.set(fieldName, value);
  }

  public NodeList setNodes(List<Snapshot> nodes) {
    this.nodes = nodes;
    return this;
  }

}
