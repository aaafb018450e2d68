/*
 * Builds the general settings dialog: fixed size, application modal, with a single tabbed pane
 * filling the window. The seven settings panels are created only when the window first opens, each
 * receiving this dialog as a reference. start shows the dialog and stop disposes it.
 */
package br.ind.micromed.nomadx.configuracao;

import br.ind.micromed.nomadx.configuracao.tabs.PanelGravador;
import br.ind.micromed.nomadx.configuracao.tabs.PanelLogotipo;
import br.ind.micromed.nomadx.configuracao.tabs.PanelMedico;
import br.ind.micromed.nomadx.configuracao.tabs.PanelModality;
import br.ind.micromed.nomadx.configuracao.tabs.PanelNomadX;
import br.ind.micromed.nomadx.configuracao.tabs.PanelServidorDicom;
import br.ind.micromed.nomadx.configuracao.tabs.PanelWebservice;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class GeralGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -8830962256203197822L;

	private JTabbedPane jTabbedPane;

	/**
	 * Creates new form GeralGUI
	 */
	public GeralGUI() {

		setTitle("Configuração - Geral");
		setSize(new Dimension(1015, 758));
		// Minimum size equals the initial size and resizing is off, so the 1015 by 758 layout
		// never shrinks.
		setMinimumSize(getSize());
		setResizable(false);
		// With APPLICATION_MODAL, start blocks the caller and input to the program's other windows
		// until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// INITS
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);

		getContentPane().add(rootContainer);

		jTabbedPane = new JTabbedPane(JTabbedPane.TOP);

		// LAYOUT
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 717, Short.MAX_VALUE).addContainerGap()));

		rootContainer.setLayout(groupLayout);

		// UTILS
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this) //
				.setIconImage(this, "micromed.png");

		// Listeners are registered here in the constructor, so they are in place before start
		// makes the window visible.
		events();
	}

	@Override
	public void start() {
		setVisible(true);
	}

	@Override
	public void stop() {
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {

		final JDialog jDialog = this;

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {

				// windowOpened fires only on the first showing, so the tabs are added once and the
				// panels are not built until the dialog is displayed; tab order follows the order
				// of these calls.
				jTabbedPane.add("NomadNET", new PanelNomadX(jDialog));
				jTabbedPane.add("Médico", new PanelMedico(jDialog));
				jTabbedPane.add("Gravador", new PanelGravador(jDialog));
				jTabbedPane.add("Modality", new PanelModality(jDialog));
				jTabbedPane.add("Servidor DICOM", new PanelServidorDicom(jDialog));
				jTabbedPane.add("Webservice", new PanelWebservice(jDialog));
				jTabbedPane.add("Gerador Logotipo", new PanelLogotipo(jDialog));
			}

			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}
}
