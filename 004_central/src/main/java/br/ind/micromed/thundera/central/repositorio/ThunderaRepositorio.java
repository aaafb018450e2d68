/*
 * Persists the single THUNDERA row (name, UUID, enabled and full flags) behind an in-memory cache,
 * using the same save and lookup flow as the thread-time repository. Callers load it with
 * buscaThundera, change the fields and pass it to salvarOuAtualizar, which inserts or updates by
 * ID and then caches the object. The UPDATE_CONTATO flag lives outside that flow: atualizaContato
 * sets it and thunderaAtualizouContato reads it straight from the table, bypassing the cache.
 * Neither the insert nor the update writes that column, so saving the object leaves the flag as it
 * was.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ThunderaMapper;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThunderaRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	@Autowired
	private ThunderaMapper mapper;

	/**
	 * Null until the first successful buscaThundera or any salvarOuAtualizar, and never cleared.
	 * Every later buscaThundera returns this same instance.
	 */
	private Thundera cache;

	/**
	 * Realiza persistencia ou atualizacao em thundera
	 * 
	 * @param thundera
	 * @return {@link Boolean}
	 */
	public boolean salvarOuAtualizar(Thundera thundera) {
		try {
			// setando status primario como false
			boolean status = false;
			// verifica se e uma insersao ou atualizacao
			if (thundera.getId() == null) {
				status = salvar(thundera);
			} else {
				status = atualizar(thundera);
			}
			// atualiza cache
			if (thundera != cache) {
				cache = thundera;
			}
			return status;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Realiza insercao de registro
	 * 
	 * @param thundera
	 * @return {@link Boolean}
	 */
	private boolean salvar(Thundera thundera) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			// UPDATE_CONTATO is not listed, so a new row gets the column's default.
			String SQL = "INSERT INTO THUNDERA (NOME, UUID, HABILITADO, THUNDERA_FULL) VALUES (?,?,?,?)";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
			statement.setString(1, thundera.getNome());
			statement.setString(2, thundera.getUuid());
			statement.setBoolean(3, thundera.isHabilitado());
			statement.setBoolean(4, thundera.isThunderaFull());
			statement.executeUpdate();
			// pega chave inserida
			result = statement.getGeneratedKeys();
			if (result != null) {
				if (result.next()) {
					thundera.setId(result.getLong(1));
				}
			}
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
	 * Realiza atualizacao de registro
	 * 
	 * @param thundera
	 * @return {@link Boolean}
	 */
	private boolean atualizar(Thundera thundera) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			// Leaves UPDATE_CONTATO unchanged. An ID matching no row changes nothing and still
			// returns true.
			String SQL = "UPDATE THUNDERA SET NOME=?, UUID=?, HABILITADO=?, THUNDERA_FULL=? WHERE ID=?";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, thundera.getNome());
			statement.setString(2, thundera.getUuid());
			statement.setBoolean(3, thundera.isHabilitado());
			statement.setBoolean(4, thundera.isThunderaFull());
			statement.setLong(5, thundera.getId());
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
	 * Atualiza contato do thundera
	 * 
	 * @param id
	 * @return {@link Boolean}
	 */
	public boolean atualizaContato(Long id) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			// Sets the flag only for the given ID, and nothing in this class sets it back to
			// false. A null id fails when unboxed in setLong, which is rolled back and returned as
			// false.
			String SQL = "UPDATE THUNDERA SET UPDATE_CONTATO=? WHERE ID=?";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setBoolean(1, true);
			statement.setLong(2, id);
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
	 * Busca thundera
	 * 
	 * @return {@link Thundera}
	 */
	public Thundera buscaThundera() {
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		try {
			if (cache != null) {
				return cache;
			}
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM THUNDERA LIMIT 1";
			ThunderaLog.sql("SQL -> " + SQL);
			// executa o SQL
			statement = connection.createStatement();
			result = statement.executeQuery(SQL);
			Thundera bean = null;
			while (result.next()) {
				bean = mapper.row(result);
			}
			if (bean == null) {
				// For an empty table a fresh object without ID is cached, so the next save inserts
				// it.
				cache = new Thundera();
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
		return cache;
	}

	/**
	 * Verifica se o thundera esta com atualizacao de contato
	 * 
	 * @return {@link Boolean}
	 */
	public boolean thunderaAtualizouContato() {
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			// Reads the flag from the first row only. No row or a NULL value yields false.
			String SQL = "SELECT UPDATE_CONTATO FROM THUNDERA LIMIT 1";
			ThunderaLog.sql("SQL -> " + SQL);
			// executa o SQL
			statement = connection.createStatement();
			result = statement.executeQuery(SQL);
			while (result.next()) {
				// The value is cast to Byte and counts as set only when it equals 1. Any other
				// type throws a ClassCastException, which is logged and turned into false.
				Object update = result.getObject(1);
				// verifica se esta nulo
				if (update != null) {
					// converte para byte e verifica se e true
					return ((Byte) update).byteValue() == 1;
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

}
