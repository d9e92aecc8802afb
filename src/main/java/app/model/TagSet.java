/*
 * Binds a JSON object holding four lists: string tags, Location links, Long ids and Integer sizes.
 * Nothing links the lists by index or length, so each may differ in size.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/*******************************************************************************
 * TagSet
 * 
 * Entry of {@link Batch}: tags, {@link Location} links, IDs serialized as JSON
 * strings and sizes.
 ******************************************************************************/
public final class TagSet extends GenericJson {

	@Key
	private List<String> tags;
	@Key
	private List<Location> links;
	@JsonString
	@Key
	private List<Long> ids;
	@Key
	private List<Integer> sizes;

	@Override
	public TagSet clone() {
		return (TagSet) super.clone();
	}

	public List<String> getTags() {
		return tags;
	}

	public List<Location> getLinks() {
		return links;
	}

	public List<Long> getIds() {
		return ids;
	}

	public List<Integer> getSizes() {
		return sizes;
	}

	@Override
	public TagSet set(String fieldName, Object value) {
		return (TagSet) super.set(fieldName, value);
	}

	public TagSet setTags(List<String> tags) {
		this.tags = tags;
		return this;
	}

	public TagSet setLinks(List<Location> links) {
		this.links = links;
		return this;
	}

	public TagSet setIds(List<Long> ids) {
		this.ids = ids;
		return this;
	}

	public TagSet setSizes(List<Integer> sizes) {
		this.sizes = sizes;
		return this;
	}

}
