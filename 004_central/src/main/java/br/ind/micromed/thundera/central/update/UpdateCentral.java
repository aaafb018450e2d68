/*
 * Schema step that drops the TAMANHO_MAX_EXAME and TAMANHO_MAX_PACOTE columns from CENTRAL. check
 * looks up TAMANHO_MAX_EXAME in INFORMATION_SCHEMA and clears isUpdated when that column is
 * present. update then sends both DROP COLUMN statements as one batch on a single connection. The
 * flag is per instance and the bean is prototype-scoped, so check and update have to be called in
 * that order on the same object.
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
public class UpdateCentral implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * true means nothing to do; only check can set it to false.
     */
    private boolean isUpdated = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CENTRAL' AND COLUMN_NAME = 'TAMANHO_MAX_EXAME'";
            // executa o select
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                // 1 means the column still exists, 0 means it is already gone and the flag stays
                // true. Only TAMANHO_MAX_EXAME is tested, and TAMANHO_MAX_PACOTE is dropped along
                // with it.
                if (count == 1) {
                    isUpdated = false;
                }
            }
            statement.close();
            result.close();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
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
                ThunderaLog.debug("Removendo coluna TAMANHO_MAX_EXAME e TAMANHO_MAX_PACOTE da tabela CENTRAL");
                // remove as colunas
                String SQL = "ALTER TABLE CENTRAL DROP COLUMN IF EXISTS TAMANHO_MAX_EXAME";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                // IF EXISTS on each statement keeps the batch from failing when one column was
                // removed earlier, for example TAMANHO_MAX_PACOTE alone.
                statement.addBatch(SQL);
                SQL = "ALTER TABLE CENTRAL DROP COLUMN IF EXISTS TAMANHO_MAX_PACOTE";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                statement.addBatch(SQL);
                // executa os batchs
                statement.executeBatch();
            }
        } catch (Exception ex) {
            // Errors are logged and update still returns true, so a failed drop does not stop the
            // caller.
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
