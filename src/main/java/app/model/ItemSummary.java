/*
 * Binds a JSON object with title, summary and rank to fields, for use as one element in a list of
 * such entries; setters chain by returning this.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * ItemSummary
 * 
 * Represents an item entry in {@link ItemPage}.
 ******************************************************************************/
public final class ItemSummary extends GenericJson {

	@Key
	private String title;
	@Key
	private String summary;
	/**
	 * Integer rather than int, so a missing rank parses as null, not 0.
	 */
	@Key
	private Integer rank;

	@Override
	public ItemSummary clone() {
		return (ItemSummary) super.clone();
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public Integer getRank() {
		return rank;
	}

	@Override
	public ItemSummary set(String fieldName, Object value) {
		return (ItemSummary) super.set(fieldName, value);
	}

	public ItemSummary setTitle(String title) {
		this.title = title;
		return this;
	}

	public ItemSummary setSummary(String summary) {
		this.summary = summary;
		return this;
	}

	public ItemSummary setRank(Integer rank) {
		this.rank = rank;
		return this;
	}
}
