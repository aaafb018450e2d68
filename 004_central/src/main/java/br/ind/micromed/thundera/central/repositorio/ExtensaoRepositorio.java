/*
 * Keeps the EXTENSAO table (type, description, automatic flag) in H2 and an in-memory copy in the
 * cache field. salvar replaces the whole table in one transaction and, once committed, caches the
 * very list it was given. buscaTodas loads the cache on first use, and buscaExtensaoPorTipo reads
 * through it. empty and the start of salvar set it back to null. The cached list is the same
 * object that was passed in or returned, so a caller's changes to it show up in later reads.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ExtensaoMapper;
import br.ind.micromed.thundera.central.model.Extensao;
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
public class ExtensaoRepositorio {
    
    @Autowired
    private JdbcH2DataSource jdbcH2;
    
    @Autowired
    private ExtensaoMapper mapper;
    
    /**
     * Null means not loaded. Every write clears it first, so a failed write leaves it null and the
     * next read goes back to the database.
     */
    private List<Extensao> cache;
    
    /**
     * Deletes all rows, then batch-inserts the list, in one transaction: on failure the rollback
     * keeps the old contents. An empty list leaves the table empty. A null list throws at the loop
     * and returns false after rollback.
     */
    public boolean salvar(List<Extensao> extensoes) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            cache = null;
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);
            String SQL = "DELETE FROM EXTENSAO";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            connection.createStatement().executeUpdate(SQL);
            
            SQL = "INSERT INTO EXTENSAO (TIPO, DESCRICAO, AUTOMATICO) VALUES (?,?,?)";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            for (Extensao e : extensoes) {
                statement.setString(1, e.getTipo());
                statement.setString(2, e.getDescricao());
                statement.setBoolean(3, e.isAutomatico());
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit(); 
            // Set only after the commit succeeds, so the cache never holds rows that were rolled
            // back.
            cache = extensoes;
            return true;
        } catch (Exception ex) {
            try { connection.rollback(); } catch (Exception e) {}
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
    }
    
    /**
     * Returns the cache when it is set; otherwise reads all rows and caches them. An empty table
     * caches an empty list, so later calls skip the query. After an error the rows read so far are
     * returned but not cached, because the cache is assigned only after the loop finishes.
     */
    public List<Extensao> buscaTodas() {
        Connection connection = null;
        Statement statement = null;
        ResultSet result = null;
        List<Extensao> bean = new ArrayList<>();
        try {
            if (cache != null) 
                return cache;
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            String SQL = "SELECT * FROM EXTENSAO";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.createStatement();
            result = statement.executeQuery(SQL);
            while (result.next()) {
                Extensao newObj = mapper.row(result);
                bean.add(newObj);
            }
            cache = bean;
        } catch(Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return bean;
    }
    
    /**
     * Case-insensitive match on type or description; the first match in list order wins, and no
     * match gives null. A null type or description on an earlier entry throws, which is caught and
     * ends the search with null.
     */
    public Extensao buscaExtensaoPorTipo(String tipo) {
        Extensao bean = null;
        try {
            // The returned list is used only for this lookup unless buscaTodas stored it.
            List<Extensao> lista = cache;
            if (lista == null) 
                lista = buscaTodas();
            for (Extensao ext : lista) {
                if (ext.getTipo().equalsIgnoreCase(tipo)
                        || ext.getDescricao().equalsIgnoreCase(tipo)) {
                    bean = ext;
                    break;
                }
            }
        } catch(Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return bean;
    }
    
    /**
     * Deletes all rows and drops the cache.
     */
    public void empty() {
        Connection connection = null;
        Statement statement = null;
        try {
            // Cleared before the delete, so even if the delete fails the next read reloads from
            // the database.
            cache = null;
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            statement = connection.createStatement();
            String SQL = "DELETE FROM EXTENSAO";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement.executeUpdate(SQL);
            connection.commit();
        } catch (Exception ex) {
            try { connection.rollback(); } catch (Exception e) {}
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
    }
}
