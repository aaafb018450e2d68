/*
 * Adds the boolean DEVE_TROCAR_DE_SENHA column to the CREDENCIAL table. check counts that column
 * in INFORMATION_SCHEMA and clears tabelaComColunaDeveTrocarDeSenha when the count is 0. update
 * then runs one ALTER TABLE on a new connection, and only in that case. The flag is per instance
 * of this prototype bean, so check and update must be called in that order on the same object.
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
public class UpdateCredencialColunaDeveTrocarDeSenha implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * true means the column exists or check has not yet run, and update then does nothing.
     */
    private boolean tabelaComColunaDeveTrocarDeSenha = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CREDENCIAL' AND COLUMN_NAME = 'DEVE_TROCAR_DE_SENHA'";
            // executa o select
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    // Only a count of 0 marks the column as missing; a count of 1 keeps the flag
                    // at true.
                    tabelaComColunaDeveTrocarDeSenha = false;
                }
            }
            statement.close();
            result.close();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A failed lookup returns false and leaves the flag at true, so update will skip the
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
            if (!tabelaComColunaDeveTrocarDeSenha) {
                connection = jdbcH2.connection();
                // IF NOT EXISTS keeps the statement from failing if the column appeared after
                // check.
                ThunderaLog.debug("Adicionando nova coluna DEVE_TROCAR_DE_SENHA à tabela CREDENCIAL");
                // gera statement de update
                String SQL = "ALTER TABLE CREDENCIAL ADD COLUMN IF NOT EXISTS DEVE_TROCAR_DE_SENHA BOOLEAN";
                // executa o update
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
            }
        } catch (Exception ex) {
            // Errors are only logged; update reports true even when the column could not be added.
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
