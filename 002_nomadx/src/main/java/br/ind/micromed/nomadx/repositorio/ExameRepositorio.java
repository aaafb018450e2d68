/*
 * Stores and looks up exam records in the EXAME table of an H2 database through plain JDBC, and
 * links them to DICOM worklist entries through FK_WORKLIST joined with WORKLIST_DICOM. Each method
 * gets its own connection from the injected data source, runs one statement and closes everything
 * in finally, so calls share no state beyond the two injected beans. Failures are logged and never
 * rethrown: writes return false, single lookups return null and list queries return whatever rows
 * were gathered before the error. Rows are turned into Exame objects by the injected mapper.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.mapper.ExameMapper;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExameRepositorio {

	/**
	 * Source of connections; every method here takes one and closes it before returning.
	 */
	@Autowired
	private JdbcH2DataSource jdbcH2;

	/**
	 * Converts the current ResultSet row into an Exame; the join queries hand it the extra
	 * SEND_PACS column as well.
	 */
	@Autowired
	private ExameMapper exameMapper;

	/**
	 * Chooses UPDATE when the id is positive and INSERT otherwise, so an id of 0 or less means a
	 * new row. Auto-commit is turned off so the single write is committed explicitly or rolled
	 * back on error. An update never changes FK_WORKLIST; that link is changed through
	 * updateWorklist.
	 */
	public boolean salvarOuAtualizar(Exame exame) {

		Connection connection = null;
		PreparedStatement statement = null;

		try {

			connection = jdbcH2.connection();
			connection.setAutoCommit(false);

			String SQL = "";

			if (exame.getId() > 0) {
				SQL = "UPDATE EXAME SET UUID=?, ARQUIVO=?, PACIENTE=?, SEXO=?, DATA_NASCIMENTO=?, CPF=?, RG=?, MEDICO=?, CONVENIO=?, DATA_EXAME=?, PROCESSADO=?, TIPO_EXAME=?, CLINICA_LOCAL=?, TAMANHO_EXAME=?, EQUIPAMENTO=?, DIARIO_XML=?, NS_EQUIPAMENTO=?, FINALIZADO=?, TEM_LAUDO=?, VIU_LAUDO=?, STATUS_EXAME=? WHERE ID=?";
			} else {
				SQL = "INSERT INTO EXAME (UUID, ARQUIVO, PACIENTE, SEXO, DATA_NASCIMENTO, CPF, RG, MEDICO, CONVENIO, DATA_EXAME, PROCESSADO, TIPO_EXAME, CLINICA_LOCAL, TAMANHO_EXAME, EQUIPAMENTO, DIARIO_XML, NS_EQUIPAMENTO, FINALIZADO, TEM_LAUDO, VIU_LAUDO, STATUS_EXAME, FK_WORKLIST) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);

			statement.setString(1, exame.getUuid());
			statement.setString(2, exame.getArquivo());
			statement.setString(3, exame.getPaciente());
			statement.setString(4, exame.getSexo());
			statement.setString(5, exame.getDataNascimento());
			statement.setString(6, exame.getCpf());
			statement.setString(7, exame.getRg());
			statement.setString(8, exame.getMedico());
			statement.setString(9, exame.getConvenio());
			statement.setString(10, exame.getDataExame());
			// A null processed date is stored as SQL NULL, which buscaExameProgamado and
			// buscaTodosSemWorklist read as not yet processed.
			statement.setTimestamp(11, exame.getProcessado() != null ? new Timestamp(exame.getProcessado().getTime()) : null);
			statement.setString(12, exame.getTipoExame());
			statement.setBoolean(13, exame.isClinicaLocal());
			statement.setLong(14, exame.getTamanhoExame());
			statement.setString(15, exame.getEquipamento());
			statement.setString(16, exame.getDiario());
			statement.setString(17, exame.getNsEquipamento());
			statement.setBoolean(18, exame.isFinalizado());
			statement.setBoolean(19, exame.isTemLaudo());
			statement.setBoolean(20, exame.isViuLaudo());
			// A null status throws here, before execution, so the call ends in the catch and
			// returns false.
			statement.setString(21, exame.getStatusExame().name());
			
			// Parameter 22 means different columns in the two statements: the WHERE ID for an
			// update, the FK_WORKLIST value for an insert.
			if(exame.getId() > 0){
				statement.setLong(22, exame.getId());
			}else{
				// setObject lets a missing worklist be stored as NULL, which a primitive setter
				// could not express.
				statement.setObject(22, exame.getWorklistDicom() != null ? exame.getWorklistDicom().getId() : null);
			}
			
			statement.executeUpdate();

			connection.commit();

		} catch (Exception ex) {
			try {
				// Failures of the rollback itself are swallowed, including the case where no
				// connection was obtained and connection is still null.
				connection.rollback();
			} catch (Exception e) {
			}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}

		return true;
	}

	
	/**
	 * Replaces only the DIARIO_XML column of the row with the given id; a missing id updates
	 * nothing and still returns true.
	 */
	public boolean updateDiario(Long id, String diario) {

		Connection connection = null;
		
		try {
			
			connection = jdbcH2.connection();
			
			String SQL = "UPDATE EXAME SET DIARIO_XML=? WHERE ID=?";
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			PreparedStatement statement = connection.prepareStatement(SQL);
			statement.setString(1, diario);
			statement.setLong(2, id);
			statement.executeUpdate();
			statement.close();
		
		} catch (Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
			
		} finally {
			try {
				
				if (connection != null) {
					connection.close();
				}
				
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		
		return true;
	}
	
	/**
	 * Sets FK_WORKLIST for an existing exam, the only method here that changes the worklist link
	 * after insert; like updateDiario, zero affected rows still counts as success.
	 */
	public boolean updateWorklist(Long id, Long worklist) {

		Connection connection = null;
		
		try {
			
			connection = jdbcH2.connection();
			
			String SQL = "UPDATE EXAME SET FK_WORKLIST=? WHERE ID=?";
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			PreparedStatement statement = connection.prepareStatement(SQL);
			statement.setLong(1, worklist);
			statement.setLong(2, id);
			statement.executeUpdate();
			statement.close();
		
		} catch (Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
			
		} finally {
			try {
				
				if (connection != null) {
					connection.close();
				}
				
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		
		return true;
	}
	
	/**
	 * Deletes by id with auto-commit on; deleting a non-existent id is not an error and returns
	 * true.
	 */
	public boolean remover(Long id) {

		Connection connection = null;
		PreparedStatement statement = null;

		try {

			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "DELETE FROM EXAME WHERE ID=?";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setLong(1, id);

			statement.executeUpdate();

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}

		return true;
	}

	/**
	 * Returns null both when no row has the id and when the query fails, so callers cannot tell
	 * the two apart.
	 */
	public Exame buscaExamePorID(Long id) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "SELECT * FROM EXAME WHERE ID=? LIMIT 1";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setLong(1, id);

			result = statement.executeQuery();

			if (!result.next())
				return null;

			return exameMapper.row(result);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Finds the exam linked to the worklist entry with the given id; the inner join drops exams
	 * whose FK_WORKLIST is null, and SEND_PACS from the worklist row is added to the columns read.
	 */
	public Exame buscaExamePorWorklist(Long id) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			
			String SQL = "SELECT E1.*, W1.SEND_PACS FROM EXAME E1 INNER JOIN WORKLIST_DICOM W1 ON E1.FK_WORKLIST = W1.ID WHERE W1.ID=? LIMIT 1";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setLong(1, id);

			result = statement.executeQuery();

			if (!result.next())
				return null;

			return exameMapper.row(result);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}
	
	/**
	 * Same join as the id overload but matches the worklist by its STUDY_INSTANCE string.
	 */
	public Exame buscaExamePorWorklist(String studyInstance) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			
			String SQL = "SELECT E1.*, W1.SEND_PACS FROM EXAME E1 INNER JOIN WORKLIST_DICOM W1 ON E1.FK_WORKLIST = W1.ID WHERE W1.STUDY_INSTANCE=? LIMIT 1";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setString(1, studyInstance);

			result = statement.executeQuery();

			if (!result.next())
				return null;

			return exameMapper.row(result);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * The stored name is upper-cased and stripped of every run of whitespace, underscores and
	 * hyphens, but the argument is only upper-cased, so callers must pass the name already
	 * stripped. Example: stored "ab_c 1" becomes "ABC1" and matches an argument of "abc1", while
	 * "ab_c1" would not match. Only exams still without a report are considered.
	 */
	public Exame buscaExamePorArquivo(String arquivo) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "SELECT * FROM EXAME WHERE REGEXP_REPLACE(UPPER(ARQUIVO), '[\\s_-]+', '') = UPPER(?) AND TEM_LAUDO=false LIMIT 1";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setString(1, arquivo);

			result = statement.executeQuery();

			if (!result.next())
				return null;

			return exameMapper.row(result);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}
	
	/**
	 * Looks for a scheduled exam: same patient, sex and birth date, no file yet (empty ARQUIVO)
	 * and no processed date.
	 */
	public Exame buscaExameProgamado(String paciente, String sexo, String dataNascimento) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "SELECT * FROM EXAME WHERE (PACIENTE=? AND ARQUIVO='' AND SEXO=? AND DATA_NASCIMENTO=? AND PROCESSADO IS NULL) LIMIT 1";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setString(1, paciente);
			statement.setString(2, sexo);
			statement.setString(3, dataNascimento);

			result = statement.executeQuery();

			if (!result.next())
				return null;

			return exameMapper.row(result);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}
	
	/**
	 * Unfinished exams not tied to a worklist, with reported ones first (TEM_LAUDO true sorts
	 * before false under DESC) and then by DATA_EXAME descending; DATA_EXAME is bound as a string,
	 * so that order is text order.
	 */
	public List<Exame> buscaTodosNaoFinalizado() {

		Connection connection = null;
		ResultSet result = null;

		List<Exame> bean = new ArrayList<Exame>();

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "SELECT * FROM EXAME WHERE FINALIZADO=false AND FK_WORKLIST IS NULL ORDER BY TEM_LAUDO DESC, DATA_EXAME DESC";
			
			ThunderaLog.sql("SQL -> " + SQL);

			result = connection.createStatement().executeQuery(SQL);

			while (result.next()) {
				Exame newObj = exameMapper.row(result);
				bean.add(newObj);
			}

			return bean;

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return bean;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Returns true while less than 24 hours have passed since the most recent processing of the
	 * file with this exact name. Example: processed at 10:00, the stop time is 10:00 the next day,
	 * so a call at 09:59 the next day returns true and one at 10:00 returns false. No matching
	 * row, or any error, gives false.
	 */
	public boolean bloqueiaExamePor24Horas(String arquivo) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "SELECT ID, PROCESSADO FROM EXAME WHERE ARQUIVO=? ORDER BY PROCESSADO DESC LIMIT 1";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
			statement.setString(1, arquivo);

			result = statement.executeQuery();

			Exame exame = null;

			// LIMIT 1 means the loop runs at most once, keeping the row with the latest
			// PROCESSADO.
			while (result.next()) {
				exame = new Exame();
				exame.setId(result.getLong(1));
				exame.setProcessado(result.getTimestamp(2));
			}

			if (exame != null) {

				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(System.currentTimeMillis());

				Calendar stop = Calendar.getInstance();
				stop.setTimeInMillis(exame.getProcessado().getTime());
				// Adding to HOUR_OF_DAY rolls over into the next day, so the stop time is exactly
				// 24 hours later.
				stop.add(Calendar.HOUR_OF_DAY, 24);

				if (now.before(stop)) {
					return true;
				}
			}

			return false;

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Lists exams whose worklist entry is both finalized and sent to PACS, newest id first,
	 * optionally filtered by a case-insensitive substring of the patient name.
	 */
	public List<Exame> buscaTodosFinalizado(String paciente) {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		List<Exame> bean = new ArrayList<Exame>();

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			// A null or empty name adds no filter, and then the single placeholder below is never
			// bound, keeping the statement and its parameters in step.
			String filtroPaciente = StringUtils.isNotEmpty(paciente) ? "AND UPPER(PACIENTE) LIKE ?" : "";

			String SQL = "SELECT E1.* FROM EXAME E1 "
					+ "INNER JOIN WORKLIST_DICOM  W1 "
					+ "ON E1.FK_WORKLIST  = W1.ID "
					+ "WHERE W1.FINALIZED = true AND W1.SEND_PACS = true " + filtroPaciente + " ORDER BY E1.ID DESC";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);

			if (StringUtils.isNotEmpty(paciente)) {
				// Wraps the upper-cased name in wildcards, e.g. "silva" becomes "%SILVA%" and
				// matches any name containing SILVA.
				statement.setString(1, "%" + StringUtils.upperCase(paciente) + "%");
			}

			result = statement.executeQuery();

			while (result.next()) {
				Exame newObj = exameMapper.row(result);
				bean.add(newObj);
			}

			return bean;

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return bean;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}
	
	/**
	 * Lists exams without a worklist that are either scheduled (empty file name) or already
	 * processed.
	 */
	public List<Exame> buscaTodosSemWorklist() {

		Connection connection = null;
		ResultSet result = null;

		List<Exame> bean = new ArrayList<Exame>();

		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);

			String SQL = "SELECT E1.* FROM EXAME E1 WHERE FK_WORKLIST IS NULL AND (ARQUIVO = '' OR PROCESSADO IS NOT NULL)";

			ThunderaLog.sql("SQL -> " + SQL);

			result = connection.createStatement().executeQuery(SQL);

			while (result.next()) {
				Exame newObj = exameMapper.row(result);
				
				// The LAUDADO to AGUARDANDO_ASSOCIACAO change is made only on the returned object
				// and is not written back to the table.
				if(newObj.getStatusExame() == StatusExame.LAUDADO){
					newObj.setStatusExame(StatusExame.AGUARDANDO_ASSOCIACAO);
				}

				bean.add(newObj);
			}
			
			// Exames aguardando associacao ficam no inicio da lista
			Collections.sort(bean, new Comparator<Exame>() {

				@Override
				public int compare(Exame o1, Exame o2) {
					 // Arguments are swapped so an awaiting exam compares as smaller: o1 awaiting
					 // and o2 not gives compare(false, true), which is -1, putting o1 first.
					 // Collections.sort is stable, so exams with equal flags keep the order the
					 // query returned them in.
					 return Boolean.compare(o2.getStatusExame() == StatusExame.AGUARDANDO_ASSOCIACAO, o1.getStatusExame() == StatusExame.AGUARDANDO_ASSOCIACAO); 
				}
			});

			return bean;

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return bean;
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}
}
