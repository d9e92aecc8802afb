/*
 * Binds a JSON object with three string keys, name, city and country, to fields; each setter
 * returns this so a value can be built in one chained expression.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Location
 * 
 * Entry of {@link TagSet#getLinks()}.
 ******************************************************************************/
public final class Location extends GenericJson {

	@Key
	private String name;
	@Key
	private String city;
	@Key
	private String country;

	@Override
	public Location clone() {
		return (Location) super.clone();
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Known names set the matching field; any other name is kept as an unknown key rather than
	 * dropped.
	 */
	@Override
	public Location set(String fieldName, Object value) {
		return (Location) super.set(fieldName, value);
	}

	public Location setName(String name) {
		this.name = name;
		return this;
	}

	public Location setCity(String city) {
		this.city = city;
		return this;
	}

	public Location setCountry(String country) {
		this.country = country;
		return this;
	}
}
