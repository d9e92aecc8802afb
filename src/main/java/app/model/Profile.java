/*
 * Binds a JSON object with one string key, displayName, to a field whose JSON key is the field
 * name itself.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Profile
 * 
 * Held by {@link ProfileHolder}.
 ******************************************************************************/
public final class Profile extends GenericJson {

	@Key
	private String displayName;

	@Override
	public Profile clone() {
		return (Profile) super.clone();
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public Profile set(String fieldName, Object value) {
		return (Profile) super.set(fieldName, value);
	}

	/**
	 * Returns this so the value can be built and set in one expression.
	 */
	public Profile setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
}
