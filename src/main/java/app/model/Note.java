/*
 * Binds a JSON object with one string key, text, to a field; the setter returns this for chaining.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Note
 * 
 * Single-purpose note model.
 ******************************************************************************/
public final class Note extends GenericJson {

	@Key
	private String text;

	@Override
	public Note clone() {
		return (Note) super.clone();
	}

	public String getText() {
		return text;
	}

	@Override
	public Note set(String fieldName, Object value) {
		return (Note) super.set(fieldName, value);
	}

	public Note setText(String text) {
		this.text = text;
		return this;
	}
}
