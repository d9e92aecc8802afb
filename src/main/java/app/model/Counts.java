/*
 * Binds a JSON object with three integer keys, total, offset and limit; each setter returns this
 * so a value can be built in one chained expression.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Counts
 * 
 * Three integer counters.
 ******************************************************************************/
public final class Counts extends GenericJson {

	/**
	 * Boxed Integer fields stay null when a key is missing from parsed input, so an absent count
	 * can be told apart from 0.
	 */
	@Key
	private Integer total;
	@Key
	private Integer offset;
	@Key
	private Integer limit;

	@Override
	public Counts clone() {
		return (Counts) super.clone();
	}

	public Integer getTotal() {
		return total;
	}

	public Integer getOffset() {
		return offset;
	}

	public Integer getLimit() {
		return limit;
	}

	@Override
	public Counts set(String fieldName, Object value) {
		return (Counts) super.set(fieldName, value);
	}

	public Counts setTotal(Integer total) {
		this.total = total;
		return this;
	}

	public Counts setOffset(Integer offset) {
		this.offset = offset;
		return this;
	}

	public Counts setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
}
