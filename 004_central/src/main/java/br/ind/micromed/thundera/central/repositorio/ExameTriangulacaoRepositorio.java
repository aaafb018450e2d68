/*
 * Stores and queries EXAME_TRIANGULACAO rows in H2, each row linked to an exam through FK_EXAME.
 * Every method opens its own connection from the injected data source, runs one statement, and
 * closes what it opened in a finally block. Writes turn auto-commit off, commit on success and
 * roll back on any exception. Errors are logged and become false, null or a possibly partial list
 * instead of being thrown. Result rows are turned into objects by the injected mapper, and
 * salvarOuAtualizar picks an insert or an update from the id.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ExameTriangulacaoMapper;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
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
public class ExameTriangulacaoRepositorio {
    
    @Autowired
    private JdbcH2DataSource jdbcH2;
    
    @Autowired
    private ExameTriangulacaoMapper exameTriangulacaoMapper;
    
    /**
     * A null id means the row was never stored, so it is inserted; otherwise the row with that id
     * is updated. The helpers catch their own errors, so this catch mainly turns a null argument
     * (NPE at getId) into false.
     */
    public boolean salvarOuAtualizar(ExameTriangulacao exameTriangulacao) {
        try {
            boolean status = false;
            if (exameTriangulacao.getId() == null) {
                status = salvar(exameTriangulacao);
            } else {
                status = atualizar(exameTriangulacao);
            }
            return status;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * The generated key is not requested or read back, so the object's id stays null after this
     * insert unless something else sets it.
     */
    private boolean salvar(ExameTriangulacao exameTriangulacao) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);
            String SQL = "INSERT INTO EXAME_TRIANGULACAO (ENVIADO, BAIXADO, ARQUIVO, OPERACAO, FK_EXAME) VALUES (?,?,?,?,?)";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            statement.setBoolean(1, exameTriangulacao.isEnviado());
            statement.setBoolean(2, exameTriangulacao.isBaixado());
            statement.setString(3, exameTriangulacao.getArquivo());
            statement.setString(4, exameTriangulacao.getOperacao());
            // A null exam throws here; the exception is caught, the transaction is rolled back and
            // false is returned.
            statement.setLong(5, exameTriangulacao.getExame().getId());
            statement.executeUpdate();
            connection.commit();
        } catch (Exception ex) {
            // connection is still null if jdbcH2.connection() threw; the rollback then fails and
            // the empty catch swallows it, so the original exception is what gets logged.
            try { connection.rollback(); } catch (Exception e) {}
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            // Closing runs on success and failure alike, statement before connection.
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }
    
    /**
     * Only the four flag and payload columns change; FK_EXAME is not in the SET list, so a changed
     * exam on the object is not persisted. The affected-row count is ignored, so an id with no
     * matching row still returns true.
     */
    private boolean atualizar(ExameTriangulacao exameTriangulacao) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);
            String SQL = "UPDATE EXAME_TRIANGULACAO SET ENVIADO=?, BAIXADO=?, ARQUIVO=?, OPERACAO=? WHERE ID=?";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            statement.setBoolean(1, exameTriangulacao.isEnviado());
            statement.setBoolean(2, exameTriangulacao.isBaixado());
            statement.setString(3, exameTriangulacao.getArquivo());
            statement.setString(4, exameTriangulacao.getOperacao());
            // Reached only with a non-null id, since salvarOuAtualizar sends null ids to salvar.
            statement.setLong(5, exameTriangulacao.getId());
            statement.executeUpdate();
            connection.commit();
        } catch (Exception ex) {
            try { connection.rollback(); } catch (Exception e) {}
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }
    
    /**
     * Removes every triangulation row of the exam, whether none, one or many; deleting nothing
     * still returns true.
     */
    public boolean delete(Exame exame) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);
            // The id is written into the SQL text with %d instead of being bound; a null exam
            // throws here and is reported as false.
            String SQL = String.format("DELETE FROM EXAME_TRIANGULACAO WHERE FK_EXAME=%d", exame.getId());
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.createStatement();
            statement.executeUpdate(SQL);
            connection.commit();
        } catch (Exception ex) {
            try { connection.rollback(); } catch (Exception e) {}
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }
        return true;
    }
    
    /**
     * Returns null both when no row has this ARQUIVO and when the query fails, and the caller
     * cannot tell the two apart. Because of LIMIT 1 the loop runs at most once, so when several
     * rows share the name an unspecified one is returned.
     */
    public ExameTriangulacao buscaExameTriangulacaoPorArquivo(String arquivo) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        ExameTriangulacao exameTriangulacao = null;
        try {
            connection = jdbcH2.connection();
            // Auto-commit is on for reads because nothing is committed or rolled back.
            connection.setAutoCommit(true);
            String SQL = "SELECT * FROM EXAME_TRIANGULACAO WHERE ARQUIVO=? LIMIT 1";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            statement.setString(1, arquivo);
            result = statement.executeQuery();
            while (result.next()) {
                exameTriangulacao = exameTriangulacaoMapper.row(result);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return exameTriangulacao;
    }
    
    /**
     * Same lookup keyed by exam id: at most one row, with null for no match or for an error. A
     * null exam throws at setLong and also yields null.
     */
    public ExameTriangulacao buscaExameTriangulacaoPorExame(Exame exame) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        ExameTriangulacao exameTriangulacao = null;
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            String SQL = "SELECT * FROM EXAME_TRIANGULACAO WHERE FK_EXAME=? LIMIT 1";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            statement.setLong(1, exame.getId());
            result = statement.executeQuery();
            while (result.next()) {
                exameTriangulacao = exameTriangulacaoMapper.row(result);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return exameTriangulacao;
    }
    
    /**
     * Pending transfers: rows with operation 'U' not yet sent, or 'D' not yet downloaded, whose
     * exam has status EXAME_EM_ANALISE. LIMIT 5 caps each call, so a larger backlog comes back
     * five at a time, and only as earlier rows get their flag set or leave that status. The row
     * order is unspecified. After an error the list holds whatever was mapped before it.
     */
    public List<ExameTriangulacao> examesTriangulacaoEmAndamento() {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        List<ExameTriangulacao> exames = new ArrayList<>();
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            // T2.UUID adds the exam's UUID column to each row handed to the mapper.
            String SQL = "SELECT T1.*, T2.UUID FROM EXAME_TRIANGULACAO T1 JOIN EXAME T2 ON T1.FK_EXAME = T2.ID WHERE ((T1.OPERACAO='U' AND T1.ENVIADO=FALSE) OR (T1.OPERACAO='D' AND T1.BAIXADO=FALSE)) AND T2.STATUS='EXAME_EM_ANALISE' LIMIT 5";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            result = statement.executeQuery();
            while (result.next()) {
                ExameTriangulacao exameTriangulacao = exameTriangulacaoMapper.row(result);
                exames.add(exameTriangulacao);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return exames;
    }
    
    /**
     * No WHERE clause or LIMIT: this returns every triangulation row whose FK_EXAME matches an
     * EXAME row, whatever the status or flags. The inner join drops rows with no such exam. After
     * an error the list is partial.
     */
    public List<ExameTriangulacao> examesTriangulacaAguardandoLaudo() {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        List<ExameTriangulacao> exames = new ArrayList<>();
        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);
            String SQL = "SELECT T1.*, T2.UUID FROM EXAME_TRIANGULACAO T1 JOIN EXAME T2 ON T1.FK_EXAME = T2.ID";
            ThunderaLog.sql(new StringBuilder("SQL -> ").append(SQL).toString());
            statement = connection.prepareStatement(SQL);
            result = statement.executeQuery();
            while (result.next()) {
                ExameTriangulacao exameTriangulacao = exameTriangulacaoMapper.row(result);
                exames.add(exameTriangulacao);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }
        return exames;
    }
}
