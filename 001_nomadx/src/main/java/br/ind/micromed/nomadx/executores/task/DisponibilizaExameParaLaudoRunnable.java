/*
 * Moves finished exam files out of the NomadX bin folder and records their new status. The folder
 * is scanned for files whose names start with digits and an underscore. Each readable one is
 * copied, without that prefix, to the path ProgramacaoExameUtil gives, and the copy is checked
 * against the source with CRC32 checksums. On a match the source is renamed to drop its prefix,
 * and the status depends on the work mode. The Exame found by a derived .BINC file name then gets
 * that status saved; any exception ends the whole pass and is only logged.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DisponibilizaExameParaLaudoRunnable implements Runnable {

    /**
     * Captures the leading digits and underscore, so "12_EXAME.BIN" becomes "EXAME.BIN" once the
     * prefix is stripped.
     */
    private String regex = "^(\\d+_)";

    private FileFilter aguardandoEnvio = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // Needs at least one character after the prefix, so a file named just "12_" is
            // skipped; uppercasing does not change the digits.
            return pathname.getName().toUpperCase().matches(regex + ".+");
        }
    };

    private NomadX nomadX;

    @Override
    public void run() {
        try {
            if (ThunderaAsync.isShutdown()) {
                return;
            }
            NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
            // Configuration is read again on every run, and apply is called before its bin path is
            // used.
            nomadX = nomadXRepositorio.buscaNomadX();
            nomadX.apply();

            // If the path is not a readable directory, listFiles returns null and the loop throws,
            // which the catch below logs.
            File[] exames = new File(nomadX.getNomadxBin()).listFiles(aguardandoEnvio);
            for (File arquivoExame : exames) {

                //Se o arquivo do exame puder ser lido
                if (arquivoExame.canRead()) {
                    //Calcula o CRC do arquivo original para validar a copia
                    Long checksumOriginal = FileUtils.checksumCRC32(arquivoExame);
                    // Strips the prefix from the original name, so the file keeps its own case.
                    String nomeArquivo = arquivoExame.getName().replaceAll(regex, "");
                    ThunderaLog.info("Arquivo Original: " + arquivoExame + " - CRC: " + checksumOriginal);

                    File destinoBin = ProgramacaoExameUtil.caminhoArquivoBin(nomadX, nomeArquivo);
                    // Removes any earlier copy before copying, so only this run's copy is checked.
                    FileUtils.deleteQuietly(destinoBin);
                    FileUtils.copyFile(arquivoExame, destinoBin);
                    Long checksumDestino = FileUtils.checksumCRC32(destinoBin);
                    ThunderaLog.info("Arquivo Destino: " + destinoBin + " - CRC: " + checksumDestino);

                    // Kept as the result when the checksums differ.
                    StatusExame statusExame = StatusExame.ERRO_ENVIO;

                    boolean validacaoCRC = checksumOriginal.equals(checksumDestino);
                    ThunderaLog.info("DisponibilizaExameParaLaudoRunnable -> Validação CRC do exame: " + nomeArquivo + " - Status: " + (validacaoCRC ? "OK" : "Falhou"));
                    if (validacaoCRC) {
                        ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
                        if (modoTrabalho.isTelemedicina()) {
                            statusExame = StatusExame.ENVIADO_TELEMEDICINA;
                        } else {
                            statusExame = StatusExame.REALIZADO;
                        }
                        // Renaming drops the prefix, so the filter skips the file on later runs;
                        // files whose copy failed keep it and are tried again.
                        File arquivoSemPrefixo = new File(arquivoExame.getParentFile(), nomeArquivo);
                        FileUtils.deleteQuietly(arquivoSemPrefixo);
                        arquivoExame.renameTo(arquivoSemPrefixo);
                    }

                    // ".BINC".toUpperCase() stays ".BINC", so "EXAME.BIN" gives "EXAME.BINC"
                    // before the name is adjusted.
                    String binc = FilenameUtils.getBaseName(nomeArquivo) + ".BINC".toUpperCase();
                    nomeArquivo = ProgramacaoExameUtil.ajustaNomeDoArquivo(binc);
                    ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
                    Exame exame = exameRepositorio.buscaExamePorArquivo(nomeArquivo);
                    // With no matching exam nothing is saved, though the file may already have
                    // been renamed.
                    if (exame != null) {
                        exame.setStatusExame(statusExame);
                        exameRepositorio.salvarOuAtualizar(exame);
                    }
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }
}
