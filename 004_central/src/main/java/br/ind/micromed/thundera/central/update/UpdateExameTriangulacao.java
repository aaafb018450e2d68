/*
 * Creates the EXAME_TRIANGULACAO table through ORMLite from the ExameTriangulacao model when the
 * table is absent. check counts every column row listed for that table in
 * INFORMATION_SCHEMA.COLUMNS and clears isUpdatedTriangulacao when there are none. update then
 * builds the table with TableUtils. The flag links the two calls, so check must come first on the
 * same instance.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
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
public class UpdateExameTriangulacao implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    private boolean isUpdatedTriangulacao = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = this.jdbcH2.connection();

            // There is no column filter, so any existing table yields a count above zero. For
            // example, 4 columns give a count of 4, and the flag stays true.
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'EXAME_TRIANGULACAO'";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);


            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    this.isUpdatedTriangulacao = false;
                }
            }

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A failing query leaves the flag true, so update skips creation.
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
            if (!isUpdatedTriangulacao) {
                ThunderaLog.debug("Criando nova tabela EXAME_TRIANGULACAO");
                ConnectionSource connection = jdbcH2.connectionSource();
                // The columns come from the mapping ORMLite reads from the ExameTriangulacao
                // class, not from SQL written here.
                TableUtils.createTable(connection, ExameTriangulacao.class);

                connection.closeQuietly();
            }

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        // Any creation error is only logged, and true is returned.
        return true;
    }
}
