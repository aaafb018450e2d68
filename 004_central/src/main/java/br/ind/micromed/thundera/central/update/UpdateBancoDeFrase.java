/*
 * Schema step that creates the BANCO_DE_FRASES table when it is missing. check counts the table's
 * columns in INFORMATION_SCHEMA and clears isUpdated when there are none. update then builds the
 * table through ORMLite from the BancoDeFrase class. Because the flag lives on this prototype
 * instance, check must run before update on the same object; otherwise update does nothing.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.model.BancoDeFrase;
import br.ind.micromed.thundera.central.update.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UpdateBancoDeFrase implements ProcessoUpdate {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	/**
	 * Starts true, so update acts only after a check that found zero columns.
	 */
	private boolean isUpdated = true;

	@Override
	public boolean check() {
		Connection connection = null;
		try {
			connection = jdbcH2.connection();
			String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'BANCO_DE_FRASES'";
			// executa o select
			ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
			Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery(SQL);
			if (result.next()) {
				int count = result.getInt(1);
				if (count == 0) {
					isUpdated = false;
				}
			}
			statement.close();
			result.close();
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			// false only when the query or connection fails; true means the check ran, not that an
			// update is needed.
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

	@Override
	public boolean update() {
		try {
			if (!isUpdated) {
				ThunderaLog.debug("Criando nova tabela BANCO_DE_FRASES");
				ConnectionSource connection = jdbcH2.connectionSource();
				TableUtils.createTable(connection, BancoDeFrase.class);
				connection.closeQuietly();
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		// Failures are only logged, so update reports true even if the table was not created.
		return true;
	}
}
