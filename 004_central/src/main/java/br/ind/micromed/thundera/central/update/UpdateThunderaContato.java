/*
 * Adds the UPDATE_CONTATO column to the THUNDERA table when it is missing. check counts that
 * column in INFORMATION_SCHEMA.COLUMNS and clears isUpdatedContato when the count is zero. update
 * runs the ALTER TABLE only while that flag is false. The flag is the only state the two methods
 * share, so check must be called before update on the same instance.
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
public class UpdateThunderaContato implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * True means there is nothing to add, either because the column exists or because check has
     * not run or has failed.
     */
    private boolean isUpdatedContato = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = this.jdbcH2.connection();

            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'THUNDERA' AND COLUMN_NAME = 'UPDATE_CONTATO'";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);


            // For example, a count of 1 leaves the flag true, and a count of 0 makes update add
            // the column.
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    this.isUpdatedContato = false;
                }
            }
            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A query error returns false and leaves the flag true, so the next update skips the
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
    public boolean update() {
        Connection connection = null;
        try {
            if (!this.isUpdatedContato) {
                connection = this.jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna UPDATE_CONTATO a tabela THUNDERA");
                // IF NOT EXISTS makes a repeated run harmless. Rows already in THUNDERA get NULL
                // in the new column, as no default is set.
                String SQL = "ALTER TABLE THUNDERA ADD COLUMN IF NOT EXISTS UPDATE_CONTATO TINYINT(3)";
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
        // The ALTER's errors are logged only, and true is returned in every case.
        return true;
    }
}
