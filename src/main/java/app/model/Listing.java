/*
 * Binds a JSON object with a kind string, a list of Attachment items and a token string, and the
 * parser builds each list element as an Attachment. A static block registers Attachment's null
 * placeholder when the class loads, before any parsing into the list.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Listing
 * 
 * A list of {@link Attachment} items; contained by {@link Report}.
 ******************************************************************************/
public final class Listing extends GenericJson {

	@Key
	private String kind;
	/**
	 * A missing items key leaves null, not an empty list.
	 */
	@Key
	private List<Attachment> items;
	/**
	 * Stored and returned as an opaque string; nothing here reads it.
	 */
	@Key
	private String token;

	static {
		// creates the null placeholder for the list's element type
		Data.nullOf(Attachment.class);
	}

	@Override
	public Listing clone() {
		return (Listing) super.clone();
	}

	public String getKind() {
		return kind;
	}

	public List<Attachment> getItems() {
		return items;
	}

	public String getToken() {
		return token;
	}

	@Override
	public Listing set(String fieldName, Object value) {
		return (Listing) super.set(fieldName, value);
	}

	public Listing setKind(String kind) {
		this.kind = kind;
		return this;
	}

	public Listing setItems(List<Attachment> items) {
		this.items = items;
		return this;
	}

	public Listing setToken(String token) {
		this.token = token;
		return this;
	}
}
