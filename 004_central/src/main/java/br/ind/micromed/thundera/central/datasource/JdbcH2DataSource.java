package br.ind.micromed.thundera.central.datasource;

import com.j256.ormlite.jdbc.DataSourceConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.stereotype.Component;

/**
 * The embedded H2 database of the central, file ./database/THUNDERA.h2.db relative to the working
 * folder. One pool serves every repository and task, so each caller takes its own connection and
 * closes it when done.
 */
@Component
public class JdbcH2DataSource {

	private static final String URL = "jdbc:h2:./database/THUNDERA";

	private JdbcConnectionPool pool;

	public JdbcH2DataSource() {
		pool = JdbcConnectionPool.create(URL, "sa", "");
		pool.setMaxConnections(50);
	}

	/**
	 * A connection of the pool in autocommit mode; the caller closes it.
	 */
	public Connection connection() throws SQLException {
		Connection connection = pool.getConnection();
		connection.setAutoCommit(true);
		return connection;
	}

	/**
	 * The same pool seen by ORMLite; the caller closes it with closeQuietly.
	 */
	public ConnectionSource connectionSource() {
		try {
			return new DataSourceConnectionSource(pool, URL);
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
