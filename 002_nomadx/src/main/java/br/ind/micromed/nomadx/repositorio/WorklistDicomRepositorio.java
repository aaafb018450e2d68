/*
 * Stores and queries DICOM worklist entries in the embedded H2 WORKLIST_DICOM table, and joins
 * them with the EXAME table to pick the entries that still need attention. Each method takes a
 * fresh connection from the injected data source and closes its result, statement and connection
 * in a finally block. Writes use manual commit with rollback on failure and return a success flag.
 * Single-row lookups return null or a sentinel array when nothing matches or an error occurs, and
 * list queries return the rows read so far, possibly none. The injected mapper turns rows into
 * objects.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.WorklistDicomMapper;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorklistDicomRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private WorklistDicomMapper worklistDicomMapper;
	
    public boolean salvarOuAtualizar(WorklistDicom worklistDicom) {
    	Connection connection = null;
        PreparedStatement statement = null;
        try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			
			String SQL = "";
			// An id above zero updates that row; any other id inserts a new row.
			if (worklistDicom.getId() > 0)
				SQL = "UPDATE WORKLIST_DICOM SET STUDY_INSTANCE=?, PATIENT_ID=?, PATIENT_NAME=?, PATIENT_SEX=?, PATIENT_BIRTHDAY=?, PATIENT_SIZE=?, PATIENT_WEIGHT=?, CLINICAL_RECORD=?, MODALITY=?, STARTDATE=?, STARTTIME=?, ACCESSION_NUMBER=?, REFERRING_PHYSICIAN_NAME=?, REQUESTED_PROCEDURED_DESCRIPTION=?, FINALIZED=?, SEND_PACS=? WHERE ID=?"; 
			else 
				SQL = "INSERT INTO WORKLIST_DICOM (STUDY_INSTANCE, PATIENT_ID, PATIENT_NAME, PATIENT_SEX, PATIENT_BIRTHDAY, PATIENT_SIZE, PATIENT_WEIGHT, CLINICAL_RECORD, MODALITY, STARTDATE, STARTTIME, ACCESSION_NUMBER, REFERRING_PHYSICIAN_NAME, REQUESTED_PROCEDURED_DESCRIPTION, FINALIZED, SEND_PACS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			
			// Positions 1 to 16 follow the column order shared by both statements, so adding a
			// column means changing both SQL strings and these indices together.
			statement.setString(1, worklistDicom.getStudyInstance());
			statement.setString(2, worklistDicom.getPatientId());
			statement.setString(3, worklistDicom.getPatientName());
			statement.setString(4, worklistDicom.getPatientSex());
			statement.setString(5, worklistDicom.getPatientBirthday());
			statement.setString(6, worklistDicom.getPatientSize());
			statement.setString(7, worklistDicom.getPatientWeight());
			statement.setString(8, worklistDicom.getClinicalRecord());
			statement.setString(9, worklistDicom.getModality());
			statement.setString(10, worklistDicom.getStartDate());
			statement.setString(11, worklistDicom.getStartTime());
			statement.setString(12, worklistDicom.getAccessionNumber());
			statement.setString(13, worklistDicom.getReferringPhysicianName());
			statement.setString(14, worklistDicom.getRequestedProceduredDescription());
			statement.setBoolean(15, worklistDicom.isFinalized());
			statement.setBoolean(16, worklistDicom.isSendPacs());
			
			// Only the UPDATE has a seventeenth placeholder: id 12 binds WHERE ID=12, while id 0
			// runs the sixteen-value INSERT without it.
			if (worklistDicom.getId() > 0)
				statement.setLong(17, worklistDicom.getId());
			statement.executeUpdate();
			
			connection.commit();
		} catch (Exception ex) {
			try { connection.rollback(); } catch(Exception e){}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
    }
    
    public boolean remover(String studyInstance) {
    	Connection connection = null;
        PreparedStatement statement = null;
        try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			
			// Removal is by study instance rather than id, so every row sharing that value is
			// deleted in one transaction.
			String SQL = "DELETE FROM WORKLIST_DICOM WHERE STUDY_INSTANCE=?";
			
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, studyInstance);
			// The affected-row count is not checked, so a study instance with no rows still
			// commits and returns true.
			statement.executeUpdate();
			
			connection.commit();
		} catch (Exception ex) {
			try { connection.rollback(); } catch(Exception e){}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
    }

	public Object[] buscaStatusWorklist(String studyInstance) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			
			String SQL = "SELECT ID, FINALIZED, SEND_PACS FROM WORKLIST_DICOM WHERE STUDY_INSTANCE=? LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, studyInstance);
			result = statement.executeQuery();
			while(result.next()) {
				// Positions are fixed: id as Long, FINALIZED as Boolean, SEND_PACS as Boolean, and
				// callers cast by index.
				return new Object[] { result.getLong(1), result.getBoolean(2), result.getBoolean(3) };
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		// Sentinel for no match or a query error: id -1L with both flags false, so an id below
		// zero marks the absence of a row.
		return new Object[] { -1L, false, false } ;
	}
    
    public WorklistDicom buscaWorklist(Long id) {
    	Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			
			String SQL = "SELECT * FROM WORKLIST_DICOM WHERE ID=? LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			// A null id fails when unboxed here; the exception is logged and the method returns
			// null.
			statement.setLong(1, id);
			result = statement.executeQuery();
			while(result.next()) {
				return worklistDicomMapper.row(result);
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		// Null means no row has this id or the query failed.
		return null;
    }
    
    public WorklistDicom buscaWorklist(String studyInstance, String startDate) {
    	Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			
			// Both values must match exactly as strings, because STARTDATE is bound with
			// setString.
			String SQL = "SELECT * FROM WORKLIST_DICOM WHERE STUDY_INSTANCE=? AND STARTDATE=? LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, studyInstance);
			statement.setString(2, startDate);
			result = statement.executeQuery();
			while(result.next()) {
				return worklistDicomMapper.row(result);
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return null;
    }

	public List<WorklistDicom> buscaWorklists24Hs() {		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<WorklistDicom> bean = new ArrayList<WorklistDicom>();
		try {
			Calendar limiteEnviados = Calendar.getInstance();
			// The cutoff is the current time minus 24 hours; at 10:00 today, exams processed at or
			// after 10:00 yesterday still count.
			limiteEnviados.add(Calendar.HOUR_OF_DAY, +(-24));

			connection = jdbcH2.connection();
			connection.setAutoCommit(true);			
			
			// Worklists not yet sent to PACS, sent within the last 24 hours, or without a processed exam
			String SQL = "SELECT W1.*, E1.PROCESSADO FROM WORKLIST_DICOM W1 LEFT JOIN EXAME E1 ON E1.FK_WORKLIST = W1.ID WHERE W1.SEND_PACS=false ";
			// AND binds before OR, so three cases qualify: unsent worklists, sent worklists whose
			// exam was processed at or after the cutoff, and worklists with no exam or a null
			// PROCESSADO, since the LEFT JOIN gives NULL for both. A sent worklist processed 30
			// hours ago is left out; one processed 5 hours ago is kept.
			SQL += "OR (W1.SEND_PACS=true AND E1.PROCESSADO >= ?) OR E1.PROCESSADO IS NULL";
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			statement.setTimestamp(1, new Timestamp(limiteEnviados.getTimeInMillis()));
			result = statement.executeQuery();
			while(result.next()) {
				// Each joined row becomes its own entry, so a worklist that matches several exams
				// appears once per exam.
				WorklistDicom newObj = worklistDicomMapper.row(result);
				bean.add(newObj);
			}
		} catch(Exception ex) {
			// After an error, the list still holds any rows mapped before the failure.
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return bean;
	}
	
	public List<WorklistDicom> buscaExamesComLaudoDisponivel() {		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<WorklistDicom> bean = new ArrayList<WorklistDicom>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			// The INNER JOIN keeps only worklists with at least one exam, and the filter keeps
			// those whose exam has TEM_LAUDO true and that have not yet been sent to PACS.
			String SQL = "SELECT W1.*, E1.PROCESSADO FROM EXAME E1 INNER JOIN WORKLIST_DICOM W1 ON E1.FK_WORKLIST = W1.ID ";
			SQL += "WHERE E1.TEM_LAUDO = TRUE AND W1.SEND_PACS = FALSE;";

			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			result = statement.executeQuery();
			while(result.next()) {
				WorklistDicom newObj = worklistDicomMapper.row(result);
				bean.add(newObj);
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return bean;
	}
}
