/*
 * Manages user credentials in the H2 table CREDENCIAL together with their location rows in
 * LOCALIDADE, which are linked through FK_CREDENCIAL. salvar inserts a credential and then its
 * locations in a single transaction. The generated key is stored on the object with setKey before
 * the location inserts read it back. empty removes locations and then credentials in one batch.
 * login and buscaPorNome each return one matching credential or null, buscaTodas lists every
 * credential, and buscaTodasLocalidades lists the locations for a key. Read methods return null or
 * an empty list on error, write methods return false, and empty throws IllegalStateException.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.CredencialMapper;
import br.ind.micromed.thundera.central.mapper.LocalidadeMapper;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.Localidade;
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

/**
 * Classe de repositório para acesso ao banco de dados H2.
 *
 */
@Component
public class CredencialRepositorio {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    @Autowired
    private CredencialMapper credencialMapper;

    /**
     * Used only by buscaTodasLocalidades; credential rows go through credencialMapper instead.
     */
    @Autowired
    private LocalidadeMapper localidadeMapper;

    /**
     * Salvar no banco de dados uma nova entidade de credencial.
     *
     * @param credencial
     */
    public boolean salvar(Credencial credencial) {
        // Returns true only after both the credential insert and the location batch have
        // committed. A failure in the location batch rolls back the credential insert as well.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            String SQL = "INSERT INTO CREDENCIAL (" +
                    "ID_SERVER, " +
                    "USUARIO, " +
                    "SENHA, " +
                    "HABILITADO, " +
                    "PERMISSAO, " +
                    "DEVE_TROCAR_DE_SENHA, " +
                    "UTILIZA_SSO, " +
                    "LOGIN_SSO) VALUES (?,?,?,?,?,?,?,?)";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL,
                    PreparedStatement.RETURN_GENERATED_KEYS);

            // ID_SERVER receives the object's id, while the key the database generates for the new
            // row is stored separately through setKey. The object therefore carries two different
            // identifiers.
            statement.setLong(1, credencial.getId());

            statement.setString(2, credencial.getUsuario());

            statement.setString(3, credencial.getSenha());

            statement.setBoolean(4, credencial.isHabilitado());

            statement.setString(5, credencial.getPermissao());

            // Null flags are stored as false. This applies to DEVE_TROCAR_DE_SENHA and UTILIZA_SSO
            // alike.
            statement.setBoolean(6, credencial.getDeveTrocarDeSenha() != null ? credencial.getDeveTrocarDeSenha() : Boolean.FALSE);

            statement.setBoolean(7, credencial.getUtilizaSso() != null ? credencial.getUtilizaSso() : Boolean.FALSE);

            statement.setString(8, credencial.getLoginSso());

            statement.executeUpdate();

            result = statement.getGeneratedKeys();

            // The key must be set here, before the loop below reads it through each location's
            // credential.
            if ((result != null) && (result.next())) {
                credencial.setKey(result.getLong(1));
            }

            // The first statement is closed here because the variable is reassigned next. The
            // finally block only sees the second statement.
            statement.close();

            SQL = "INSERT INTO LOCALIDADE (LOCAL, FK_CREDENCIAL) VALUES (?,?)";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            // Each FK_CREDENCIAL value comes from localidade.getCredencial().getKey(), so every
            // location must point to a credential holding the key set above. An empty location
            // list runs an empty batch and commits only the credential row.
            for (Localidade localidade : credencial.getLocalidade()) {
                statement.setString(1, localidade.getLocal());
                statement.setLong(2, localidade.getCredencial().getKey());
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
            return true;
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (Exception ignore) {

            }
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        // Reached only through the catch block; the success path returns inside the try.
        return false;
    }

    /**
     * Atualiza a senha do usuário.
     *
     * @param id
     * @param senha
     * @return
     */
    public boolean atualizaSenha(Long id, String senha) {
        // Besides storing the new password, this clears DEVE_TROCAR_DE_SENHA, so a user who was
        // required to change the password no longer is. An id with no matching row still returns
        // true.
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            String SQL = "UPDATE CREDENCIAL SET SENHA=?, DEVE_TROCAR_DE_SENHA=false WHERE ID=?";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            statement.setString(1, senha);

            statement.setLong(2, id);

            statement.executeUpdate();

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
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }

    /**
     * Deletar todas as credenciais.
     */
    public void empty() {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            statement = connection.createStatement();

            // Location rows refer to credentials through FK_CREDENCIAL, so they are deleted first.
            // Both deletes run in one batch and one commit.
            String SQL = "DELETE FROM LOCALIDADE";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement.addBatch(SQL);

            SQL = "DELETE FROM CREDENCIAL";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement.addBatch(SQL);

            statement.executeBatch();

            connection.commit();
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (Exception ignore) {

            }
            ThunderaLog.error(ex.getMessage(), ex);
            // Unlike the other write methods here, a failure is rethrown as an unchecked exception
            // after the rollback, so the caller's flow stops at this point.
            throw new IllegalStateException(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
    }

    /**
     * Verificar se as credenciais são válidas.
     *
     * @param usuario
     * @param senha
     * @return
     */
    public Credencial login(String usuario, String senha) {

        // Matches the user name and the password string exactly as given, with no transformation
        // in this method. The password must therefore be passed in the same form that salvar or
        // atualizaSenha stored. Returns null both when nothing matches and when the query fails.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Credencial bean = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM CREDENCIAL WHERE (USUARIO=? AND SENHA=?) LIMIT 1";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            statement.setString(1, usuario);

            statement.setString(2, senha);

            result = statement.executeQuery();

            // LIMIT 1 allows at most one row, so bean holds either that row or null.
            while (result.next()) {
                bean = credencialMapper.row(result);
            }

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }

    /**
     * Busca por todas as credenciais.
     *
     * @return
     */
    public List<Credencial> buscaTodas() {
        // This query reads only CREDENCIAL; the locations of each credential come from
        // buscaTodasLocalidades. A failure is only logged, and the rows mapped up to that point
        // are returned.
        Connection connection = null;
        Statement statement = null;
        ResultSet result = null;
        List<Credencial> bean = new ArrayList<Credencial>();
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM CREDENCIAL";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.createStatement();

            result = statement.executeQuery(SQL);

            while (result.next()) {
                Credencial newObj = credencialMapper.row(result);
                bean.add(newObj);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }

    /**
     * Busca todas as localidade relacionadas a credencial.
     *
     * @param key
     * @return
     */
    public List<Localidade> buscaTodasLocalidades(Long key) {
        // key is matched against FK_CREDENCIAL, which salvar fills with the generated key rather
        // than the ID_SERVER value. A null key fails when setLong unboxes it, and an empty list is
        // returned.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        List<Localidade> bean = new ArrayList<Localidade>();
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM LOCALIDADE WHERE FK_CREDENCIAL=?";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            statement.setLong(1, key);

            result = statement.executeQuery();

            while (result.next()) {
                Localidade newObj = localidadeMapper.row(result);
                bean.add(newObj);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }

    /**
     * Exact match on USUARIO with LIMIT 1. Returns null when the name is absent or the query
     * fails.
     */
    public Credencial buscaPorNome(String usuarioNome) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Credencial bean = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM CREDENCIAL WHERE USUARIO=? LIMIT 1";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            statement.setString(1, usuarioNome);

            result = statement.executeQuery();

            while (result.next()) {
                bean = credencialMapper.row(result);
            }

        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }
}
