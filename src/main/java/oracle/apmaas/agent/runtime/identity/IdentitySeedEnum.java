/*
 * Lists the identity seeds and maps each one to the name of the class that implements it. unknown
 * and reset hold placeholder names instead of class names.
 */
package oracle.apmaas.agent.runtime.identity;

import java.util.Locale;

public enum IdentitySeedEnum {

	unknown("UnknownHasNoClassName"),
	port(AgentPortIdentity.class.getName()),
	guid(AgentGuidIdentity.class.getName()),
	reset("ResetHasNoClassName");

	private String identityClassName;

	private IdentitySeedEnum(String identityClassName) {
		this.identityClassName = identityClassName;
	}

	public String getIdentityClassName() {
		return identityClassName;
	}

	/**
	 * Lowercases the input with the English locale, so "PORT" maps to port. A null name or one
	 * that matches no constant falls back to unknown through the catch.
	 */
	public static IdentitySeedEnum parse(String name) {
		try {
			return valueOf(IdentitySeedEnum.class, name.toLowerCase(Locale.ENGLISH));
		} catch (Exception e) {
			return IdentitySeedEnum.unknown;
		}
	}

}
