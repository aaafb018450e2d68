package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

/**
 * Editable form model for a NomadX; every setter except setId fires a property change for JGoodies
 * bindings.
 */
public class NomadXModel extends Model {
	private Long id = -1L;
	private int tipo = 0;
	private String nomad = "";
	private String nomadx = "";
	/**
	 * Starts as "--" rather than empty, and keeps it when built from a null nomadX.
	 */
	private String unidadeUsb = "--";
	private String destinoBin = "";
	private String pastaLaudo = "";
	private boolean diarioExame = false;
	private boolean avisoSonoro = false;
    
    /**
     * A null nomadX leaves all defaults: id -1, tipo 0, the strings above and both flags false.
     */
    public NomadXModel(NomadX nomadX) {
        if(nomadX != null) {
        	this.setId(nomadX.getId());
        	this.setTipo(nomadX.getTipo());
            this.setNomad(nomadX.getNomad());
            this.setNomadx(nomadX.getNomadx());
            this.setUnidadeUsb(nomadX.getUnidadeUsb());
            this.setDestinoBin(nomadX.getDestinoBin());
            this.setPastaLaudo(nomadX.getPastaLaudo());
            this.setDiarioExame(nomadX.isDiarioExame());        
            this.setAvisoSonoro(nomadX.isAvisoSonoro());
        }
    }
    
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
		// No change event here, unlike the other setters, so bound views miss id updates.
		this.id = id;
	}

	/**
	 * @return the tipo
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * @param tipo the tipo to set
	 */
	public void setTipo(int tipo) {
        int oldValue;
    	oldValue = this.tipo;
		this.tipo = tipo;        
		firePropertyChange("tipo", oldValue, tipo);
	}    

    /**
	 * @return the nomad
	 */
	public String getNomad() {
		return nomad;
	}

	/**
	 * @param nomad the nomad to set
	 */
	public void setNomad(String nomad) {
        String oldValue;
    	oldValue = this.nomad;
		this.nomad = nomad;        
		firePropertyChange("nomad", oldValue, nomad);
	}

	/**
	 * @return the nomadx
	 */
	public String getNomadx() {
		return nomadx;
	}

	/**
	 * @param nomadx the nomadx to set
	 */
	public void setNomadx(String nomadx) {
        String oldValue;
    	oldValue = this.nomadx;
		this.nomadx = nomadx;        
		firePropertyChange("nomadx", oldValue, nomadx);
	}

	/**
	 * @return the unidadeUsb
	 */
	public String getUnidadeUsb() {
		return unidadeUsb;
	}

	/**
	 * @param unidadeUsb the unidadeUsb to set
	 */
	public void setUnidadeUsb(String unidadeUsb) {
        String oldValue;
    	oldValue = this.unidadeUsb;
		this.unidadeUsb = unidadeUsb;        
		firePropertyChange("unidadeUsb", oldValue, unidadeUsb);
	}

	/**
	 * @return the destinoBin
	 */
	public String getDestinoBin() {
		return destinoBin;
	}

	/**
	 * @param destinoBin the destinoBin to set
	 */
	public void setDestinoBin(String destinoBin) {
        String oldValue;
    	oldValue = this.destinoBin;
		this.destinoBin = destinoBin;        
		firePropertyChange("destinoBin", oldValue, destinoBin);
	}

	/**
	 * @return the pastaLaudo
	 */
	public String getPastaLaudo() {
		return pastaLaudo;
	}

	/**
	 * @param pastaLaudo the pastaLaudo to set
	 */
	public void setPastaLaudo(String pastaLaudo) {
        String oldValue;
    	oldValue = this.pastaLaudo;
		this.pastaLaudo = pastaLaudo;        
		firePropertyChange("pastaLaudo", oldValue, pastaLaudo);
	}

	/**
	 * @return the diarioExame
	 */
	public boolean isDiarioExame() {
		return diarioExame;
	}

	/**
	 * @param diarioExame the diarioExame to set
	 */
	public void setDiarioExame(boolean diarioExame) {
        boolean oldValue;
    	oldValue = this.diarioExame;
		this.diarioExame = diarioExame;        
		firePropertyChange("diarioExame", oldValue, diarioExame);
	}	     

	/**
	 * @return the avisoSonoro
	 */
	public boolean isAvisoSonoro() {
		return avisoSonoro;
	}

	/**
	 * @param avisoSonoro the avisoSonoro to set
	 */
	public void setAvisoSonoro(boolean avisoSonoro) {
        boolean oldValue;
    	oldValue = this.avisoSonoro;
		this.avisoSonoro = avisoSonoro;        
		firePropertyChange("avisoSonoro", oldValue, avisoSonoro);
	}

	public boolean valido() {
    	boolean ok = true;
    	
    	return ok;
    }
    
    /**
     * Copies every field into a new NomadX. Any exception is logged and returned as false, so
     * false covers both a failed call and a false result from the repository.
     */
    public boolean salvar() {
    	try {
    		// The repository is looked up from the container on every call.
    		NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
    		NomadX nomadX = new NomadX();
    		// A null id is sent as -1; any other id passes unchanged.
    		nomadX.setId(this.getId() == null ? -1 : this.getId());
    		nomadX.setTipo(this.getTipo());
    		nomadX.setNomad(this.getNomad());
    		nomadX.setNomadx(this.getNomadx());
    		nomadX.setUnidadeUsb(this.getUnidadeUsb());
    		nomadX.setDestinoBin(this.getDestinoBin());
    		nomadX.setPastaLaudo(this.getPastaLaudo());
    		nomadX.setDiarioExame(this.isDiarioExame());
    		nomadX.setAvisoSonoro(this.isAvisoSonoro());
    		
    		boolean salvo = nomadXRepositorio.salvarOuAtualizar(nomadX);
    		// The saved row's id is kept, so a second Salvar updates the row that is read back.
    		this.setId(salvo ? nomadXRepositorio.buscaNomadX().getId() : this.getId());
    		return salvo;
    	}
    	catch(Exception ex) {
    		ThunderaLog.error(ex.getMessage(), ex);
    		return false;
    	}
    }
}
