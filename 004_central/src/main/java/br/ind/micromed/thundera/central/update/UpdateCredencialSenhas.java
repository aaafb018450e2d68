/*
 * Creates the CREDENCIAL_SENHAS table when it does not exist yet. check looks for the table's ID
 * column in INFORMATION_SCHEMA.COLUMNS and clears existeTabela when none is found. update creates
 * the table only while that flag is false. The flag is the only state the two methods share, so
 * check has to be called first on the same instance.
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
public class UpdateCredencialSenhas implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * True means there is nothing to create. It becomes false only after a check that succeeds and
     * finds no ID column.
     */
    private boolean existeTabela = true;

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = this.jdbcH2.connection();

            // Finding the ID column serves as the table-exists test: a count of 0 means the table
            // is absent, and 1 means it is present.
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CREDENCIAL_SENHAS' AND COLUMN_NAME = 'ID'";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);


            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    this.existeTabela = false;
                }
            }
            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // On a query error the flag keeps its true value, so the following update creates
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
            if (!existeTabela) {
                connection = this.jdbcH2.connection();

                ThunderaLog.debug("Criando nova tabela CREDENCIAL_SENHAS");
                // IF NOT EXISTS keeps this from failing when the table is already present. ID is
                // the primary key, and CREDENCIAL_ID is declared as a plain column with no
                // constraint in this statement.
                String SQL = "CREATE TABLE IF NOT EXISTS CREDENCIAL_SENHAS (ID LONG PRIMARY KEY, CREDENCIAL_ID LONG, SENHA VARCHAR(255), DATA_CRIACAO DATE)";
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
        // Errors are logged, and true is returned either way.
        return true;
    }
}
