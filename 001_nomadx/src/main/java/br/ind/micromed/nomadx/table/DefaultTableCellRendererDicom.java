/*
 * Renders worklist table cells by looking up the WorklistDicom whose key sits in model column 4.
 * Rows alternate between two blue shades, and column 10 shows the exam status text in that
 * status's own colours. A selected cell is always drawn white on black.
 */
package br.ind.micromed.nomadx.table;

import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.model.WorklistDicom;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class DefaultTableCellRendererDicom extends DefaultTableCellRenderer {
		
	private Map<String, WorklistDicom> worklists;
	
	public DefaultTableCellRendererDicom(Map<String, WorklistDicom> worklists) {
		this.worklists = worklists;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		
		if(model == null) return label;
		
		// Maps the view row to the model row so the lookup stays correct when the table is sorted
		// or filtered, while the striping below still uses the view row.
		int modelRow = table.convertRowIndexToModel(row);
		WorklistDicom worklistDicom = worklists.get((String) model.getValueAt(modelRow, 4));		
		StatusExame statusExame = worklistDicom.getStatusExame();
		
		// Columns 2 to 10 are centred; column 10 is centred again in its own branch.
		if (column >= 2 && column <= 10)
			label.setHorizontalAlignment(JLabel.CENTER);
		
		if (column != 10) {			
			label.setForeground(Color.BLACK);
			label.setBackground((row % 2 == 0) ? new Color(204, 216, 230) : new Color(244, 249, 255));
		}else {
			label.setHorizontalAlignment(JLabel.CENTER);
			label.setBackground(statusExame.getBackground());
			label.setForeground(statusExame.getForeground());
			// The status label replaces whatever value the model holds for column 10.
			label.setText(statusExame.getLabel());
		}

		// Applied last so selection overrides both the striping and the status colours.
		if (isSelected) {
			label.setForeground(Color.WHITE);
			label.setBackground(Color.BLACK);
		}
			
		return label;
	}

}
