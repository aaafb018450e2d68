/*
 * Checks H2's INFORMATION_SCHEMA for a THUNDERA_FULL column in the THUNDERA table and adds the
 * column if it is missing. check() records the result in isUpdated, which update() then reads, so
 * check() must run first on the same instance. Prototype scope gives each container lookup its own
 * instance and flag. Each method opens and closes its own connection from the injected H2 data
 * source.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.update.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Adiciona a coluna THUNDERA_FULL à tabela THUNDERA, caso ainda não exista
 * 
 */
@Component
@Scope("prototype")
public class UpdateThunderaFull implements ProcessoUpdate {
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	/**
	 * Starts true so that update() does nothing unless check() found the column missing.
	 */
	private boolean isUpdated = true;
	
	@Override
	public boolean check() {
		Connection connection = null;
        try {
            connection = jdbcH2.connection();
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'THUNDERA' AND COLUMN_NAME = 'THUNDERA_FULL'";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
            	int count = result.getInt(1);
            	// Only a count of 0 means the column is absent; any other count leaves the flag
            	// true.
            	if (count == 0){
            		isUpdated = false;
            	}
            }
            statement.close();
            result.close();
        } catch (Exception ex) {
        	ThunderaLog.error(ex.getMessage(), ex);
        	// A failed check returns false and leaves the flag true, so a later update() skips the
        	// ALTER.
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
	public boolean update(){
		Connection connection = null;
		try {
			if (!isUpdated){
				connection = jdbcH2.connection();
				ThunderaLog.debug("Adicionando nova coluna THUNDERA_FULL a tabela THUNDERA");
				// IF NOT EXISTS keeps the statement harmless if the column appeared after check()
				// ran.
				String SQL = "ALTER TABLE THUNDERA ADD COLUMN IF NOT EXISTS THUNDERA_FULL TINYINT(3)";
				ThunderaLog.debug("SQL -> " + SQL);
				Statement statement = connection.createStatement();
				statement.executeUpdate(SQL);
			}
		} catch (Exception ex) {
			// a falha é apenas registrada; o update é considerado concluído
			ThunderaLog.error(ex.getMessage(), ex);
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
	
}
