/*
 * Binds a JSON object of eleven keys to typed fields. Name, line1, line2, city, state and country
 * are strings; floor, capacity, radius, latitudeE6 and longitudeE6 are integers. Each setter
 * stores its value and returns this, each getter returns its field unchanged, and no method
 * relates one field to another.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Venue
 ******************************************************************************/
public final class Venue extends GenericJson {

	/**
	 * Field order differs from getter order, but JSON binding goes by key name, so the order has
	 * no effect on parsing.
	 */
	@Key
	private Integer longitudeE6;
	@Key
	private Integer radius;
	@Key
	private Integer capacity;
	@Key
	private String name;
	@Key
	private String line1;
	@Key
	private String line2;
	@Key
	private Integer floor;
	@Key
	private String city;
	@Key
	private String state;
	@Key
	private String country;
	/**
	 * A boxed Integer, so a missing key leaves null rather than 0.
	 */
	@Key
	private Integer latitudeE6;

	public Integer getCapacity() {
		return capacity;
	}

	@Override
	public Venue set(String fieldName, Object value) {
		return (Venue) super.set(fieldName, value);
	}

	public Venue setName(String name) {
		this.name = name;
		return this;
	}

	public Venue setLine1(String line1) {
		this.line1 = line1;
		return this;
	}

	public Venue setLine2(String line2) {
		this.line2 = line2;
		return this;
	}

	public Venue setFloor(Integer floor) {
		this.floor = floor;
		return this;
	}

	public Venue setCity(String city) {
		this.city = city;
		return this;
	}

	public Venue setState(String state) {
		this.state = state;
		return this;
	}

	public Venue setCountry(String country) {
		this.country = country;
		return this;
	}

	/**
	 * The parameter is named lat, but the stored field and JSON key are latitudeE6.
	 */
	public Venue setLatitudeE6(Integer lat) {
		this.latitudeE6 = lat;
		return this;
	}

	public Venue setLongitudeE6(Integer lon) {
		this.longitudeE6 = lon;
		return this;
	}

	public Venue setRadius(Integer radius) {
		this.radius = radius;
		return this;
	}

	public Venue setCapacity(Integer capacity) {
		this.capacity = capacity;
		return this;
	}

	@Override
	public Venue clone() {
		return (Venue) super.clone();
	}

	public String getName() {
		return name;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public Integer getFloor() {
		return floor;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public Integer getLatitudeE6() {
		return latitudeE6;
	}

	public Integer getLongitudeE6() {
		return longitudeE6;
	}

	public Integer getRadius() {
		return radius;
	}

}
