/*
 * Ensures a CREDENCIAL row exists for the user Administrador and creates it with administrator
 * rights when it is absent. check counts rows with that user name and clears isUpdated when the
 * count is zero. update inserts the row only in that case, so calling update without a prior check
 * does nothing.
 */
package br.ind.micromed.nomadx.updatedb;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.updatedb.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateUsuarioDefault implements ProcessoUpdate {

    @Autowired
    private JdbcH2DataSource jdbcH2;
    /**
     * Defaults to true, so a failed check never triggers the insert.
     */
    private boolean isUpdated = true;

    public UpdateUsuarioDefault() {

    }

    @Override
    public boolean check() {
        Connection connection = null;
        try {
            connection = jdbcH2.connection();
            // COUNT(*) always yields a single row, so LIMIT 1 does not change the result; the
            // value is 0 or the number of matching rows.
            String SQL = "SELECT COUNT(*) FROM CREDENCIAL WHERE USUARIO='Administrador' LIMIT 1";
            ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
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
                if (connection == null) {
                    connection = jdbcH2.connection();
                }
                ThunderaLog.debug("Criando usuário default");
                // ADMINISTRADOR is fixed to true and PODE_REMOVER to false in the SQL text; only
                // the user name and the password are bound.
                String SQL = "INSERT INTO CREDENCIAL (USUARIO, SENHA, ADMINISTRADOR, PODE_REMOVER) VALUES (?,?,true,false)";

                ThunderaLog.debug(new StringBuilder("SQL -> ").append(SQL).toString());
                PreparedStatement statement = connection.prepareStatement(SQL);
                statement.setString(1, "Administrador");
                // The password column receives the SHA-256 digest of a fixed default password as
                // 64 lowercase hex characters rather than the plain text.
                statement.setString(2, DigestUtils.sha256Hex("1234"));
                statement.execute();
            }
        } catch (Exception ex) {
            // Insert failures are logged and swallowed, and the method still returns true.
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
