/*
 * Adds the AVISO_SONORO column to the CENTRAL table when it is not there yet. check counts that
 * column in INFORMATION_SCHEMA and clears isUpdated when the count is 0. update then runs a single
 * ALTER TABLE on a fresh connection. The flag is kept on this prototype instance, so update only
 * acts when check ran earlier on the same object.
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
@Scope("prototype")
public class UpdateCentralAvisoSonoro implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * true means the column already exists or check has not run; update skips its work in both
     * cases.
     */
    private boolean isUpdated = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CENTRAL' AND COLUMN_NAME = 'AVISO_SONORO'";
            // executa o select
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                // 0 means the column is missing; any other count, such as 1, leaves the flag at
                // true.
                if (count == 0) {
                    isUpdated = false;
                }
            }
            statement.close();
            result.close();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A failed lookup returns false and leaves the flag unchanged, so a later update does
            // nothing.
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
                connection = jdbcH2.connection();
                // IF NOT EXISTS keeps the ALTER harmless if the column was added between check and
                // update.
                ThunderaLog.debug("Adicionando nova coluna AVISO_SONORO a tabela CENTRAL");
                // gera statement de update
                String SQL = "ALTER TABLE CENTRAL ADD COLUMN IF NOT EXISTS AVISO_SONORO TINYINT(3)";
                // executa o update
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
            }
        } catch (Exception ex) {
            // Errors are only logged; the method returns true whether or not the column was added.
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
