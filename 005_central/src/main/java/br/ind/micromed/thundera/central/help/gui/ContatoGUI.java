/*
 * Shows the contact details as a modal dialog: a single left-aligned column of fixed white text
 * labels on a dark panel. The constructor builds the layout, centres the window and wires its
 * events, so start() only has to make it visible. Closing the window or calling stop() disposes of
 * it.
 */
package br.ind.micromed.thundera.central.help.gui;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ContatoGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 3424955029602146562L;

	public ContatoGUI() {
		setTitle("Contato");
		setSize(400, 210);
		setResizable(false);
		// Application-modal, so start() does not return until the dialog is closed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 384, 162);
		getContentPane().add(rootContainer);

		JLabel lblEmpresa = new JLabel("Empresa Exemplo Ltda.");
		lblEmpresa.setForeground(Color.WHITE);

		JLabel lblEndereco = new JLabel("Rua Exemplo, 100 - Centro ");
		lblEndereco.setForeground(Color.WHITE);

		JLabel lblCepCidade = new JLabel("00000-000 - Cidade/UF ");
		lblCepCidade.setForeground(Color.WHITE);

		JLabel lblCnpj = new JLabel("CNPJ 00.000.000/0000-00");
		lblCnpj.setForeground(Color.WHITE);

		JLabel lblInscricaoEstadual = new JLabel("IE 00.000.000/000-00");
		lblInscricaoEstadual.setForeground(Color.WHITE);

		JLabel lblTelefone = new JLabel("Fone/Fax: 00 0000.0000");
		lblTelefone.setForeground(Color.WHITE);

		JLabel lblVendas = new JLabel("Vendas: 0800 000 0000");
		lblVendas.setForeground(Color.WHITE);
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		// The labels share one leading-aligned column. The trailing container gap is at least 147
		// pixels and grows with the panel.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblEmpresa)
						.addComponent(lblEndereco)
						.addComponent(lblCepCidade)
						.addComponent(lblCnpj)
						.addComponent(lblInscricaoEstadual)
						.addComponent(lblTelefone)
						.addComponent(lblVendas))
					.addContainerGap(147, Short.MAX_VALUE))
		);
		// The labels stack top to bottom with related-component spacing. The trailing gap of at
		// least 17 pixels takes up any spare height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblEmpresa)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblEndereco)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblCepCidade)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblCnpj)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblInscricaoEstadual)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblTelefone)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblVendas)
					.addContainerGap(17, Short.MAX_VALUE))
		);
		rootContainer.setLayout(groupLayout);

		// Centralizando GUI
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "central.png");
		// Eventos
		this.events();
	}

	@Override
	public void start() {
		// Blocks the caller until the user closes the dialog, because the dialog is modal.
		setVisible(true);
	}

	@Override
	public void stop() {
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		// Disposing on windowClosing releases the dialog in the same way stop() does.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ContatoGUI.this.dispose();
			}
		});
	}

}
