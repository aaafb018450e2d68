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

/**
 * Modal dialog that shows fixed contact text; it has no inputs and can only be closed.
 */
public class ContatoGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 3424955029602146562L;

	public ContatoGUI() {
		setTitle("Contato");
		setSize(400, 210);
		setResizable(false);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		// The content pane's BorderLayout stretches the panel over the dialog, so these bounds do
		// not survive layout.
		rootContainer.setBounds(0, 0, 384, 162);
		getContentPane().add(rootContainer);

		JLabel lblNewLabel = new JLabel("Empresa Exemplo Ltda.");
		lblNewLabel.setForeground(Color.WHITE);

		JLabel lblNewLabel_1 = new JLabel("Rua Exemplo, 100 - Centro ");
		lblNewLabel_1.setForeground(Color.WHITE);

		JLabel lblNewLabel_2 = new JLabel("00000-000 - Cidade/UF ");
		lblNewLabel_2.setForeground(Color.WHITE);

		JLabel lblNewLabel_3 = new JLabel("CNPJ 00.000.000/0000-00");
		lblNewLabel_3.setForeground(Color.WHITE);

		JLabel lblNewLabel_4 = new JLabel("IE 00.000.000/000-00");
		lblNewLabel_4.setForeground(Color.WHITE);

		JLabel lblNewLabel_5 = new JLabel("Fone/Fax: 00 0000.0000");
		lblNewLabel_5.setForeground(Color.WHITE);

		JLabel lblNewLabel_6 = new JLabel("Vendas: 0800 000 0000");
		lblNewLabel_6.setForeground(Color.WHITE);
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblNewLabel)
						.addComponent(lblNewLabel_1)
						.addComponent(lblNewLabel_2)
						.addComponent(lblNewLabel_3)
						.addComponent(lblNewLabel_4)
						.addComponent(lblNewLabel_5)
						.addComponent(lblNewLabel_6))
					.addContainerGap(147, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblNewLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNewLabel_1)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNewLabel_2)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNewLabel_3)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNewLabel_4)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNewLabel_5)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNewLabel_6)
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
		// The dialog is application-modal, so this call blocks until it is disposed.
		setVisible(true);
	}

	@Override
	public void stop() {
		// dispose already hides the dialog, so the following setVisible(false) finds it hidden.
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Same effect as DISPOSE_ON_CLOSE; both release the dialog's native resources.
				ContatoGUI.this.dispose();
			}
		});
	}

}
