/*
 * Binds a JSON object with an author, parsed into a CountPair, and a reference string; setters
 * return this for chaining.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Reference
 * 
 * A {@link CountPair} author together with a reference string.
 ******************************************************************************/
public final class Reference extends GenericJson {

	@Key
	private CountPair author;
	@Key
	private String reference;

	@Override
	public Reference clone() {
		return (Reference) super.clone();
	}

	public CountPair getAuthor() {
		return author;
	}

	public String getReference() {
		return reference;
	}

	@Override
	public Reference set(String fieldName, Object value) {
		return (Reference) super.set(fieldName, value);
	}

	public Reference setAuthor(CountPair author) {
		this.author = author;
		return this;
	}

	/**
	 * Stores the string as given; nothing here checks its form.
	 */
	public Reference setReference(String reference) {
		this.reference = reference;
		return this;
	}
}
