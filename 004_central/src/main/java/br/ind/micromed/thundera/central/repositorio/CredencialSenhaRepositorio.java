/*
 * Stores and reads password history rows in the CREDENCIAL_SENHAS table of the H2 database reached
 * through jdbcH2. Each method takes its own connection from jdbcH2 and closes it in a finally
 * block, so calls share nothing but the database. Writes run in an explicit transaction that is
 * committed on success and rolled back on any exception, while reads use auto-commit and turn rows
 * into CredencialSenha objects through credencialSenhaMapper. Errors are caught and logged rather
 * than thrown.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.CredencialSenhaMapper;
import br.ind.micromed.thundera.central.model.CredencialSenha;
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
public class CredencialSenhaRepositorio {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    @Autowired
    private CredencialSenhaMapper credencialSenhaMapper;

    /**
     * Inserts one row and returns true after commit. The ID is bound explicitly from the object,
     * and if the driver also returns a generated key, that key overwrites the object's id. On any
     * exception the insert is rolled back, logged and false is returned.
     */
    public boolean salvar(CredencialSenha credencialSenha) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);
            String SQL = "INSERT INTO CREDENCIAL_SENHAS (ID, CREDENCIAL_ID, SENHA, DATA_CRIACAO) VALUES (?,?,?,?)";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
            statement.setLong(1, credencialSenha.getId());
            statement.setLong(2, credencialSenha.getCredencialId());
            statement.setString(3, credencialSenha.getSenha());
            statement.setDate(4, credencialSenha.getDataCriacao());
            statement.executeUpdate();
            result = statement.getGeneratedKeys();
            if (result != null && result.next()) {
                credencialSenha.setId(result.getLong(1));
            }
            statement.close();
            connection.commit();
        } catch (Exception ex){
            try{
                // If connection() itself threw, connection is still null here, and the exception
                // from this call is absorbed by the empty catch so the original error is still the
                // one logged.
                connection.rollback();
            } catch (Exception e){}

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
     * Returns every row. An error is logged and the list built so far is returned, so an empty
     * list can mean either an empty table or a failed query.
     */
    public List<CredencialSenha> buscaTodas() {

        Connection connection = null;
        ResultSet result = null;

        List<CredencialSenha> bean = new ArrayList<>();

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            String SQL = "SELECT * FROM CREDENCIAL_SENHAS";
            ThunderaLog.sql("SQL -> " + SQL);
            result = connection.createStatement().executeQuery(SQL);
            while (result.next()){
                CredencialSenha newObj = credencialSenhaMapper.row(result);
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
     * Returns at most qtdMaxDeSenhas rows for one credential, newest DATA_CRIACAO first, with the
     * higher ID first among rows that share a creation date. For example, with qtdMaxDeSenhas 3
     * and five stored passwords, only the three most recent come back.
     */
    public List<CredencialSenha> buscaUltimasSenhasPorCredencialId(Long credencialId, int qtdMaxDeSenhas) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        List<CredencialSenha> bean = new ArrayList<>();

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            String SQL = "SELECT * FROM CREDENCIAL_SENHAS " +
                "WHERE CREDENCIAL_ID=? " +
                "ORDER BY DATA_CRIACAO DESC, ID DESC " +
                "LIMIT ?";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            // A null credencialId fails on unboxing here; the exception is caught below and the
            // method returns an empty list.
            statement.setLong(1, credencialId);
            statement.setInt(2, qtdMaxDeSenhas);
            result = statement.executeQuery();
            while (result.next()){
                CredencialSenha newObj = credencialSenhaMapper.row(result);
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
     * Deletes every row in one committed transaction. Failures are only logged, because the method
     * returns nothing to the caller.
     */
    public void empty(){
        Connection connection = null;
        Statement statement = null;

        try{
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            statement = connection.createStatement();
            String SQL = "DELETE FROM CREDENCIAL_SENHAS";
            ThunderaLog.sql("SQL -> " + SQL);
            statement.addBatch(SQL);

            statement.executeBatch();
            connection.commit();
        } catch (Exception ex){
            try{
                connection.rollback();
            } catch (Exception e){}

            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
    }
}
