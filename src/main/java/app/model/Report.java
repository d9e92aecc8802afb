/*
 * Binds a JSON object with a Counts object, a list of Listing groups and a LabelPair summary. The
 * parser builds each nested value from its own JSON, including every Listing and the Attachment
 * items inside it. A static block registers Listing's null placeholder when the class loads.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Report
 * 
 * {@link Counts}, a list of {@link Listing} groups and a {@link LabelPair}.
 ******************************************************************************/
public final class Report extends GenericJson {

	@Key
	private Counts counts;
	/**
	 * A missing groups key leaves null, not an empty list.
	 */
	@Key
	private List<Listing> groups;
	@Key
	private LabelPair summary;

	static {
		// creates the null placeholder for the list's element type
		Data.nullOf(Listing.class);
	}

	@Override
	public Report clone() {
		return (Report) super.clone();
	}

	public Counts getCounts() {
		return counts;
	}

	public List<Listing> getGroups() {
		return groups;
	}

	public LabelPair getSummary() {
		return summary;
	}

	@Override
	public Report set(String fieldName, Object value) {
		return (Report) super.set(fieldName, value);
	}

	public Report setCounts(Counts counts) {
		this.counts = counts;
		return this;
	}

	public Report setGroups(List<Listing> groups) {
		this.groups = groups;
		return this;
	}

	public Report setSummary(LabelPair summary) {
		this.summary = summary;
		return this;
	}

}
