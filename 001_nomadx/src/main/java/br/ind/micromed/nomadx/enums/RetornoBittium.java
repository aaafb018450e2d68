/*
 * Gives each result constant an integer code (-3, -4 or 0); the field is public and settable, so
 * any change affects that constant everywhere.
 */
package br.ind.micromed.nomadx.enums;

public enum RetornoBittium {

    EDF_NOT_FOUND(-3),
    EDF_FILE_NOT_CONVERTED(-4),
    SUCESSO(0);
    
    public int codigoErro;
    
    RetornoBittium(int type) {
        codigoErro = type;
    }
    
    public int getCodigoErro() {
        return codigoErro;
    }
    
    public void setCodigoErro(int codigoErro) {
        this.codigoErro = codigoErro;
    }
     
}
