/*
 * Two-step schema upgrade contract: check() detects the needed changes, update() applies them.
 */
package br.ind.micromed.nomadx.updatedb.api;

public interface ProcessoUpdate {

    boolean check();

    boolean update();

}
