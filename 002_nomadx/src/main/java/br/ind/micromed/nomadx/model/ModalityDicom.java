package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for MODALITY_DICOM. PADRAO marks the modality used by default in worklist queries.
 */
@DatabaseTable(tableName = "MODALITY_DICOM")
public class ModalityDicom {

	//region Atributos

	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return this.id;
	}
	public void setId(Long value) {
		this.id = value;
	}

	@DatabaseField(columnName = "NOME")
	private String nome;
	public String getNome() {
		return this.nome;
	}
	public void setNome(String value) {
		this.nome = value;
	}

	@DatabaseField(columnName = "PADRAO")
	private boolean padrao = false;
	public boolean getPadrao() {
		return this.padrao;
	}
	public void setPadrao(boolean value) {
		this.padrao = value;
	}

	//endregion Atributos

}
