/*
 * Binds a JSON object with an account, parsed into a CountPair, and a role string; setters return
 * this for chaining.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Membership
 * 
 * Held by {@link MembershipPayload}.
 ******************************************************************************/
public final class Membership extends GenericJson {

	@Key
	private CountPair account;
	/**
	 * The role is a free string; no value is checked or limited here.
	 */
	@Key
	private String role;

	@Override
	public Membership clone() {
		return (Membership) super.clone();
	}

	public CountPair getAccount() {
		return account;
	}

	public String getRole() {
		return role;
	}

	@Override
	public Membership set(String fieldName, Object value) {
		return (Membership) super.set(fieldName, value);
	}

	public Membership setAccount(CountPair account) {
		this.account = account;
		return this;
	}

	public Membership setRole(String role) {
		this.role = role;
		return this;
	}
}
