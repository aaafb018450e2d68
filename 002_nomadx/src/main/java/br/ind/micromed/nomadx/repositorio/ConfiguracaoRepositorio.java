package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiguracaoRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	/**
	 * Compara a data do ultimo acesso com a data do computador
	 *
	 * @return boolean
	 */
	public boolean dataComputadorCorreta() {

		Connection connection  = null;
		PreparedStatement statement = null;
        ResultSet result = null;

		try {

			// CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);

			// SQL
			String SQL = "SELECT ID, ULTIMO_ACESSO FROM CONFIGURACAO LIMIT 1";

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);
            result = statement.executeQuery();

            // FETCH
            while(result.next()) {

            	// ATRIBUTOS
            	Long id = result.getLong("ID");
            	Date ultimoAcesso = result.getDate("ULTIMO_ACESSO");

            	// TESTE DA DATA DO ULTIMO ACESSO
            	if(ultimoAcesso.before(new Date())) {

            		// ATUALIZA
            		this.salvaUltimoAcesso(connection, id);

            		// OK
            		return true;
            	} else {
            		return false;
            	}
            }

            // SALVA O ULTIMO ACESSO NO NOVO & RESETADO REGISTRO
            this.salvaUltimoAcesso(connection, -1L);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(result);
        	JdbcUtils.closeSilently(connection);
        }

		return true;
	}

	/**
	 * Salva a data atual do sistema como ultimo acesso
	 * @param id
	 */
	private void salvaUltimoAcesso(Connection connection, Long id) {

		PreparedStatement statement = null;

		try {

			 // CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);

			// SQL
			String SQL = "";

			if(id > 0L) {
				SQL = "UPDATE CONFIGURACAO SET ULTIMO_ACESSO=? WHERE ID=?";
			} else {
				SQL = "INSERT INTO CONFIGURACAO (ULTIMO_ACESSO) VALUES (?)";
			}

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

        	// PREPARED STATEMENT
			statement = connection.prepareStatement(SQL);

			// ATRIBUTOS VIA PREPARED
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));

			if(id > 0) {
				statement.setLong(2, id);
			}

			// EXECUTA O SQL
			statement.executeUpdate();

			connection.commit();

		} catch (Exception ex) {

			try {
				connection.rollback();
			} catch (Exception ex1) {}

			ThunderaLog.error(ex.getMessage(), ex);

		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(connection);
        }
	}

	/**
	 * Salva a data atual do sistema como ultimo acesso
	 */
	public boolean resetaUltimoAcesso() {

		Connection connection = null;
		PreparedStatement statement = null;

		try {

			 // CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);

			// SQL
			String SQL = "UPDATE CONFIGURACAO SET ULTIMO_ACESSO=? WHERE ID>0";

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

        	// PREPARED STATEMENT
			statement = connection.prepareStatement(SQL);

			// ATRIBUTOS VIA PREPARED
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));

			// EXECUTA O SQL
			statement.executeUpdate();

			connection.commit();

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(connection);
        }

		return true;
	}
}
