/*
 * Adds the UTILIZA_SSO boolean column to the CREDENCIAL table when it is missing. check counts the
 * matching rows in INFORMATION_SCHEMA.COLUMNS and clears tabelaComColunaUtilizaSso when the count
 * is zero. update reads that flag and only then runs the ALTER TABLE. The flag is the only state
 * the two methods share, so check must run before update on the same instance, or update does
 * nothing.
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

@Component
@Scope(value = "prototype")
public class UpdateCredencialColunaUtilizaSso implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * Starts true, so update does nothing unless check has found the column absent. A check that
     * fails also leaves it true.
     */
    private boolean tabelaComColunaUtilizaSso = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = this.jdbcH2.connection();

            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CREDENCIAL' AND COLUMN_NAME = 'UTILIZA_SSO'";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);


            // COUNT(*) yields one row. A count of 1 means the column exists and the flag stays
            // true; a count of 0 means the column must be added.
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    this.tabelaComColunaUtilizaSso = false;
                }
            }
            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A query error reports false to the caller and leaves the flag untouched.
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
        Connection connection = null;
        try {
            if (!tabelaComColunaUtilizaSso) {
                connection = this.jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna UTILIZA_SSO à tabela CREDENCIAL");
                // IF NOT EXISTS makes a repeated run harmless, and DEFAULT FALSE fills the new
                // column for rows already in CREDENCIAL.
                String SQL = "ALTER TABLE CREDENCIAL ADD COLUMN IF NOT EXISTS UTILIZA_SSO BOOLEAN DEFAULT FALSE";
                ThunderaLog.debug("SQL -> " + SQL);
                Statement statement = connection.createStatement();

                statement.executeUpdate(SQL);
            }

        } catch (Exception ex) {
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
        // Returns true even when the ALTER fails; the error is only logged.
        return true;
    }
}
