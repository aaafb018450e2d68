/*
 * Converts a DICOM worklist row into a WorklistDicom, copying the patient, schedule and procedure
 * columns as text plus the finalized and PACS flags. Four optional fields are then normalized so
 * that null becomes an empty string, which means those four getters never return null after
 * mapping. The other string fields can still be null.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.WorklistDicom;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WorklistDicomMapper implements Mapper<WorklistDicom> {

	public WorklistDicom row(ResultSet result) throws SQLException {

		WorklistDicom worklistDicom = new WorklistDicom();
		worklistDicom.setId(result.getLong("ID"));
		worklistDicom.setStudyInstance(result.getString("STUDY_INSTANCE"));
		worklistDicom.setPatientId(result.getString("PATIENT_ID"));
		worklistDicom.setPatientName(result.getString("PATIENT_NAME"));
		worklistDicom.setPatientSex(result.getString("PATIENT_SEX"));
		worklistDicom.setPatientBirthday(result.getString("PATIENT_BIRTHDAY"));
		worklistDicom.setPatientSize(result.getString("PATIENT_SIZE"));
		worklistDicom.setPatientWeight(result.getString("PATIENT_WEIGHT"));
		worklistDicom.setClinicalRecord(result.getString("CLINICAL_RECORD"));
		worklistDicom.setModality(result.getString("MODALITY"));
		// STARTDATE and STARTTIME stay as raw strings, with no parsing here.
		worklistDicom.setStartDate(result.getString("STARTDATE"));
		worklistDicom.setStartTime(result.getString("STARTTIME"));
		worklistDicom.setAccessionNumber(result.getString("ACCESSION_NUMBER"));
		worklistDicom.setReferringPhysicianName(result.getString("REFERRING_PHYSICIAN_NAME"));
		worklistDicom.setRequestedProceduredDescription(result.getString("REQUESTED_PROCEDURED_DESCRIPTION"));
		worklistDicom.setFinalized(result.getBoolean("FINALIZED"));
		worklistDicom.setSendPacs(result.getBoolean("SEND_PACS"));
		
		// StringUtils.isEmpty is true for both null and "", so a null value becomes "" and any
		// non-empty value is kept unchanged. For example, a null size becomes "", while " 1.70"
		// stays " 1.70", whitespace included.
		worklistDicom.setPatientSize(StringUtils.isEmpty(worklistDicom.getPatientSize())? "" : worklistDicom.getPatientSize());
		worklistDicom.setPatientWeight(StringUtils.isEmpty(worklistDicom.getPatientWeight())? "" : worklistDicom.getPatientWeight());
		worklistDicom.setReferringPhysicianName(StringUtils.isEmpty(worklistDicom.getReferringPhysicianName())? "" : worklistDicom.getReferringPhysicianName());
		worklistDicom.setRequestedProceduredDescription(StringUtils.isEmpty(worklistDicom.getRequestedProceduredDescription())? "" : worklistDicom.getRequestedProceduredDescription());

		return worklistDicom;
	}

}
