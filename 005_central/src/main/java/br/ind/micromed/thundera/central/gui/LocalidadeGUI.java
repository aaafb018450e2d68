/*
 * Lets the signed-in user pick the locality to work in before the main screen goes live, using the
 * localities listed on the session's credential. start() fills the combo and then shows the modal
 * dialog. windowOpened may pick a value and press Selecionar by itself. Selecionar stores the
 * choice in Session, puts the user on the status bar, starts the recurring tasks and closes the
 * dialog. Sair shuts the application down.
 */
package br.ind.micromed.thundera.central.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.executor.Executores;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.Localidade;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;

import org.apache.commons.lang.WordUtils;

public class LocalidadeGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -8871447939844529123L;
	/**
	 * Holds one entry per locality text on the session credential, added in credential order by
	 * loadLocality.
	 */
	private JComboBox<String> txtLocalidade;
	private JButton btnSelecionar;
	private JButton btnSair;

	public LocalidadeGUI() {
		setTitle("Localidade");
		setSize(400, 192);
		setResizable(false);
		// Application-modal, so the setVisible(true) call in start() does not return to its caller
		// until this dialog is hidden or disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setUndecorated(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel rootContainer = new JPanel();
		rootContainer.setBorder(new LineBorder(Color.LIGHT_GRAY, 5));
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 384, 262);
		getContentPane().add(rootContainer);

		JLabel labelLogo = new JLabel("");
		labelLogo.setIcon(new ImageIcon(LocalidadeGUI.class.getResource("/icon/micromed.png")));

		txtLocalidade = new JComboBox<String>();

		btnSelecionar = new JButton("Selecionar");
		btnSelecionar.setFocusable(false);
		btnSelecionar.setIcon(new ImageIcon(LocalidadeGUI.class.getResource("/icon/accept.png")));

		btnSair = new JButton("Sair");
		btnSair.setFocusable(false);
		btnSair.setIcon(new ImageIcon(LocalidadeGUI.class.getResource("/icon/cancel.png")));
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(this.txtLocalidade, 0, 370, Short.MAX_VALUE)
								.addComponent(labelLogo)
								.addGroup(groupLayout.createSequentialGroup().addComponent(this.btnSelecionar)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(this.btnSair)))
						.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(labelLogo)
								.addGap(28)
								.addComponent(this.txtLocalidade, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED, 63, Short.MAX_VALUE)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(this.btnSelecionar)
										.addComponent(this.btnSair))
								.addContainerGap()));
		rootContainer.setLayout(groupLayout);

		WindowUtil windowUtil = new WindowUtil();
		// Centring uses the size set above, so setSize has to run before this call.
		windowUtil.centralize(this).setIconImage(this, "central.png");
		// Eventos
		this.events();
	}

	@Override
	public void start() {
		// Carregando as localidades
		this.loadLocality();
		// Because the dialog is modal, this call blocks, which is why the combo is filled before
		// it rather than after.
		setVisible(true);
	}

	@Override
	public void stop() {
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Runs once the dialog is first shown, so a locality chosen here closes the dialog
				// at once and the user never has to choose.
				Session session = Session.getInstance();
				Credencial credencial = session.getCredencial();

				// Carregando localidade
				if (session.getLocalidade() != null) {
					// Reuses a locality already held by the session. If that value is not one of
					// the combo's entries, a non-editable JComboBox keeps its current selection,
					// which is the first entry added.
					LocalidadeGUI.this.txtLocalidade.setSelectedItem(session.getLocalidade());
					LocalidadeGUI.this.btnSelecionar.doClick();
				}
				// Selecionando localidade
				else if (credencial.getLocalidade().size() == 1) {
					LocalidadeGUI.this.txtLocalidade.setSelectedIndex(0);
					LocalidadeGUI.this.btnSelecionar.doClick();
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				LocalidadeGUI.this.dispose();
			}

		});

		this.btnSelecionar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String localidade = (String) LocalidadeGUI.this.txtLocalidade.getSelectedItem();
				// An empty combo has no selected item, so with no localities the click does
				// nothing and Sair is the way out.
				if ((localidade != null && !localidade.isEmpty())) {
					Session session = Session.getInstance();
					session.setLocalidade(localidade);

					// Informações para barra de status
					ThunderaGUI gui = ThunderaGUI.getInstance();
					// Replaces the name-less user shown by loadLocality with the user plus the
					// session name in title case, for example "JOÃO DA SILVA" becomes "João Da
					// Silva".
					gui.applyUser(session.getCredencial().getUsuario(), WordUtils.capitalizeFully(session.getNome()));

					// Executando as tarefas recorrentes
					Executores executores = Executores.getInstance();
					// Recurring tasks start only after a locality is stored in the session.
					executores.startTask();
					LocalidadeGUI.this.stop();
				}
			}
		});

		this.btnSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Aplicacao.shutdown();
			}
		});
	}

	/**
	 * Puts the user on the status bar without a name, then adds each locality's local text to the
	 * combo.
	 */
	private void loadLocality() {
		try {
			Session session = Session.getInstance();

			Credencial credencial = session.getCredencial();
			ThunderaGUI gui = ThunderaGUI.getInstance();
			gui.applyUser(credencial.getUsuario(), null);

			for (Localidade localidade : credencial.getLocalidade())
				this.txtLocalidade.addItem(localidade.getLocal());
		} catch (Exception ex) {
			// A failure is only logged, so start() still shows the dialog with whatever entries
			// were added before the error.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
