/*
 * Polls a removable card for a Holter recording and, when one is found, turns it into a saved
 * Exame. run resolves the card drive from the stored NomadX settings, then shows a conflict
 * warning, opens exam programming, warns that recording never started, or calls processamento.
 * processamento reads the DATA.BIN header through the native Holterdll, checks signal length and a
 * 24-hour repeat block, fills the diary, makes a CRC-checked backup and saves the exam. All
 * methods share the fields drive, data, paciente, nomadX and alertaExameNaoIniciado, which persist
 * between runs of the same instance. The marker file temp tells later runs to skip a card that was
 * refused or left without an exam.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.diario.DiarioExameGUI;
import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.exame.BittiumService;
import br.ind.micromed.nomadx.exame.PacienteExameGUI;
import br.ind.micromed.nomadx.exame.ProgramarExameGUI;
import br.ind.micromed.nomadx.licenca.StatusLicenca;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.util.NSGravadorUtil;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.holter.Holterdll;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.TDataEnBinTarjetaUnsigned;
import br.ind.micromed.thundera.holter.enums.MensagemErroDll;
import br.ind.micromed.thundera.holter.jni.LibraryHolter;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.io.DetectaUSB;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.jasper.Diario;
import br.ind.micromed.thundera.util.jasper.DiarioJasper;
import br.ind.micromed.thundera.util.jasper.RelatorioDiarioUtil;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.xml.DiarioXml;

import com.jgoodies.common.base.Strings;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Takes no constructor arguments; every repository and helper is fetched from SpringIoC inside the
 * methods, so each run works with the current stored state.
 */
public class SdCardRunnable implements Runnable {

    /**
     * Marker file in the local database folder, not on the card. Its existence suppresses the
     * blank-card dialog and, in DICOM mode, processing. run deletes it when no usable card is
     * present, and carregaPathArquivos deletes it whenever paths are loaded, so it normally lasts
     * only while the same card stays in.
     */
    private final File temp = new File("./database/sdcard");
    /**
     * Root of the card; null until the first verificaUnidadeDeDisco call, and replaced when the
     * configured unit changes or DATA.BIN is found on another root.
     */
    private File drive;
    /**
     * PACIENTE.BIN and DATA.BIN on drive; carregaPathArquivos sets both together, and both are
     * cleared together when a changed configured unit does not exist.
     */
    private File paciente;
    private File data;
    /**
     * Set by a run that found no usable card; the next run that sees PACIENTE.BIN shows the
     * not-started warning once and clears it.
     */
    private boolean alertaExameNaoIniciado = false;
    /**
     * Settings reloaded at the start of each run; they supply the work mode, USB unit and output
     * folders.
     */
    private NomadX nomadX;

    @Override
    public void run() {
        try {
            // Stops at once when the async executor is shutting down, before any repository or
            // dialog is touched.
            if (ThunderaAsync.isShutdown()) {
                return;
            }
            NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
            nomadX = nomadXRepositorio.buscaNomadX();
            nomadX.apply();
            verificaUnidadeDeDisco();
            // A missing, unreadable or read-only drive, or no loaded paths, counts as no card. The
            // flag arms the not-started warning for the next card, and removing the marker lets
            // that card be handled fresh.
            if (!drive.exists() || !drive.canRead() || !drive.canWrite() || paciente == null) {
                alertaExameNaoIniciado = true;
                if (temp.exists()) {
                    temp.delete();
                }
                return;
            }
            try {
                boolean isPaciente = paciente.exists();
                boolean isData = data.exists();
                boolean isTemp = temp.exists();
                String unidadeBittium = BittiumService.isBittium();

                /* Verifica se há um Micro Holter conectado junto com o cartão */
                if (Strings.isNotEmpty(unidadeBittium) && !isTemp) {
                    // The marker is created before the dialog, so later runs see isTemp true and
                    // do not repeat this warning while both devices stay connected.
                    temp.createNewFile();
                    StringBuilder builder = new StringBuilder();
                    builder.append("<html>");
                    builder.append("<b>Não foi possível ler dados de exame!</b><br>");
                    builder.append("Há um Micro Holter e um SDCARD conectado ao computador. Para executar a leitura, <br><b> desconecte todos e reconecte apenas um deles.</b>");
                    builder.append("</html>");
                    JOptionPane.showMessageDialog(null, builder, "Micromed", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // A card with neither file nor marker is blank. In LOCAL or TELEMEDICINA mode the
                // programming window opens, and this thread waits in the loop until it closes. If
                // PACIENTE.BIN still does not exist afterwards, the marker stops the window from
                // reopening on the next run; other modes just return.
                if (!isPaciente && !isData && !isTemp) {
                    ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
                    if (modoTrabalho == ModoTrabalho.LOCAL || modoTrabalho == ModoTrabalho.TELEMEDICINA) {
                        ProgramarExameGUI gui = new ProgramarExameGUI();
                        gui.start();
                        while (gui.isShowing()) {
                        }
                        isPaciente = paciente.exists();
                        if (!isPaciente) {
                            temp.createNewFile();
                        }
                    }
                    return;
                }
                // Runs before the DATA.BIN check, so it fires on the first run that finds
                // PACIENTE.BIN after a run that saw no usable card, whether or not DATA.BIN
                // exists; clearing the flag lets the following run continue.
                if (isPaciente && alertaExameNaoIniciado) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("<html>");
                    builder.append("<strong style=\"color: red;\">Atenção!</strong><br>");
                    builder.append("Este cartão possui dados do paciente mas <strong>não possui exame</strong>.<br>");
                    builder.append("Provavelmente o botão no meio do gravador NÃO foi pressionado para iniciar a gravação.");
                    builder.append("</html>");
                    JOptionPane.showMessageDialog(null,
                            builder.toString(),
                            "Micromed", JOptionPane.WARNING_MESSAGE);
                    alertaExameNaoIniciado = false;
                    return;
                }
                // PACIENTE.BIN alone, or only the marker, leaves nothing to download.
                if (!isData) {
                    return;
                }
                // A card that fails the read/write probe gets an error about its lock switch
                // instead of being processed.
                if (DetectaUSB.testaPermissaoLeituraEscritaCartao(drive)) {
                    processamento();
                } else {
                    JOptionPane.showMessageDialog(null,
                            "Erro ao ler o arquivo!\n* Verifique a trava de LOCK do cartão.",
                            "Micromed",
                            JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                ThunderaLog.error(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            // With the inner handler, this keeps every failure inside run; this one covers
            // repository loading and unit resolution.
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * Keeps drive, data and paciente in step with the configured USB unit, and looks for DATA.BIN
     * on every root DetectaUSB lists when it is not already found. The first call waits 600 ms
     * before reading the unit; later calls rebuild paths only when the configured path differs
     * from drive's absolute path.
     */
    private void verificaUnidadeDeDisco() {
        try {
            if (drive == null) {
                Thread.sleep(600);
                drive = new File(nomadX.getUnidadeUsb());
                if (drive.exists()) {
                    carregaPathArquivos();
                }
            } else {
                if (!drive.getAbsolutePath().equals(nomadX.getUnidadeUsb())) {
                    drive = new File(nomadX.getUnidadeUsb());
                    if (drive.exists()) {
                        carregaPathArquivos();
                    } else {
                        // A changed unit that does not exist clears both paths, so run treats the
                        // card as absent unless the scan below finds one.
                        data = null;
                        paciente = null;
                    }
                }
            }

            // An empty unit, or the literal "--", skips the root scan entirely.
            if (nomadX.getUnidadeUsb().isEmpty() || nomadX.getUnidadeUsb().equals("--")) {
                return;
            }
            // Scans only when DATA.BIN is not known to exist. The first root holding DATA.BIN
            // wins: it is saved as the unit for this NomadX id, becomes drive and has its paths
            // loaded; the break ignores later roots.
            if (data == null || !data.exists()) {
                List<File> roots = DetectaUSB.drivers();
                for (File unidade : roots) {
                    File dataBin = new File(unidade, "DATA.BIN");
                    if (dataBin.exists()) {
                        NomadXRepositorio repositorio = SpringIoC.inject(NomadXRepositorio.class);
                        repositorio.atualizarUnidadeUSB(nomadX.getId(), unidade.getAbsolutePath());
                        drive = unidade;
                        carregaPathArquivos();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * Derives both card paths from drive and removes the marker, so a newly loaded card is never
     * skipped because of a marker left by the previous one.
     */
    private void carregaPathArquivos() {
        data = new File(drive, "DATA.BIN");
        paciente = new File(drive, "PACIENTE.BIN");
        if (temp.exists()) {
            temp.delete();
        }
    }

    /**
     * Downloads DATA.BIN after run has confirmed it exists and the card is writable. Order: DICOM
     * license gate, header read, signal length, 24-hour repeat check, diary, CRC-checked backup,
     * save. Any step can end the download; DATA.BIN is deleted only after a successful save or by
     * the 24-hour branch.
     */
    private void processamento() {
        try {
            ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
            // In DICOM mode a marker from an earlier refusal, or a failed license, stops here
            // before the native library is loaded.
            if (modoTrabalho.isDicom()) {
                if (temp.exists()
                        || !autorizacaoGravador()) {
                    return;
                }
            }
            final Holterdll DLL = new LibraryHolter().library();
            TDataEnBinTarjeta binTarjeta = new TDataEnBinTarjeta();
            // Fills binTarjeta with the card header; the file name and every exam field below come
            // from it.
            if (!temDadosPaciente(DLL, binTarjeta)) {
                return;
            }
            int segundos = segundosDeSinal(DLL);
            // Zero seconds or a failed read (-1) means no usable signal; the marker this creates
            // is checked again only by the DICOM gate above.
            if (segundos <= 0) {
                temp.createNewFile();
                return;
            }
            // One name serves the 24-hour lookup, the Exame and the output path.
            String arquivo = ProgramacaoExameUtil.montaNomeArquivo(binTarjeta);
            Exame exame = getExame(binTarjeta);
            exame.setArquivo(arquivo);
            ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
            // A name already seen within 24 hours goes to exameRepetidoEm24Horas, which converts
            // and removes DATA.BIN without saving a new Exame.
            boolean exameBloqueadoTempo = exameRepositorio.bloqueiaExamePor24Horas(arquivo);
            if (exameBloqueadoTempo) {
                exameRepetidoEm24Horas(DLL, exame);
                return;
            }
            // Only LOCAL mode reports the signal length; for example 86400 seconds shows "24
            // hora(s)".
            if (modoTrabalho.isLocal()) {
                JOptionPane.showMessageDialog(null,
                        "<html>O exame possui <strong>" + conversaoUnidadeTempo(segundos) + "</strong> de sinal.</html>",
                        "Micromed", JOptionPane.INFORMATION_MESSAGE);
            }
            // The recorder serial is read from DATA.BIN itself; a recorder missing from the
            // repository is shown as "3A-" plus the raw serial.
            int numeroSerie = NSGravadorUtil.ns(data);
            GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);
            Gravador gravador = gravadorRepositorio.buscaGravadorPorNSerie(numeroSerie);
            String ns = gravador != null ? gravador.getNumeroSerie() : "3A-" + numeroSerie;
            // A null output path skips everything below, leaving DATA.BIN on the card with no
            // message.
            File output = ProgramacaoExameUtil.caminhoArquivoBin(nomadX, arquivo);
            if (output != null) {
                // The diary comes before the backup and save, so the Exame carries the diary XML
                // when it is stored.
                preencheDiarioExame(exame, binTarjeta, output);
                int status = diponibilizaExame(output);
                if (status == 0) {
                    exame.setTamanhoExame(data.length());
                    exame.setNsEquipamento(ns);
                    // A programmed exam with the same patient, sex and birth date is replaced: its
                    // worklist entry is carried over and its row removed before the new Exame is
                    // saved.
                    Exame exameProgramado = exameRepositorio.buscaExameProgamado(exame.getPaciente(),
                            exame.getSexo(), exame.getDataNascimento());
                    if (exameProgramado != null) {
                        exame.setWorklistDicom(exameProgramado.getWorklistDicom());
                        exameRepositorio.remover(exameProgramado.getId());
                    }
                    // DATA.BIN is deleted only after the save succeeds, so after a failed save the
                    // next run finds it and reads it again.
                    if (exameRepositorio.salvarOuAtualizar(exame)) {
                        FileUtils.deleteQuietly(data);
                        String mensagem = "<html>"
                                + "O exame do paciente "
                                + "<strong>" + WordUtils.capitalizeFully(exame.getPaciente())
                                + "</strong> foi descarregado com sucesso.</html>";
                        JOptionPane.showMessageDialog(null, mensagem, "Micromed", JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    // Status 10 from the CRC step goes through MensagemErroDll like the native
                    // statuses.
                    JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), "Micromed", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /* Licença validação */
    private boolean autorizacaoGravador() {
        // Returns true outside DICOM mode and whenever an exception is thrown, so only a completed
        // check can block. In DICOM mode the recorder is looked up by the serial read from
        // DATA.BIN, and an unknown recorder counts as SEM_LICENCA.
        try {
            ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
            if (modoTrabalho.isDicom()) {
                int numeroSerie = NSGravadorUtil.ns(data);
                GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);
                Gravador gravador = gravadorRepositorio.buscaGravadorPorNSerie(numeroSerie);
                StatusLicenca statusLicenca = gravador != null ? gravador.validaLicenca() : StatusLicenca.SEM_LICENCA;
                // An unreadable serial (-1) or a disabled status shows the warning and creates the
                // marker. VENCENDO and VENCIDA get enable set to true, so they warn but return
                // true; gravador is non-null there because a null recorder gives SEM_LICENCA.
                // Their message is formatted with days left and the due or blocking date as
                // dd/MM/yyyy. Any other disabled status returns false.
                if (numeroSerie == -1 || !statusLicenca.getEnable()) {
                    String ns = gravador != null ? gravador.getNumeroSerie() : "3x-" + numeroSerie;
                    String message = statusLicenca.getMessage();
                    if (statusLicenca == StatusLicenca.VENCENDO) {
                        statusLicenca.setEnable(true);
                        message = String.format(message, gravador.diasParaVencer(),
                                DateFormatUtils.format(gravador.getVencimento(), "dd/MM/yyyy"));
                    }
                    if (statusLicenca == StatusLicenca.VENCIDA) {
                        statusLicenca.setEnable(true);
                        message = String.format(message, gravador.diasParaBloquear(),
                                DateFormatUtils.format(gravador.getBloqueio(), "dd/MM/yyyy"));
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append("<html>");
                    builder.append(" <div style=\"font-weight: normal;\">");
                    builder.append("  <strong style=\"color: red;\">Atenção!</strong><br>");
                    builder.append("  Este exame foi feito em um gravador(" + ns + ") autorizado a trabalhar com <strong>DICOM</strong>.<br>");
                    builder.append("  Status da Licença: <strong>").append(message).append("</strong><br/><br/>");
                    builder.append("  <strong>Entre em contato com a Micromed para renovar sua licença.</strong>");
                    builder.append(" </div>");
                    builder.append("</html>");
                    temp.createNewFile();
                    JOptionPane.showMessageDialog(null, builder.toString(), "Micromed", JOptionPane.WARNING_MESSAGE);
                }
                return statusLicenca.getEnable();
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return true;
    }

    /**
     * Reads the card header into binTarjeta and returns true only on status 0; status 6 returns
     * false with no message. Status 7, whose message says no patient is linked, offers worklist or
     * manual entry in DICOM mode. Manual entry, and every non-DICOM mode, opens PacienteExameGUI
     * on DATA.BIN and blocks until it closes, then still returns false, so the header is read
     * again on a later run. Any other status shows its DLL error.
     */
    private boolean temDadosPaciente(Holterdll DLL, TDataEnBinTarjeta binTarjeta) {
        try {
            int status = DLL.BinDataFromFile(data.getPath(), binTarjeta);
            if (status == 0) {
                return true;
            } else if (status == 6) {
                return false;
            } else if (status == 7) {
                ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
                if (modoTrabalho.isDicom()) {
                    Object[] choices = {"Worklist", "Manualmente"};
                    Object defaultChoice = choices[0];
                    int associar = JOptionPane.showOptionDialog(null,
                            "O exame não possui nenhum dado do paciente.\nvinculado. Você poderá vincular buscando na worklist\nou preenchendo manualmente.\n\nComo deseja prosseguir?",
                            "NomadNet",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            choices,
                            defaultChoice);
                    // showOptionDialog returns the chosen index, so YES_OPTION (0) is the first
                    // choice, Worklist; closing the dialog returns -1 and falls through to manual
                    // entry.
                    if (associar == JOptionPane.YES_OPTION) {
                        // Same path as temp, so this is the marker the other methods check.
                        new File("./database/sdcard").createNewFile();
                        BittiumService.setAssociationMode(BittiumService.device.NOMAD.typeDevice);
                        return false;
                    }
                }
                BittiumService.setAssociationMode(BittiumService.device.NONE.typeDevice);
                PacienteExameGUI gui = new PacienteExameGUI(data);
                gui.start();
                while (gui.isShowing()) {
                }
            } else {
                JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), "Micromed", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Gets the signal length of DATA.BIN in seconds through an out parameter; a nonzero status or
     * an exception gives -1.
     */
    private int segundosDeSinal(Holterdll DLL) {
        try {
            IntByReference segundos = new IntByReference();
            int status = DLL.SecondsOfDataFromFile(data.getPath(), segundos);
            if (status != 0) {
                return -1;
            }
            return segundos.getValue();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Warns that the exam was already sent, then converts DATA.BIN into the temp folder under the
     * exam file name; the card file is deleted only if that conversion returns 0.
     */
    private void exameRepetidoEm24Horas(Holterdll DLL, Exame exame) {
        try {
            JOptionPane.showMessageDialog(null,
                    "Este exame do paciente: " + exame.getPaciente() + " já foi enviado ou está na fila para envio.\n Aguarde 24 horas para um novo envio.",
                    "Micromed",
                    JOptionPane.WARNING_MESSAGE);

            File output = new File(nomadX.getNomadxTemp(), exame.getArquivo());
            // mkdirs then delete leaves the parent folders in place and removes the leaf, so the
            // conversion can write a fresh file at that path.
            output.mkdirs();
            if (output.exists()) {
                output.delete();
            }
            int status = DLL.BinToBinC(data.getPath(), output.getPath(), new IntByReference(0));
            if (status == 0) {
                data.delete();
            } else {
                JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), "Micromed", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * LOCAL mode only. Blocks until the diary window closes, stores its content on the Exame as
     * UTF-8 XML, parses that XML back to build the report, and exports a PDF named after output.
     * For output /a/b/ABC.BINC the PDF goes to /a/DIARIO/ABC.PDF. Failures are logged and the
     * download goes on without a diary.
     */
    private void preencheDiarioExame(Exame exame, TDataEnBinTarjeta binTarjeta, File output) {
        try {
            ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
            if (!modoTrabalho.isLocal()) {
                return;
            }
            DiarioExameGUI diarioExame = new DiarioExameGUI(exame);
            diarioExame.start();

            while (diarioExame.isShowing()) {
            }
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DiarioXml diarioXml = SpringIoC.inject(DiarioXml.class);
            diarioXml.gerador(diarioExame.getDiario(), byteArrayOutput);
            String diario = new String(byteArrayOutput.toByteArray(), "UTF-8");
            exame.setDiario(diario);
            IOUtils.closeQuietly(byteArrayOutput);

            // Parsing the stored string again builds the report from exactly the XML saved on the
            // Exame.
            Diario diarioLido = diarioXml.ler(diario.getBytes("UTF-8"));
            DiarioJasper diarioJasper = new DiarioJasper(
                    exame.getPaciente(), exame.getDataExame(),
                    diarioLido.getObservacao());

            RelatorioDiarioUtil diarioUtil = SpringIoC.inject(RelatorioDiarioUtil.class);
            diarioUtil.geraRelatorio(diarioJasper, diarioLido.getEventos());

            String pdf = FilenameUtils.getBaseName(output.getName()) + ".PDF";
            // Creates the exam file's own folder before its sibling DIARIO folder is made.
            if (!output.getParentFile().exists()) {
                output.getParentFile().mkdirs();
            }
            output = new File(output.getParentFile().getParentFile(), "DIARIO");
            output.mkdirs();
            diarioUtil.exportPDF(new File(output, pdf));
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /*
     * CRC para manter a integridade do arquivo.
     */
    private int diponibilizaExame(File output) {
        // Copies DATA.BIN into the NomadX BIN folder under the output name with .BINC turned into
        // .BIN, then compares CRC32 checksums of source and copy. A match renames the copy with
        // the checksum as prefix, so checksum 12345 and ABC.BIN give 12345_ABC.BIN; a mismatch
        // deletes the copy. Returns 0 on a match, and 10 on a mismatch or any exception; the card
        // file is only read here.
        boolean validacaoCRC;
        try {
            Long checksumOriginal = FileUtils.checksumCRC32(data);
            ThunderaLog.info("Arquivo Original: " + data + " - CRC: " + checksumOriginal);
            String arquivoExameBin = output.getName().replaceAll(".BINC", ".BIN");
            File arquivoBackupBin = new File(nomadX.getNomadxBin(), arquivoExameBin);
            // A backup left under the same name is removed first, so the comparison always uses a
            // fresh copy.
            FileUtils.deleteQuietly(arquivoBackupBin);
            FileUtils.copyFile(data, arquivoBackupBin);
            Long checksumBackup = FileUtils.checksumCRC32(arquivoBackupBin);
            ThunderaLog.info("Arquivo Backup: " + arquivoBackupBin + " - CRC: " + checksumBackup);
            validacaoCRC = checksumOriginal.equals(checksumBackup);
            ThunderaLog.info("Validação CRC do exame: " + arquivoExameBin + " - Status: " + (validacaoCRC ? "OK" : "Falhou"));
            if (!validacaoCRC) {
                FileUtils.deleteQuietly(arquivoBackupBin);
            } else {
                arquivoBackupBin.renameTo(new File(nomadX.getNomadxBin(), checksumOriginal + "_" + arquivoExameBin));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return 10;
        }
        return (validacaoCRC ? 0 : 10); // Retorno: 0 = o arquivo do cartão teve o CRC conferido com o do backup.
    }

    /**
     * Builds a new, unsaved Exame from the header through its unsigned view. Arquivo, tamanhoExame
     * and nsEquipamento are placeholders that processamento fills later; status is
     * ENVIADO_TELEMEDICINA in telemedicine mode and REALIZADO otherwise. Returns null if any field
     * read throws.
     */
    private Exame getExame(TDataEnBinTarjeta binTarjeta) {
        try {
            TDataEnBinTarjetaUnsigned unsigned = new TDataEnBinTarjetaUnsigned(binTarjeta);
            Exame exame = new Exame();
            exame.setId(-1L);
            exame.setFinalizado(false);
            exame.setTemLaudo(false);
            exame.setViuLaudo(false);
            ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
            if (modoTrabalho.isTelemedicina()) {
                exame.setStatusExame(StatusExame.ENVIADO_TELEMEDICINA);
            } else {
                exame.setStatusExame(StatusExame.REALIZADO);
            }
            exame.setUuid(UUID.randomUUID().toString());
            exame.setArquivo("");
            exame.setPaciente(String.format("%s %s",
                    unsigned.getREDNombre_Paciente(),
                    unsigned.getREDApellido_Paciente()));
            // Sex code 1 maps to Masculino; every other value, including 0, maps to Feminino.
            exame.setSexo(unsigned.getREDSexo() == 1 ? "Masculino" : "Feminino");
            int day = unsigned.getREDDia_Nacimiento();
            int month = unsigned.getREDMes_Nacimiento();
            int year = unsigned.getREDAnio_Nacimiento();
            // Day and month are padded to two digits, so day 5 and month 3 give "05/03/" followed
            // by the year; the start time adds hour and minute, so hour 8 and minute 7 end in "
            // 08:07".
            exame.setDataNascimento(String.format("%s/%s/%d", verify(day), verify(month), year));
            exame.setCpf("");
            exame.setRg("");
            exame.setMedico(String.format("%s %s",
                    unsigned.getREDNombre_Medico_Derivador(),
                    unsigned.getREDApellido_Medico_Derivador()));
            exame.setConvenio(unsigned.getREDObra_Social());
            year = unsigned.getREDAnio_Inicio();
            month = unsigned.getREDMes_Inicio();
            day = unsigned.getREDDia_Inicio();
            int hour = unsigned.getREDHora_Inicio();
            int minute = unsigned.getREDMin_Inicio();
            exame.setDataExame(String.format("%s/%s/%d %s:%s", verify(day), verify(month), year, verify(hour), verify(minute)));
            exame.setProcessado(new Date());
            exame.setTipoExame("Holter");
            exame.setEquipamento("Holter");
            exame.setClinicaLocal(false);
            exame.setTamanhoExame(0L);
            exame.setNsEquipamento("");
            return exame;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Pads to two digits: 5 becomes "05", 0 becomes "00", and 12 stays "12".
     */
    private String verify(int value) {
        if (value > 9) {
            return new Integer(value).toString();
        }
        return String.format("0%d", value);
    }

    /**
     * Rounds up to whole hours above 3600 seconds and whole minutes above 60; an exact boundary
     * falls to the smaller unit. So 3601 gives 2 hora(s), 3600 gives 60 minuto(s), 90 gives 2
     * minuto(s) and 45 gives 45 segundo(s).
     */
    private String conversaoUnidadeTempo(double segundos) {
        if (segundos > 3600) {
            return (int) Math.ceil((segundos / 3600)) + " hora(s)";
        } else if (segundos > 60) {
            return (int) Math.ceil((segundos / 60)) + " minuto(s)";
        }
        return (int) segundos + " segundo(s)";
    }

}
