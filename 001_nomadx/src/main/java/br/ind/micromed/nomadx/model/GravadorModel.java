/*
 * Bindable form model for one recorder entry with a name and a serial number. It is validated here
 * and saved or deleted through GravadorRepositorio from the IoC container. An id of -1 marks an
 * entry not yet stored, and repository errors are logged and returned as false.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

import org.apache.commons.lang3.StringUtils;

public class GravadorModel extends Model {

    private Long id;
    private String nome;
    private String numeroSerie;

    public GravadorModel() {
        this.id = -1L;
        this.nome = "";
        this.numeroSerie = "";
    }

    public Long getId() {
        return id;
    }

    /**
     * Fires no property change, unlike the other setters.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        String oldValue = this.nome;
        this.nome = nome;
        firePropertyChange("nome", oldValue, this.nome);
    }

    public String getNumeroSerie() {
        return numeroSerie;
    }

    public void setNumeroSerie(String numeroSerie) {
        String oldValue = this.numeroSerie;
        this.numeroSerie = numeroSerie;
        firePropertyChange("numeroSerie", oldValue, this.numeroSerie);
    }

    public boolean valido() {
        // Same rule as for credentials: -1 means new, any other id must be positive, and both text
        // fields must be non-empty.
        if (getId() != -1 && getId() <= 0) {
            return false;
        } else if (StringUtils.isEmpty(getNome())
                || StringUtils.isEmpty(getNumeroSerie())) {
            return false;
        }

        return true;
    }

    public boolean salvar() {
        try {
            GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);

            Gravador gravador = new Gravador();
            gravador.setId(this.getId());
            gravador.setNome(this.getNome());
            // The serial number is uppercased on save, so "ab12" is stored as "AB12"; a null value
            // throws here and ends up as a logged false.
            gravador.setNumeroSerie(this.getNumeroSerie().toUpperCase());

            return gravadorRepositorio.salvarOuAtualizar(gravador);
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }

    public boolean remover() {
        try {
            // Non-positive ids are rejected before the repository is called; on success, the
            // fields are reset to the blank new-entry state.
            if (getId() <= 0) {
                return false;
            }

            GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);
            boolean status = gravadorRepositorio.remover(this.getId());

            if (status) {
                this.setId(-1L);
                this.setNome("");
                this.setNumeroSerie("");
            }

            return status;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }
}
