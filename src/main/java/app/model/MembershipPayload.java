/*
 * Wraps one Membership under the key membership, so the parser builds the inner object from the
 * nested JSON.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * MembershipPayload
 * 
 * Wraps a {@link Membership}.
 ******************************************************************************/
public final class MembershipPayload extends GenericJson {

	@Key
	private Membership membership;

	@Override
	public MembershipPayload clone() {
		return (MembershipPayload) super.clone();
	}

	public Membership getMembership() {
		return membership;
	}

	@Override
	public MembershipPayload set(String fieldName, Object value) {
		return (MembershipPayload) super.set(fieldName, value);
	}

	/**
	 * Stores the given instance itself, so later changes to it show through getMembership.
	 */
	public MembershipPayload setMembership(Membership membership) {
		this.membership = membership;
		return this;
	}
}
