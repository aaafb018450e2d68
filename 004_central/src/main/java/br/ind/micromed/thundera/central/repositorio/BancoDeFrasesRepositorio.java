/*
 * Stores and lists the phrases of the H2 table BANCO_DE_FRASES, opening a fresh connection from
 * the injected data source for every call. salvarOuAtualizar sends a phrase with no id to an
 * insert and a phrase with an id to an update. The insert writes the generated key back into the
 * same object. Each write runs in its own transaction, rolls back on failure, logs the error and
 * returns false instead of throwing. buscaTodas maps the rows in ascending id order through the
 * injected mapper.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.BancoDeFraseMapper;
import br.ind.micromed.thundera.central.model.BancoDeFrase;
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
 * {@link BancoDeFrasesRepositorio} Classe de repositório para acesso ao banco
 * de dados H2.
 * 
 *
 */
@Component
public class BancoDeFrasesRepositorio {

    @Autowired
    private JdbcH2DataSource jdbcH2;

    @Autowired
    private BancoDeFraseMapper mapper;

    /**
     * The id alone picks the path. For example, a phrase with a null id is inserted and afterwards
     * carries its new id, while a phrase with id 7 rewrites row 7. The outer catch handles
     * failures that occur before either path runs, such as a null argument, which fails on getId;
     * the call then returns false.
     */
    public boolean salvarOuAtualizar(BancoDeFrase frase) {
	try {
	    boolean status = false;

	    if (frase.getId() == null) {
		status = salvar(frase);
	    } else {
		status = atualizar(frase);
	    }

	    return status;
	} catch (Exception ex) {
	    ThunderaLog.error(ex.getMessage(), ex);
	    return false;
	}
    }

    private boolean salvar(BancoDeFrase frase) {
	Connection connection = null;
	PreparedStatement statement = null;
	ResultSet result = null;
	try {
	    connection = jdbcH2.connection();
	    // Auto-commit is switched off so that the insert and the read of its key commit together,
	    // and so that a failure can still be rolled back.
	    connection.setAutoCommit(false);

	    String SQL = "INSERT INTO BANCO_DE_FRASES (FRASE) VALUES (?)";

	    ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

	    // RETURN_GENERATED_KEYS makes the driver expose the ID that the database assigned. That
	    // value is read back after the insert.
	    statement = connection.prepareStatement(SQL,
		    PreparedStatement.RETURN_GENERATED_KEYS);

	    statement.setString(1, frase.getFrase());

	    statement.executeUpdate();

	    result = statement.getGeneratedKeys();

	    // If no key comes back, the phrase keeps its null id, yet the method still commits and
	    // returns true.
	    if ((result != null) && (result.next())) {
		frase.setId(result.getLong(1));
	    }

	    connection.commit();
	} catch (Exception ex) {
	    try {
		// A failing rollback is ignored so that the original exception is the one that gets
		// logged.
		connection.rollback();
	    } catch (Exception ignore) {

	    }
	    ThunderaLog.error(ex.getMessage(), ex);
	    return false;
	} finally {
	    // These closes run in finally, so they happen on the success path and on the failure path
	    // alike.
	    JdbcUtils.closeSilently(statement);
	    JdbcUtils.closeSilently(result);
	    JdbcUtils.closeSilently(connection);
	}
	return true;
    }

    /**
     * Only reached with a non-null id, which setLong unboxes. An id that matches no row updates
     * nothing, and the method still returns true.
     */
    private boolean atualizar(BancoDeFrase frase) {
	Connection connection = null;
	PreparedStatement statement = null;
	try {
	    connection = jdbcH2.connection();
	    connection.setAutoCommit(false);

	    String SQL = "UPDATE BANCO_DE_FRASES SET FRASE=? WHERE ID=?";

	    ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

	    statement = connection.prepareStatement(SQL);

	    statement.setString(1, frase.getFrase());
	    statement.setLong(2, frase.getId());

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
     * A null id fails when setLong unboxes it; the failure is caught and the method returns false.
     * An id with no matching row still commits and returns true.
     */
    public boolean delete(Long id) {
	Connection connection = null;
	PreparedStatement statement = null;
	try {
	    connection = jdbcH2.connection();
	    connection.setAutoCommit(false);

	    String SQL = "DELETE FROM BANCO_DE_FRASES WHERE ID=?";

	    ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

	    statement = connection.prepareStatement(SQL);

	    statement.setLong(1, id);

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
     * Failures are only logged, so the caller cannot tell an empty table from a failed query. Rows
     * mapped before an error stay in the returned list.
     */
    public List<BancoDeFrase> buscaTodas() {
	Connection connection = null;
	Statement statement = null;
	ResultSet result = null;
	List<BancoDeFrase> bean = new ArrayList<BancoDeFrase>();
	try {
	    connection = jdbcH2.connection();
	    connection.setAutoCommit(true);

	    String SQL = "SELECT ID, FRASE FROM BANCO_DE_FRASES ORDER BY ID ASC";

	    ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());

	    statement = connection.createStatement();

	    result = statement.executeQuery(SQL);

	    while (result.next()) {
		BancoDeFrase newObj = mapper.row(result);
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
}
