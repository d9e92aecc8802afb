/*
 * Binds a JSON object with a Counts object under totals, a LabelPair under summary and a list of
 * Event values under events. The parser builds each Event with its string-form start and end
 * times. A static block registers Event's null placeholder when the class loads.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Stats
 * 
 * {@link Counts}, a {@link LabelPair} and a list of {@link Event}s.
 ******************************************************************************/
public final class Stats extends GenericJson {

	@Key
	private Counts totals;
	@Key
	private LabelPair summary;
	/**
	 * A missing events key leaves null, not an empty list.
	 */
	@Key
	private List<Event> events;

	static {
		// creates the null placeholder for the list's element type
		Data.nullOf(Event.class);
	}

	@Override
	public Stats clone() {
		return (Stats) super.clone();
	}

	public Counts getTotals() {
		return totals;
	}

	public LabelPair getSummary() {
		return summary;
	}

	public List<Event> getEvents() {
		return events;
	}

	@Override
	public Stats set(String fieldName, Object value) {
		return (Stats) super.set(fieldName, value);
	}

	public Stats setTotals(Counts totals) {
		this.totals = totals;
		return this;
	}

	public Stats setSummary(LabelPair summary) {
		this.summary = summary;
		return this;
	}

	public Stats setEvents(List<Event> events) {
		this.events = events;
		return this;
	}
}
