/*
 * Maps a row of MEDICO holding the clinic, the requester's first and last name, and the diary
 * instruction text, all strings defaulting to empty. Whenever the stored instruction is null or
 * empty, the getter substitutes a built-in Portuguese instruction text and keeps it in the field.
 */
package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "MEDICO")
public class Medico {
	
	//region Atributos

	
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return this.id;
	}
	public void setId(Long value) {
		this.id = value;
	}
	
	
	@DatabaseField(columnName = "CLINICA")
	private String clinica = "";
	public String getClinica(){
		return this.clinica;
	}
	public void setClinica(String value){
		this.clinica = value;
	}
	
	
	@DatabaseField(columnName = "NOME_SOLICITANTE")
	private String nomeSolicitante = "";
	public String getNomeSolicitante(){
		return this.nomeSolicitante;
	}
	public void setNomeSolicitante(String value){
		this.nomeSolicitante = value;
	}

	
	@DatabaseField(columnName = "SOBRENOME_SOLICITANTE")
	private String sobrenomeSolicitante = "";
	public String getSobrenomeSolicitante(){
		return this.sobrenomeSolicitante;
	}
	public void setSobrenomeSolicitante(String value){
		this.sobrenomeSolicitante = value;
	}
	

	/**
	 * LONG_STRING lets the instruction text exceed the default string column width.
	 */
	@DatabaseField(columnName = "INSTRUCAO_DIARIO", dataType=DataType.LONG_STRING)
	private String instrucaoDiario = "";
	public String getInstrucaoDiario() {
		// The default is assigned to the field, not just returned, so a save after this call
		// persists the default text; a later empty value set through the setter is replaced again
		// on the next read.
		if (this.instrucaoDiario == null  || this.instrucaoDiario.isEmpty()) {
			this.instrucaoDiario = defaultInstrucao();
		}
		return this.instrucaoDiario;
	}
	public void setInstrucaoDiario(String value) {
		this.instrucaoDiario = value;
	}
	
	/**
	 * Builds a heading, a blank line and one line per instruction, each ending in a newline; the
	 * last instruction is split over three appends with no trailing newline, so the text ends
	 * right after its final sentence.
	 */
	private String defaultInstrucao() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("INSTRUÇÕES").append("\n\n");
		builder.append("Para que o seu exame obtenha um bom resultado siga as seguintes instruções:").append("\n");
		builder.append("- Não tome banho com o gravador, nem lave suas partes").append("\n");
		builder.append("- Evite tocar nos eletrodos e cabos.").append("\n");
		builder.append("- A região dos eletrodos e das fitas adesivas apresenta leve coceira.").append("\n");
		builder.append("- Evite coçar.").append("\n");
		builder.append("- Evite praticar atividades físicas que possam gerar danos ao gravador ou cabos.").append("\n");
		
		builder.append("- Anote no diário a hora e data dos seguintes eventos: refeições, dormir, despertar, medicações, ");
		builder.append("quaisquer sintomas que porventura venha a ter. Exemplos de sintomas: palpitações, batedeiras, tonturas, ");
		builder.append("sensação de desmaio, desmaio, dor no tórax, nas costas ou no braço, falta de ar.");
		
		return builder.toString();
	}
	
	//endregion Atributos
	
}
