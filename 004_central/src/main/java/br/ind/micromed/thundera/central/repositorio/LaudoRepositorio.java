/*
 * Stores and reads LAUDO records and their LAUDO_A_REPETIR justifications in the H2 database
 * through plain JDBC. Every method takes its own connection from jdbcH2 and closes it in a finally
 * block, so no connection or transaction is shared between calls. Writes turn auto-commit off and
 * end with commit, or with rollback on any exception. Reads run with auto-commit on and turn rows
 * into objects through laudoMapper or exameMapper. Failures are logged and never thrown: writes
 * return false, single lookups return null and list queries return whatever was collected before
 * the error.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ExameMapper;
import br.ind.micromed.thundera.central.mapper.LaudoMapper;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Laudo;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LaudoRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	@Autowired
	private LaudoMapper laudoMapper;

	@Autowired
	private ExameMapper exameMapper;

	/**
	 * Chooses insert or update from the id alone: a null id inserts and any other id updates that
	 * row. Exceptions from either path end up as false.
	 */
	public boolean salvarOuAtualizar(Laudo laudo){
		try {
			boolean status = false;
			if (laudo.getId() == null) {
				status = salvar(laudo);
			} else {
				status = atualizar(laudo);
			}
			return status;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Para inserir um novo Laudo
	 */
	private boolean salvar(Laudo laudo) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "INSERT INTO LAUDO (ARQUIVO, UPLOAD, VISUALIZADO, FK_EXAME) VALUES (?,?,?,?)";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setString(1, laudo.getArquivo());
			statement.setTimestamp(2, new Timestamp(laudo.getUpload().getTime()));
			statement.setBoolean(3, laudo.isVisualizado());
			statement.setLong(4, laudo.getExame().getId());
			statement.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {}
			ThunderaLog.error(ex.getMessage(), ex);
			// The rollback above is attempted but its own failure is ignored, so the caller only
			// sees false.
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
	}

	/**
	 * Atualizar um Laudo já cadastrado na base
	 */
	private boolean atualizar(Laudo laudo) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "UPDATE LAUDO SET ARQUIVO=?, UPLOAD=?, VISUALIZADO=? WHERE ID=?";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setString(1, laudo.getArquivo());
			statement.setTimestamp(2, new Timestamp(laudo.getUpload().getTime()));
			statement.setBoolean(3, laudo.isVisualizado());
			statement.setLong(4, laudo.getId());
			statement.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
	}

	/**
	 * Replaces the repeat justification of an exam in one transaction: it deletes every existing
	 * row for the exam and then inserts the new text. A null or empty justification only clears
	 * the old rows, and a failed insert rolls back the delete too.
	 */
	public boolean addJustificativa(Long exame, String justificativa) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "DELETE FROM LAUDO_A_REPETIR WHERE FK_EXAME=?";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setLong(1, exame);
			statement.executeUpdate();
			// The first statement is closed here because the variable is reused for the insert,
			// and the finally block only closes the last statement held.
			statement.close();
			if (!StringUtils.isEmpty(justificativa)) {
				SQL = "INSERT INTO LAUDO_A_REPETIR (JUSTIFICATIVA, FK_EXAME) VALUES (?,?)";
				ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
				statement = connection.prepareStatement(SQL);
				statement.setString(1, justificativa);
				statement.setLong(2, exame);
				statement.executeUpdate();
			}
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
	}

	/**
	 * Deletar o Laudo somente, e não o Exame relacionado.
	 */
	public boolean delete(Long id) {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = String.format("DELETE FROM LAUDO WHERE ID=%d", id);
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.createStatement();
			statement.executeUpdate(SQL);
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
	}

	/**
	 * LIMIT 1 means the loop reads at most one row. The result is null both when no Laudo has this
	 * file name and when the query fails.
	 */
	public Laudo buscaLaudoPorArquivo(String arquivo) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		Laudo laudo = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM LAUDO WHERE ARQUIVO=? LIMIT 1";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setString(1, arquivo);
			result = statement.executeQuery();
			while (result.next()) {
				laudo = laudoMapper.row(result);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return laudo;
	}

	/**
	 * Looks up by exame.getId(), so the Exame passed in must already have an id. The result is
	 * null when the exam has no Laudo or when the query fails.
	 */
	public Laudo buscaLaudoPorExame(Exame exame) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		Laudo laudo = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM LAUDO WHERE FK_EXAME=? LIMIT 1";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setLong(1, exame.getId());
			result = statement.executeQuery();
			while (result.next()) {
				laudo = laudoMapper.row(result);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return laudo;
	}

	/**
	 * Lists exams of the given extension that already have a Laudo. The LEFT JOIN with T2.ID IS
	 * NOT NULL keeps only exams with a matching LAUDO row. Results are sorted by patient and
	 * capped at 50 rows. An exam with several Laudos appears once per Laudo.
	 */
	public List<Exame> laudosEnviados(String extensao) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM EXAME T1 LEFT JOIN LAUDO T2 ON T1.ID=T2.FK_EXAME WHERE T1.EXTENSAO=? AND T2.ID IS NOT NULL ORDER BY T1.PACIENTE ASC LIMIT 50";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setString(1, extensao);
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = exameMapper.row(result);
				exames.add(exame);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return exames;
	}

	/**
	 * Same filter as laudosEnviados, restricted to exams whose PROCESSADO lies between the two
	 * dates, both ends included, with no row limit. The dates and localidade must not be null: a
	 * null throws inside the try, is logged, and the list comes back empty.
	 */
	public List<Exame> laudosEnviadosPorData(String extensao, Date dataInicial, Date dataFinal, String localidade) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String whereLocalidade = localidade.equalsIgnoreCase("Todos") ? "" : "AND T1.LOCALIDADE=?";
			String SQL = new StringBuilder("SELECT * FROM EXAME T1 LEFT JOIN LAUDO T2 ON T1.ID=T2.FK_EXAME WHERE T1.EXTENSAO=? AND T2.ID IS NOT NULL AND (T1.PROCESSADO >= ? AND T1.PROCESSADO <= ?) ")
					.append(whereLocalidade).append(" ORDER BY T1.PACIENTE ASC").toString();
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setString(1, extensao);
			statement.setTimestamp(2, new Timestamp(dataInicial.getTime()));
			statement.setTimestamp(3, new Timestamp(dataFinal.getTime()));
			// Parameter 4 is bound only when its placeholder was appended. Binding it without the
			// clause would make the statement fail.
			if (!whereLocalidade.isEmpty()) {
				statement.setString(4, localidade);
			}
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = exameMapper.row(result);
				exames.add(exame);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return exames;
	}

	/**
	 * Returns the text of the last row read for the exam. Since addJustificativa deletes before it
	 * inserts, that path leaves at most one row. The result is null when there is no justification
	 * or the query fails.
	 */
	public String buscaJustificativaLaudoRepetir(Long exame) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT JUSTIFICATIVA FROM LAUDO_A_REPETIR WHERE FK_EXAME=?";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setLong(1, exame);
			String justificativa = null;
			result = statement.executeQuery();
			while (result.next()) {
				justificativa = result.getString(1);
			}
			return justificativa;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

}
