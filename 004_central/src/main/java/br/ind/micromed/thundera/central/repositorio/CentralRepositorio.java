/*
 * Reads and writes the configuration row of the H2 table CENTRAL and keeps the last Central
 * written or read in the cache field. buscaCentral answers from that cache once it is set, and
 * queries only the first row of the table otherwise. salvarOuAtualizar chooses insert or update by
 * id, then replaces the cache after a successful write or clears it after a failed one, so the
 * next read goes back to the database. Each write commits its own transaction and rolls back on
 * error.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.CentralMapper;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Classe de repositório para acesso ao banco de dados H2.
 *
 */
@Component
public class CentralRepositorio {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    @Autowired
    private CentralMapper mapper;

    /**
     * A null value means the next buscaCentral call queries the table. Otherwise that call returns
     * this same object, so edits a caller makes to it are seen by later callers even before they
     * are saved.
     */
    private Central cache;

    /**
     * Criar ou atualizar o server.
     *
     * @param central
     * @return
     */
    public boolean salvarOuAtualizar(Central central) {
        try {
            boolean status = false;

            // A null id inserts a row and receives the generated key; an id that is present
            // updates that row.
            if (central.getId() == null) {
                status = salvar(central);
            } else {
                status = atualizar(central);
            }

            // A failed save drops the cache, which may be the very object that was edited.
            if (!status) {
                cache = null;
            } else if (central != cache) {
                // A successfully saved instance that is not already the cached one becomes the
                // cache, so later reads return it without a query.
                cache = central;
            }

            return status;
        } catch (Exception ex) {
            // An exception reaching this point skips the cache logic, so the cache keeps its
            // previous value.
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }

    private boolean salvar(Central central) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            // The column order here fixes the parameter indices 1 to 4 used below, and the update
            // relies on the same order.
            String SQL = "INSERT INTO CENTRAL (PATH_TELEMEDICINA, PATH_THUNDERA, PATH_NOMAD, AVISO_SONORO) VALUES (?,?,?,?)";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL,
                    PreparedStatement.RETURN_GENERATED_KEYS);

            statement.setString(1, central.getTelemedicina());
            statement.setString(2, central.getThundera());
            statement.setString(3, central.getNomad());
            statement.setBoolean(4, central.isAvisoSonoro());

            statement.executeUpdate();

            result = statement.getGeneratedKeys();

            if (result != null && result.next()){
                central.setId(result.getLong(1));
            }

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

    private boolean atualizar(Central central) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            String SQL = "UPDATE CENTRAL SET PATH_TELEMEDICINA=?, PATH_THUNDERA=?, PATH_NOMAD=?, AVISO_SONORO=? WHERE ID=?";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.prepareStatement(SQL);

            statement.setString(1, central.getTelemedicina());
            statement.setString(2, central.getThundera());
            statement.setString(3, central.getNomad());
            statement.setBoolean(4, central.isAvisoSonoro());

            // The ID is parameter 5, after the four data columns. It is non-null because this
            // method is only called when an id is present.
            statement.setLong(5, central.getId());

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
     * Busca programa central.
     *
     * @return Central em cache ou banco de dados. Caso ela não exista uma
     * central vazia é retornada.
     */
    public Central buscaCentral() {
        Connection connection = null;
        Statement statement = null;
        ResultSet result = null;
        try {
            // A cache hit returns before any connection is opened, so the database is read at most
            // once until the cache is cleared.
            if (cache != null) {
                return cache;
            }

            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM CENTRAL LIMIT 1";

            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

            statement = connection.createStatement();

            result = statement.executeQuery(SQL);

            Central bean = null;

            // LIMIT 1 allows at most one row, so the loop runs zero times or once.
            while (result.next()) {
                bean = mapper.row(result);
            }

            // An empty table caches a new Central, so later calls return that same empty object
            // without querying again until a save changes the cache.
            if (bean == null) {
                cache = new Central();
            } else {
                cache = bean;
            }
        } catch (Exception ex) {
            // This point is reached only while the cache is null, and a failure leaves it null, so
            // the method returns null in that case rather than an empty Central.
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return cache;
    }
}
