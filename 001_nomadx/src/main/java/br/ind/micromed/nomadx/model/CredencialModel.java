/*
 * Bindable form model for one login credential that validates its fields and saves or deletes the
 * record through CredencialRepositorio, fetched from the IoC container on each call. An id of -1
 * marks a record not yet stored. Repository failures never propagate: they are logged and reported
 * as false.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class CredencialModel extends Model {

    private Long id;
    private String usuario;
    private String senha;
    private boolean podeRemover;

    public CredencialModel() {
        this.id = -1L;
        this.podeRemover = false;
    }

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters, this fires no property change, so components bound to id are not
     * notified.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        String oldValue = this.usuario;
        this.usuario = usuario;
        firePropertyChange("usuario", oldValue, this.usuario);
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        String oldValue = this.senha;
        this.senha = senha;
        firePropertyChange("senha", oldValue, this.senha);
    }

    public boolean isPodeRemover() {
        return podeRemover;
    }

    public void setPodeRemover(boolean podeRemover) {
        boolean oldValue = this.podeRemover;
        this.podeRemover = podeRemover;
        firePropertyChange("podeRemover", oldValue, this.podeRemover);
    }

    public boolean valido() {
        // -1 passes as the new-record marker, but any other non-positive id fails: 0 gives false,
        // while 5 with user and password set passes. A null id fails on unboxing here.
        if (getId() != -1 && getId() <= 0) {
            return false;
        } else if (StringUtils.isEmpty(getUsuario())
                || StringUtils.isEmpty(getSenha())) {
            return false;
        }

        return true;
    }

    public boolean salvar() {
        try {
            CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);

            Credencial credencial = new Credencial();
            credencial.setId(this.getId());
            credencial.setUsuario(this.getUsuario());
            // The password is stored as a SHA-256 hex digest of the text held in the model, and
            // the administrator flag is always cleared, so this path only writes non-administrator
            // credentials.
            credencial.setSenha(DigestUtils.sha256Hex(this.getSenha()));
            credencial.setAdministrador(false);
            credencial.setPodeRemover(isPodeRemover());

            return credencialRepositorio.salvarOuAtualizar(credencial);
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }

    public boolean remover() {
        try {
            // A record without a positive id, including the -1 new marker, is reported as not
            // removed without calling the repository.
            if (getId() <= 0) {
                return false;
            }

            CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);
            boolean status = credencialRepositorio.remover(this.getId());

            if (status) {
                // After a successful delete, the model is reset to the blank new-record state,
                // ready for another entry.
                this.setId(-1L);
                this.setUsuario("");
                this.setSenha("");
                this.setPodeRemover(false);
            }

            return status;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }
}
