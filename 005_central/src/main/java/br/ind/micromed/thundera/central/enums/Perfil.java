package br.ind.micromed.thundera.central.enums;

/**
 * A credential's permission: the constant names are the PERMISSAO values sent by the server.
 */
public enum Perfil {

	ROLE_ADMINISTRADOR("Administrador"),
	ROLE_MEDICO("Médico"),
	ROLE_ANALISTA("Analista");

	private String label;

	private Perfil(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
