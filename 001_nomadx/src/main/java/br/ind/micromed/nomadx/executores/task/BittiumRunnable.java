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
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Fields keep their values between calls to run() on the same instance. wasProgrammed stops the
 * programming, association and warning dialogs from reopening while the same recorder stays
 * connected, and it is cleared whenever no recorder drive is found.
 */
public class BittiumRunnable implements Runnable {
    private File drive;
    private File data;
    /**
     * Relative path, resolved against the working directory. While this exists, run() does nothing
     * and keeps resetting its state.
     */
    private final File sdcard = new File("./database/sdcard");
    private boolean alertaExameNaoIniciado = false;
    private boolean wasProgrammed = false;
    private NomadX nomadX;


    @Override
    public void run() {



        // Every exception is logged here, so run() never throws.
        try {
            if (ThunderaAsync.isShutdown()) {
                return;
            }
            // Verifica se dos drivers conectados possui o algum drive Bittium
            String unidadeBittium = BittiumService.isBittium();

            // Nenhum Bittium conectado ou cartão SD em uso
            if (!Strings.isNotEmpty(unidadeBittium) || sdcard.exists()) {
                // Resetting here means the next connection starts from scratch, with no leftover
                // EDF error, alert or "programmed" state.
                this.wasProgrammed = false;
                BittiumService.setErrorEDF(false);
                return;                                                      //Fecha o runnable
            }
            NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
            this.nomadX = nomadXRepositorio.buscaNomadX();
            this.nomadX.apply();
            // With a root .JSON and a DATA .EDF present, the recorder is left alone. With .JSON
            // but no .EDF, the "no exam" alert is raised once per connection. With .EDF and no
            // .JSON, the patient is associated, but only when a single recorder is connected.
            if(Strings.isNotEmpty(BittiumService.consultaArquivoEDF(unidadeBittium, ".JSON"))){
                if(Strings.isNotEmpty(BittiumService.consultaArquivoEDF(unidadeBittium.concat("DATA"), ".EDF"))){
                    // The recorder is left alone in this state; DisponibilizaExameBittiumRunnable
                    // reads it instead.
                    return; // é para não perturbar o gravador.
                }else{
                    if (!this.wasProgrammed) {
                        this.alertaExameNaoIniciado = true;
                        this.wasProgrammed = true;
                    }
                }
            }else if(Strings.isNotEmpty(BittiumService.consultaArquivoEDF(unidadeBittium.concat("DATA"), ".EDF")) && !wasProgrammed){                        
                

                int quantidadeBittium = BittiumService.quantidadeBittium();
                if(quantidadeBittium > 1){
                    
                    // Set before the dialog so the multi-recorder warning is not shown again on
                    // every run. It resets only once no recorder drive is found.
                    this.wasProgrammed = true;
                    
                    StringBuilder builder = new StringBuilder();
                    builder.append("<html>");
                    builder.append("<b>Não foi possível ler dados de exame!</b><br>");
                    builder.append("Há mais de um Micro Holter conectado ao computador. Para ler um exame, <b> desconecte todos os gravadores <br>");
                    builder.append("e reconecte apenas um deles.</b>");
                    builder.append("</html>");
                    JOptionPane.showMessageDialog(null, builder, "Micromed", JOptionPane.WARNING_MESSAGE);
                    return;
                }else{
                    this.associatePatient();
                }
            }

            BittiumService.setErrorEDF(false);
            // Define o Drive e os arquivos de sistema (DATA.BIN)
            if(!verificaUnidadeDeDisco(this.nomadX.getNomadx())){
                return;   
            }

            // Verifica se o drive existe e pode ser lido e escrito
            if (!this.drive.exists() || !this.drive.canRead() || !this.drive.canWrite()) {
                // The alert stays pending and will be shown on a later run once the drive is
                // usable.
                this.alertaExameNaoIniciado = true;
                this.wasProgrammed = false;
                return;                                                      //Fecha o runnable
            }
                try {
                    boolean isData = this.data.exists();
                    //=========== Se o arquivo de sistema não existe e não foi programado =========
                    if (!isData && !this.wasProgrammed) {
                        ThunderaLog.info("BittiumRunnable.run() ->  !isData && !isTemp é true");

                        // Verifica se o sistema está em modo local ou telemedicina
                        ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
                        if (modoTrabalho == ModoTrabalho.LOCAL || modoTrabalho == ModoTrabalho.TELEMEDICINA) {
                            // Cria uma nova instância da janela modal ProgramarExameGUI
                            ProgramarExameGUI gui = new ProgramarExameGUI();
                            gui.start();
                            // Aguarda até que a janela seja fechada
                            while (gui.isShowing());
                            // Set only after the window closes, so later runs skip programming
                            // until the recorder is disconnected.
                            this.wasProgrammed = true;
                            // Retorna para continuar a execução do runnable
                            return;
                        }
                        // Outros modos não programam exame
                        return;
                    }

                    //=========== Caso exista um exame avisa que não iniciado =========
                    if (this.alertaExameNaoIniciado) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("<html>");
                        builder.append("<strong style=\"color: red;\">Atenção!</strong><br>");
                        builder.append("Este Micro Holter possui dados do paciente mas <strong>não possui exame</strong>.<br>");
                        builder.append("</html>");
                        JOptionPane.showMessageDialog(null, builder.toString(), "Micromed", JOptionPane.WARNING_MESSAGE);
                        this.alertaExameNaoIniciado = false;
                        return;
                    }

                    // Se o arquivo de sistema não existe, mas já foi associado paciente
                    if (!isData) return;

                    //========== Se possui permissão de leitura e escrita =========
                    if (DetectaUSB.testaPermissaoLeituraEscritaCartao(this.drive)) {
                        ThunderaLog.info("BittiumRunnable.run() ->  processamento()");
                        processamento();
                        
                    } else {

                        JOptionPane.showMessageDialog(null, "Erro ao ler o arquivo!\n* Verifique se Micro Holter está conectado.", "Micromed", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    ThunderaLog.error(ex.getMessage(), ex);
                }
 
        } catch (Exception e) {
            ThunderaLog.error(e.getMessage(), e);
        }
    }

    /**
     * Localiza a unidade Bittium e carrega o caminho do arquivo de dados
     * @param pathBin : pasta base do arquivo de dados
     * @return : se a unidade foi encontrada
     */ 
    private boolean verificaUnidadeDeDisco(String pathBin){
        try{
            String unidadeBittium = BittiumService.isBittium();
            if(Strings.isNotEmpty(unidadeBittium)){
                this.drive = new File(unidadeBittium);

                if (!drive.exists()) {
                    return false;
                }
    
                // Carrega os paths dos arquivos de sistema
                carregaPathArquivos(pathBin); 
            }else{
                this.wasProgrammed = false;
                return false;
            }
            
            return true;
        }catch(Exception e){
            ThunderaLog.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Para carregar o path dos arquivos data do paciente
     */
    private void carregaPathArquivos(String pathBin) {
        
        this.data = new File(pathBin, "\\Bittium\\DATA.BIN");

    }

    /**
     * Processos principais de disponibilização do exame
     */
    private void processamento() {

        try {

            /* VALIDAÇÕES */
            // Verifica modo de operação do gravador (LOCAL, TELEMEDICINA, DICOM)
            ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
            // autorizacaoGravador also returns true when it throws, so only a detected license
            // problem stops processing.
            if(modoTrabalho.isDicom() && !autorizacaoGravador()){
                // Não autoriza gravador a enviar exames
                return;
            }

            // Verifica dados do paciente
            Holterdll DLL =  new LibraryHolter().library();
            TDataEnBinTarjeta binTarjeta = new TDataEnBinTarjeta();
            // Fills binTarjeta from DATA.BIN. A false result means the data is missing or the user
            // is still associating a patient.
            if(!temDadosPaciente(DLL, binTarjeta)) return;



            // Segundos de sinal no arquivo DATA.BIN
            int segundos = segundosDeSinal(DLL);
            ThunderaLog.info("processamento() segundos -> " + segundos);
            // Covers both a zero length and -1, which segundosDeSinal returns on a DLL failure.
            // wasProgrammed stops this file from being retried until the recorder reconnects.
            if(segundos <= 0) {
                this.wasProgrammed = true;
                return;
            }

            // Nome do arquivo do exame
            String arquivo = ProgramacaoExameUtil.montaNomeArquivo(binTarjeta);
            
            Exame exame = getExame(binTarjeta);
            exame.setArquivo(arquivo);
            

            ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);

            // The block is keyed by the generated file name. When it applies, the data goes to the
            // temp folder, and DATA.BIN is deleted once that conversion succeeds.
            boolean exameBloqueadoTempo = exameRepositorio.bloqueiaExamePor24Horas(arquivo);

            if(exameBloqueadoTempo) {
                this.exameRepetidoEm24Horas(DLL, exame);
                return;
            }

            if (modoTrabalho.isLocal()) {
                JOptionPane.showMessageDialog(null, "<html>O exame possui <strong>" + conversaoUnidadeTempo(segundos) + "</strong> de sinal.</html>", "Micromed", JOptionPane.INFORMATION_MESSAGE);
            }


            // Define um nome padrão para número de série
            int numeroSerie = NSGravadorUtil.ns(this.data);
            GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);
            Gravador gravador = gravadorRepositorio.buscaGravadorPorNSerie(numeroSerie);
            // Unknown recorders get a default name, e.g. serial 1234 becomes "B3-1234".
            String ns =  (gravador != null) ? gravador.getNumeroSerie() : "B3-".concat(String.valueOf(numeroSerie));


            ThunderaLog.info("Gerando arquivo na Pasta Exame ".concat(arquivo));
            File output = ProgramacaoExameUtil.caminhoArquivoBin(this.nomadX, arquivo);


            // Processo de geração do exame
            if(output != null){

                // The diary runs before the copy so its XML is already on exame when the exam is
                // saved.
                preencheDiarioExame(exame, binTarjeta, output);


                // Copia o arquivo de dados para a pasta NOMADXBIN com validação CRC
                int status = diponibilizaExame(output);
                ThunderaLog.info("preencheDiarioExame Status : " + status);
                // A non-zero status here is the 10 returned by diponibilizaExame.
                if (status == 0) {
                    exame.setTamanhoExame(output.length());
                    exame.setNsEquipamento(ns);
                    // A previously programmed exam is matched by patient name, sex and birth date.
                    // It is replaced, and its DICOM worklist entry is carried over.
                    Exame exameProgramado = exameRepositorio.buscaExameProgamado(exame.getPaciente(), exame.getSexo(), exame.getDataNascimento());
                    if(exameProgramado != null){ // Substitui o exame programado
                        exame.setWorklistDicom(exameProgramado.getWorklistDicom());
                        exameRepositorio.remover(exameProgramado.getId());
                    }

                    // Validação que finaliza o processo
                    if (exameRepositorio.salvarOuAtualizar(exame)) {
                        // DATA.BIN is removed only after the exam record was saved.
                        FileUtils.deleteQuietly(this.data);
                        String mensagem = "<html>O exame do paciente <strong>" + WordUtils.capitalizeFully(exame.getPaciente()) + "</strong> foi descarregado com sucesso.</html>";
                        JOptionPane.showMessageDialog(null, mensagem, "Micromed",JOptionPane.INFORMATION_MESSAGE);
                    }
                    return;
                } else {
                    JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), "Micromed", JOptionPane.ERROR_MESSAGE);
                }
            }else{
                ThunderaLog.info("Retornou nulo ".concat(arquivo));
            }

        }catch(Exception ex){
            ex.printStackTrace();
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * @return boolean -> permissão do gravador.
     */
    private boolean autorizacaoGravador(){
        try {
            ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
            if (!modoTrabalho.isDicom()) return true;

            // Define um nome padrão para número de série
            int numeroSerie = NSGravadorUtil.ns(this.data);
            String ns;

            // Busca o gravador pelo número de série e obtém seu nome
            GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);
            Gravador gravador = gravadorRepositorio.buscaGravadorPorNSerie(numeroSerie);

            // Define o status da licença
            StatusLicenca statusLicenca = (gravador != null) ? gravador.validaLicenca() : StatusLicenca.SEM_LICENCA;

            if(numeroSerie == -1 || !statusLicenca.getEnable()){

                ns =  (gravador != null) ? gravador.getNumeroSerie() : "3x-".concat(String.valueOf(numeroSerie));
                String message = statusLicenca.getMessage();
                
                if(statusLicenca == StatusLicenca.VENCENDO) {
                    statusLicenca.setEnable(true);
                    // The message takes a day count and a dd/MM/yyyy date.
                    message = String.format(message, gravador.diasParaVencer(), DateFormatUtils.format(gravador.getVencimento(),"dd/MM/yyyy"));
                }

                if(statusLicenca == StatusLicenca.VENCIDA) {
                    statusLicenca.setEnable(true);
                    message = String.format(message,gravador.diasParaBloquear(), DateFormatUtils.format(gravador.getBloqueio(),"dd/MM/yyyy"));
                }

                StringBuilder builder = new StringBuilder();
                builder.append("<html>");
                builder.append(" <div style=\"font-weight: normal;\">");
                builder.append("  <strong style=\"color: red;\">Atenção!</strong><br>");
                builder.append("  Este exame foi feito em um gravador(".concat(ns).concat(") autorizado a trabalhar com <strong>DICOM</strong>.<br>"));
                builder.append("  Status da Licença: <strong>").append(message).append("</strong><br/><br/>");
                builder.append("  <strong>Entre em contato com a Micromed para renovar sua licença.</strong>");
                builder.append(" </div>");
                builder.append("</html>");
                // Set so the license warning is not repeated on every run while the recorder stays
                // connected.
                this.wasProgrammed = true;
                JOptionPane.showMessageDialog(null,builder.toString(), "Micromed", JOptionPane.WARNING_MESSAGE);
            }
            return statusLicenca.getEnable();
        }catch (Exception ex){
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return true;
    }

    /**
     * Verifica se o arquivo data.bin possui dados do paciente.
     * @param DLL dll thundera{@link Holterdll}
     * @param binTarjeta {@link TDataEnBinTarjeta}
     * @return boolean -> se tem dados paciente.
     */
    private boolean temDadosPaciente(Holterdll DLL, TDataEnBinTarjeta binTarjeta) {
        try {
            int status = DLL.BinDataFromFile(this.data.getPath(), binTarjeta);
            ThunderaLog.info("temDadosPaciente() StatusDLL -> " + status);
            if(status == 0) return true;
            if(status == 6) return false;
            if (status == 7) {
                ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
                if(modoTrabalho.isDicom()){
                    Object[] opcoes = {"Worklist", "Manualmente"};
                    Object optPadrao = opcoes[0];
                    // Pergunta se vincula o paciente pela worklist ou manualmente
                    int associar = JOptionPane.showOptionDialog(null, "O exame não possui nenhum dado do paciente." + "\nvinculado. Você poderá vincular buscando na worklist" + "\nou preenchendo manualmente." + "\n\nComo deseja prosseguir?", "NomadNet", 0, JOptionPane.QUESTION_MESSAGE, null, opcoes, optPadrao);
                    // showOptionDialog returns the index of the chosen option, 0 being "Worklist".
                    // Closing the dialog returns -1 and falls through to manual entry.
                    if (associar == 0) {
                        this.wasProgrammed = true;
                        BittiumService.setAssociationMode(BittiumService.device.BITTIUM.typeDevice);
                        return false;
                    } 
                }

                // Cadastra dados de um paciente
                PacienteExameGUI gui = new PacienteExameGUI(this.data);
                gui.start();
                while (gui.isShowing());
            } else {
                JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), "Micromed", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return false;
    }
    /**
     * noPatient stays true while association is pending. It is cleared only after manual entry;
     * the worklist choice returns with it still set.
     */
    private void associatePatient(){
        ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
        BittiumService.setNoPatient(true);
        if(modoTrabalho.isDicom()){
            Object[] opcoes = {"Worklist", "Manualmente"};
            Object optPadrao = opcoes[0];
            // Pergunta se vincula o paciente pela worklist ou manualmente
            int associar = JOptionPane.showOptionDialog(null, "O exame não possui nenhum dado do paciente." + "\nvinculado. Você poderá vincular buscando na worklist" + "\nou preenchendo manualmente." + "\n\nComo deseja prosseguir?", "NomadNet", 0, JOptionPane.QUESTION_MESSAGE, null, opcoes, optPadrao);
            if (associar == 0) {
                this.wasProgrammed = true;
                BittiumService.setAssociationMode(BittiumService.device.BITTIUM.typeDevice);
                return;
            } 
        }
        // Cadastra dados de um paciente
        BittiumService.setAssociationMode(BittiumService.device.NONE.typeDevice);
        PacienteExameGUI gui = new PacienteExameGUI(this.data);
        gui.start();
        while (gui.isShowing());
        this.wasProgrammed = true;
        BittiumService.setNoPatient(false);

    }

    /**
     * Calcula a duração do arquivo data.bin
     * Notas:
     *  Caso não consiga calcular a duração no arquivo significa que o exame não possui sinal <p>
     * @param DLL dll thundera{@link Holterdll}
     * @return duração de tempo em segundos do arquivo data.bin
     */
    private int segundosDeSinal(Holterdll DLL) {
        try {
            // Verifica quantidade de segundo existentes no arquivo
            IntByReference segundos = new IntByReference();
            int status = DLL.SecondsOfDataFromFile(this.data.getPath(), segundos);
            // Any non-zero DLL status counts as "no signal" (-1).
            if (status != 0) return -1;
            return segundos.getValue();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Avisa que o exame já foi enviado nas últimas 24 horas e converte o arquivo para a pasta temporária
     * @param DLL dll thundera{@link Holterdll}
     * @param exame {@link Exame}
     */
    private void exameRepetidoEm24Horas(Holterdll DLL, Exame exame) {
        try {
            JOptionPane.showMessageDialog(null, "Este exame do paciente: " + exame.getPaciente() + " já foi enviado ou está na fila para envio.\n Aguarde 24 horas para um novo envio.", "Micromed", JOptionPane.WARNING_MESSAGE);
            File output = new File(this.nomadX.getNomadxTemp(), exame.getArquivo());
            // mkdirs creates a directory at the target path, and the delete then removes that
            // empty directory. This leaves the parent folders in place for BinToBinC to write
            // into.
            output.mkdirs();
            if (output.exists()) output.delete();
            int status = DLL.BinToBinC(this.data.getPath(), output.getPath(), new IntByReference(0));
            if (status == 0) {
                this.data.delete();
            } else {
                JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), "Micromed", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * Preenche o diário do exame e cria o PDF
     * @param exame {@link Exame}
     * @param binTarjeta dll thundera{@link TDataEnBinTarjeta}
     * @param output caminho do arquivo
     */
    private void preencheDiarioExame(Exame exame, TDataEnBinTarjeta binTarjeta, File output) {

        try {
            ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
            // The diary and PDF are produced only in LOCAL mode.
            if (!modoTrabalho.isLocal()) return;

            DiarioExameGUI diarioExame = new DiarioExameGUI(exame);
                diarioExame.start();
                while(diarioExame.isShowing());

            // Preenche o diário
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DiarioXml diarioXml = SpringIoC.inject(DiarioXml.class);
            diarioXml.gerador(diarioExame.getDiario(), byteArrayOutput);
            // The XML is decoded as UTF-8 and stored on the exam, then parsed back to build the
            // report.
            String diario = new String(byteArrayOutput.toByteArray(), "UTF-8");
            exame.setDiario(diario);
            IOUtils.closeQuietly(byteArrayOutput);

            // Gera o relatório do diário
            Diario diarioLido = diarioXml.ler(diario.getBytes("UTF-8"));
            DiarioJasper diarioJasper = new DiarioJasper(exame.getPaciente(), exame.getDataExame(), diarioLido.getObservacao());
            RelatorioDiarioUtil diarioUtil = SpringIoC.inject(RelatorioDiarioUtil.class);
            diarioUtil.geraRelatorio(diarioJasper, diarioLido.getEventos());

            String pdf = FilenameUtils.getBaseName(output.getName()).concat(".PDF");
            if (!output.getParentFile().exists()) output.getParentFile().mkdirs();
            // The PDF goes to a DIARIO folder beside the output's parent folder, e.g.
            // X/Y/NAME.BINC becomes X/DIARIO/NAME.PDF.
            output = new File(output.getParentFile().getParentFile(), "DIARIO");
            output.mkdirs();

            diarioUtil.exportPDF(new File(output, pdf));
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);

        }
    }

    /**
     * Copia o arquivo DATA.BIN para a pasta NOMADXBIN e valida se foi copiado por completo
     * @param output arquivo de saída do exame
     * @return 0 se a cópia foi validada pelo CRC, 10 caso contrário
     */
    private int diponibilizaExame(File output) {
        boolean validacaoCRC;
        try {
            // Checa check sum do arquivo original
            Long checksumOriginal = FileUtils.checksumCRC32(this.data);
            ThunderaLog.info("Arquivo Original: " + this.data + " - CRC: " + checksumOriginal);

            // Copia o arquivo para nomadxBin com o Checksum no nome
            String arquivoExameBin = output.getName().replaceAll(".BINC", ".BIN");
            File arquivoBackupBin = new File(this.nomadX.getNomadxBin(), arquivoExameBin);
            // Any earlier copy with the same name is removed first, so a stale file is never
            // compared.
            FileUtils.deleteQuietly(arquivoBackupBin);
            FileUtils.copyFile(this.data, arquivoBackupBin);

            // Calcula e compara checkSum do arquivo backup
            Long checksumBackup = FileUtils.checksumCRC32(arquivoBackupBin);
            ThunderaLog.info("Arquivo Backup: " + arquivoBackupBin + " - CRC: " + checksumBackup);
            validacaoCRC = checksumOriginal.equals(checksumBackup);
            ThunderaLog.info("Validação CRC do exame: " + arquivoExameBin + " - Status: " + (validacaoCRC ? "OK" : "Falhou"));
            if(!validacaoCRC) {
                FileUtils.deleteQuietly(arquivoBackupBin);
            }else {

                // The CRC is prefixed to the name, e.g. CRC 305419896 and "ABC.BIN" become
                // "305419896_ABC.BIN".
                arquivoBackupBin.renameTo(new File(this.nomadX.getNomadxBin(), checksumOriginal + "_" + arquivoExameBin));
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return 10;
        }
        return validacaoCRC ? 0 : 10;

    }

    /**
     * Buscar os dados de data.BIN[TDataEnBinTarjeta] para o objeto Exame
     * @param binTarjeta dll thundera {@link TDataEnBinTarjeta}
     * @return exame preenchido {@link Exame}, ou null em caso de erro
     */
    private Exame getExame(TDataEnBinTarjeta binTarjeta) {
        try {
            TDataEnBinTarjetaUnsigned unsigned = new TDataEnBinTarjetaUnsigned(binTarjeta);
            Exame exame = new Exame();
            exame.setId(-1L);
            exame.setFinalizado(false);
            exame.setTemLaudo(false);
            exame.setViuLaudo(false);
            ModoTrabalho modoTrabalho = ModoTrabalho.get(this.nomadX.getTipo());
            // The initial status depends on the work mode: ENVIADO_TELEMEDICINA for telemedicine,
            // REALIZADO otherwise.
            if(modoTrabalho.isTelemedicina()){
                exame.setStatusExame(StatusExame.ENVIADO_TELEMEDICINA);
            }else {
                exame.setStatusExame(StatusExame.REALIZADO);
            }
            exame.setUuid(UUID.randomUUID().toString());
            exame.setArquivo("");
            exame.setPaciente(String.format("%s %s", unsigned.getREDNombre_Paciente(), unsigned.getREDApellido_Paciente()));
            // Only code 1 maps to "Masculino"; every other value maps to "Feminino".
            exame.setSexo(unsigned.getREDSexo() == 1 ? "Masculino" : "Feminino");
            int dia = unsigned.getREDDia_Nacimiento();
            int mes = unsigned.getREDMes_Nacimiento();
            int ano = unsigned.getREDAnio_Nacimiento();
            exame.setDataNascimento(String.format("%s/%s/%d", verify(dia), verify(mes), ano));
            exame.setCpf("");
            exame.setRg("");
            exame.setMedico(String.format("%s %s", unsigned.getREDNombre_Medico_Derivador(), unsigned.getREDApellido_Medico_Derivador()));
            exame.setConvenio(unsigned.getREDObra_Social());
            ano = unsigned.getREDAnio_Inicio();
            mes = unsigned.getREDMes_Inicio();
            dia = unsigned.getREDDia_Inicio();
            int hora = unsigned.getREDHora_Inicio();
            int minuto = unsigned.getREDMin_Inicio();
            // Day, month, hour and minute are zero-padded, e.g. hour 9 and minute 5 give "09:05".
            exame.setDataExame(String.format("%s/%s/%d %s:%s", verify(dia), verify(mes), ano, verify(hora), verify(minuto)));
            exame.setProcessado(new Date());
            exame.setTipoExame("Holter");
            exame.setEquipamento("Holter");
            exame.setClinicaLocal(false);
            exame.setTamanhoExame(0L);
            exame.setNsEquipamento("");
            return exame;
        }catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return null;
    }
    /**
     * Values above 9 are kept as they are; values below 10 get one leading zero, e.g. 7 becomes
     * "07".
     */
    private String verify(int value) {
       if(value > 9)
          return new Integer(value).toString();
       else
          return String.format("0%d", value);
    }

    /**
     * Converte o tempo de segundos para minutos ou horas{caso maior que 60 segundos}
     * @param time tempo em segundos
     * @return {@link String} -> time
     */
    private String conversaoUnidadeTempo(double time) {
        if (time > 3600.0)
            return "".concat(Integer.valueOf((int) Math.ceil(time / 3600)).toString()).concat(" hora(s)");
        else if (time > 60.0)
            return "".concat(Integer.valueOf((int) Math.ceil(time / 60)).toString()).concat(" minuto(s)");
        else
            return "".concat(Integer.valueOf((int) time).toString()).concat(" segundo(s)");
    }


}
