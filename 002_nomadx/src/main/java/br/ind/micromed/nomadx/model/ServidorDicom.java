/*
 * Maps SERVIDOR_DICOM, the connection settings for two DICOM endpoints: a worklist server and a
 * PACS. Each endpoint is described by an IP, a port and its LAE and TAE strings, and two flags
 * cover encapsulated PDF and automatic report sending. The class is a plain holder whose methods
 * are direct getters and setters with no checks.
 */
package br.ind.micromed.nomadx.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SERVIDOR_DICOM")
public class ServidorDicom {
	
	// #region Entitys
	
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * The IP is kept as free text; nothing here checks its format or that it is present.
	 */
	@DatabaseField(columnName = "WORKLIST_IP")
	private String worklistIP;
	public String getWorklistIP() {
		return worklistIP;
	}
	public void setWorklistIP(String worklistIP) {
		this.worklistIP = worklistIP;
	}
	
	/**
	 * Ports are primitive int, so a new instance holds 0 until configured and the Java value can
	 * never be null.
	 */
	@DatabaseField(columnName = "WORKLIST_PORTA")
	private int worklistPorta;
	public int getWorklistPorta() {
		return worklistPorta;
	}
	public void setWorklistPorta(int worklistPorta) {
		this.worklistPorta = worklistPorta;
	}

	@DatabaseField(columnName = "WORKLIST_LAE")
	private String worklistLAE;
	public String getWorklistLAE() {
		return worklistLAE;
	}
	public void setWorklistLAE(String worklistLAE) {
		this.worklistLAE = worklistLAE;
	}

	@DatabaseField(columnName = "WORKLIST_TAE")
	private String worklistTAE;
	public String getWorklistTAE() {
		return worklistTAE;
	}
	public void setWorklistTAE(String worklistTAE) {
		this.worklistTAE = worklistTAE;
	}

	@DatabaseField(columnName = "PACS_IP")
	private String pacsIP;
	public String getPacsIP() {
		return pacsIP;
	}
	public void setPacsIP(String pacsIP) {
		this.pacsIP = pacsIP;
	}

	@DatabaseField(columnName = "PACS_PORTA")
	private int pacsPorta;
	public int getPacsPorta() {
		return pacsPorta;
	}
	public void setPacsPorta(int pacsPorta) {
		this.pacsPorta = pacsPorta;
	}

	@DatabaseField(columnName = "PACS_LAE")
	private String pacsLAE;
	public String getPacsLAE() {
		return pacsLAE;
	}
	public void setPacsLAE(String pacsLAE) {
		this.pacsLAE = pacsLAE;
	}

	@DatabaseField(columnName = "PACS_TAE")
	private String pacsTAE;
	public String getPacsTAE() {
		return pacsTAE;
	}
	public void setPacsTAE(String pacsTAE) {
		this.pacsTAE = pacsTAE;
	}
	
	/**
	 * Both flags default to false, so a new configuration neither encapsulates PDFs nor sends
	 * reports automatically until they are enabled.
	 */
	@DatabaseField(columnName = "PDF_ENCAPSULADO")
	private boolean pdfEncapsulado = false;
	public boolean isPdfEncapsulado() {
		return pdfEncapsulado;
	}
	public void setPdfEncapsulado(boolean pdfEncapsulado) {
		this.pdfEncapsulado = pdfEncapsulado;
	}
	
	@DatabaseField(columnName = "ENVIO_LAUDO_AUTOMATICO")
	private boolean envioAutomaticoLaudo = false;
	public boolean isEnvioAutomaticoLaudo() {
		return envioAutomaticoLaudo;
	}
	public void setEnvioAutomaticoLaudo(boolean envioAutomaticoLaudo) {
		this.envioAutomaticoLaudo = envioAutomaticoLaudo;
	}

	
	// #endregion Entitys

}
