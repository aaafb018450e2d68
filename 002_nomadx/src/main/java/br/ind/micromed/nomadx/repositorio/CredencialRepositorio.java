package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.CredencialMapper;
import br.ind.micromed.nomadx.model.Credencial;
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
public class CredencialRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	@Autowired
	private CredencialMapper credencialMapper;

	/**
	 * Salva ou atualiza o cadastro de Usuario
	 *
	 * @param credencial
	 * @return boolean (true = sucesso, false = insucesso)
	 */
	public boolean salvarOuAtualizar(Credencial credencial) {

		Connection connection = null;
		PreparedStatement statement = null;

		try {

			 // CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);

			// SQL
			String SQL = "";

			if(credencial.getId() > 0L) {
				SQL = "UPDATE CREDENCIAL SET USUARIO=?, SENHA=?, ADMINISTRADOR=?, PODE_REMOVER=? WHERE ID=?";
			} else {
				SQL = "INSERT INTO CREDENCIAL (USUARIO, SENHA, ADMINISTRADOR, PODE_REMOVER) VALUES (?,?,?,?)";
			}

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

        	// PREPARED STATEMENT
			statement = connection.prepareStatement(SQL);

			// ATRIBUTOS VIA PREPARED
			statement.setString(1, credencial.getUsuario());
			statement.setString(2, credencial.getSenha());
			statement.setBoolean(3, credencial.isAdministrador());
			statement.setBoolean(4, credencial.isPodeRemover());

			// QUANDO UPDATE
			if(credencial.getId() > 0L) {
				statement.setLong(5, credencial.getId());
			}

			// EXECUTA O SQL
			statement.executeUpdate();

			connection.commit();

		} catch (Exception ex) {

			try {
				connection.rollback();
			} catch (Exception ex1) {}

			ThunderaLog.error(ex.getMessage(), ex);

        	return false;

		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(connection);
        }

		return true;
	}

	/**
	 * Remove um usuario
	 *
	 * @param id
	 * @return boolean (true = sucesso, false = insucesso)
	 */
	public boolean remover(Long id) {

		Connection connection = null;
		PreparedStatement statement = null;

		try {

			 // CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);

			// SQL
			String SQL = "DELETE FROM CREDENCIAL WHERE ID=?";

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

        	// PREPARED STATEMENT
			statement = connection.prepareStatement(SQL);

			// ATRIBUTOS VIA PREPARED
			statement.setLong(1, id);

			// EXECUTA O SQL
			statement.executeUpdate();

			connection.commit();

		} catch (Exception ex) {

			try {
				connection.rollback();
			} catch (Exception ex1) {}

			ThunderaLog.error(ex.getMessage(), ex);

        	return false;

		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(connection);
        }

		return true;
	}

	/**
	 * Busca um usuário para autenticação
	 *
	 * @param usuario
	 * @param senha
	 * @return Credencial (retorna o objeto retornado do BD, caso houver)
	 */
	public Credencial autenticacao(String usuario, String senha) {

		Connection connection  = null;
		PreparedStatement statement = null;
        ResultSet result = null;

		try {

			// CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);

			// SQL
			String SQL = "SELECT * FROM CREDENCIAL WHERE (USUARIO=? AND SENHA=?) LIMIT 1";

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);

			// ATRIBUTOS VIA PREPARED
			statement.setString(1, usuario);
			statement.setString(2, senha);

            result = statement.executeQuery();

            // FETCH
            while(result.next()) {

				// MAPPER AS ROW ATUAL
				return credencialMapper.row(result);
            }

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(result);
        	JdbcUtils.closeSilently(connection);
        }

		return null;
	}

	/**
	 * Busca todos os usuários
	 *
	 * @param incluiAdmin (deve ou não incluir o usuario administrador)
	 * @return List<Credencial>
	 */
	public List<Credencial> buscaTodas(boolean incluiAdmin) {

		Connection connection  = null;
        ResultSet result = null;
		Statement statement = null;

		List<Credencial> bean = new ArrayList<Credencial>();

		try {

			// CONEXÃO
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);

			// SQL
			String SQL = "SELECT * FROM CREDENCIAL ORDER BY USUARIO";

			if(!incluiAdmin) {
				SQL = "SELECT * FROM CREDENCIAL WHERE ADMINISTRADOR=false ORDER BY USUARIO";
			}

			// LOG SQL
			ThunderaLog.sql("SQL -> " + SQL);

            statement = connection.createStatement();
            result = statement.executeQuery(SQL);

            // FETCH
            while(result.next()) {

				// MAPPER AS ROW ATUAL
				Credencial newObj = credencialMapper.row(result);

				// ADD LIST
				bean.add(newObj);
            }

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {

        	// FECHA A CONEXÃO E OS FLUXOS
        	JdbcUtils.closeSilently(result);
        	JdbcUtils.closeSilently(statement);
        	JdbcUtils.closeSilently(connection);
        }

		return bean;
	}
}
