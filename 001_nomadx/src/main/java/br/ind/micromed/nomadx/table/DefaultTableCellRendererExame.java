/*
 * Colours exam table rows using the Exame found by the Long id in model column 0. Unfinished exams
 * are teal when unprocessed and grey otherwise, and any exam with a report is orange. Finished
 * exams without a report keep pink, and selection gives white on black.
 */
package br.ind.micromed.nomadx.table;

import br.ind.micromed.nomadx.model.Exame;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class DefaultTableCellRendererExame extends DefaultTableCellRenderer {

	private Map<Long, Exame> exames;
	
	public DefaultTableCellRendererExame(Map<Long, Exame> exames) {
		this.exames = exames;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Black on pink is kept only when the model check returns early; otherwise the foreground
		// becomes white at the next step.
		comp.setForeground(Color.BLACK);	
		comp.setBackground(new Color(255, 192, 203));
		
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		if(model == null) return comp;
		
		// Converts to the model index so the id lookup matches the underlying data after sorting
		// or filtering.
		row = table.convertRowIndexToModel(row);		
		comp.setForeground(Color.WHITE);			
		
		Long idExame = (Long) model.getValueAt(row, 0);
		Exame exame= exames.get(idExame);
    	
    	if(!exame.isFinalizado()){
    		
    		Color color = (exame.getProcessado() == null) ? new Color(6,109,114) : new Color(91,92,90);
    		
    		comp.setBackground(color);
    	}
    	
    	// Checked after the finalizado branch, so a report's orange replaces teal or grey.
    	if(exame.isTemLaudo())
    		comp.setBackground(new Color(218,84,3));
    	
		if (isSelected) {
			comp.setForeground(Color.WHITE);
			comp.setBackground(Color.BLACK);
		}
		
		return comp;
	}
	
}
