package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Batch
 * 
 * Holds a list of {@link TagSet} entries and a list of IDs that are serialized
 * as JSON strings.
 ******************************************************************************/
public final class Batch extends GenericJson {

	@Key
	private List<TagSet> entries;

	/**
	 * With JsonString each ID is written and read as a JSON string, not a number, so values beyond
	 * the exact integer range of a double survive.
	 */
	@JsonString
	@Key
	private List<Long> ids;

	@Override
	public Batch clone() {
		return (Batch) super.clone();
	}

	public List<TagSet> getEntries() {
		return entries;
	}

	public List<Long> getIds() {
		return ids;
	}

	/**
	 * Overridden only to return this type for chaining.
	 */
	@Override
	public Batch set(String fieldName, Object value) {
		return (Batch) super.set(fieldName, value);
	}

	public Batch setEntries(List<TagSet> entries) {
		this.entries = entries;
		return this;
	}

	public Batch setIds(List<Long> ids) {
		this.ids = ids;
		return this;
	}
}
