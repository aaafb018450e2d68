/*
 * Wraps a Webservice in a JGoodies bound bean, so listeners are told about changes to each
 * address, port, protocol and proxy field. The constructor copies an existing Webservice in, or
 * keeps the empty defaults when given null. getWebservice copies the current values back out into
 * a new Webservice. salvar sends that copy to a repository taken from the Spring container and, on
 * success, adopts the id of the row read back.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

import lombok.Getter;
import lombok.Setter;

public class WebserviceModel extends Model {

    /**
     * A null argument leaves every field at its declared default, including an id of -1.
     */
    public WebserviceModel(Webservice webservice) {
        if (webservice != null) {
            setId(webservice.getId());
            setEndereco(webservice.getEndereco());
            setPorta(webservice.getPorta());
            setProtocolo(webservice.getProtocolo());
            setUsaProxy(webservice.isUsaProxy());
            setEnderecoProxy(webservice.getEnderecoProxy());
            setPortaProxy(webservice.getPortaProxy());
            setUsuarioProxy(webservice.getUsuarioProxy());
            setSenhaProxy(webservice.getSenhaProxy());
        }
    }

    /**
     * Lombok generates the id accessors, so unlike the other properties, changing the id fires no
     * property-change event.
     */
    @Getter
    @Setter
    private Long id = -1L;
    private String endereco = "";
    private int porta = 0;
    private String protocolo = "";
    private boolean usaProxy = false;
    private String enderecoProxy = "";
    private int portaProxy = 0;
    private String usuarioProxy = "";
    private String senhaProxy = "";

    //Getters
    public String getEndereco() {
        return endereco;
    }

    public int getPorta() {
        return porta;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public boolean isUsaProxy() {
        return usaProxy;
    }

    public String getEnderecoProxy() {
        return enderecoProxy;
    }

    public int getPortaProxy() {
        return portaProxy;
    }

    public String getUsuarioProxy() {
        return usuarioProxy;
    }

    public String getSenhaProxy() {
        return senhaProxy;
    }

    //Setters
    public void setEndereco(String valor) {
        String oldValue = this.endereco;
        this.endereco = valor;
        // Old and new values go to the bean's change support, which notifies listeners registered
        // for "endereco"; every setter below follows this same pattern.
        firePropertyChange("endereco", oldValue, valor);
    }

    public void setPorta(int valor) {
        int oldValue = this.porta;
        this.porta = valor;
        firePropertyChange("porta", oldValue, valor);
    }

    public void setProtocolo(String valor) {
        String oldValue = this.protocolo;
        this.protocolo = valor;
        firePropertyChange("protocolo", oldValue, valor);
    }

    public void setUsaProxy(boolean valor) {
        boolean oldValue = this.usaProxy;
        this.usaProxy = valor;
        firePropertyChange("usaProxy", oldValue, valor);
    }

    public void setEnderecoProxy(String valor) {
        String oldValue = this.enderecoProxy;
        this.enderecoProxy = valor;
        firePropertyChange("enderecoProxy", oldValue, valor);
    }

    public void setPortaProxy(int valor) {
        int oldValue = this.portaProxy;
        this.portaProxy = valor;
        firePropertyChange("portaProxy", oldValue, valor);
    }

    public void setUsuarioProxy(String valor) {
        String oldValue = this.usuarioProxy;
        this.usuarioProxy = valor;
        firePropertyChange("usuarioProxy", oldValue, valor);
    }

    public void setSenhaProxy(String valor) {
        String oldValue = this.senhaProxy;
        this.senhaProxy = valor;
        firePropertyChange("senhaProxy", oldValue, valor);
    }

    public Webservice getWebservice() {
        // Each call builds a new Webservice, so later edits to this model leave an instance
        // already returned unchanged.
        Webservice webservice = new Webservice();
        // A null id, possible after setId(null), is sent as -1, the same value a model built from
        // null starts with.
        webservice.setId(getId() == null ? -1 : getId());
        webservice.setEndereco(getEndereco());
        webservice.setPorta(getPorta());
        webservice.setProtocolo(getProtocolo());
        webservice.setUsaProxy(isUsaProxy());
        webservice.setEnderecoProxy(getEnderecoProxy());
        webservice.setPortaProxy(getPortaProxy());
        webservice.setUsuarioProxy(getUsuarioProxy());
        webservice.setSenhaProxy(getSenhaProxy());
        return webservice;
    }


    /**
     * Performs no checks; every model counts as valid.
     */
    public boolean valido() {
        return true;
    }

    public boolean salvar() {
        try {
            // The repository is looked up from the container on each save rather than held in a
            // field.
            WebserviceRepositorio webserviceRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
            // This is the repository's own success flag; when it is false, the id below stays
            // unchanged.
            boolean salvo = webserviceRepositorio.salvarOuAtualizar(getWebservice());
            // The saved row's id is kept, so a second Salvar updates the row that is read back.
            setId(salvo ? webserviceRepositorio.buscaWebservice().getId() : getId());
            return salvo;
        } catch (Exception ex) {
            // Any failure, whether in the lookup, the save or the read-back, is logged and leads
            // to the false return below.
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return false;
    }
}
