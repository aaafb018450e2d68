/*
 * Holds one DICOM worklist entry, stored by ORMLite in the WORKLIST_DICOM table. An entry is built
 * empty or from a positional string array, and in that array any missing value becomes an empty
 * string. rawName reorders the caret-separated name parts into display order, and compareTo orders
 * entries by start date and time. statusExame and dateExam have no DatabaseField annotation, so
 * they are not mapped to columns and hold only in-memory state.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.util.TrataNomesDicom;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

@DatabaseTable(tableName="WORKLIST_DICOM")
public class WorklistDicom implements Comparable<WorklistDicom> {

	/**
	 * The database generates this id on insert. The array constructor sets it to -1 to mark a row
	 * that has not been saved yet.
	 */
	@DatabaseField(generatedId=true, columnName="ID")
	private Long id;

	@DatabaseField(columnName="STUDY_INSTANCE")
	private String studyInstance;

	@DatabaseField(columnName="PATIENT_ID")
	private String patientId;

	@DatabaseField(columnName="PATIENT_NAME")
	private String patientName; // USAR SPLITTER

	@DatabaseField(columnName="PATIENT_SEX")
	private String patientSex;

	@DatabaseField(columnName="PATIENT_BIRTHDAY")
	private String patientBirthday;

	@DatabaseField(columnName="PATIENT_SIZE")
	private String patientSize;

	@DatabaseField(columnName="PATIENT_WEIGHT")
	private String patientWeight;

	@DatabaseField(columnName="CLINICAL_RECORD")
	private String clinicalRecord;

	@DatabaseField(columnName="MODALITY")
	private String modality;

	@DatabaseField(columnName="STARTDATE")
	private String startDate; // YYYYMMDD

	@DatabaseField(columnName="STARTTIME")
	private String startTime; // HHMMSS

	@DatabaseField(columnName="ACCESSION_NUMBER")
	private String accessionNumber;

	@DatabaseField(columnName="REFERRING_PHYSICIAN_NAME")
	private String referringPhysicianName;

	@DatabaseField(columnName="REQUESTED_PROCEDURED_DESCRIPTION")
	private String requestedProceduredDescription;

	@DatabaseField(columnName="FINALIZED")
	private boolean finalized;

	@DatabaseField(columnName="SEND_PACS")
	private boolean sendPacs;

	/**
	 * Defaults to A_FAZER in the no-arg constructor and is never written to the table.
	 */
	private StatusExame statusExame;
	private Date dateExam;

	/**
	 * Cria uma nova POJO WorklistDicom
	 */
	public WorklistDicom() {
		this.finalized = false;
		this.sendPacs = false;
		this.statusExame = StatusExame.A_FAZER;
		// Takes the moment the object is created as the exam date.
		this.dateExam = new Date();
	}

	/**
	 *
	 * Cria uma nova POJO WorklistDicom
	 * Carregando dados do array de strings
	 *
	 * @param data
	 */
	public WorklistDicom(String[] data) {
		// Runs the no-arg constructor first, so the defaults hold even when the array is null or
		// empty. In that case the constructor returns early and id stays null.
		this();

		if(data == null || data.length <= 0) {
			return;
		} else {

			// An array shorter than 13 throws an index error, which is only logged. Fields
			// assigned before the failing index keep their values and later ones stay null. For
			// example, a length-6 array fills indices 0 to 5, but startDate, every field after it
			// and clinicalRecord stay null.
			try {

				this.id = -1L;
				// The array layout is 0 name, 1 sex, 2 birthday, 3 study instance, 4 patient id, 5
				// modality, 6 start date, 7 start time, 8 accession, 9 size, 10 weight, 11
				// referring physician, 12 procedure description.
				this.studyInstance = (!StringUtils.isEmpty(data[3])) ? data[3] : "";
				this.patientId = (!StringUtils.isEmpty(data[4])) ? data[4] : "";
				this.patientName = (!StringUtils.isEmpty(data[0])) ? data[0] : "";
				this.patientSex = (!StringUtils.isEmpty(data[1])) ? data[1] : "";
				this.patientBirthday = (!StringUtils.isEmpty(data[2])) ? data[2] : "";
				this.modality = (!StringUtils.isEmpty(data[5])) ? data[5] : "";
				this.startDate = (!StringUtils.isEmpty(data[6])) ? data[6] : "";
				this.startTime = (!StringUtils.isEmpty(data[7])) ? data[7] : "";
				this.accessionNumber = (!StringUtils.isEmpty(data[8])) ? data[8] : "";
				this.patientSize = (!StringUtils.isEmpty(data[9])) ? data[9] : "";
				this.patientWeight = (!StringUtils.isEmpty(data[10])) ? data[10] : "";
				this.referringPhysicianName = (!StringUtils.isEmpty(data[11])) ? data[11] : "";
				this.requestedProceduredDescription = (!StringUtils.isEmpty(data[12])) ? data[12] : "";
				// Copied after patientId has been defaulted, so an empty id gives an empty
				// clinical record rather than null.
				this.clinicalRecord = this.patientId;

			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStudyInstance() {
		return studyInstance;
	}

	public void setStudyInstance(String studyInstance) {
		this.studyInstance = studyInstance;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}

	public String getPatientBirthday() {
		return patientBirthday;
	}

	public void setPatientBirthday(String patientBirthday) {
		this.patientBirthday = patientBirthday;
	}

	public String getPatientSize() {
		return patientSize;
	}

	public void setPatientSize(String patientSize) {
		this.patientSize = patientSize;
	}

	public String getPatientWeight() {
		return patientWeight;
	}

	public void setPatientWeight(String patientWeight) {
		this.patientWeight = patientWeight;
	}

	public String getClinicalRecord() {
		return clinicalRecord;
	}

	public void setClinicalRecord(String clinicalRecord) {
		this.clinicalRecord = clinicalRecord;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTime() {

		// TRATA SE SEGUNDOS NO STARTTIME
		this.startTime = (this.startTime != null && this.startTime.length() > 6) ? this.startTime.substring(0, 6) : this.startTime;

		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getReferringPhysicianName() {
		return referringPhysicianName;
	}

	public void setReferringPhysicianName(String referringPhysicianName) {
		this.referringPhysicianName = referringPhysicianName;
	}

	public String getRequestedProceduredDescription() {
		return requestedProceduredDescription;
	}

	public void setRequestedProceduredDescription(String requestedProceduredDescription) {
		this.requestedProceduredDescription = requestedProceduredDescription;
	}

	public boolean isFinalized() {
		return finalized;
	}

	public void setFinalized(boolean finalized) {
		this.finalized = finalized;
	}

	public boolean isSendPacs() {
		return sendPacs;
	}

	public void setSendPacs(boolean sendPacs) {
		this.sendPacs = sendPacs;
	}

	public StatusExame getStatusExame() {
		return statusExame;
	}

	public void setStatusExame(StatusExame statusExame) {
		this.statusExame = statusExame;
	}

	public Date getDateExam() {
		return dateExam;
	}

	public void setDateExam(Date dateExam) {
		this.dateExam = dateExam;
	}

	/**
	 * Retorna o nome do paciente.
	 * Convertido do formato DICOM para prefixo, nomes, sobrenome e sufixo
	 *
	 * @return
	 */
	public String rawName() {

		if(!StringUtils.isEmpty(this.patientName)) {

			// Splita o nome Dicom
			String delimiterNamePatientDicom = "\\^";
			String novoNome = "";
			String partFamilyName = "";
			String partGivenName = "";
			String partMiddleName = "";
			String partPrefix = "";
			String partSuffix = "";

			// The name parts come in the order family, given, middle, prefix, suffix. String.split
			// drops trailing empty tokens, so "SILVA^JOAO^^^" yields only two tokens, and the
			// length checks below leave the rest empty.
			String []token = this.patientName.split(delimiterNamePatientDicom);

			if(token.length > 0) {
				partFamilyName = token[0];
			}
			if(token.length > 1) {
				partGivenName = token[1];
			}
			if(token.length > 2) {
				partMiddleName = token[2];
			}
			if(token.length > 3) {
				partPrefix = token[3];
			}
			if(token.length > 4) {
				partSuffix = token[4];
			}

			// Unifica as partes
			novoNome = String.format("%s %s %s %s %s", partPrefix, partGivenName, partMiddleName, partFamilyName, partSuffix);
			novoNome = StringUtils.normalizeSpace(novoNome);

			return novoNome;

		} else {
			// A null or empty name is returned unchanged, so callers can still get null.
			return this.patientName;
		}
	}

	/**
	 * Separa o nome do paciente em partes
	 *
	 * @return
	 */
	public String[] splitName() {

		// Splitting is delegated to TrataNomesDicom using the raw caret-separated name.
		TrataNomesDicom tnd = new TrataNomesDicom(this.patientName);

		return tnd.split();
	}

	/**
	 *
	 * Formatador de data
	 *
	 * @param date
	 * @param patternOld
	 * @param patternNew
	 * @return
	 */
	public String formatDate(String date, String patternOld, String patternNew) {

		String newDate = "";

		// A null or empty input returns "" without parsing. A parse failure is swallowed and also
		// returns "", so callers cannot tell bad input apart from empty input.
		if(!StringUtils.isEmpty(date)) {

			try {
				newDate = DateFormatUtils.format(DateUtils.parseDate(date, patternOld), patternNew);
			} catch (Exception ex) {}
		}

		return newDate;
	}

	/**
	 * Comparador de worklist
	 * Cerca dos dados de data e hora
	 */
	@Override
	public int compareTo(WorklistDicom worklist) {

		try {
			// Joins date and time with a space so both parse in one call. The time comes from
			// getStartTime, which trims it to six digits first.
			Date d1 = DateUtils.parseDate(this.getStartDate() + " " + this.getStartTime(), "yyyyMMdd HHmmss");
			Date d2 = DateUtils.parseDate(worklist.getStartDate() + " " + worklist.getStartTime(), "yyyyMMdd HHmmss");

			return d1.compareTo(d2);
		} catch (Exception ex) {
			// A missing, empty or malformed date or time on either side, or a null argument, makes
			// the two entries compare as equal.
			return 0;
		}
    }
}
