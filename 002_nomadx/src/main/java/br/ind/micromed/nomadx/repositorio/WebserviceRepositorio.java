/*
 * Stores and reads the web-service connection settings (address, port, protocol and proxy details)
 * in the embedded H2 WEBSERVICE table. Each method opens its own connection from the injected data
 * source and closes it in a finally block, so calls share no connection state. Writes run in an
 * explicit transaction and report success as a boolean; the read falls back to an empty object.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.WebserviceMapper;
import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebserviceRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private WebserviceMapper webserviceMapper;
	
    public boolean salvarOuAtualizar(Webservice webservice) {
    	Connection connection = null;
        PreparedStatement statement = null;
        try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(false);
			
			String SQL = "";
			// An id above zero means the row already exists and is updated by key; zero or a
			// negative id inserts a new row and leaves the id to the database.
			if (webservice.getId() > 0)
				SQL = "UPDATE WEBSERVICE SET ENDERECO=?, PORTA=?, PROTOCOLO=?, PROXY=?, ENDERECO_PROXY=?, PORTA_PROXY=?, USUARIO_PROXY=?, SENHA_PROXY=? WHERE ID=?"; 
			else 
				SQL = "INSERT INTO WEBSERVICE (ENDERECO, PORTA, PROTOCOLO, PROXY, ENDERECO_PROXY, PORTA_PROXY, USUARIO_PROXY, SENHA_PROXY) VALUES (?,?,?,?,?,?,?,?)";
			
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			
			statement.setString(1, webservice.getEndereco());
			statement.setInt(2, webservice.getPorta());
			statement.setString(3, webservice.getProtocolo());
			
			statement.setBoolean(4, webservice.isUsaProxy());
			statement.setString(5, webservice.getEnderecoProxy());
			statement.setInt(6, webservice.getPortaProxy());
			statement.setString(7, webservice.getUsuarioProxy());
			statement.setString(8, webservice.getSenhaProxy());
			 
			// Only the UPDATE text has a ninth placeholder: id 5 binds WHERE ID=5 here, while id 0
			// skips this and runs the eight-value INSERT.
			if (webservice.getId() > 0)
				statement.setLong(9, webservice.getId());
			statement.executeUpdate();
			
			connection.commit();
		} catch (Exception ex) {
			// Any failure after the connection opens rolls back the uncommitted write, and the
			// caller gets false instead of an exception.
			try { connection.rollback(); } catch(Exception e){}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
    }

	public Webservice buscaWebservice() {
		Connection connection = null;
		ResultSet result = null;
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			
			// There is no ORDER BY, so if several rows exist the one returned is whichever H2
			// yields first.
			String SQL = "SELECT * FROM WEBSERVICE LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			result = connection.createStatement().executeQuery(SQL);
			while(result.next()) {
				return webserviceMapper.row(result);
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
		// Reached on an empty table or on error, so callers always receive a non-null object.
		return new Webservice();
	}
}
