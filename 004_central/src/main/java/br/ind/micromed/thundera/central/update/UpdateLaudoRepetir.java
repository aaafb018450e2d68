/*
 * Creates the LAUDO_A_REPETIR table through ORMLite from the LaudoRepetir model when the table is
 * absent. check counts all column rows listed for that table in INFORMATION_SCHEMA.COLUMNS and
 * clears isUpdated when the count is zero. update creates the table only in that case. The two
 * methods share only that flag, so check must run first on the same instance.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.model.LaudoRepetir;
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
@Scope(value = "prototype")
public class UpdateLaudoRepetir implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * Stays true, so that nothing is created, unless a check that succeeds sees no columns for the
     * table.
     */
    private boolean isUpdated = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = this.jdbcH2.connection();

            // Any column counts: a table with 3 columns returns 3 and keeps isUpdated true, while
            // a missing table returns 0.
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'LAUDO_A_REPETIR'";
            ThunderaLog.debug("SQL -> " + SQL);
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
            // On error the flag is left true, so update does nothing.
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
                ThunderaLog.debug("Criando nova tabela LAUDO_A_REPETIR");
                ConnectionSource connection = this.jdbcH2.connectionSource();
                // The table name comes from the ORMLite mapping of LaudoRepetir. It must be
                // LAUDO_A_REPETIR for check to find the table on later runs; otherwise creation is
                // attempted again each time.
                TableUtils.createTable(connection, LaudoRepetir.class);

                connection.closeQuietly();
            }

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        // Errors during creation are logged only, and true is returned regardless.
        return true;
    }
}
