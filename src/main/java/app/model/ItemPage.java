package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/*******************************************************************************
 * ItemPage
 * 
 * A list of {@link ItemSummary} entries together with a cursor string.
 ******************************************************************************/
public final class ItemPage extends GenericJson {

	/**
	 * Elements are parsed into ItemSummary instances.
	 */
	@Key
	private List<ItemSummary> items;

	@Key
	private String cursor;

	static {
		// creates the null placeholder for the list's element type
		Data.nullOf(ItemSummary.class);
	}

	@Override
	public ItemPage clone() {
		return (ItemPage) super.clone();
	}

	public List<ItemSummary> getItems() {
		return items;
	}

	public String getCursor() {
		return cursor;
	}

	/**
	 * Overridden only to return this type for chaining.
	 */
	@Override
	public ItemPage set(String fieldName, Object value) {
		return (ItemPage) super.set(fieldName, value);
	}

	public ItemPage setItems(List<ItemSummary> items) {
		this.items = items;
		return this;
	}

	public ItemPage setCursor(String cursor) {
		this.cursor = cursor;
		return this;
	}
}
