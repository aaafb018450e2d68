/*
 * Holds a username and password pair as a JGoodies bean, firing a change event on each set so
 * bound fields stay in sync, and checks whether the pair is usable.
 */
package br.ind.micromed.nomadx.model;

import com.jgoodies.binding.beans.Model;

import org.apache.commons.lang3.StringUtils;

public class AutenticacaoModel extends Model {

    private String usuario;
    private String senha;

    public AutenticacaoModel() {
        this.usuario = "";
        this.senha = "";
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

    /**
     * Both must be non-empty (null counts as empty), and a username starting with "-- " is
     * rejected; for example, "-- x" gives false.
     */
    public boolean valido() {
        if (StringUtils.isEmpty(getUsuario())
                || StringUtils.isEmpty(getSenha())) {
            return false;
        }

        return !getUsuario().startsWith("-- ");
    }
}
