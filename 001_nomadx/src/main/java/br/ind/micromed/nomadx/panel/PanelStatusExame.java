/*
 * Shows a static three-entry key: a small colored square beside each of the labels A fazer, Em
 * andamento and Realizado. It holds no data, listeners or state and is built once, entirely in the
 * constructor.
 */
package br.ind.micromed.nomadx.panel;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

public class PanelStatusExame extends JPanel {

	private static final long serialVersionUID = -1664488137125072646L;

	/**
	 * Create the panel.
	 */
	public PanelStatusExame() {
		
		setBorder(new TitledBorder(null, "Status Exame", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JPanel jPanelAFazer = new JPanel();
		// Each swatch is an empty panel whose background color is its only content: pink here,
		// then orange and pale green below.
		jPanelAFazer.setBackground(new Color(255,192,203));
		
		JPanel jPanelEmAdamento = new JPanel();
		jPanelEmAdamento.setBackground(new Color(255,165,0));
		
		JPanel jPanelRealizado = new JPanel();
		jPanelRealizado.setBackground(new Color(152,251,152));
		
		JLabel jLabelAFazer = new JLabel("A fazer");
		
		JLabel jLabelEmAndamento = new JLabel("Em andamento");
		
		JLabel jLabelRealizado = new JLabel("Realizado");
		// Horizontally each swatch is held at 15 pixels wide and followed by its label, the three
		// pairs stacked in one left-aligned column; the trailing gap of at least 373 takes up any
		// extra width.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jPanelAFazer, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jLabelAFazer))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jPanelEmAdamento, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jLabelEmAndamento))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jPanelRealizado, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jLabelRealizado)))
					.addContainerGap(373, Short.MAX_VALUE))
		);
		// Vertically each swatch is 15 pixels high, one pair per row, and the closing gap of at
		// least 220 keeps the key at the top left when the panel grows.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jPanelAFazer, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelAFazer))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jPanelEmAdamento, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelEmAndamento))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jLabelRealizado)
						.addComponent(jPanelRealizado, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(220, Short.MAX_VALUE))
		);
		setLayout(groupLayout);

	}
}
