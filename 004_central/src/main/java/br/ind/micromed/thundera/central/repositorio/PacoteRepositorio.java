/*
 * Stores, updates, deletes and reads PACOTE rows, each tied to an exam through FK_EXAME, in the H2
 * database through plain JDBC. Each method opens and closes its own connection from jdbcH2. Writes
 * group all packets of a call into one JDBC batch inside a single transaction, so a failure rolls
 * back the whole call. Reads use auto-commit and turn rows into Pacote objects through mapper.
 * Errors are logged instead of thrown.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.PacoteMapper;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PacoteRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	@Autowired
	private PacoteMapper mapper;

	/**
	 * Inserts every packet in one batch and one commit, so either all rows are stored or none.
	 * Each packet needs non-null getProcessado() and getExame() with an id, or the whole call
	 * fails and returns false.
	 */
	public boolean salvar(Collection<Pacote> pacotes) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "INSERT INTO PACOTE (NOME, INDICE, ENVIADO, PROCESSADO, TEMPO_ENVIO, TAMANHO_PACOTE, FK_EXAME) VALUES (?,?,?,?,?,?,?)";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			for (Pacote pacote : pacotes) {
				statement.setString(1, pacote.getNome());
				statement.setInt(2, pacote.getIndice());
				statement.setBoolean(3, pacote.isEnviado());
				statement.setTimestamp(4, new Timestamp(pacote.getProcessado().getTime()));
				statement.setLong(5, pacote.getTempoEnvio());
				statement.setLong(6, pacote.getTamanhoPacote());
				statement.setLong(7, pacote.getExame().getId());
				statement.addBatch();
			}
			statement.executeBatch();
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {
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
	 * Changes only the sent flag and send time of existing rows, matched by each packet's id.
	 * Packets must therefore carry database ids, for example those loaded by buscaPacotePorExame.
	 * Failures are only logged, so the caller cannot tell whether the batch was rolled back.
	 */
	public void update(Collection<Pacote> pacotes) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "UPDATE PACOTE SET ENVIADO=?, TEMPO_ENVIO=? WHERE ID=?";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			for (Pacote pacote : pacotes) {
				statement.setBoolean(1, pacote.isEnviado());
				statement.setLong(2, pacote.getTempoEnvio());
				statement.setLong(3, pacote.getId());
				statement.addBatch();
			}
			statement.executeBatch();
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {
			}
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Deletes all packets of one exam in a single statement. Errors are logged and the return
	 * value gives no sign of them.
	 */
	public void deletePacotePorExame(Long id) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "DELETE FROM PACOTE WHERE FK_EXAME=?";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setLong(1, id);
			statement.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception ign) {
			}
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * LIMIT 1 keeps at most one row for the loop. The result is null when no packet has this name
	 * or the query fails.
	 */
	public Pacote buscaPacotePorNome(String nome) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		Pacote pacote = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM PACOTE WHERE NOME=? LIMIT 1";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setString(1, nome);
			result = statement.executeQuery();
			while (result.next()) {
				pacote = mapper.row(result);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return pacote;
	}
	
	/**
	 * Returns the exam's packets in ascending INDICE order, the order used to rebuild or resend
	 * them. The list is empty when the exam has none or when the query fails.
	 */
	public List<Pacote> buscaPacotePorExame(Exame exame) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Pacote> pacotes = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM PACOTE WHERE FK_EXAME=? ORDER BY INDICE ASC";
			ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
			statement = connection.prepareStatement(SQL);
			statement.setLong(1, exame.getId());
			result = statement.executeQuery();
			while (result.next()) {
				Pacote newObj = mapper.row(result);
				pacotes.add(newObj);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return pacotes;
	}

}
