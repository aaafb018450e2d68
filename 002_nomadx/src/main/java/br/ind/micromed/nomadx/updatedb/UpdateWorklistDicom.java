/*
 * Brings the H2 table WORKLIST_DICOM up to the current column layout through two calls on one
 * instance. check() queries INFORMATION_SCHEMA.COLUMNS once per expected column and clears the
 * matching flag when a change is needed. update() then runs one ALTER TABLE for each cleared flag.
 * The flags are the only state shared between the two calls, so update() changes nothing unless
 * check() ran first on the same object. Prototype scope gives each injection point a fresh set of
 * flags, and update() opens a connection only when at least one change is pending.
 */
package br.ind.micromed.nomadx.updatedb;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.updatedb.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UpdateWorklistDicom implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * These scalar flags start true, meaning no change is needed. check() only ever sets them to
     * false, so update() on a fresh instance asks for nothing.
     */
    private boolean isUpdatedColumnSize = true;
    private boolean isUpdatedColumnWeight = true;
    /**
     * Index 0 is true when REFERRING_PHYSICIAN_NAME exists or will come from a rename. Index 1 is
     * false when REQUESTING_PHYSICIAN_NAME exists and must be renamed. With only REQUESTING
     * present, the first query clears [0], then the second sets [0] back to true and [1] to false,
     * so update() renames instead of adding. With neither column present, [0] stays false and [1]
     * stays true, so the column is added.
     */
    private boolean[] isUpdatedColumnReferringPhysicianName = new boolean[]{true, true};
    private boolean isUpdatedColumnRequestedProcedured = true;

    /**
     * Returns false if any query throws, and flags cleared before the failure keep their values.
     * The query order matters because the REQUESTING check overrides what the REFERRING check
     * decided.
     */
    @Override
    public boolean check() {

        Connection connection = null;
        try {

            connection = jdbcH2.connection();

            // COUNT(*) without GROUP BY always yields one row, and a count of 0 means the column
            // is missing.
            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'WORKLIST_DICOM' AND COLUMN_NAME = 'PATIENT_SIZE'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());

            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0)
                    isUpdatedColumnSize = false;
            }

            statement.close();
            result.close();

            SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'WORKLIST_DICOM' AND COLUMN_NAME = 'PATIENT_WEIGHT'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0)
                    isUpdatedColumnWeight = false;
            }

            statement.close();
            result.close();

            SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'WORKLIST_DICOM' AND COLUMN_NAME = 'REFERRING_PHYSICIAN_NAME'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0)
                    isUpdatedColumnReferringPhysicianName[0] = false;
            }

            statement.close();
            result.close();


            SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'WORKLIST_DICOM' AND COLUMN_NAME = 'REQUESTING_PHYSICIAN_NAME'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            // Unlike the other checks, this one acts on a count of 1: finding the old column name
            // is what triggers work.
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 1) {
                    isUpdatedColumnReferringPhysicianName[0] = true;
                    isUpdatedColumnReferringPhysicianName[1] = false;
                }
            }


            statement.close();
            result.close();


            SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'WORKLIST_DICOM' AND COLUMN_NAME = 'REQUESTED_PROCEDURED_DESCRIPTION'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0)
                    isUpdatedColumnRequestedProcedured = false;
            }

            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;

        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception ex) {
                ThunderaLog.error(ex.getMessage(), ex);
            }
        }

        return true;
    }

    /**
     * Pending changes run in the order they were checked. An exception stops the remaining ALTERs
     * and is logged, and the method returns true in every path.
     */
    @Override
    public boolean update() {

        String SQL;
        Connection connection = null;
        Statement statement;
        try {

            if (!isUpdatedColumnSize) {

                // The connection is opened for the first pending change and reused by the later
                // ones; with nothing pending, no connection is opened.
                if (connection == null)
                    connection = jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna PATIENT_SIZE a tabela WORKLIST_DICOM");

                // IF NOT EXISTS keeps the statement harmless if the column was created after
                // check() ran.
                SQL = "ALTER TABLE WORKLIST_DICOM ADD COLUMN IF NOT EXISTS PATIENT_SIZE VARCHAR(5)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                statement = connection.createStatement();
                statement.executeUpdate(SQL);
                statement.close();
            }

            if (!isUpdatedColumnWeight) {
                if (connection == null)
                    connection = jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna PATIENT_WEIGHT a tabela WORKLIST_DICOM");

                SQL = "ALTER TABLE WORKLIST_DICOM ADD COLUMN IF NOT EXISTS PATIENT_WEIGHT VARCHAR(5)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                statement = connection.createStatement();
                statement.executeUpdate(SQL);
                statement.close();
            }

            if (!isUpdatedColumnReferringPhysicianName[0]) {
                if (connection == null)
                    connection = jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna REFERRING_PHYSICIAN_NAME a tabela WORKLIST_DICOM");

                SQL = "ALTER TABLE WORKLIST_DICOM ADD COLUMN IF NOT EXISTS REFERRING_PHYSICIAN_NAME VARCHAR(255)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                statement = connection.createStatement();
                statement.executeUpdate(SQL);
                statement.close();
            }

            // Index 1 is set false only in the same step that sets index 0 true, so this rename
            // and the ADD above never both run.
            if (!isUpdatedColumnReferringPhysicianName[1]) {
                if (connection == null)
                    connection = jdbcH2.connection();

                ThunderaLog.debug("Alterado coluna REQUESTING_PHYSICIAN_NAME para REFERRING_PHYSICIAN_NAME a tabela WORKLIST_DICOM");

                // H2 syntax for renaming a column in place, so the existing values stay under the
                // new name.
                SQL = "ALTER TABLE WORKLIST_DICOM ALTER COLUMN REQUESTING_PHYSICIAN_NAME RENAME TO REFERRING_PHYSICIAN_NAME";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                statement = connection.createStatement();
                statement.executeUpdate(SQL);
                statement.close();
            }

            if (!isUpdatedColumnRequestedProcedured) {
                if (connection == null)
                    connection = jdbcH2.connection();

                ThunderaLog.debug("Adicionando nova coluna REQUESTED_PROCEDURED_DESCRIPTION a tabela WORKLIST_DICOM");

                SQL = "ALTER TABLE WORKLIST_DICOM ADD COLUMN IF NOT EXISTS REQUESTED_PROCEDURED_DESCRIPTION VARCHAR(255)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                statement = connection.createStatement();
                statement.executeUpdate(SQL);
                statement.close();
            }


        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);

        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception ex) {
                ThunderaLog.error(ex.getMessage(), ex);
            }
        }

        return true;
    }
}
