/*
 * Adds the STATUS_EXAME column to the EXAME table when it is absent. check counts matching rows in
 * INFORMATION_SCHEMA.COLUMNS and records the outcome in isUpdated. update relies on that flag and
 * issues the ALTER only when the count was zero, so check must run first.
 */
package br.ind.micromed.nomadx.updatedb;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.updatedb.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateExame implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;
    /**
     * Starts true, so a failed or skipped check leaves update doing nothing; only check sets it to
     * false, and nothing sets it back.
     */
    private boolean isUpdated = true;

    public UpdateExame() {

    }

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();

            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'EXAME' AND COLUMN_NAME = 'STATUS_EXAME'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                // A count of 1 means the column already exists; 0 marks the table as needing the
                // new column.
                if (count == 0) {
                    isUpdated = false;
                }
            }
            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // Returning false leaves isUpdated unchanged, so the following update skips the ALTER.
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
                if (connection == null) {
                    connection = jdbcH2.connection();
                }
                ThunderaLog.debug("Adicionando nova coluna STATUS_EXAME a tabela EXAME");
                // IF NOT EXISTS keeps the statement harmless if the column appeared between check
                // and update.
                String SQL = "ALTER TABLE EXAME ADD COLUMN IF NOT EXISTS STATUS_EXAME VARCHAR(60)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
            }
        } catch (Exception ex) {
            // Failures are only logged; update still returns true.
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
