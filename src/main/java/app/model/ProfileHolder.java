/*
 * Wraps one Profile under the key profile; the parser builds the inner object from the nested
 * JSON.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * ProfileHolder
 * 
 * Wraps a {@link Profile}.
 ******************************************************************************/
public final class ProfileHolder extends GenericJson {

	@Key
	private Profile profile;

	@Override
	public ProfileHolder clone() {
		return (ProfileHolder) super.clone();
	}

	/**
	 * Returns null when the profile key was absent, so callers must check before reading
	 * displayName.
	 */
	public Profile getProfile() {
		return profile;
	}

	@Override
	public ProfileHolder set(String fieldName, Object value) {
		return (ProfileHolder) super.set(fieldName, value);
	}

	public ProfileHolder setProfile(Profile profile) {
		this.profile = profile;
		return this;
	}
}
