/*
 * Holds the central's folder settings, stored as one CENTRAL row through ORMLite. Three base
 * folders (telemedicina, thundera, nomad) default to a Micromed folder under a shared directory
 * taken from the environment. apply() turns these base folders into nine subfolder paths that
 * exist only in memory. The derived getters return null until apply() runs, and changing a base
 * folder leaves them stale until apply() is called again, so load or set the base paths first and
 * then call apply().
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.List;

@DatabaseTable(tableName = "CENTRAL")
public class Central {
	/**
	 * Root directory for the default paths; it has no column annotation, so it is never stored and
	 * is recomputed for each new object.
	 */
	private String publico;
	private char sepador;
	{
		// Prefers PUBLIC and falls back to ALLUSERSPROFILE; if both are unset, publico is null and
		// String.format writes "null" at the start of each default path. This block must stay
		// above the path fields because Java runs initializers in source order, and the defaults
		// below read publico and sepador.
		publico = System.getenv("PUBLIC") == null ? System.getenv("ALLUSERSPROFILE") : System.getenv("PUBLIC");
		// The platform's name separator, so paths get backslashes on Windows and forward slashes
		// elsewhere.
		sepador = File.separatorChar;
	}
	
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	/**
	 * Example: with publico "P" and separator '/', the default is "P/Micromed/Telemedicina"; a row
	 * read from the table overwrites it with the stored value.
	 */
	@DatabaseField(columnName = "PATH_TELEMEDICINA")
	private String telemedicina = String.format("%s%c%s%c%s", publico, sepador, "Micromed", sepador, "Telemedicina");
	
	@DatabaseField(columnName = "PATH_THUNDERA")
	private String thundera = String.format("%s%c%s%c%s", publico, sepador, "Micromed", sepador, "ThunderaCentral");
	
	@DatabaseField(columnName = "PATH_NOMAD")
	private String nomad = String.format("%s%c%s%c%s", publico, sepador, "Micromed", sepador, "Nomad");
	
	@DatabaseField(columnName = "AVISO_SONORO")
	private boolean avisoSonoro = false;
	
	/**
	 * Not annotated, so ORMLite neither stores nor loads it; it stays null until setExtensoes is
	 * called.
	 */
	private List<Extensao> extensoes;
	
	//Paths aplicados
	private String telemedicinaExames;
	private String telemedicinaLaudos;
	private String telemedicinaRecebidos;
	
	/**
	 * This group and the ones around it are not columns; only apply() fills them.
	 */
	private String thunderaEnviados;
	private String thunderaLaudos;
	private String thunderaProcessando;
	private String thunderaConfiguracao;
	private String thunderaTemp;
	
	private String nomadExames;
	private String nomadLaudos;
	private String nomadEHE;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getTelemedicina() {
		return telemedicina;
	}
	
	public void setTelemedicina(String telemedicina) {
		this.telemedicina = telemedicina;
	}
	
	public String getThundera() {
		return thundera;
	}
	
	public void setThundera(String thundera) {
		this.thundera = thundera;
	}
	
	public String getNomad() {
		return nomad;
	}
	
	public void setNomad(String nomad) {
		this.nomad = nomad;
	}
	
	public boolean isAvisoSonoro() {
		return avisoSonoro;
	}
	
	public void setAvisoSonoro(boolean avisoSonoro) {
		this.avisoSonoro = avisoSonoro;
	}
	
	public List<Extensao> getExtensoes() {
		return extensoes;
	}
	
	public void setExtensoes(List<Extensao> extensoes) {
		this.extensoes = extensoes;
	}
	
	public String getTelemedicinaExames() {
		return telemedicinaExames;
	}
	
	public void setTelemedicinaExames(String telemedicinaExames) {
		this.telemedicinaExames = telemedicinaExames;
	}
	
	public String getTelemedicinaLaudos() {
		return telemedicinaLaudos;
	}
	
	public void setTelemedicinaLaudos(String telemedicinaLaudos) {
		this.telemedicinaLaudos = telemedicinaLaudos;
	}
	
	public String getTelemedicinaRecebidos() {
		return telemedicinaRecebidos;
	}
	
	public void setTelemedicinaRecebidos(String telemedicinaRecebidos) {
		this.telemedicinaRecebidos = telemedicinaRecebidos;
	}
	
	public String getThunderaEnviados() {
		return thunderaEnviados;
	}
	
	public void setThunderaEnviados(String thunderaEnviados) {
		this.thunderaEnviados = thunderaEnviados;
	}
	
	public String getThunderaLaudos() {
		return thunderaLaudos;
	}
	
	public void setThunderaLaudos(String thunderaLaudos) {
		this.thunderaLaudos = thunderaLaudos;
	}
	
	public String getThunderaProcessando() {
		return thunderaProcessando;
	}
	
	public void setThunderaProcessando(String thunderaProcessando) {
		this.thunderaProcessando = thunderaProcessando;
	}
	
	public String getThunderaConfiguracao() {
		return thunderaConfiguracao;
	}
	
	public void setThunderaConfiguracao(String thunderaConfiguracao) {
		this.thunderaConfiguracao = thunderaConfiguracao;
	}
	
	public String getThunderaTemp() {
		return thunderaTemp;
	}
	
	public void setThunderaTemp(String thunderaTemp) {
		this.thunderaTemp = thunderaTemp;
	}
	
	public String getNomadExames() {
		return nomadExames;
	}
	
	public void setNomadExames(String nomadExames) {
		this.nomadExames = nomadExames;
	}
	
	public String getNomadLaudos() {
		return nomadLaudos;
	}
	
	public void setNomadLaudos(String nomadLaudos) {
		this.nomadLaudos = nomadLaudos;
	}
	
	public String getNomadEHE() {
		return nomadEHE;
	}
	
	public void setNomadEHE(String nomadEHE) {
		this.nomadEHE = nomadEHE;
	}
	
	/**
	 * Builds each subfolder path by joining the current base path, sepador and a folder name. For
	 * example, thundera "P/Micromed/ThunderaCentral" gives thunderaTemp
	 * "P/Micromed/ThunderaCentral/Temp".
	 */
	public void apply() {
		// Holds this object's monitor while writing all nine fields, so two apply() calls on one
		// object cannot interleave; the getters do not take this lock.
		synchronized (this) {
			this.telemedicinaExames = String.format("%s%c%s", this.telemedicina, this.sepador, "Exames");
			this.telemedicinaLaudos = String.format("%s%c%s", this.telemedicina, this.sepador, "Laudos");
			this.telemedicinaRecebidos = String.format("%s%c%s", this.telemedicina, this.sepador, "Recebidos");
			
			this.thunderaEnviados = String.format("%s%c%s", this.thundera, this.sepador, "Enviados");
			this.thunderaLaudos = String.format("%s%c%s", this.thundera, this.sepador, "Laudos");
			this.thunderaProcessando = String.format("%s%c%s", this.thundera, this.sepador, "Processando");
			this.thunderaConfiguracao = String.format("%s%c%s", this.thundera, this.sepador, "Configuracao");
			this.thunderaTemp = String.format("%s%c%s", this.thundera, this.sepador, "Temp");
			
			// The nomad paths go one level deeper, through a Telemedicina subfolder: with '/' as
			// separator, nomad "N" gives nomadExames "N/Telemedicina/Exames".
			this.nomadExames = String.format("%s%c%s%c%s", this.nomad, this.sepador, "Telemedicina", this.sepador, "Exames");
			this.nomadLaudos = String.format("%s%c%s%c%s", this.nomad, this.sepador, "Telemedicina", this.sepador, "Laudos");
			this.nomadEHE = String.format("%s%c%s%c%s", this.nomad, this.sepador, "Telemedicina", this.sepador, "EHE");
		}
	}
}
