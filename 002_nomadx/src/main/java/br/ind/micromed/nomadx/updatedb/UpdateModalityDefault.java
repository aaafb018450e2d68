/*
 * Brings MODALITY_DICOM up to date in two independent steps: adding the boolean PADRAO column when
 * it is missing, and seeding one row when the table is empty. check runs two COUNT queries on one
 * connection and clears the matching flag for each step that is needed. update then acts only on
 * cleared flags, opening a connection the first time a step needs one. Both methods log and absorb
 * SQL errors, and update always returns true.
 */
package br.ind.micromed.nomadx.updatedb;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.updatedb.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateModalityDefault implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;
    /**
     * Cleared by check when MODALITY_DICOM has no rows at all; it controls the seed insert.
     */
    private boolean isUpdatedAddModality = true;
    /**
     * Cleared by check when INFORMATION_SCHEMA lists no PADRAO column for MODALITY_DICOM; it
     * controls the ALTER and the backfill.
     */
    private boolean isUpdatedColumnPadrao = true;

    public UpdateModalityDefault() {

    }

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();
            String SQL = "SELECT COUNT(*) FROM MODALITY_DICOM";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    isUpdatedAddModality = false;
                }
            }
            statement.close();
            result.close();

            // If the first query throws, this one never runs and both flags keep their default
            // true, so update does nothing.
            SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'MODALITY_DICOM' AND COLUMN_NAME = 'PADRAO'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    isUpdatedColumnPadrao = false;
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

            if (!isUpdatedColumnPadrao) {
                // The connection is still null here; the guard lets whichever step runs first open
                // it and the other reuse it.
                if (connection == null) {
                    connection = jdbcH2.connection();
                }
                ThunderaLog.debug("Adicionando nova coluna PADRAO a tabela MODALITY_DICOM");
                String SQL = "ALTER TABLE MODALITY_DICOM ADD COLUMN IF NOT EXISTS PADRAO BOOLEAN";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
                // Backfills the new column with false for every existing row whose ID is positive;
                // for example, rows with IDs 1 and 2 both end up with PADRAO false.
                statement.executeUpdate("UPDATE MODALITY_DICOM SET PADRAO=false WHERE ID > 0");
                statement.close();
            }

            // The seed insert runs after the column step, as it writes PADRAO and must not be
            // cleared by that step's update.
            if (!isUpdatedAddModality) {
                if (connection == null) {
                    connection = jdbcH2.connection();
                }
                ThunderaLog.debug("Criando usuário default");
                String SQL = "INSERT INTO MODALITY_DICOM (NOME, PADRAO) VALUES (?, ?)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                PreparedStatement statement = connection.prepareStatement(SQL);
                // The seed row gets NOME "HOL" and PADRAO true. It is inserted only when the
                // earlier count was 0, so a later run finds a row and adds no second copy.
                statement.setString(1, "HOL");
                statement.setBoolean(2, true);
                statement.execute();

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

        return true;
    }
}
