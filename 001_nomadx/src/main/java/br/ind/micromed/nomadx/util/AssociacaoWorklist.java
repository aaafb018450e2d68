package br.ind.micromed.nomadx.util;

import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import javax.swing.JOptionPane;

public class AssociacaoWorklist {
	
    private WorklistDicom worklistDicom;

    public WorklistDicom getWorklistDicom() {
        return worklistDicom;
    }

    public void setWorklistDicom(WorklistDicom worklistDicom) {
        this.worklistDicom = worklistDicom;
    }
    
    /**
     * Verifica se a worklist atual já é um exame finalizado
     * @return [true => Exame já foi iniciado | false => Liberado]
     */
    public boolean exameJaIniciado() {
        try {
            // With no worklist selected, the method answers "already started", so the caller does
            // not go ahead.
            if (worklistDicom == null) {
                 return true;
            }
            ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
            Exame exame = exameRepositorio.buscaExamePorWorklist(worklistDicom.getStudyInstance());
            if (exame == null) {
                return false;
            }
            // A matching exam is found: the user is warned before true is returned. Any exception
            // returns true.
            JOptionPane.showMessageDialog(null, "Este exame já foi realizado.", "Acme", JOptionPane.WARNING_MESSAGE);
            return true;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return true;
        }
    }
}
