/*
 * Binds a JSON object with name, description, location, capacity and attendee count to typed
 * fields. Two of these, startTime and endTime, carry Long values as JSON strings. Setters store
 * values as given and return this for chaining.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Event
 * 
 * Start and end times are serialized as JSON strings.
 ******************************************************************************/
public final class Event extends GenericJson {

	@Key
	private String name;
	@Key
	private String description;

	@JsonString
	@Key
	private Long startTime;
	@Key
	private String location;
	@Key
	private Integer capacity;
	@Key
	private Integer attendees;
	/**
	 * Uses the same string form as startTime; the two fields are separate and are set
	 * independently.
	 */
	@JsonString
	@Key
	private Long endTime;

	public Event setStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	public Event setLocation(String location) {
		this.location = location;
		return this;
	}

	public Event setCapacity(Integer capacity) {
		this.capacity = capacity;
		return this;
	}

	public Event setAttendees(Integer attendees) {
		this.attendees = attendees;
		return this;
	}

	public Event setEndTime(Long endTime) {
		this.endTime = endTime;
		return this;
	}

	@Override
	public Event clone() {
		return (Event) super.clone();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Long getStartTime() {
		return startTime;
	}

	public String getLocation() {
		return location;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public Integer getAttendees() {
		return attendees;
	}

	public Long getEndTime() {
		return endTime;
	}

	/**
	 * Known keys such as name reach their field; other names are kept as unknown keys.
	 */
	@Override
	public Event set(String fieldName, Object value) {
		return (Event) super.set(fieldName, value);
	}

	public Event setName(String name) {
		this.name = name;
		return this;
	}

	public Event setDescription(String description) {
		this.description = description;
		return this;
	}
}
