/*
 * Binds a JSON object with keys primary and secondary to a Reference and a Document; @Key makes
 * each field read and write the JSON key of the same name.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Attachment
 * 
 * Pairs a {@link Reference} with a {@link Document}.
 ******************************************************************************/
public final class Attachment extends GenericJson {

	@Key
	private Reference primary;
	@Key
	private Document secondary;

	@Override
	public Attachment clone() {
		return (Attachment) super.clone();
	}

	public Reference getPrimary() {
		return primary;
	}

	public Document getSecondary() {
		return secondary;
	}

	@Override
	public Attachment set(String fieldName, Object value) {
		return (Attachment) super.set(fieldName, value);
	}

	public Attachment setPrimary(Reference primary) {
		this.primary = primary;
		return this;
	}

	public Attachment setSecondary(Document secondary) {
		this.secondary = secondary;
		return this;
	}

}
