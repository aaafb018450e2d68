/*
 * Wraps a Medico record as a JGoodies bindable bean so bound views follow edits to the requester
 * name, surname, clinic and diary instruction, since those setters fire property changes. The
 * constructor copies the fields from a Medico when one is given. salvar copies the current values
 * into a new Medico, stores it through a MedicoRepositorio taken from SpringIoC, and on success
 * adopts the id of the row read back. getInstrucaoDiario supplies a fixed default text whenever no
 * instruction has been set.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.repositorio.MedicoRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.beans.Model;

public class MedicoModel extends Model {
    
	/**
	 * Starts at -1; unlike the other fields its setter fires no property change, so bound views
	 * are not told when salvar replaces it.
	 */
	private Long id = -1L;
	private String nomeSolicitante = "";
	private String sobrenomeSolicitante = "";
	private String clinica = "";	
	/**
	 * Starts null; getInstrucaoDiario turns a null or empty value into the default text on first
	 * read.
	 */
	private String instrucaoDiario;
	
	/**
	 * A null medico leaves every field at its initial value; otherwise each setter runs, so one
	 * property change fires per copied field except id.
	 */
	public MedicoModel(Medico medico) {
        if(medico != null) {
        	this.setId(medico.getId());
        	this.setNomeSolicitante(medico.getNomeSolicitante());
        	this.setSobrenomeSolicitante(medico.getSobrenomeSolicitante());
        	this.setClinica(medico.getClinica());
        	this.setInstrucaoDiario(medico.getInstrucaoDiario());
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
		this.id = id;
	}

	/**
	 * @return the nomeSolicitante
	 */
	public String getNomeSolicitante() {
		return nomeSolicitante;
	}

	/**
	 * @param nomeSolicitante the nomeSolicitante to set
	 */
	public void setNomeSolicitante(String nomeSolicitante) {
        String oldValue;
    	oldValue = this.nomeSolicitante;
		this.nomeSolicitante = nomeSolicitante;        
		firePropertyChange("nomeSolicitante", oldValue, nomeSolicitante);
	}

	/**
	 * @return the sobrenomeSolicitante
	 */
	public String getSobrenomeSolicitante() {
		return sobrenomeSolicitante;
	}

	/**
	 * @param sobrenomeSolicitante the sobrenomeSolicitante to set
	 */
	public void setSobrenomeSolicitante(String sobrenomeSolicitante) {
        String oldValue;
    	oldValue = this.sobrenomeSolicitante;
		this.sobrenomeSolicitante = sobrenomeSolicitante;        
		firePropertyChange("sobrenomeSolicitante", oldValue, sobrenomeSolicitante);
	}

	/**
	 * @return the clinica
	 */
	public String getClinica() {
		return clinica;
	}

	/**
	 * @param clinica the clinica to set
	 */
	public void setClinica(String clinica) {
        String oldValue;
    	oldValue = this.clinica;
		this.clinica = clinica;        
		firePropertyChange("clinica", oldValue, clinica);
	}

	/**
	 * @return the instrucaoDiario
	 */
	public String getInstrucaoDiario() {
		// Reading writes the field directly without firePropertyChange, so listeners get no event
		// when the default appears; a later setInstrucaoDiario("") makes the next read restore it.
		if(instrucaoDiario == null || instrucaoDiario.isEmpty())
			instrucaoDiario = defaultInstrucao();
		return instrucaoDiario;
	}

	/**
	 * @param instrucaoDiario the instrucaoDiario to set
	 */
	public void setInstrucaoDiario(String instrucaoDiario) {
        String oldValue;
    	oldValue = this.instrucaoDiario;
		this.instrucaoDiario = instrucaoDiario;        
		firePropertyChange("instrucaoDiario", oldValue, instrucaoDiario);
	}

	/**
	 * Builds the text anew on each call: a title and blank line, then bullet lines each ending in
	 * a newline, except the last bullet, which spans three appends and has no trailing newline.
	 */
	private String defaultInstrucao() {
    	StringBuilder builder = new StringBuilder();
        builder.append("INSTRUÇÕES").append("\n\n");
        builder.append("Para que o seu exame obtenha um bom resultado siga as seguintes instruções:").append("\n");
        builder.append("- Não tome banho com o gravador, nem lave suas partes").append("\n");
        builder.append("- Evite tocar nos eletrodos e cabos.").append("\n");
        builder.append("- A região dos eletrodos e das fitas adesivas apresenta leve coceira.").append("\n");
        builder.append("- Evite coçar.").append("\n");
        builder.append("- Evite praticar atividades físicas que possam gerar danos ao gravador ou cabos.").append("\n");
        builder.append("- Anote no diário a hora e data dos seguintes eventos: refeições, dormir, despertar, medicações, ");
        builder.append("quaisquer sintomas que porventura venha a ter. Exemplos de sintomas: palpitações, batedeiras, tonturas, ");
        builder.append("sensação de desmaio, desmaio, dor no tórax, nas costas ou no braço, falta de ar.");
        
        return builder.toString();
	}
	
    /**
     * Returns true for every state, since nothing changes ok.
     */
    public boolean valido() {
    	boolean ok = true;
    	
    	return ok;
    }
    
    public boolean salvar() {
    	try {
    		// The repository is looked up from the container on every save rather than kept in a
    		// field.
    		MedicoRepositorio medicoRepositorio = SpringIoC.inject(MedicoRepositorio.class);
    		Medico medico = new Medico();
    		medico.setId(this.getId());
    		medico.setNomeSolicitante(this.getNomeSolicitante());
    		medico.setSobrenomeSolicitante(this.getSobrenomeSolicitante());
    		medico.setClinica(this.getClinica());
    		// Goes through the getter, so an unset or empty instruction is saved as the default
    		// text.
    		medico.setInstrucaoDiario(this.getInstrucaoDiario());
    		
    		boolean salvo = medicoRepositorio.salvarOuAtualizar(medico);
    		// The saved row's id is kept, so a second Salvar updates the row that is read back.
    		this.setId(salvo ? medicoRepositorio.buscaMedico().getId() : this.getId());
    		return salvo;
    	}
    	catch(Exception ex) {
    		// On any exception the model keeps its previous id and values and the caller only sees
    		// false.
    		ThunderaLog.error(ex.getMessage(), ex);
    		return false;
    	}
    }
}
