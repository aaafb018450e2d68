/*
 * Bindable JGoodies form model for the DICOM worklist and PACS connection settings. The
 * constructor copies an existing ServidorDicom into the model, and the setters fire property
 * changes for bound views. getServidorDicom() builds a new entity from the current values,
 * valido() checks the connection a given mode needs, and salvar() persists the entity through a
 * repository taken from SpringIoC. Call valido() before salvar(), because salvar() does not check
 * anything itself.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.ServidorDicomRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

import org.apache.commons.lang3.StringUtils;

public class ServidorDicomModel extends Model {
    /**
     * -1 marks a record that has not been stored yet. valido() accepts -1 or any positive id and
     * rejects zero and other negative ids.
     */
    private Long id = -1L;
    private String worklistIP = "";
    private int worklistPorta = 0;
    private String worklistLAE = "";
    private String worklistTAE = "";
    private String pacsIP = "";
    private int pacsPorta = 0;
    private String pacsLAE = "";
    private String pacsTAE = "";
    private boolean pdfEncapsulado = false;
    private boolean envioAutomaticoLaudo = false;

    /**
     * A null ServidorDicom leaves every field at its default, including id -1. Otherwise all
     * eleven values are copied through the setters.
     */
    public ServidorDicomModel(ServidorDicom servidorDicom) {
        if (servidorDicom != null) {
            setId(servidorDicom.getId());
            setWorklistIP(servidorDicom.getWorklistIP());
            setWorklistPorta(servidorDicom.getWorklistPorta());
            setWorklistLAE(servidorDicom.getWorklistLAE());
            setWorklistTAE(servidorDicom.getWorklistTAE());
            setPacsIP(servidorDicom.getPacsIP());
            setPacsPorta(servidorDicom.getPacsPorta());
            setPacsLAE(servidorDicom.getPacsLAE());
            setPacsTAE(servidorDicom.getPacsTAE());
            setPdfEncapsulado(servidorDicom.isPdfEncapsulado());
            setEnvioAutomaticoLaudo(servidorDicom.isEnvioAutomaticoLaudo());
        }
    }

    public Long getId() {
        return id;
    }

    /**
     * Fires no property change, unlike the other setters. A null id is accepted here, but valido()
     * then throws when the Long is unboxed for comparison.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getWorklistIP() {
        return worklistIP;
    }

    public void setWorklistIP(String worklistIP) {
        String oldValue = this.worklistIP;
        this.worklistIP = worklistIP;
        firePropertyChange("worklistIP", oldValue, worklistIP);
    }

    public int getWorklistPorta() {
        return worklistPorta;
    }

    public void setWorklistPorta(int worklistPorta) {
        int oldValue = this.worklistPorta;
        this.worklistPorta = worklistPorta;
        firePropertyChange("worklistPorta", oldValue, worklistPorta);
    }

    public String getWorklistLAE() {
        return worklistLAE;
    }

    public void setWorklistLAE(String worklistLAE) {
        String oldValue = this.worklistLAE;
        this.worklistLAE = worklistLAE;
        firePropertyChange("worklistLAE", oldValue, worklistLAE);
    }

    public String getWorklistTAE() {
        return worklistTAE;
    }

    public void setWorklistTAE(String worklistTAE) {
        String oldValue = this.worklistTAE;
        this.worklistTAE = worklistTAE;
        firePropertyChange("worklistTAE", oldValue, worklistTAE);
    }

    public String getPacsIP() {
        return pacsIP;
    }

    public void setPacsIP(String pacsIP) {
        String oldValue = this.pacsIP;
        this.pacsIP = pacsIP;
        firePropertyChange("pacsIP", oldValue, pacsIP);
    }

    public int getPacsPorta() {
        return pacsPorta;
    }

    public void setPacsPorta(int pacsPorta) {
        int oldValue = this.pacsPorta;
        this.pacsPorta = pacsPorta;
        firePropertyChange("pacsPorta", oldValue, pacsPorta);
    }

    public String getPacsLAE() {
        return pacsLAE;
    }

    public void setPacsLAE(String pacsLAE) {
        String oldValue = this.pacsLAE;
        this.pacsLAE = pacsLAE;
        firePropertyChange("pacsLAE", oldValue, pacsLAE);
    }

    public String getPacsTAE() {
        return pacsTAE;
    }

    public void setPacsTAE(String pacsTAE) {
        String oldValue = this.pacsTAE;
        this.pacsTAE = pacsTAE;
        firePropertyChange("pacsTAE", oldValue, pacsTAE);
    }

    public boolean isPdfEncapsulado() {
        return pdfEncapsulado;
    }

    public void setPdfEncapsulado(boolean pdfEncapsulado) {
        boolean oldValue = this.pdfEncapsulado;
        this.pdfEncapsulado = pdfEncapsulado;
        firePropertyChange("pdfEncapsulado", oldValue, pdfEncapsulado);
    }

    public boolean isEnvioAutomaticoLaudo() {
        return envioAutomaticoLaudo;
    }

    public void setEnvioAutomaticoLaudo(boolean envioAutomaticoLaudo) {
        boolean oldValue = this.envioAutomaticoLaudo;
        this.envioAutomaticoLaudo = envioAutomaticoLaudo;
        firePropertyChange("envioAutomaticoLaudo", oldValue, envioAutomaticoLaudo);
    }

    /**
     * Builds a new ServidorDicom on each call from the current field values, so later setter calls
     * on this model do not reach an entity that was already returned.
     */
    public ServidorDicom getServidorDicom() {
        ServidorDicom servidorDicom = new ServidorDicom();
        servidorDicom.setId(getId());
        servidorDicom.setWorklistIP(getWorklistIP());
        servidorDicom.setWorklistPorta(getWorklistPorta());
        servidorDicom.setWorklistLAE(getWorklistLAE());
        servidorDicom.setWorklistTAE(getWorklistTAE());
        servidorDicom.setPacsIP(getPacsIP());
        servidorDicom.setPacsPorta(getPacsPorta());
        servidorDicom.setPacsLAE(getPacsLAE());
        servidorDicom.setPacsTAE(getPacsTAE());
        servidorDicom.setPdfEncapsulado(isPdfEncapsulado());
        servidorDicom.setEnvioAutomaticoLaudo(isEnvioAutomaticoLaudo());

        return servidorDicom;
    }

    /**
     * servidor selects which connection must be complete: 0 needs both worklist and PACS, 1 needs
     * only worklist, 2 needs only PACS, and any other value is invalid. A connection counts as
     * complete when its IP is neither null nor empty and its port is above 0. Example: with id 5,
     * a worklist IP set with port 104 and no PACS IP, mode 1 returns true while modes 0 and 2
     * return false.
     */
    public boolean valido(int servidor) {
        boolean worklist = !StringUtils.isEmpty(this.getWorklistIP()) && this.getWorklistPorta() > 0;
        boolean pacs = !StringUtils.isEmpty(this.getPacsIP()) && this.getPacsPorta() > 0;

        if (servidor == 0) {
            // The id part passes for -1 and for positive ids, and id 0 fails in every mode.
            if ((this.getId() != -1L && this.getId() <= 0L) || !worklist || !pacs) {
                return false;
            } else {
                return true;
            }
        } else if (servidor == 1) {
            if ((this.getId() != -1L && this.getId() <= 0L) || !worklist) {
                return false;
            } else {
                return true;
            }
        } else if (servidor == 2) {
            if ((this.getId() != -1L && this.getId() <= 0L) || !pacs) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Gets the repository from SpringIoC on every call and saves a fresh entity from
     * getServidorDicom(). The repository's own result is returned. Any exception raised while
     * getting the repository or saving is logged and turns into false.
     */
    public boolean salvar() {
        try {
            ServidorDicomRepositorio servidorDicomRepositorio =
                    SpringIoC.inject(ServidorDicomRepositorio.class);
            return servidorDicomRepositorio.salvarOuAtualizar(getServidorDicom());
        } catch (Exception ex) {
            // The model's id is not updated from the saved entity here.
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }
}
