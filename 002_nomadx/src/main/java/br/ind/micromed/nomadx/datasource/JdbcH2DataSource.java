package br.ind.micromed.nomadx.datasource;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.stereotype.Component;

/**
 * Banco H2 embarcado do NomadX (arquivo ./database/NOMADX.h2.db, relativo à pasta de trabalho).
 * Cada connection() vem do pool em autocommit; quem a pede a fecha.
 */
@Component
public class JdbcH2DataSource {

	private static final String URL = "jdbc:h2:./database/NOMADX";
	private static final String USUARIO = "sa";
	private static final String SENHA = "";

	private final JdbcConnectionPool pool = JdbcConnectionPool.create(URL, USUARIO, SENHA);

	public Connection connection() throws SQLException {
		return pool.getConnection();
	}

	/**
	 * ConnectionSource do ORMLite no mesmo banco; o chamador a fecha.
	 */
	public ConnectionSource connectionSource() {
		try {
			return new JdbcConnectionSource(URL, USUARIO, SENHA);
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
