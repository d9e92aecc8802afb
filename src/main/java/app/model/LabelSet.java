/*
 * Binds a JSON object with a list of string labels and a Boolean enabled flag; setters store what
 * they are given and return this.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * LabelSet
 * 
 * A list of labels with an enabled flag.
 ******************************************************************************/
public final class LabelSet extends GenericJson {

	@Key
	private List<String> labels;
	/**
	 * A boxed Boolean has three states: true, false, or null when the key is absent, so callers
	 * must handle null before unboxing.
	 */
	@Key
	private Boolean enabled;

	@Override
	public LabelSet clone() {
		return (LabelSet) super.clone();
	}

	public List<String> getLabels() {
		return labels;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	@Override
	public LabelSet set(String fieldName, Object value) {
		return (LabelSet) super.set(fieldName, value);
	}

	public LabelSet setLabels(List<String> labels) {
		this.labels = labels;
		return this;
	}

	public LabelSet setEnabled(Boolean enabled) {
		this.enabled = enabled;
		return this;
	}
}
