/*
 * Binds a JSON object holding three lists: sections of RangeLong, entries of GroupEntry, and ids
 * of Long. Each list maps to the key named like its field, and a key missing from the input leaves
 * the field null rather than an empty list.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Collection
 * 
 * Holds {@link RangeLong} sections, {@link GroupEntry} entries and IDs that
 * are serialized as JSON strings.
 ******************************************************************************/
public final class Collection extends GenericJson {

	@Key
	private List<RangeLong> sections;
	@Key
	private List<GroupEntry> entries;

	@Key
	@JsonString
	private List<Long> ids;

	@Override
	public Collection clone() {
		return (Collection) super.clone();
	}

	public List<RangeLong> getSections() {
		return sections;
	}

	public List<GroupEntry> getEntries() {
		return entries;
	}

	public List<Long> getIds() {
		return ids;
	}

	@Override
	public Collection set(String fieldName, Object value) {
		return (Collection) super.set(fieldName, value);
	}

	public Collection setSections(List<RangeLong> sections) {
		this.sections = sections;
		return this;
	}

	public Collection setEntries(List<GroupEntry> entries) {
		this.entries = entries;
		return this;
	}

	public Collection setIds(List<Long> ids) {
		this.ids = ids;
		return this;
	}

}
