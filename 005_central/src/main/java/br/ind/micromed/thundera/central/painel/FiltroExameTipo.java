/*
 * Shows or hides exam panels by type when a type checkbox changes. The listener finds the changed
 * checkbox in a table of {type name, checkbox} rows, colours it white when checked and red when
 * not, and stores the choice in a static flag. Every container panel of that type is then removed
 * through ThunderaGUI into a backup list and re-added only if the box is checked.
 */
package br.ind.micromed.thundera.central.painel;

import br.ind.micromed.thundera.central.gui.ThunderaGUI;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FiltroExameTipo {
	/**
	 * Created during field initialisation; checkboxs and container are read only when an event
	 * fires, so the values set by the constructor are the ones used.
	 */
	private ItemListener itemListener = createItemListener();
	private Object[][] checkboxs = new JCheckBox[3][2];
	private JPanel container;
	private List<PainelExame> backup = new ArrayList<>();
	
	/**
	 * Static, so these flags are shared by every instance and hold the last change made to each
	 * type; a new filter (a new main window) shows every type again, as its checkboxes do.
	 */
	public static boolean FILTRO_WXML = true;
	public static boolean FILTRO_HMXML = true;
	public static boolean FILTRO_BINC = true;
	
	public FiltroExameTipo(Object[][] checkboxs, JPanel container) {
		this.checkboxs = checkboxs;
		this.container = container;
		FILTRO_WXML = FILTRO_HMXML = FILTRO_BINC = true;
	}

	private ItemListener createItemListener() {
        return new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                String tipo = null;
                JCheckBox checkbox = (JCheckBox) evt.getItem();
                // Row index 0 holds the type name and index 1 its checkbox, matched by identity;
                // tipo stays null unless the checkbox is found.
                for (Object[] check : checkboxs) {
                	if (checkbox == check[1]) {
                		tipo = (String) check[0];
                		Color color = Color.WHITE;
                		if (!checkbox.isSelected()) {
                			color = Color.RED;
                		}
                		checkbox.setForeground(color);
                	}
                }
                
    			// Type names are compared exactly here, while panels are matched below by
    			// substring of their lower-cased type.
    			if (tipo.equals("ecg"))
    				FILTRO_WXML = checkbox.isSelected();
    			if (tipo.equals("mapa"))
    				FILTRO_HMXML = checkbox.isSelected();
    			if (tipo.equals("holter"))
    				FILTRO_BINC = checkbox.isSelected();
    			
                // move os que n√£o se enquadram para o backup
                List<PainelExame> paineis = new ArrayList<>();
                int count = container.getComponentCount();
                for (int x = 0; x < count; x++) {
                    if (container.getComponent(x) instanceof PainelExame) {
                        PainelExame painel = (PainelExame) container.getComponent(x);
                        // Every shown panel of this type leaves the container whatever the box
                        // state, and the next pass decides which return; with holter checked, a
                        // shown holter panel is removed and at once re-added.
                        if (painel.getTipo().toLowerCase().contains(tipo)) {
                            backup.add(painel);
                            paineis.add(painel);
                        }
                    }
                }
                for (PainelExame painel : paineis) {
                    ThunderaGUI.getInstance().delPainel(painel.getKey());
                }
                paineis.clear();

                // move os que se enquadram de volta para o painel
                for (PainelExame painel : backup) {
                    // Panels of other types in backup fail the contains test and stay hidden.
                    if (painel.getTipo().toLowerCase().contains(tipo) && checkbox.isSelected()) {
                        paineis.add(painel);
                        ThunderaGUI.getInstance().addPainel(painel, painel.getKey());
                    }
                }
                backup.removeAll(paineis);
                paineis.clear();
            }
		};
	}

	public ItemListener getItemListener() {
		return itemListener;
	}

}
