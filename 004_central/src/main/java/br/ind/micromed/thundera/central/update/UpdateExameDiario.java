/*
 * Adds the DIARIO_XML text column to the EXAME table when it is missing. check counts that column
 * in INFORMATION_SCHEMA.COLUMNS and sets isUpdated to false when the count is zero. update runs
 * the ALTER TABLE only in that case. The flag carries the result from check to update, so both
 * must be called on the same instance, in that order.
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
public class UpdateExameDiario implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * True means the column is present or was never checked, and update then does nothing.
     */
    private boolean isUpdated = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = this.jdbcH2.connection();

            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'EXAME' AND COLUMN_NAME = 'DIARIO_XML'";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);


            // For example, a count of 1 keeps isUpdated true, while a count of 0 flips it so that
            // update adds the column.
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    this.isUpdated = false;
                }

            }
            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A failed query returns false, and isUpdated stays true.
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
            if (!isUpdated) {
                connection = this.jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna DIARIO_XML a tabela EXAME");
                // IF NOT EXISTS keeps a second run from failing. Rows already in EXAME get NULL in
                // the new column, since no default is given.
                String SQL = "ALTER TABLE EXAME ADD COLUMN IF NOT EXISTS DIARIO_XML TEXT";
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
        // A failure of the ALTER is only logged, and callers still see true.
        return true;
    }
}
