package br.ind.micromed.thundera.central.update.api;

/**
 * Classe base para processamento de update. cada update deve ser na verdade uma classe SpringBeans
 * que implementa essa classe. Os métodos update() e check() serão analisado com retorno sucesso ou não
 * dependendo da necessidade do processamento.
 * 
 *
 */
public interface ProcessoUpdate {
	
	/**
	 * Must run before update(); implementations record here what update() should change.
	 */
	boolean check();
	
	boolean update();

}
