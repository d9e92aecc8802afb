/*
 * Binds a JSON object with a title string and a list of GroupChild children. A static block
 * registers GroupChild's null placeholder when the class loads, before any list is parsed.
 */
package app.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/*******************************************************************************
 * TitledGroup
 * <p>
 * A title together with a list of {@link GroupChild} entries.
 ******************************************************************************/
public final class TitledGroup extends GenericJson {

	@Key
	private String title;
	/**
	 * A missing children key leaves null, not an empty list.
	 */
	@Key
	private List<GroupChild> children;

	static {
		// creates the null placeholder for the list's element type
		Data.nullOf(GroupChild.class);
	}

	@Override
	public TitledGroup clone() {
		return (TitledGroup) super.clone();
	}

	public String getTitle() {
		return title;
	}

	public List<GroupChild> getChildren() {
		return children;
	}

	@Override
	public TitledGroup set(String fieldName, Object value) {
		return (TitledGroup) super.set(fieldName, value);
	}

	public TitledGroup setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show through getChildren.
	 */
	public TitledGroup setChildren(List<GroupChild> children) {
		this.children = children;
		return this;
	}

}
