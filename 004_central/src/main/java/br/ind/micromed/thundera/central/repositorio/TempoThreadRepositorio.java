/*
 * Persists the single TEMPO_THREAD row, which holds a status and three integer counts, and keeps
 * it cached in memory. salvarOuAtualizar sends an object without ID to an insert and one with ID
 * to an update, each in its own explicitly committed transaction, and then makes that object the
 * cache. buscaTempoThread reads the table only while the cache is still null. After that it keeps
 * returning the same instance, so changes other code makes to the table are not seen here.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.TempoThreadMapper;
import br.ind.micromed.thundera.central.model.TempoThread;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TempoThreadRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	@Autowired
	private TempoThreadMapper mapper;

	/**
	 * Null until the first successful buscaTempoThread or any salvarOuAtualizar. Nothing resets it
	 * to null, and callers share and mutate this same instance.
	 */
	private TempoThread cache;

	/**
	 * Realiza persistencia ou atualizacao do Tempo da Thread
	 * 
	 * @param tempoThread
	 * @return {@link Boolean}
	 */
	public boolean salvarOuAtualizar(TempoThread tempoThread) {
		try {
			// setando status primario como false
			boolean status = false;
			// verifica se e uma insersao ou atualizacao
			if (tempoThread.getId() == null) {
				status = salvar(tempoThread);
			} else {
				status = atualizar(tempoThread);
			}
			// atualiza cache
			if (tempoThread != cache) {
				cache = tempoThread;
			}
			return status;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Persiste o tempoThread
	 * 
	 * @param tempoThread
	 * @return {@link Boolean}
	 */
	private boolean salvar(TempoThread tempoThread) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "INSERT INTO TEMPO_THREAD (STATUS, EXAMES_BAIXADOS, EXAMES_DISPONIVEIS, LAUDOS_DISPONIVEIS) "
					+ "VALUES (?,?,?,?)";
			ThunderaLog.sql("SQL -> " + SQL);
			// Asks H2 for the generated ID so the new row can be matched to this object.
			statement = connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
			statement.setInt(1, tempoThread.getStatus());
			statement.setInt(2, tempoThread.getExamesBaixados());
			statement.setInt(3, tempoThread.getExamesDisponiveis());
			statement.setInt(4, tempoThread.getLaudosDisponiveis());
			statement.executeUpdate();
			// pega chave inserida
			result = statement.getGeneratedKeys();
			if (result != null) {
				if (result.next()) {
					tempoThread.setId(result.getLong(1));
				}
			}
			// If anything above throws, the catch rolls back. If connection() itself failed,
			// rollback throws on the null connection and that error is swallowed too.
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception e) {
				// ignore
			}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		return true;
	}

	/**
	 * Atualiza o tempoThread na base de dados
	 * 
	 * @param tempoThread
	 * @return {@link Boolean}
	 */
	private boolean atualizar(TempoThread tempoThread) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "UPDATE TEMPO_THREAD SET STATUS=?, EXAMES_BAIXADOS=?, "
					+ "EXAMES_DISPONIVEIS=?, LAUDOS_DISPONIVEIS=? WHERE ID=?";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setInt(1, tempoThread.getStatus());
			statement.setInt(2, tempoThread.getExamesBaixados());
			statement.setInt(3, tempoThread.getExamesDisponiveis());
			statement.setInt(4, tempoThread.getLaudosDisponiveis());
			// The ID is non-null here because salvarOuAtualizar only routes objects with an ID to
			// this method. If no row has that ID, zero rows change and true is still returned.
			statement.setLong(5, tempoThread.getId());
			statement.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			try {
				connection.rollback();
			} catch (Exception e) {
				// ignore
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
	 * Busca o tempoThread
	 * 
	 * @return {@link TempoThread}
	 */
	public TempoThread buscaTempoThread() {
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		try {
			if (cache != null) {
				return cache;
			}
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			// The table is treated as holding one row, so only the first is read.
			String SQL = "SELECT * FROM TEMPO_THREAD LIMIT 1";
			ThunderaLog.sql("SQL -> " + SQL);
			// executa o SQL
			statement = connection.createStatement();
			result = statement.executeQuery(SQL);
			TempoThread bean = null;
			while (result.next()) {
				bean = mapper.row(result);
			}
			if (bean == null) {
				// For an empty table a fresh object without ID is cached, so the first
				// salvarOuAtualizar with it inserts the row.
				cache = new TempoThread();
			} else {
				cache = bean;
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		// If the query threw, the cache is still null and null is returned.
		return cache;
	}

}
