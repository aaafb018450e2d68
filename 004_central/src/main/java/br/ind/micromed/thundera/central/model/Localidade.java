/*
 * ORMLite row of LOCALIDADE that links a locality name to a credential through FK_CREDENCIAL.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A locality a credential may work in.
 */
@DatabaseTable(tableName = "LOCALIDADE")
public class Localidade {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "LOCAL")
	private String local = "";
	
	/**
	 * Only the credential id is stored in FK_CREDENCIAL.
	 */
	@DatabaseField(foreign = true, columnName = "FK_CREDENCIAL")
	private Credencial credencial;
	
	/**
	 * Setter only. ORMLite writes the generated ID straight into the field.
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getLocal() {
		return local;
	}
	
	public void setLocal(String local) {
		this.local = local;
	}
	
	/**
	 * After a read, this holds a Credencial with only its ID filled unless it is refreshed,
	 * because the foreign field is not auto-refreshed.
	 */
	public Credencial getCredencial() {
		return credencial;
	}
	
	public void setCredencial(Credencial credencial) {
		this.credencial = credencial;
	}
}
