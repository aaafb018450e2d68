/*
 * Keeps the password-policy rows of CONFIGURACAO_POLITICA_SENHAS, which are tied to a permission
 * string and a service id, in the H2 database. salvar inserts a single row with a caller-supplied
 * ID, and empty deletes every row. buscaTodas lists all rows, and buscaPorRole finds the row for
 * one permission. When no row matches or the query fails, buscaPorRole falls back to a default
 * policy built from "FRACA" with two zero values, so it never returns null. Write failures are
 * rolled back and logged. salvar reports them as false, while empty reports nothing to its caller.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ConfiguracaoPoliticaSenhasMapper;
import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiguracaoPoliticaSenhasRepositorio {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    @Autowired
    private ConfiguracaoPoliticaSenhasMapper configuracaoPoliticaSenhasMapper;

    /**
     * The ID column is written from the object itself. If the driver still returns a generated
     * key, that key overwrites the object's id afterwards.
     */
    public boolean salvar(ConfiguracaoPoliticaSenhas configuracao) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            String SQL = "INSERT INTO CONFIGURACAO_POLITICA_SENHAS "
                    + "(ID, SERVICO_ID, PERMISSAO, TIPO_SENHA, EXPIRACAO_EM, REPETICAO) "
                    + "VALUES (?,?,?,?,?,?)";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL,
                    PreparedStatement.RETURN_GENERATED_KEYS);

            // The parameter order follows the column list above, with ID first and REPETICAO last.
            statement.setLong(1, configuracao.getId());
            statement.setLong(2, configuracao.getServicoId());
            statement.setString(3, configuracao.getPermissao());
            statement.setString(4, configuracao.getTipoSenha());
            statement.setInt(5, configuracao.getExpiracaoEm());
            statement.setInt(6, configuracao.getRepeticao());

            statement.executeUpdate();

            result = statement.getGeneratedKeys();

            if ((result != null) && (result.next())) {
                configuracao.setId(result.getLong(1));
            }

            statement.close();
            // The insert becomes visible only at this commit; any earlier exception rolls it back
            // and makes the method return false.
            connection.commit();
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (Exception ignore) {

            }
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }

    /**
     * Every row is converted by the injected mapper. A failed query is only logged, and the list
     * holds whatever rows were mapped before the failure.
     */
    public List<ConfiguracaoPoliticaSenhas> buscaTodas() {
        Connection connection = null;
        ResultSet result = null;
        List<ConfiguracaoPoliticaSenhas> bean = new ArrayList<ConfiguracaoPoliticaSenhas>();
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM CONFIGURACAO_POLITICA_SENHAS";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            result = connection.createStatement().executeQuery(SQL);

            while (result.next()) {
                ConfiguracaoPoliticaSenhas newObj = configuracaoPoliticaSenhasMapper.row(result);
                bean.add(newObj);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }

    /**
     * For example, a role that has no row yields a new policy built from "FRACA", 0 and 0 instead
     * of null. Callers can therefore always read a policy from the result.
     */
    public ConfiguracaoPoliticaSenhas buscaPorRole(String role) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        ConfiguracaoPoliticaSenhas bean = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM CONFIGURACAO_POLITICA_SENHAS WHERE PERMISSAO=? LIMIT 1";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            statement.setString(1, role);

            result = statement.executeQuery();

            // LIMIT 1 allows at most one row, so bean is either that row or still null.
            while (result.next()) {
                bean = configuracaoPoliticaSenhasMapper.row(result);
            }

            if (bean == null) {
                bean = new ConfiguracaoPoliticaSenhas("FRACA", Integer.valueOf(0), Integer.valueOf(0));
            }

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            // If a row was mapped before the failure it is kept; otherwise the same default as
            // above is returned.
            if (bean == null) {
                bean = new ConfiguracaoPoliticaSenhas("FRACA", Integer.valueOf(0), Integer.valueOf(0));
            }
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }

    /**
     * Deletes every policy row in one transaction. Unlike CredencialRepositorio.empty, a failure
     * here is rolled back and logged but not thrown, so the caller cannot see that the table was
     * left unchanged.
     */
    public void empty() {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            statement = connection.createStatement();

            String SQL = "DELETE FROM CONFIGURACAO_POLITICA_SENHAS";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            // A batch holding one statement; it runs only at executeBatch and becomes visible only
            // at commit.
            statement.addBatch(SQL);

            statement.executeBatch();

            connection.commit();
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (Exception ignore) {

            }
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }

    }
}
