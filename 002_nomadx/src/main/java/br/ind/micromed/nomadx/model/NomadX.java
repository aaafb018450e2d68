/*
 * Holds the local folder configuration in NOMADX, with defaults computed in the constructor from
 * the public profile directory. Persisted fields cover folder roots, a USB drive label, two flags
 * and a type code; publico and sepador are not columns and serve only to build paths. apply
 * derives six subfolder paths from the nomadx root and must be called after that root is set or
 * loaded, otherwise the derived getters return null or reflect an older root.
 */
package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = "NOMADX")
public class NomadX {

	// #region Atributos e propriedades (banco de dados)

	private String publico;
	/**
	 * Captured once from File.separatorChar in the constructor and reused by apply.
	 */
	private char sepador;

	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}

	@DatabaseField(columnName = "TIPO")
	private int tipo = 0;
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int value) {
		this.tipo = value;
	}

	@DatabaseField(columnName = "PASTA_NOMAD")
	private String nomad;
	public String getNomad() {
		return nomad;
	}
	public void setNomad(String value) {
		this.nomad = value;
	}

	@DatabaseField(columnName = "PASTA_NOMADX")
	private String nomadx;
	public String getNomadx() {
		return nomadx;
	}
	public void setNomadx(String value) {
		this.nomadx = value;
	}

	@DatabaseField(columnName = "UNIDADE_USB")
	private String unidadeUsb = "--";
	public String getUnidadeUsb() {
		return unidadeUsb;
	}
	public void setUnidadeUsb(String value) {
		this.unidadeUsb = value;
	}

	@DatabaseField(columnName = "DESTINO_BIN")
	private String destinoBin;
	public String getDestinoBin() {
		return destinoBin;
	}
	public void setDestinoBin(String value) {
		this.destinoBin = value;
	}

	@DatabaseField(columnName = "PASTA_LAUDO")
	private String pastaLaudo;
	public String getPastaLaudo() {
		return pastaLaudo;
	}
	public void setPastaLaudo(String value) {
		this.pastaLaudo = value;
	}

	@DatabaseField(columnName = "DIARIO_EXAME")
	private boolean diarioExame = false;
	public boolean isDiarioExame() {
		return diarioExame;
	}
	public void setDiarioExame(boolean value) {
		this.diarioExame = value;
	}

	@DatabaseField(columnName = "AVISO_SONORO")
	private boolean avisoSonoro = false;
	public boolean isAvisoSonoro() {
		return avisoSonoro;
	}
	public void setAvisoSonoro(boolean value) {
		this.avisoSonoro = value;
	}

	// #endregion Atributos e propriedades (banco de dados)

	// #region Atributos internos (auxiliares ao ORM)

	private String nomadxData;
	public String getNomadxData() {
		return nomadxData;
	}

	private String nomadxDcm;
	public String getNomadxDcm() {
		return nomadxDcm;
	}

	private String nomadxJpg;
	public String getNomadxJpg() {
		return nomadxJpg;
	}

	private String nomadxPdf;
	public String getNomadxPdf() {
		return nomadxPdf;
	}

	private String nomadxBin;
	public String getNomadxBin() {
		return nomadxBin;
	}

	private String nomadxTemp;
	public String getNomadxTemp() {
		return nomadxTemp;
	}

	// #endregion Atributos internos (auxiliares ao ORM)

	// #region Parâmetros padrões

	public NomadX(){
		// Prefers PUBLIC and falls back to ALLUSERSPROFILE; if both are unset, String.format
		// writes "null" as the first path segment.
		this.publico = System.getenv("PUBLIC") == null ? System.getenv("ALLUSERSPROFILE") : System.getenv("PUBLIC");
		this.sepador = File.separatorChar;
		// Each default is the public folder followed by fixed segments joined with the platform
		// separator; pastaLaudo, for instance, has four fixed segments after the public folder.
		this.nomad = String.format("%s%c%s%c%s%c%s", publico, sepador, "Micromed", sepador, "Nomad",sepador,"Telemedicina");
		this.nomadx = String.format("%s%c%s%c%s", publico, sepador, "Micromed", sepador, "NomadX");
		this.destinoBin = String.format("%s%c%s%c%s%c%s", publico, sepador, "Micromed", sepador, "ThunderaRemoto",sepador,"SDCARD");
		this.pastaLaudo = String.format("%s%c%s%c%s%c%s%c%s", publico, sepador, "Micromed", sepador, "ThunderaRemoto",sepador,"Laudos",sepador,"Holter");
	}

	public void apply(){
		// The lock only makes the six writes happen together with respect to other apply calls;
		// the getters read without it.
		synchronized (this) {
			// For a root of /data/x on a system using '/', this gives /data/x/DATA, and likewise
			// DCM, JPG, PDF, BIN and Temp under the same root.
			this.nomadxData = String.format("%s%c%s", this.nomadx, this.sepador, "DATA");
			this.nomadxDcm = String.format("%s%c%s", this.nomadx, this.sepador, "DCM");
			this.nomadxJpg = String.format("%s%c%s", this.nomadx, this.sepador, "JPG");
			this.nomadxPdf = String.format("%s%c%s", this.nomadx, this.sepador, "PDF");
			this.nomadxBin = String.format("%s%c%s", this.nomadx, this.sepador, "BIN");
			this.nomadxTemp = String.format("%s%c%s", this.nomadx, this.sepador, "Temp");
		}
	}

	// #endregion Parâmetros padrões

}
