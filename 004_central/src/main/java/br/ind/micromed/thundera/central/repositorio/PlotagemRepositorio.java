/*
 * Reads exams from the H2 EXAME table for the plotting screens, with one query per status group.
 * Each public method opens its own auto-commit connection and binds fixed status strings to a
 * prepared SELECT. It maps each row through ExameMapper and then asks PacoteRepositorio for that
 * exam's packages, so a call issues one extra lookup per row returned. On any exception the error
 * is logged and the caller gets the list built so far, possibly empty, instead of an exception.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ExameMapper;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlotagemRepositorio {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	@Autowired
	private ExameMapper mapper;

	/**
	 * Called once per mapped row in every query method to fill the exam's package list.
	 */
	@Autowired
	private PacoteRepositorio pacoteRepositorio;

	/**
	 * Lista exames disponiveis para o medico para plotagem
	 * 
	 * @return {@link List<Exame>}
	 */
	public List<Exame> examesBaixadosDisponiveis() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			// With auto-commit on, each read ends its own transaction, so these methods need no
			// commit or rollback path.
			connection.setAutoCommit(true);
			// Unlike the other queries, this one also requires FINALIZADO to be true. Unfinished
			// rows in these two statuses are excluded.
			String SQL = "SELECT * FROM EXAME WHERE (STATUS=? OR STATUS=?) AND (FINALIZADO=?) ORDER BY ID ASC";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, "DISPONIVEL_INTERPRETACAO");
			statement.setString(2, "EXAME_EM_ANALISE");
			statement.setBoolean(3, true);
			result = statement.executeQuery();
			while (result.next()) {
				// The package lookup runs only after row() has built the exam, because it takes
				// the mapped exam as its key.
				Exame exame = mapper.row(result);
				// busca pacotes relacionados ao exame
				exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
				exames.add(exame);
			}
			return exames;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			// Rows mapped before the failure stay in the list. For example, if the third row
			// fails, two exams are returned.
			return exames;
		} finally {
			// Each handle is closed with errors swallowed, so a failure closing one still lets the
			// next close run.
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Lista exames com laudos disponiveis para o medico para plotagem
	 * 
	 * @return {@link List<Exame>}
	 */
	public List<Exame> examesComLaudosDisponiveis() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			// Matches a single status and, unlike examesBaixadosDisponiveis, has no FINALIZADO
			// filter.
			String SQL = "SELECT * FROM EXAME WHERE STATUS=? ORDER BY ID ASC";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, "AGUARDANDO_ENVIO_LAUDO");
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = mapper.row(result);
				// busca pacotes relacionados ao exame
				exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
				exames.add(exame);
			}
			return exames;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return exames;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Lista exames que precisam ser baixados
	 * 
	 * @return {@link List<Exame>}
	 */
	public List<Exame> examesParaBaixar() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			// Returns exams still being received together with those only queued for download, in
			// ascending ID order.
			String SQL = "SELECT * FROM EXAME WHERE (STATUS=? OR STATUS=?) ORDER BY ID ASC";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, "EXAME_PARA_BAIXAR");
			statement.setString(2, "RECEBENDO_EXAME");
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = mapper.row(result);
				// busca pacotes relacionados ao exame
				exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
				exames.add(exame);
			}
			return exames;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return exames;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Lista exames que foram redisponibilizados na plotagem pela central
	 * 
	 * @return {@link List<Exame>}
	 */
	public List<Exame> examesRedisponibilizados() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM EXAME WHERE STATUS=? ORDER BY ID ASC";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, "EXAME_REDISPONIBILIZADO");
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = mapper.row(result);
				// busca pacotes relacionados ao exame
				exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
				exames.add(exame);
			}
			return exames;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return exames;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Lista laudos aguardando liberacao na plotagem
	 * 
	 * @return {@link List<Exame>}
	 */
	public List<Exame> laudosAguardandoLiberacao() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			// Exams sent back for a redo of the report are listed together with those awaiting
			// release.
			String SQL = "SELECT * FROM EXAME WHERE (STATUS=? OR STATUS=?) ORDER BY ID ASC";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, "LAUDO_AGUARDANDO_LIBERACAO");
			statement.setString(2, "REFAZER_LAUDO");
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = mapper.row(result);
				// busca pacotes relacionados ao exame
				exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
				exames.add(exame);
			}
			return exames;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return exames;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

	/**
	 * Lista exames em andamento na triangulacao.
	 * 
	 * @return {@link List<Exame>}
	 */
	public List<Exame> examesTriangulacaoEmAndamento() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Exame> exames = new ArrayList<>();
		try {
			connection = jdbcH2.connection();
			connection.setAutoCommit(true);
			// The inner join keeps only exams that have an EXAME_TRIANGULACAO row. An exam with
			// two such rows is returned twice. There is no ORDER BY, so the order is not fixed.
			String SQL = "SELECT T2.*, T2.UUID FROM EXAME_TRIANGULACAO T1 "
					+ "JOIN EXAME T2 ON T1.FK_EXAME = T2.ID "
					+ "WHERE T2.STATUS=?";
			ThunderaLog.sql("SQL -> " + SQL);
			statement = connection.prepareStatement(SQL);
			statement.setString(1, "EXAME_EM_ANALISE");
			result = statement.executeQuery();
			while (result.next()) {
				Exame exame = mapper.row(result);
				// The status is replaced only on the returned object, and the stored row keeps
				// EXAME_EM_ANALISE. The same exam can also come back from
				// examesBaixadosDisponiveis with its stored status if FINALIZADO is true.
				exame.setStatus("EXAME_TRIANGULACAO");
				// busca pacotes relacionados ao exame
				exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
				exames.add(exame);
			}
			return exames;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return exames;
		} finally {
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}
	}

}
