/*
 * Holds the exam and patient form data as a JGoodies bindable bean and turns it into a
 * TDataEnBinTarjeta record. The constructor pre-fills the requester fields from a Medico. Every
 * setter except setInstrucaoDiario fires a property change, so bound views stay in sync.
 * binTarjeta() reads the exam date, birth date, start time and sex directly and returns null if
 * any of them is missing or malformed, so valido() and dataNascimentoValida() are the checks to
 * run before it. The getters for the two free-text fields cut the stored text down to 200
 * characters.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.util.TrataStrings;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.TDataEnBinTarjetaUnsigned;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Repsenta os dados de um paciente
 *
 */
public class PacienteBinModel extends Model {

    private static final long serialVersionUID = -3897070744329075079L;

    /**
     * Exam date. It has no default, so it stays null until set, and valido() fails while it is
     * null.
     */
    private Date dataRealizacao;
    /**
     * Start time as text. binTarjeta() parses it with the pattern HH:mm, so "08:30" gives hour 8
     * and minute 30.
     */
    private String horaInicio = "";
    private String indicacaoClinica = "";
    private String medicamentos = "";
    private String nomePaciente = "";
    private String sobrenomePaciente = "";
    private Date dataNascimento;
    private String tipoDocumento = "";
    private String numeroDocumento = "";
    /**
     * Whole number that binTarjeta() multiplies by 1000, so 70 is written as 70000.
     */
    private int peso = 0;
    private int altura = 0;
    private String sexo = "";
    /**
     * binTarjeta() compares this with "Não", ignoring case. That text maps to 0 and any other text
     * maps to 1. histerese follows the same rule.
     */
    private String marcapasso = "Não";
    private int idMarcapasso = 0;
    /**
     * Both heart-rate limits start at 20. binTarjeta() narrows them to short when it writes them,
     * and does the same with porcentagemFC.
     */
    private int fcMinima = 20;
    private int fcMaxima = 20;
    private String histerese = "Não";
    private int porcentagemFC = 0;
    private String nomeSolicitante = "";
    private String sobrenomeSolicitante = "";
    private String clinica = "";
    private String convenio = "";
    private String registroClinico = "";
    /**
     * This field has no initializer, so it is null unless a Medico supplies it or the setter is
     * called.
     */
    private String instrucaoDiario;
    private String tipoGravador = "";
    private String diskDrive = "";
    /**
     * Defaults to 1. binTarjeta() does not write it, and it also skips tipoGravador, diskDrive,
     * idMarcapasso, instrucaoDiario and comecarAutomaticamente.
     */
    private int duracaoExame = 1;
    private boolean comecarAutomaticamente = false;

    /**
     * A null Medico leaves the requester, clinic and diary-instruction fields at their defaults.
     * Otherwise those values are copied through the setters, so change events fire for them as
     * well.
     */
    public PacienteBinModel(Medico medico) {
        if (medico != null) {
            setNomeSolicitante(medico.getNomeSolicitante());
            setSobrenomeSolicitante(medico.getSobrenomeSolicitante());
            setClinica(medico.getClinica());
            setInstrucaoDiario(medico.getInstrucaoDiario());
        }
    }

    public Date getDataRealizacao() {
        return dataRealizacao;
    }

    public void setDataRealizacao(Date dataRealizacao) {
        // The old value is captured before the assignment so the event can carry both values.
        // PropertyChangeSupport skips the event when old and new are equal and non-null.
        Date oldValue = this.dataRealizacao;
        this.dataRealizacao = dataRealizacao;
        firePropertyChange("dataRealizacao", oldValue, dataRealizacao);
    }

    public String getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(String horaInicio) {
        String oldValue = this.horaInicio;
        this.horaInicio = horaInicio;
        firePropertyChange("horaInicio", oldValue, horaInicio);
    }

    public String getIndicacaoClinica() {
        // The truncation changes the stored field itself, not just the returned value, and fires
        // no change event. Null or empty text is returned unchanged.
        if (!StringUtils.isEmpty(indicacaoClinica) && indicacaoClinica.length() > 200) {
            indicacaoClinica = indicacaoClinica.substring(0, 200);
        }

        return indicacaoClinica;
    }

    public void setIndicacaoClinica(String indicacaoClinica) {
        String oldValue = this.indicacaoClinica;
        this.indicacaoClinica = indicacaoClinica;
        firePropertyChange("indicacaoClinica", oldValue, indicacaoClinica);
    }

    public String getMedicamentos() {
        // Applies the same in-place 200-character truncation as getIndicacaoClinica, also without
        // an event.
        if (!StringUtils.isEmpty(medicamentos) && medicamentos.length() > 200) {
            medicamentos = medicamentos.substring(0, 200);
        }

        return medicamentos;
    }

    public void setMedicamentos(String medicamentos) {
        String oldValue = this.medicamentos;
        this.medicamentos = medicamentos;
        firePropertyChange("medicamentos", oldValue, medicamentos);
    }

    public String getNomePaciente() {
        return nomePaciente;
    }

    public void setNomePaciente(String nomePaciente) {
        String oldValue = this.nomePaciente;
        this.nomePaciente = nomePaciente;
        firePropertyChange("nomePaciente", oldValue, nomePaciente);
    }

    public String getSobrenomePaciente() {
        return sobrenomePaciente;
    }

    public void setSobrenomePaciente(String sobrenomePaciente) {
        String oldValue = this.sobrenomePaciente;
        this.sobrenomePaciente = sobrenomePaciente;
        firePropertyChange("sobrenomePaciente", oldValue, sobrenomePaciente);
    }

    public Date getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(Date dataNascimento) {
        Date oldValue = this.dataNascimento;
        this.dataNascimento = dataNascimento;
        firePropertyChange("dataNascimento", oldValue, dataNascimento);
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String tipoDocumento) {
        String oldValue = this.tipoDocumento;
        this.tipoDocumento = tipoDocumento;
        firePropertyChange("tipoDocumento", oldValue, tipoDocumento);
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        String oldValue = this.numeroDocumento;
        this.numeroDocumento = numeroDocumento;
        firePropertyChange("numeroDocumento", oldValue, numeroDocumento);
    }

    public int getPeso() {
        return peso;
    }

    public void setPeso(int peso) {
        int oldValue = this.peso;
        this.peso = peso;
        firePropertyChange("peso", oldValue, peso);
    }

    public int getAltura() {
        return altura;
    }

    public void setAltura(int altura) {
        int oldValue = this.altura;
        this.altura = altura;
        firePropertyChange("altura", oldValue, altura);
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        String oldValue = this.sexo;
        this.sexo = sexo;
        firePropertyChange("sexo", oldValue, sexo);
    }

    public String getDiskDrive() {
        return diskDrive;
    }

    public void setDiskDrive(String diskDrive) {
        String oldValue = this.diskDrive;
        this.diskDrive = diskDrive;
        firePropertyChange("diskDrive", oldValue, diskDrive);
    }

    public int getDuracaoExame() {
        return duracaoExame;
    }

    public void setDuracaoExame(int durancaoExame) {
        int oldValue = this.duracaoExame;
        this.duracaoExame = durancaoExame;
        firePropertyChange("duracaoExame", oldValue, durancaoExame);
    }

    public String getMarcapasso() {
        return marcapasso;
    }

    public void setMarcapasso(String marcapasso) {
        String oldValue = this.marcapasso;
        this.marcapasso = marcapasso;
        firePropertyChange("marcapasso", oldValue, marcapasso);
    }

    public int getIdMarcapasso() {
        return idMarcapasso;
    }

    public void setIdMarcapasso(int idMarcapasso) {
        int oldValue = this.idMarcapasso;
        this.idMarcapasso = idMarcapasso;
        firePropertyChange("idMarcapasso", oldValue, idMarcapasso);
    }

    public int getFcMinima() {
        return fcMinima;
    }

    public void setFcMinima(int fcMinima) {
        int oldValue = this.fcMinima;
        this.fcMinima = fcMinima;
        firePropertyChange("fcMinima", oldValue, fcMinima);
    }

    public int getFcMaxima() {
        return fcMaxima;
    }

    public void setFcMaxima(int fcMaxima) {
        int oldValue = this.fcMaxima;
        this.fcMaxima = fcMaxima;
        firePropertyChange("fcMaxima", oldValue, fcMaxima);
    }

    public String getHisterese() {
        return histerese;
    }

    public void setHisterese(String histerese) {
        String oldValue = this.histerese;
        this.histerese = histerese;
        firePropertyChange("histerese", oldValue, histerese);
    }

    public int getPorcentagemFC() {
        return porcentagemFC;
    }

    public void setPorcentagemFC(int porcentagemFC) {
        int oldValue = this.porcentagemFC;
        this.porcentagemFC = porcentagemFC;
        firePropertyChange("porcentagemFC", oldValue, porcentagemFC);
    }

    public String getNomeSolicitante() {
        return nomeSolicitante;
    }

    public void setNomeSolicitante(String nomeSolicitante) {
        String oldValue = this.nomeSolicitante;
        this.nomeSolicitante = nomeSolicitante;
        firePropertyChange("nomeSolicitante", oldValue, nomeSolicitante);
    }

    public String getSobrenomeSolicitante() {
        return sobrenomeSolicitante;
    }

    public void setSobrenomeSolicitante(String sobrenomeSolicitante) {
        String oldValue = this.sobrenomeSolicitante;
        this.sobrenomeSolicitante = sobrenomeSolicitante;
        firePropertyChange("sobrenomeSolicitante", oldValue, sobrenomeSolicitante);
    }

    public String getClinica() {
        return clinica;
    }

    public void setClinica(String clinica) {
        String oldValue = this.clinica;
        this.clinica = clinica;
        firePropertyChange("clinica", oldValue, clinica);
    }

    public String getConvenio() {
        return convenio;
    }

    public void setConvenio(String convenio) {
        String oldValue = this.convenio;
        this.convenio = convenio;
        firePropertyChange("convenio", oldValue, convenio);
    }

    public String getRegistroClinico() {
        return registroClinico;
    }

    public void setRegistroClinico(String registroClinico) {
        String oldValue = this.registroClinico;
        this.registroClinico = registroClinico;
        firePropertyChange("registroClinico", oldValue, registroClinico);
    }

    public String getInstrucaoDiario() {
        return instrucaoDiario;
    }

    public void setInstrucaoDiario(String instrucaoDiario) {
        // Unlike the other setters, this one fires no property change, so bound views are not told
        // about updates.
        this.instrucaoDiario = instrucaoDiario;
    }

    public String getTipoGravador() {
        return tipoGravador;
    }

    public void setTipoGravador(String tipoGravador) {
        String oldValue = this.tipoGravador;
        this.tipoGravador = tipoGravador;
        firePropertyChange("tipoGravador", oldValue, tipoGravador);
    }

    public boolean isComecarAutomaticamente() {
        return comecarAutomaticamente;
    }

    public void setComecarAutomaticamente(boolean comecarAutomaticamente) {
        boolean oldValue = this.comecarAutomaticamente;
        this.comecarAutomaticamente = comecarAutomaticamente;
        firePropertyChange("comecarAutomaticamente", oldValue, comecarAutomaticamente);
    }

    public boolean valido() {
        // Requires the exam date, a start time, the patient's first name, a birth date and a sex
        // value. A sex value that contains "--" is rejected. StringUtils.isEmpty treats null and
        // "" alike. The surname, the weight and the start-time format are not checked here.
        if (this.getDataRealizacao() != null && !StringUtils.isEmpty(this.getHoraInicio()) &&
                !StringUtils.isEmpty(this.getNomePaciente()) && this.getDataNascimento() != null &&
                !StringUtils.isEmpty(this.getSexo()) && !this.getSexo().contains("--")) {
            return true;
        }

        return false;
    }

    public boolean dataNascimentoValida() {
        try {
            // The cutoff is strict, so 01/01/1900 passes and 31/12/1899 fails. A null birth date
            // throws NullPointerException, which is caught here, so the result is false.
            Date minDate = DateUtils.parseDate("31/12/1899", new String[]{"dd/MM/yyyy"});
            return this.getDataNascimento().after(minDate);
        } catch (Exception e) {
            return false;
        }
    }

    public TDataEnBinTarjeta binTarjeta() {
        // Values are set through the TDataEnBinTarjetaUnsigned wrapper built on dados, and the
        // method returns dados itself.
        TDataEnBinTarjeta dados = new TDataEnBinTarjeta();
        TDataEnBinTarjetaUnsigned dadosCartao = new TDataEnBinTarjetaUnsigned(dados);
        // One Calendar in the default time zone is reused for the birth date, the exam date and
        // the start time. Each setTime replaces the previous value, so the fields must be read
        // right after each call.
        Calendar calendar = Calendar.getInstance();

        try {
            // Names pass through TrataStrings.limpaString, while the free-text fields further down
            // are only trimmed.
            dadosCartao.setREDNombre_Paciente(TrataStrings.limpaString(getNomePaciente()));
            dadosCartao.setREDApellido_Paciente(TrataStrings.limpaString(getSobrenomePaciente()));

            // Calendar.setTime throws on a null date, and the catch below turns that into a null
            // result. MONTH is zero-based, hence the +1: 15 March is written as 15, 3 and the
            // year.
            calendar.setTime(getDataNascimento());
            dadosCartao.setREDDia_Nacimiento((short) calendar.get(Calendar.DAY_OF_MONTH));
            dadosCartao.setREDMes_Nacimiento((short) (calendar.get(Calendar.MONTH) + 1));
            dadosCartao.setREDAnio_Nacimiento((short) calendar.get(Calendar.YEAR));

            // Only "Masculino", in any case, maps to 1. Every other value, including an empty one,
            // maps to 0. A null sex throws and leads to a null result.
            int sexo = (getSexo().equalsIgnoreCase("Masculino")) ? 1 : 0;
            dadosCartao.setREDSexo((short) sexo);

            calendar.setTime(getDataRealizacao());
            dadosCartao.setREDDia_Inicio((short) calendar.get(Calendar.DAY_OF_MONTH));
            dadosCartao.setREDMes_Inicio((short) (calendar.get(Calendar.MONTH) + 1));
            dadosCartao.setREDAnio_Inicio((short) calendar.get(Calendar.YEAR));

            // Height is narrowed to short. Weight is scaled by 1000 as an int, so 70 becomes
            // 70000.
            dadosCartao.setREDAltura_cm((short) getAltura());
            dadosCartao.setREDPeso_Gramos(getPeso() * 1000);
            // StringUtils.trim returns null for null input, so these fields are trimmed without
            // throwing. The getters used here already cap medications and the clinical indication
            // at 200 characters.
            dadosCartao.setREDMedicacion(StringUtils.trim(getMedicamentos()));
            dadosCartao.setREDNombre_Medico_Derivador(TrataStrings.limpaString(getNomeSolicitante()));
            dadosCartao.setREDApellido_Medico_Derivador(TrataStrings.limpaString(getSobrenomeSolicitante()));
            dadosCartao.setREDMotivoDeEstudio(StringUtils.trim(getIndicacaoClinica()));
            // The operator's first name and surname are always written as empty strings.
            dadosCartao.setREDNombre_Medico_Operador("");
            dadosCartao.setREDApellido_Medico_Operador("");

            // Only HOUR_OF_DAY and MINUTE are read from the parsed time. Text that does not match
            // HH:mm, such as "8h30", throws ParseException, and the method then returns null.
            calendar.setTime(new SimpleDateFormat("HH:mm").parse(getHoraInicio()));
            dadosCartao.setREDHora_Inicio((short) calendar.get(Calendar.HOUR_OF_DAY));
            dadosCartao.setREDMin_Inicio((short) calendar.get(Calendar.MINUTE));
            dadosCartao.setREDInstitucion_de_Adquisicion(StringUtils.trim(getClinica()));
            dadosCartao.setREDMarcapaso_FCmaxima((short) getFcMaxima());
            dadosCartao.setREDMarcapaso_FCminima((short) getFcMinima());
            // "Não" in either field gives 0 and any other text gives 1. A null value throws and
            // leads to a null result.
            dadosCartao.setREDMarcapaso_Histeresis(
                    (short) (getHisterese().equalsIgnoreCase("Não") ? 0 : 1));
            dadosCartao.setREDMarcapaso_Tipo((short) (getMarcapasso().equalsIgnoreCase("Não") ? 0 : 1));
            dadosCartao.setREDMarcapaso_Histeresisporiento((short) getPorcentagemFC());
            dadosCartao.setREDObra_Social(StringUtils.trim(getConvenio()));
            dadosCartao.setREDNumeroDeAfiliado(StringUtils.trim(getRegistroClinico()));
            dadosCartao.setREDTipoDoc(StringUtils.trim(getTipoDocumento()));
            dadosCartao.setREDDocumento(StringUtils.trim(getNumeroDocumento()));
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return null;
        }

        return dados;
    }
}
