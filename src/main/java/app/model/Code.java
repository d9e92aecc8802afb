/*
 * Binds a JSON object with one string key, code, to a field; setters return this so calls chain.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Code
 ******************************************************************************/
public final class Code extends GenericJson {

	@Key
	private String code;

	@Override
	public Code clone() {
		return (Code) super.clone();
	}

	public String getCode() {
		return code;
	}

	@Override
	public Code set(String fieldName, Object value) {
		return (Code) super.set(fieldName, value);
	}

	public Code setCode(String code) {
		this.code = code;
		return this;
	}

}
