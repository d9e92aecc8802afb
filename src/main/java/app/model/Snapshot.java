/*
 * Binds a JSON object with a SearchFilter under content and a Long under updatedAt; setters return
 * this.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Snapshot
 * 
 * A {@link SearchFilter} together with a timestamp.
 ******************************************************************************/
public final class Snapshot extends GenericJson {

	@Key
	private SearchFilter content;
	@Key
	private Long updatedAt;

	@Override
	public Snapshot clone() {
		return (Snapshot) super.clone();
	}

	public SearchFilter getContent() {
		return content;
	}

	public Long getUpdatedAt() {
		return updatedAt;
	}

	@Override
	public Snapshot set(String fieldName, Object value) {
		return (Snapshot) super.set(fieldName, value);
	}

	public Snapshot setContent(SearchFilter content) {
		this.content = content;
		return this;
	}

	public Snapshot setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
		return this;
	}
}
