/*
 * Binds a JSON object with a list of ReportRequest under entries, a string label, a Counts under
 * owner and a LabelPair under meta, through GenericJson annotations. Setters return this so calls
 * chain, and unset keys read back as null.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import java.util.List;

public final class ItemList extends GenericJson {

  static {
    // Runs at class initialization to fetch the library's placeholder null instance for
    // ReportRequest, the element type of entries.
    Data.nullOf(ReportRequest.class);
  }

  @Key
  private List<ReportRequest> entries;

  @Key
  private String label;

  @Key
  private Counts owner;

  @Key
  private LabelPair meta;

  @Override
  public ItemList clone() {
    return (ItemList) super.clone();
  }

  public List<ReportRequest> getEntries() {
    return entries;
  }

  public String getLabel() {
    return label;
  }

  public Counts getOwner() {
    return owner;
  }

  public LabelPair getMeta() {
    return meta;
  }

  @Override
  public ItemList set(String fieldName, Object value) {
    return (ItemList) super.set(fieldName, value);
  }

  public ItemList setEntries(List<ReportRequest> entries) {
    this.entries = entries;
    return this;
  }

  public ItemList setLabel(String label) {
    this.label = label;
    return this;
  }

  public ItemList setOwner(Counts owner) {
    this.owner = owner;
    return this;
  }

  public ItemList setMeta(LabelPair meta) {
    this.meta = meta;
    return this;
  }

}
