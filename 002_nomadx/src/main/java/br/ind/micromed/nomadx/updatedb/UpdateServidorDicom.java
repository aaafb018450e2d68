/*
 * Adds two TINYINT(3) columns, PDF_ENCAPSULADO and ENVIO_AUTOMATICO_LAUDO, to SERVIDOR_DICOM when
 * they are missing. check queries INFORMATION_SCHEMA.COLUMNS once per column over a single
 * connection and clears one flag per absent column. update reads those flags and issues one ALTER
 * per cleared flag, sharing one connection opened on demand. The columns are handled
 * independently, so either, both or neither may be added in one run.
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
public class UpdateServidorDicom implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;
    /**
     * Stays true until check finds no PDF_ENCAPSULADO column and is never reset, so a second
     * update on the same instance repeats the ALTER, which IF NOT EXISTS turns into a no-op.
     */
    private boolean isUpdatedPdf = true;
    /**
     * Follows the same rule as isUpdatedPdf, for ENVIO_AUTOMATICO_LAUDO.
     */
    private boolean isUpdatedEnvioLaudo = true;

    public UpdateServidorDicom() {

    }

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();

            String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'SERVIDOR_DICOM' AND COLUMN_NAME = 'PDF_ENCAPSULADO'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    isUpdatedPdf = false;
                }
            }
            statement.close();
            result.close();

            // Reached only if the first query succeeded; an exception there skips this check and
            // leaves isUpdatedEnvioLaudo true.
            SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'SERVIDOR_DICOM' AND COLUMN_NAME = 'ENVIO_AUTOMATICO_LAUDO'";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            if (result.next()) {
                int count = result.getInt(1);
                if (count == 0) {
                    isUpdatedEnvioLaudo = false;
                }
            }
            statement.close();
            result.close();

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // A failed check leaves every flag it had not yet cleared at true, so update skips
            // those columns.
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

            if (!isUpdatedPdf) {
                if (connection == null) {
                    connection = jdbcH2.connection();
                }
                ThunderaLog.debug("Adicionando nova coluna PDF_ENCAPSULADO a tabela SERVIDOR_DICOM");
                String SQL = "ALTER TABLE SERVIDOR_DICOM ADD COLUMN IF NOT EXISTS PDF_ENCAPSULADO TINYINT(3)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
            }
            
            if (!isUpdatedEnvioLaudo) {
                // Reuses the connection opened for PDF_ENCAPSULADO when that step ran, and
                // otherwise opens one here; for example, when only ENVIO_AUTOMATICO_LAUDO is
                // missing, this is the first and only connection.
                if (connection == null) {
                    connection = jdbcH2.connection();
                }
                ThunderaLog.debug("Adicionando nova coluna ENVIO_AUTOMATICO_LAUDO a tabela SERVIDOR_DICOM");
                String SQL = "ALTER TABLE SERVIDOR_DICOM ADD COLUMN IF NOT EXISTS ENVIO_AUTOMATICO_LAUDO TINYINT(3)";
                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                Statement statement = connection.createStatement();
                statement.executeUpdate(SQL);
            }
        } catch (Exception ex) {
            // An error in the first ALTER jumps straight here, so the second ALTER is not
            // attempted in this run.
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
