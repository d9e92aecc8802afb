/*
 * Binds a JSON object with two string keys, key and value, to fields; setters return this for
 * chaining.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * KeyValue
 * 
 * A pair of strings.
 ******************************************************************************/
public final class KeyValue extends GenericJson {

	@Key
	private String key;
	@Key
	private String value;

	@Override
	public KeyValue clone() {
		return (KeyValue) super.clone();
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public KeyValue set(String fieldName, Object value) {
		return (KeyValue) super.set(fieldName, value);
	}

	public KeyValue setKey(String key) {
		this.key = key;
		return this;
	}

	public KeyValue setValue(String value) {
		this.value = value;
		return this;
	}
}
