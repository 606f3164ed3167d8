package oracle.apmaas.agent.runtime.identity;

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

	public static IdentitySeedEnum parse(String name) {
		try {
			return valueOf(IdentitySeedEnum.class, name.toLowerCase());
		} catch (Exception e) {
			return IdentitySeedEnum.unknown;
		}
	}

}
