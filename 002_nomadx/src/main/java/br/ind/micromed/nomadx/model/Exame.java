/*
 * Maps one exam row of the EXAME table through ORMLite annotations. It holds patient and exam data
 * as plain strings, status flags, a size, a diary XML and a link to a worklist row. Getters and
 * setters are plain except the equipment serial pair, which rewrites values on the way in and on
 * the way out. isEnviadoPacs24Hs combines the stored status with the processed timestamp to tell
 * whether an exam went to PACS more than a day ago.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.enums.StatusExame;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "EXAME")
public class Exame {

	// #region Atributos e propriedades no banco de dados

	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Indexed under EXAME_UUID_IDX so queries filtering on UUID can use the index; the column has
	 * no unique constraint, so the schema does not reject duplicates.
	 */
	@DatabaseField(columnName = "UUID", index = true, indexName = "EXAME_UUID_IDX")
	private String uuid;
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@DatabaseField(columnName = "ARQUIVO")
	private String arquivo;
	public String getArquivo() {
		return arquivo;
	}
	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}

	@DatabaseField(columnName = "PACIENTE")
	private String paciente;
	public String getPaciente() {
		return paciente;
	}
	public void setPaciente(String paciente) {
		this.paciente = paciente;
	}

	@DatabaseField(columnName = "SEXO")
	private String sexo;
	public String getSexo() {
		return sexo;
	}
	public void setSexo(String sexo) {
		this.sexo = sexo;
	}

	/**
	 * Dates of birth and of the exam are kept as text, so no parsing or validation happens here
	 * and ordering by these columns is lexical.
	 */
	@DatabaseField(columnName = "DATA_NASCIMENTO")
	private String dataNascimento;
	public String getDataNascimento() {
		return dataNascimento;
	}
	public void setDataNascimento(String dataNascimento) {
		this.dataNascimento = dataNascimento;
	}

	@DatabaseField(columnName = "CPF")
	private String cpf;
	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	@DatabaseField(columnName = "RG")
	private String rg;
	public String getRg() {
		return rg;
	}
	public void setRg(String rg) {
		this.rg = rg;
	}

	@DatabaseField(columnName = "MEDICO")
	private String medico;
	public String getMedico() {
		return medico;
	}
	public void setMedico(String medico) {
		this.medico = medico;
	}

	@DatabaseField(columnName = "CONVENIO")
	private String convenio;
	public String getConvenio() {
		return convenio;
	}
	public void setConvenio(String convenio) {
		this.convenio = convenio;
	}

	@DatabaseField(columnName = "DATA_EXAME")
	private String dataExame;
	public String getDataExame() {
		return dataExame;
	}
	public void setDataExame(String dataExame) {
		this.dataExame = dataExame;
	}

	/**
	 * A new instance starts with its own creation time; isEnviadoPacs24Hs compares this value
	 * against a 24-hour cutoff.
	 */
	@DatabaseField(columnName = "PROCESSADO")
	private Date processado = new Date();
	public Date getProcessado() {
		return processado;
	}
	public void setProcessado(Date processado) {
		this.processado = processado;
	}

	@DatabaseField(columnName = "TIPO_EXAME")
	private String tipoExame;
	public String getTipoExame() {
		return tipoExame;
	}
	public void setTipoExame(String tipoExame) {
		this.tipoExame = tipoExame;
	}

	/**
	 * This flag and the finalizado, temLaudo and viuLaudo flags default to false and are
	 * independent of statusExame; nothing in this class keeps them consistent with each other.
	 */
	@DatabaseField(columnName = "CLINICA_LOCAL")
	private boolean clinicaLocal = false;
	public boolean isClinicaLocal() {
		return clinicaLocal;
	}
	public void setClinicaLocal(boolean clinicaLocal) {
		this.clinicaLocal = clinicaLocal;
	}

	@DatabaseField(columnName = "TAMANHO_EXAME")
	private Long tamanhoExame = 0L;
	public Long getTamanhoExame() {
		return tamanhoExame;
	}
	public void setTamanhoExame(Long tamanhoExame) {
		this.tamanhoExame = tamanhoExame;
	}
	
	@DatabaseField(columnName = "EQUIPAMENTO")
	private String equipamento;
	public String getEquipamento() {
		return equipamento;
	}
	public void setEquipamento(String equipamento) {
		this.equipamento = equipamento;
	}
	
	/**
	 * LONG_STRING keeps the XML from being bound by the default string column width; new exams
	 * start with a diary skeleton holding empty eventos and detalhes elements.
	 */
	@DatabaseField(columnName = "DIARIO_XML", dataType = DataType.LONG_STRING)
	private String diario = "<diario><eventos /><detalhes /></diario>";
	public String getDiario() {
		return diario;
	}
	public void setDiario(String diario) {
		this.diario = diario;
	}
	
	@DatabaseField(columnName = "NS_EQUIPAMENTO")
	private String nsEquipamento;
	public String getNsEquipamento() {
		// Null or empty is replaced by "--" and written back into the field, so a save after any
		// getter call persists "--" instead of null.
		if(StringUtils.isEmpty(nsEquipamento)){
			nsEquipamento = "--";
		}
		return nsEquipamento;
	}
	public void setNsEquipamento(String nsEquipamento) {
		// The argument must not be null because equals is called on it; the single value "3A--1"
		// is stored as empty, which the getter then reports as "--".
		if(nsEquipamento.equals("3A--1")){
			nsEquipamento = "";
		}
		this.nsEquipamento = nsEquipamento;
	}

	@DatabaseField(columnName = "FINALIZADO")
	private boolean finalizado = false;
	public boolean isFinalizado() {
		return finalizado;
	}
	public void setFinalizado(boolean finalizado) {
		this.finalizado = finalizado;
	}
	
	@DatabaseField(columnName = "TEM_LAUDO")
	private boolean temLaudo = false;
	public boolean isTemLaudo() {
		return temLaudo;
	}
	public void setTemLaudo(boolean temLaudo) {
		this.temLaudo = temLaudo;
	}

	@DatabaseField(columnName = "VIU_LAUDO")
	private boolean viuLaudo = false;
	public boolean isViuLaudo() {
		return viuLaudo;
	}
	public void setViuLaudo(boolean viuLaudo) {
		this.viuLaudo = viuLaudo;
	}

	/**
	 * ENUM_STRING stores the constant's name, so renaming a StatusExame constant leaves rows
	 * written under the old name no longer matching it.
	 */
	@DatabaseField(columnName = "STATUS_EXAME", dataType = DataType.ENUM_STRING)
	private StatusExame statusExame = StatusExame.EM_ANDAMENTO;
	public StatusExame getStatusExame() {
		return statusExame;
	}
	public void setStatusExame(StatusExame statusExame) {
		this.statusExame = statusExame;
	}
	
	/**
	 * As a foreign field only the WorklistDicom id goes into FK_WORKLIST; without auto-refresh, a
	 * loaded exam holds a WorklistDicom with just its id filled until it is refreshed through its
	 * DAO.
	 */
	@DatabaseField(foreign = true, columnName = "FK_WORKLIST")
    private WorklistDicom worklistDicom;
    public WorklistDicom getWorklistDicom() {
        return worklistDicom;
    }
    public void setWorklistDicom(WorklistDicom worklistDicom) {
        this.worklistDicom = worklistDicom;
    }
	
	// #endregion Atributos e propriedades no banco de dados
	
	// #region Regras de negócio	
	
	public boolean isEnviadoPacs24Hs(){
		try{
			// The cutoff is now minus 24 hours: a processado 25 hours ago lies before it and can
			// yield true, one 23 hours ago yields false.
			Calendar limiteEnviados = Calendar.getInstance();
			limiteEnviados.add(Calendar.HOUR_OF_DAY, -24);
			// Both conditions must hold, so any status other than ENVIADO_PACS returns false
			// regardless of age.
			if(getStatusExame() == StatusExame.ENVIADO_PACS && getProcessado().before(limiteEnviados.getTime())){
				return true;
			}
		}catch (Exception e) {
			// Any exception, such as a null processado reaching before(), is reported as false
			// instead of propagating.
			return false;
		}
		return false;
	}
	
	// #endregion Regras de negócio
	
}
