/*
 * Persists one web-service configuration row in the embedded H2 database and keeps the last saved
 * or loaded object in memory. salvarOuAtualizar chooses an INSERT when the object has no id and an
 * UPDATE otherwise, then makes that object the cache. buscaWebservice returns the cache when it is
 * set, and otherwise reads the first row of WEBSERVICE through the mapper. Each write opens its
 * own connection with auto-commit off, commits on success and rolls back on failure, so callers
 * only ever see a boolean. The cache is instance state of this Spring component, and once it is
 * non-null later reads skip the database.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.WebServiceMapper;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebserviceRepositorio {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    @Autowired
    private WebServiceMapper mapper;

    /**
     * Same reference as the object last passed to salvarOuAtualizar or last loaded by
     * buscaWebservice, so a caller's later changes to that object show up in every following
     * buscaWebservice result.
     */
    private Webservice cache;

    public boolean salvarOuAtualizar(Webservice webservice) {
        try {
            boolean status = false;
            // A null id marks an object never inserted; salvar fills the id from the generated
            // key, so a second call with the same object takes the update path.
            if (webservice.getId() == null) {
                status = salvar(webservice);
            } else {
                status = atualizar(webservice);
            }
            // From here on buscaWebservice hands back this object instead of reading the table,
            // whatever status the write returned.
            if (webservice != this.cache) {
                this.cache = webservice;
            }
            return status;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }

    private boolean salvar(Webservice webservice) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            connection = jdbcH2.connection();
            // With auto-commit off, the insert and the key read form one transaction that the
            // commit below ends, or that the catch block rolls back.
            connection.setAutoCommit(Boolean.FALSE);
            String SQL = "INSERT INTO WEBSERVICE (ENDERECO, PORTA, PROTOCOLO, CONTEXTO, SSL, PROXY, ENDERECO_PROXY, PORTA_PROXY, USUARIO_PROXY, SENHA_PROXY) VALUES (?,?,?,?,?,?,?,?,?,?)";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            // RETURN_GENERATED_KEYS makes the driver return the ID created for the new row, read
            // back after executeUpdate.
            statement = connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, webservice.getEndereco());
            statement.setInt(2, webservice.getPorta());
            statement.setString(3, webservice.getProtocolo());
            statement.setString(4, webservice.getContexto());
            statement.setBoolean(5, webservice.isUsaSSL());
            statement.setBoolean(6, webservice.isUsaProxy());
            statement.setString(7, webservice.getEnderecoProxy());
            statement.setInt(8, webservice.getPortaProxy());
            statement.setString(9, webservice.getUsuarioProxy());
            statement.setString(10, webservice.getSenhaProxy());
            statement.executeUpdate();
            result = statement.getGeneratedKeys();
            // If the driver returns no key row, the object keeps its null id, and the next save
            // inserts again.
            if (result != null && result.next()) {
                webservice.setId(result.getLong(1));
            }

            connection.commit();
        } catch (Exception ex) {
            // A failing rollback is ignored so that the original exception is the one logged.
            try {
                connection.rollback();
            } catch (Exception e) {
            }
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            // closeSilently swallows close errors, so a failure here cannot replace the method's
            // result.
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }

    private boolean atualizar(Webservice webservice) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(Boolean.FALSE);
            String SQL = "UPDATE WEBSERVICE SET ENDERECO=?, PORTA=?, PROTOCOLO=?, CONTEXTO=?, SSL=?, PROXY=?, ENDERECO_PROXY=?, PORTA_PROXY=?, USUARIO_PROXY=?, SENHA_PROXY=? WHERE ID=?";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            statement.setString(1, webservice.getEndereco());
            statement.setInt(2, webservice.getPorta());
            statement.setString(3, webservice.getProtocolo());
            statement.setString(4, webservice.getContexto());
            statement.setBoolean(5, webservice.isUsaSSL());
            statement.setBoolean(6, webservice.isUsaProxy());
            statement.setString(7, webservice.getEnderecoProxy());
            statement.setInt(8, webservice.getPortaProxy());
            statement.setString(9, webservice.getUsuarioProxy());
            statement.setString(10, webservice.getSenhaProxy());
            // The id is the WHERE key; an id that matches no row updates nothing and the method
            // still returns true.
            statement.setLong(11, webservice.getId());
            statement.executeUpdate();

            connection.commit();
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (Exception e) {
            }
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }

    public Webservice buscaWebservice() {
        Connection connection = null;
        Statement statement = null;
        ResultSet result = null;
        try {
            // Once the cache holds an object, no connection is opened at all.
            if (this.cache != null) {
                return this.cache;
            }
            connection = jdbcH2.connection();
            connection.setAutoCommit(Boolean.TRUE);
            String SQL = "SELECT * FROM WEBSERVICE LIMIT 1";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            Webservice bean = null;
            // LIMIT 1 means the loop maps at most one row; with an empty table bean stays null.
            while (result.next()) {
                bean = mapper.row(result);
            }
            // An empty table yields a new, empty Webservice, so callers get a non-null object to
            // fill in and save.
            if (bean == null) {
                this.cache = new Webservice();
            } else {
                this.cache = bean;
            }
        } catch (Exception ex) {
            // On an error the cache keeps its previous value, which is null on a first call, and
            // that value is returned.
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return this.cache;
    }
}
