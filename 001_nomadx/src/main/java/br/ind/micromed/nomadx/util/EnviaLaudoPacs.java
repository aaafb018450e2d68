/*
 * Sends a finished exam report PDF to the configured DICOM server and records the result.
 * enviarLaudoPacs runs a fixed sequence: load the server and NomadX settings, find the exam and
 * its PDF, rewrite the age in the PDF, echo the server, convert the PDF to a DICOM file and send
 * it. It returns false at the first step that fails. Exam status and worklist flags are saved only
 * after the send succeeds, and the exam's BIN file is deleted at that point.
 */
package br.ind.micromed.nomadx.util;

import br.ind.micromed.nomadx.dll.ComandoDCMTK;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.ServidorDicomRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class EnviaLaudoPacs {

    /**
     * Método responsável por enviar o laudo para o PACS
     *
     *
     * @param worklistDicom
     * @return true para quando realiza o envio para o PACS e false quando não
     * conseguiu realizar o envio para o PACS
     */
    public boolean enviarLaudoPacs(WorklistDicom worklistDicom) {
        try {
            ServidorDicomRepositorio servidorDicomRepositorio = SpringIoC.inject(ServidorDicomRepositorio.class);
            ServidorDicom servidorDicom = servidorDicomRepositorio.buscaServidorDicom();
            if (servidorDicom == null) {
                return false;
            }

            worklistDicom.setSendPacs(false);
            if (worklistDicom.isSendPacs()) {
                return false;
            }

            NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
            NomadX nomadX = nomadXRepositorio.buscaNomadX();
            // apply is called before any folder path is read from nomadX below.
            nomadX.apply();

            ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
            Exame exame = exameRepositorio.buscaExamePorWorklist(worklistDicom.getId());
            if (exame.getArquivo() == null) {
                return false;
            }

            // The report name is the exam file's base name plus ".PDF", so an exam file "A123.BIN"
            // maps to "A123.PDF" in the PDF folder.
            String laudo = FilenameUtils.getBaseName(exame.getArquivo()) + ".PDF";
            File pdf = new File(nomadX.getNomadxPdf(), laudo);
            if (!pdf.exists()) {
                return false;
            }

            try {
                // The exam time has no seconds, so ":00" is appended to fit the pattern. A parse
                // failure is ignored and the worklist keeps its previous exam date.
                worklistDicom.setDateExam(DateUtils.parseDate(exame.getDataExame() + ":00", new String[]{"dd/MM/yyyy HH:mm:ss"}));
            } catch (Exception ex) {
            }

            EditaLaudoPDF editaLaudoPDF = new EditaLaudoPDF();
            // The birth-date parse has no local catch: a date not in dd/MM/yyyy ends the whole
            // send through the outer catch, which returns false.
            editaLaudoPDF.editaIdadeLaudoPdf(pdf, DateUtils.parseDate(exame.getDataNascimento(), new String[]{"dd/MM/yyyy"}));

            // The echo must return 0 before any conversion starts, so no DICOM file is produced
            // for a server that fails it.
            int resultado = ComandoDCMTK.echoServer(servidorDicom, 2);
            if (resultado != 0) {
                return false;
            }

            File storeImg = new File(nomadX.getNomadxJpg());
            File storeDcm = new File(nomadX.getNomadxDcm());

            // The base name joins patient id, modality, start date, start time and worklist id,
            // then drops whitespace and uppercases. For example, "p 7", "ecg", "d", "t" and 5 give
            // "P7ECGDT5". The same name is passed to both conversion and send.
            String basename = String.format("%s%s%s%s%s", worklistDicom.getPatientId(), worklistDicom.getModality(), worklistDicom.getStartDate(), worklistDicom.getStartTime(), worklistDicom.getId());
            basename = StringUtils.deleteWhitespace(basename).toUpperCase();
            // The server setting picks which conversion call runs; only the second one also
            // receives the JPG folder.
            if (servidorDicom.isPdfEncapsulado()) {
                resultado = ComandoDCMTK.mmdDcmPdf2Dcm(pdf, basename, storeDcm, worklistDicom); //converte o PDF para o formato DCM para ser enviado ao servidor de imagem
            } else {
                resultado = ComandoDCMTK.mmdDcmJpg2Dcm(pdf, basename, storeDcm, storeImg, worklistDicom); //converte o PDF para o formato DCM para ser enviado ao servidor de imagem
            }
            
            if (resultado != 0) {
                return false;
            }

            resultado = ComandoDCMTK.mmdDcmSendFile(servidorDicom, storeDcm, basename); //envia o arquivo DCM para o servidor de imagem 
            if (resultado != 0) {
                return false;
            }
       
            ThunderaLog.info("O laudo: " + pdf + " foi enviado para o PACS com sucesso.");
            // Deletes the BIN file that shares the PDF's base name, for example "A123.BIN" for
            // "A123.PDF".
            apagaArquivoBin(nomadX, FilenameUtils.getBaseName(pdf.getName()) + ".BIN".toUpperCase());
            exame.setStatusExame(StatusExame.ENVIADO_PACS);
            exameRepositorio.salvarOuAtualizar(exame);
            worklistDicom.setSendPacs(true);
            worklistDicom.setFinalized(true);
            WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);
            worklistDicomRepositorio.salvarOuAtualizar(worklistDicom);
            return true;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return false;
    }

    private void apagaArquivoBin(NomadX nomadX, String nomeArquivo) {
        try {
            File arquivoExame = new File(nomadX.getNomadxBin(), nomeArquivo);
            ThunderaLog.info("O exame: " + arquivoExame + " foi removido com sucesso.");
            if (arquivoExame.exists()) {
                // A failed delete is retried once, and a second failure is not reported.
                if (!arquivoExame.delete()) {
                    arquivoExame.delete();
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

}
