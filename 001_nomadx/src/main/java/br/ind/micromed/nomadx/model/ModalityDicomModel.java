/*
 * Wraps one ModalityDicom entry as a bindable bean whose name and padrao setters fire property
 * changes, with an id of -1 until it is assigned. valido checks the id and name, salvar stores a
 * copy with an upper-cased name through ModalityDicomRepositorio, and remover deletes by id and
 * clears the model; both catch exceptions and return false.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.ModalityDicomRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

import org.apache.commons.lang3.StringUtils;

public class ModalityDicomModel extends Model {
	private Long id = -1L;
	private String nome = "";
	private Boolean padrao = false;
	
	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the nome
	 */
	public String getNome() {
		return nome;
	}

	/**
	 * @param nome the nome to set
	 */
	public void setNome(String nome) {
        String oldValue;
    	oldValue = this.nome;
		this.nome = nome;        
		firePropertyChange("nome", oldValue, nome);
	}
	
	/**
	 * @return the padrao
	 */
	public Boolean getPadrao() {
		return padrao;
	}

	/**
	 * @param padrao the padrao to set
	 */
	public void setPadrao(Boolean padrao) {
        Boolean oldValue;
    	oldValue = this.padrao;
		this.padrao = padrao;        
		firePropertyChange("padrao", oldValue, padrao);
	}

    
    public boolean valido() {
    	boolean ok = true;
    	// Accepts -1 for an unsaved entry or any positive id; 0 or -5 fail.
    	if(this.getId() != -1L && this.getId() <= 0)
    		ok = false;
    	
    	else if(StringUtils.isEmpty(this.getNome()))
    		ok = false;
    	
    	return ok;
    }
    
    public boolean salvar() {
    	try {
    		ModalityDicomRepositorio modalityDicomRepositorio = SpringIoC.inject(ModalityDicomRepositorio.class);
    		ModalityDicom modalityDicom = new ModalityDicom();
    		modalityDicom.setId(this.getId());
    		// Only the stored copy is upper-cased; the model's own nome keeps the typed casing.
    		modalityDicom.setNome(this.getNome().toUpperCase());
    		modalityDicom.setPadrao(this.getPadrao());
    		
    		// salvar itself does not run valido.
    		return modalityDicomRepositorio.salvarOuAtualizar(modalityDicom);
    	}
    	catch(Exception ex) {
    		ThunderaLog.error(ex.getMessage(), ex);
    		return false;
    	}
    }
    
    public boolean remover() {
    	try {
    		// An unsaved id of -1, or any non-positive one, returns false without reaching the
    		// repository.
    		if(this.getId() <= 0)
    			return false;
    			
    		ModalityDicomRepositorio modalityDicomRepositorio = SpringIoC.inject(ModalityDicomRepositorio.class);
    		boolean status = modalityDicomRepositorio.remover(this.getId());
    		if(status) {
    			// Reset happens only after a successful delete; padrao keeps its value.
    			this.setId(-1L);
    			this.setNome("");
    		}
    		
    		return status;
    	}
    	catch(Exception ex) {
    		ThunderaLog.error(ex.getMessage(), ex);
    		return false;
    	}
    }
}
