/*
 * Creates the CONFIGURACAO_POLITICA_SENHAS table when it is absent. check treats the table as
 * missing when INFORMATION_SCHEMA lists no SERVICO_ID column for it, and clears existeTabela.
 * update then issues a CREATE TABLE with ID as primary key plus service, permission, password
 * type, expiry and repetition columns. The flag lives on this prototype instance, so check must
 * run first on the same object.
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
public class UpdateConfiguracaoPoliticaSenhas implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * Starts true, so update creates nothing unless check found the column count to be 0.
     */
    private boolean existeTabela = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CONFIGURACAO_POLITICA_SENHAS' AND COLUMN_NAME = 'SERVICO_ID'";
            // executa o select
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    // Presence is judged from the SERVICO_ID column alone rather than from the
                    // table's own entry.
                    existeTabela = false;
                }
            }
            statement.close();
            result.close();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A failing query returns false and the flag stays true, so update skips creation.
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
            if (!existeTabela) {
                connection = jdbcH2.connection();
                // IF NOT EXISTS lets the statement run without error when the table already
                // exists.
                ThunderaLog.debug("Criando nova tabela CONFIGURACAO_POLITICA_SENHAS");
                // gera create table
                String SQL = "CREATE TABLE IF NOT EXISTS CONFIGURACAO_POLITICA_SENHAS (ID LONG PRIMARY KEY, SERVICO_ID LONG, PERMISSAO VARCHAR(50), TIPO_SENHA VARCHAR(5), EXPIRACAO_EM INT, REPETICAO INT)";
                // executa o create
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
            }
        } catch (Exception ex) {
            // Failures are logged only; update returns true in every case.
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
