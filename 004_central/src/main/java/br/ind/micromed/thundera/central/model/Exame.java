/*
 * Maps one exam row of the EXAME table through ORMLite: patient, doctor, status and transfer data
 * such as sizes, offset and checksum. Most text fields start as empty strings rather than null,
 * and processado starts at the moment the object is built. Its Pacote rows are reached through a
 * lazy foreign collection. equals and hashCode rest only on arquivo, so two objects for the same
 * file match even when their ids differ.
 */
package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "EXAME")
public class Exame {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	/**
	 * Indexed under EXAME_UUID_IDX to speed queries that filter on uuid; empty on a new object.
	 */
	@DatabaseField(columnName = "UUID", index = true, indexName = "EXAME_UUID_IDX")
	private String uuid = "";
	
	@DatabaseField(columnName = "ARQUIVO")
	private String arquivo = "";
	
	@DatabaseField(columnName = "PACIENTE")
	private String paciente = "";
	
	@DatabaseField(columnName = "MEDICO")
	private String medico = "";
	
	@DatabaseField(columnName = "DATA_EXAME")
	private String dataExame = "";
	
	/**
	 * Starts at the object's creation time; a row read from the table replaces it with the stored
	 * date.
	 */
	@DatabaseField(columnName = "PROCESSADO")
	private Date processado = new Date();
	
	@DatabaseField(columnName = "EMERGENCIA")
	private boolean emergencia = false;
	
	@DatabaseField(columnName = "FINALIZADO")
	private boolean finalizado = false;
	
	@DatabaseField(columnName = "TIPO_EXAME")
	private String tipoExame = "";
	
	@DatabaseField(columnName = "STATUS")
	private String status = "";
	
	@DatabaseField(columnName = "CLINICA_LOCAL")
	private boolean clinicaLocal = false;
	
	/**
	 * The size and offset fields start at 0 rather than null, so on a new object they can be
	 * unboxed without a null check.
	 */
	@DatabaseField(columnName = "TAMANHO_EXAME")
	private Long tamanhoExame = 0L;
	
	@DatabaseField(columnName = "TAMANHO_PACOTE")
	private Long tamanhoPacote = 0L;
	
	@DatabaseField(columnName = "OFFSET")
	private Long offset = 0L;
	
	@DatabaseField(columnName = "CHECKSUM")
	private String checksum = "";
	
	@DatabaseField(columnName = "LOCALIDADE")
	private String localidade = "";
	
	@DatabaseField(columnName = "USUARIO")
	private String usuario = "";
	
	/**
	 * Unlike the fields above, extensao, equipamento and remoto have no initial value and stay
	 * null until they are set or loaded.
	 */
	@DatabaseField(columnName = "EXTENSAO")
	private String extensao;
	
	@DatabaseField(columnName = "EQUIPAMENTO")
	private String equipamento;
	
	@DatabaseField(columnName = "REMOTO")
	private String remoto;
	
	/**
	 * LONG_STRING makes ORMLite map this to a large text column; a new exam starts with an XML
	 * skeleton holding empty eventos and detalhes elements.
	 */
	@DatabaseField(columnName = "DIARIO_XML", dataType = DataType.LONG_STRING)
	private String diario = "<diario><eventos /><detalhes /></diario>";
	
	/**
	 * Has no column annotation, so it lives only in memory and restarts at "0%" for each object
	 * read from the table.
	 */
	private String porcentagem = "0%";
	
	/**
	 * With eager false, ORMLite supplies a lazy collection that queries the Pacote rows pointing
	 * at this exam only when it is iterated.
	 */
	@ForeignCollectionField(eager = false)
	private Collection<Pacote> pacotes;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getArquivo() {
		return arquivo;
	}
	
	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}
	
	public String getPaciente() {
		return paciente;
	}
	
	public void setPaciente(String paciente) {
		this.paciente = paciente;
	}
	
	public String getMedico() {
		return medico;
	}
	
	public void setMedico(String medico) {
		this.medico = medico;
	}
	
	public String getDataExame() {
		return dataExame;
	}
	
	public void setDataExame(String dataExame) {
		this.dataExame = dataExame;
	}
	
	public Date getProcessado() {
		return processado;
	}
	
	public void setProcessado(Date processado) {
		this.processado = processado;
	}
	
	public boolean isEmergencia() {
		return emergencia;
	}
	
	public void setEmergencia(boolean emergencia) {
		this.emergencia = emergencia;
	}
	
	public boolean isFinalizado() {
		return finalizado;
	}
	
	public void setFinalizado(boolean finalizado) {
		this.finalizado = finalizado;
	}
	
	public String getTipoExame() {
		return tipoExame;
	}
	
	public void setTipoExame(String tipoExame) {
		this.tipoExame = tipoExame;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public boolean isClinicaLocal() {
		return clinicaLocal;
	}
	
	public void setClinicaLocal(boolean clinicaLocal) {
		this.clinicaLocal = clinicaLocal;
	}
	
	public Long getTamanhoExame() {
		return tamanhoExame;
	}
	
	public void setTamanhoExame(Long tamanhoExame) {
		this.tamanhoExame = tamanhoExame;
	}
	
	public Long getTamanhoPacote() {
		return tamanhoPacote;
	}
	
	public void setTamanhoPacote(Long tamanhoPacote) {
		this.tamanhoPacote = tamanhoPacote;
	}
	
	public Long getOffset() {
		return offset;
	}
	
	public void setOffset(Long offset) {
		this.offset = offset;
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public String getLocalidade() {
		return localidade;
	}
	
	public void setLocalidade(String localidade) {
		this.localidade = localidade;
	}
	
	public String getUsuario() {
		return usuario;
	}
	
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	
	public String getExtensao() {
		return extensao;
	}
	
	public void setExtensao(String extensao) {
		this.extensao = extensao;
	}
	
	public String getEquipamento() {
		return equipamento;
	}
	
	public void setEquipamento(String equipamento) {
		this.equipamento = equipamento;
	}
	
	public String getRemoto() {
		return remoto;
	}
	
	public void setRemoto(String remoto) {
		this.remoto = remoto;
	}
	
	/**
	 * Replaces a null diario, such as a null column would give, with an empty string and keeps it,
	 * so callers never get null from this getter.
	 */
	public String getDiario() {
		if(diario == null) diario = "";
		
		return diario;
	}
	
	public void setDiario(String diario) {
		this.diario = diario;
	}
	
	public String getPorcentagem() {
		return porcentagem;
	}
	
	public void setPorcentagem(String porcentagem) {
		this.porcentagem = porcentagem;
	}

	public Collection<Pacote> getPacotes() {
		return pacotes;
	}
	
	public void setPacotes(Collection<Pacote> pacotes) {
		this.pacotes = pacotes;
	}
	
	/**
	 * Hashes only arquivo, which keeps it consistent with equals: a null arquivo gives 31 * 1 + 0
	 * = 31, and exams with the same arquivo always share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((arquivo == null) ? 0 : arquivo.hashCode());
		
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(!(obj instanceof Exame)) return false;
		
		Exame other = (Exame) obj;
		// A null or empty arquivo on either side makes the result false. Otherwise, equality is a
		// plain comparison of the two arquivo strings, and id, uuid and every other field are
		// ignored.
		if(this.getArquivo() == null || this.getArquivo().isEmpty()) return false;
		if(other.getArquivo() == null || other.getArquivo().isEmpty()) return false;
		
		if(this.getArquivo().equals(other.getArquivo())) return true;
		
		return false;
	}
}
