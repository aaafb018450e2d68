/*
 * Persists and queries exam records in the H2 EXAME table and, when deleting, also the rows in
 * other tables that refer to an exam through FK_EXAME. Every method opens its own connection from
 * jdbcH2 and closes it in a finally block, so calls share no state beyond the database. Writes run
 * as explicit transactions that are committed on success or rolled back on error, and they report
 * the outcome as a boolean. Reads return null, 0L or an empty list when nothing is found or an
 * error has been logged. Full rows are built by mapper, and the lookups by id and by UUID then
 * attach the exam's packets through pacoteRepositorio.
 */
package br.ind.micromed.thundera.central.repositorio;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.mapper.ExameMapper;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExameRepositorio {

    /**
     * Supplies the connection that each method opens and closes itself.
     */
    @Autowired
    private JdbcH2DataSource jdbcH2;

    /**
     * Builds an Exame from the current row of a SELECT * result.
     */
    @Autowired
    private ExameMapper mapper;

    /**
     * Loads the packets that buscaExamePorId and buscaExamePorUuid attach to the exam they return.
     */
    @Autowired
    private PacoteRepositorio pacoteRepositorio;

    /**
     * Inserts a new exam and returns true after commit. ID is not among the inserted columns, so
     * the key generated by the database is read back and stored in exame. On failure the insert is
     * rolled back, logged and false is returned.
     */
    public boolean salvar(Exame exame) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);
            StringBuilder SQL = new StringBuilder();
            SQL.append("INSERT INTO EXAME (UUID, ARQUIVO, PACIENTE, MEDICO, DATA_EXAME, PROCESSADO, EMERGENCIA, FINALIZADO, TIPO_EXAME, STATUS, ");
            SQL.append("CLINICA_LOCAL, TAMANHO_EXAME, TAMANHO_PACOTE, OFFSET, CHECKSUM, LOCALIDADE, USUARIO, EXTENSAO, EQUIPAMENTO, REMOTO, DIARIO_XML) ");
            SQL.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)");
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL.toString(), Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, exame.getUuid());
            statement.setString(2, exame.getArquivo());
            statement.setString(3, exame.getPaciente());
            statement.setString(4, exame.getMedico());
            // DATA_EXAME is stored as the caller's string unchanged, and buscaExameReenvio later
            // matches it by exact string equality.
            statement.setString(5, exame.getDataExame());
            // PROCESSADO is bound as a Timestamp so the time of day is kept, and the date-range
            // filter in examesRecebidosPorData compares against this column. A null
            // getProcessado() throws here and makes salvar return false.
            statement.setTimestamp(6, new Timestamp(exame.getProcessado().getTime()));
            statement.setBoolean(7, exame.isEmergencia());
            statement.setBoolean(8, exame.isFinalizado());
            statement.setString(9, exame.getTipoExame());
            statement.setString(10, exame.getStatus());
            statement.setBoolean(11, exame.isClinicaLocal());
            statement.setLong(12, exame.getTamanhoExame());
            statement.setLong(13, exame.getTamanhoPacote());
            statement.setLong(14, exame.getOffset());
            statement.setString(15, exame.getChecksum());
            statement.setString(16, exame.getLocalidade());
            statement.setString(17, exame.getUsuario());
            statement.setString(18, exame.getExtensao());
            statement.setString(19, exame.getEquipamento());
            statement.setString(20, exame.getRemoto());
            // The diary text is stored in DIARIO_XML, which buscaDiarioPorId can read back on its
            // own.
            statement.setString(21, exame.getDiario());
            statement.executeUpdate();
            result = statement.getGeneratedKeys();
            // If no generated key comes back, exame keeps its previous id while the method still
            // returns true.
            if(result != null && result.next()){
                exame.setId(result.getLong(1));
            }
            connection.commit();
        } catch (Exception ex){
            try{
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
     * Sets STATUS for one exam. The affected row count is not checked, so an id that matches no
     * row still returns true, and false means only that an exception occurred and the change was
     * rolled back.
     */
    public boolean updateStatus(Long id, String status) {

        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            String SQL = "UPDATE EXAME SET STATUS=? WHERE ID=?";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, status);
            statement.setLong(2, id);
            statement.executeUpdate();

            connection.commit();
        } catch (Exception ex){
            try{
                connection.rollback();
            } catch (Exception e){}

            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }

        return true;
    }

    /**
     * Writes the given flag to FINALIZADO, so the same method sets or clears it. Like
     * updateStatus, it returns true even when no row has that id.
     */
    public boolean finalizar(Long id, boolean finalizar) {

        Connection connection = null;
        PreparedStatement statement = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            String SQL = "UPDATE EXAME SET FINALIZADO=? WHERE ID=?";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setBoolean(1, finalizar);
            statement.setLong(2, id);
            statement.executeUpdate();

            connection.commit();
        } catch (Exception ex){
            try{
                connection.rollback();
            } catch (Exception e){}

            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }

        return true;
    }

    /**
     * Removes an exam together with the rows tied to it in PACOTE, LAUDO, EXAME_TRIANGULACAO and
     * LAUDO_A_REPETIR. The five DELETEs are batched on one statement and committed together, so a
     * failure in any of them rolls back all five and returns false.
     */
    public boolean delete(Long id) {

        Connection connection = null;
        Statement statement = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(false);

            statement = connection.createStatement();
            String SQL = String.format("DELETE FROM EXAME WHERE ID=%d", id);
            ThunderaLog.sql("SQL -> " + SQL);
            statement.addBatch(SQL);

            SQL = String.format("DELETE FROM PACOTE WHERE FK_EXAME=%d", id);
            ThunderaLog.sql("SQL -> " + SQL);
            statement.addBatch(SQL);

            SQL = String.format("DELETE FROM LAUDO WHERE FK_EXAME=%d", id);
            ThunderaLog.sql("SQL -> " + SQL);
            statement.addBatch(SQL);

            SQL = String.format("DELETE FROM EXAME_TRIANGULACAO WHERE FK_EXAME=%d", id);
            ThunderaLog.sql("SQL -> " + SQL);
            statement.addBatch(SQL);

            SQL = String.format("DELETE FROM LAUDO_A_REPETIR WHERE FK_EXAME=%d", id);
            ThunderaLog.sql("SQL -> " + SQL);
            statement.addBatch(SQL);

            // The batch runs the commands in the order they were added, and none of the deletions
            // is committed until the commit below.
            statement.executeBatch();

            connection.commit();
        } catch (Exception ex){
            try{
                connection.rollback();
            } catch (Exception e){}

            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(connection);
        }

        return true;
    }

    /**
     * Returns the exam with this id, with its packets loaded, or null when no row matches or an
     * error is logged.
     */
    public Exame buscaExamePorId(Long id) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        Exame exame = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM EXAME WHERE ID=? LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setLong(1, id);
            result = statement.executeQuery();
            // ID is the lookup key and LIMIT 1 caps the result, so this loop body runs once or not
            // at all.
            while (result.next()){
                exame = mapper.row(result);
                // The mapped exam object is passed to buscaPacotePorExame, so the row must be
                // mapped before its packets can be fetched.
                exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return exame;
    }

    /**
     * Several rows may share a UUID. Ordering by ID descending with LIMIT 1 returns the one with
     * the highest ID, with its packets attached. For example, if a UUID exists with IDs 4 and 9,
     * the exam with ID 9 is returned.
     */
    public Exame buscaExamePorUuid(String uuid) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        Exame exame = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM EXAME WHERE UUID=? ORDER BY ID DESC LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, uuid);
            result = statement.executeQuery();
            while (result.next()){
                exame = mapper.row(result);
                exame.setPacotes(pacoteRepositorio.buscaPacotePorExame(exame));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return exame;
    }

    /**
     * Returns only the ID of the highest-ID exam that matches both UUID and file name. When
     * nothing matches or the query fails it returns 0L, so callers test for 0 rather than null.
     */
    public Long buscaExamePorUuidEArquivo(String uuid, String arquivo) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT ID FROM EXAME WHERE (UUID=? AND ARQUIVO=?) ORDER BY ID DESC LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, uuid);
            statement.setString(2, arquivo);

            result = statement.executeQuery();
            // A temporary Exame only carries the ID out of the loop; with LIMIT 1 the loop runs at
            // most once.
            Exame exame = null;
            while (result.next()){
                exame = new Exame();
                exame.setId(result.getLong(1));
            }
            if(exame != null)
                return exame.getId();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return 0L;
    }

    /**
     * Finds an exam by exact patient, doctor and exam-date strings. Unlike the lookups by id and
     * UUID, it does not load packets. Without ORDER BY, the database decides which of several
     * matching rows is returned.
     */
    public Exame buscaExameReenvio(String paciente, String medico, String dataExame) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        Exame exame = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM EXAME WHERE PACIENTE=? AND MEDICO=? AND DATA_EXAME=? LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, paciente);
            statement.setString(2, medico);
            statement.setString(3, dataExame);
            result = statement.executeQuery();
            while (result.next()){
                exame = mapper.row(result);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return exame;
    }

    /**
     * Reads only DIARIO_XML instead of the full row. A null result means there is no such exam,
     * the column is null, or an error was logged.
     */
    public String buscaDiarioPorId(Long id) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        String diario = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT DIARIO_XML FROM EXAME WHERE ID=? LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setLong(1, id);
            result = statement.executeQuery();
            while (result.next()){
                diario = result.getString(1);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return diario;
    }

    /**
     * Looks for an exam with exactly this file name whose status is EXAME_EM_ANALISE or
     * DISPONIVEL_INTERPRETACAO, or LAUDO_ENVIADO but only for a local-clinic exam. For example, a
     * row with STATUS LAUDO_ENVIADO matches only when CLINICA_LOCAL is true. Only ID and UUID are
     * filled in the returned Exame, and null means no match.
     */
    public Exame exameEmAnaliseExistePorArquivo(String arquivo) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        Exame exame = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT ID, UUID FROM EXAME WHERE (STATUS=? OR STATUS=? OR (CLINICA_LOCAL=true AND STATUS=?)) AND (ARQUIVO=?) LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, "EXAME_EM_ANALISE");
            statement.setString(2, "DISPONIVEL_INTERPRETACAO");
            statement.setString(3, "LAUDO_ENVIADO");
            statement.setString(4, arquivo);
            result = statement.executeQuery();
            while (result.next()){
                exame = new Exame();
                exame.setId(result.getLong(1));
                exame.setUuid(result.getString(2));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return exame;
    }

    /**
     * Uses the same status rules as exameEmAnaliseExistePorArquivo but compares the file name
     * after normalization. It also returns ARQUIVO, so the caller sees the name as it is stored.
     */
    public Exame exameEmAnaliseExistePorArquivoTratado(String arquivo) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        Exame exame = null;

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            // Compara o nome do arquivo sem espaços, '_' e '-', ignorando maiúsculas/minúsculas
            String SQL = "SELECT ID, UUID, ARQUIVO FROM EXAME WHERE " +
                "(STATUS=? OR STATUS=? OR (CLINICA_LOCAL=true AND STATUS=?)) AND REGEXP_REPLACE(UPPER(ARQUIVO), '[\\s_-]+', '') = UPPER(?) LIMIT 1";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, "EXAME_EM_ANALISE");
            statement.setString(2, "DISPONIVEL_INTERPRETACAO");
            statement.setString(3, "LAUDO_ENVIADO");
            // Only the stored column is stripped of whitespace, '_' and '-'; this parameter is
            // just uppercased, so the caller must strip it first. For example, stored
            // 'Exam_File-01' becomes 'EXAMFILE01', which matches 'examfile01' but not
            // 'exam_file-01'.
            statement.setString(4, arquivo);
            result = statement.executeQuery();
            while (result.next()){
                exame = new Exame();
                exame.setId(result.getLong(1));
                exame.setUuid(result.getString(2));
                exame.setArquivo(result.getString(3));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return exame;
    }

    /**
     * Returns up to 50 exams with the given EXTENSAO, sorted by patient name; any further matching
     * exams are left out. An error yields whatever rows were read before it.
     */
    public List<Exame> examesRecebidos(String extensao) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        List<Exame> exames = new ArrayList<>();

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String SQL = "SELECT * FROM EXAME WHERE EXTENSAO=? ORDER BY PACIENTE ASC LIMIT 50";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, extensao);
            result = statement.executeQuery();
            while (result.next()){
                Exame exame = mapper.row(result);
                exames.add(exame);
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
     * Returns the exams of one extension whose PROCESSADO lies between dataInicial and dataFinal,
     * with both bounds inclusive, sorted by patient and with no row limit.
     */
    public List<Exame> examesRecebidosPorData(String extensao, Date dataInicial, Date dataFinal, String localidade) {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        List<Exame> exames = new ArrayList<>();

        try {
            connection = jdbcH2.connection();
            connection.setAutoCommit(true);

            String whereLocalidade = localidade.equalsIgnoreCase("Todos") ? "" : "AND LOCALIDADE=?";

            String SQL = "SELECT * FROM EXAME WHERE EXTENSAO=? AND (PROCESSADO >= ? AND PROCESSADO <= ?) " +
                whereLocalidade + " ORDER BY PACIENTE ASC";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            statement.setString(1, extensao);
            // Both bounds are bound as Timestamps, so their time of day takes part in the
            // comparison. For example, a dataFinal at midnight excludes exams processed later that
            // same day.
            statement.setTimestamp(2, new Timestamp(dataInicial.getTime()));
            statement.setTimestamp(3, new Timestamp(dataFinal.getTime()));

            // Index 4 is bound only when the filter text was added, which keeps the number of
            // bound values equal to the placeholders in SQL.
            if(!whereLocalidade.isEmpty()){
                statement.setString(4, localidade);
            }

            result = statement.executeQuery();
            while (result.next()){
                Exame exame = mapper.row(result);
                exames.add(exame);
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
     * Lists each distinct LOCALIDADE once, in ascending order. Exams without a locality form one
     * group, which is returned as a null entry.
     */
    public List<String> buscaLocalidadeDosExames() {

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        List<String> localidades = new ArrayList<>();

        try {
            connection = jdbcH2.connection();

            String SQL = "SELECT LOCALIDADE FROM EXAME GROUP BY LOCALIDADE ORDER BY LOCALIDADE ASC";
            ThunderaLog.sql("SQL -> " + SQL);
            statement = connection.prepareStatement(SQL);
            result = statement.executeQuery();
            while (result.next()){
                localidades.add(result.getString(1));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            JdbcUtils.closeSilently(statement);
            JdbcUtils.closeSilently(result);
            JdbcUtils.closeSilently(connection);
        }

        return localidades;
    }
}
