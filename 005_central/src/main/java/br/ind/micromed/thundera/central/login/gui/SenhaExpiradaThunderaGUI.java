/*
 * Asks a user whose password has expired whether to reset it now. Sim disposes this dialog and
 * opens a new ResetSenhaThunderaGUI, while Não disposes it and opens a new AutenticacaoThunderaGUI
 * to return to login. Closing the window instead shuts the application down. When the dialog
 * opens, its version label is filled from Session.build.
 */
package br.ind.micromed.thundera.central.login.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class SenhaExpiradaThunderaGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 6688041818132333612L;
	/**
	 * Holds the dialog handed out by getInstance; it stays set after the dialog is disposed.
	 */
	private static SenhaExpiradaThunderaGUI senhaExpiradaThundera;
	private JButton btnNao;
	private JButton btnSim;
	private JLabel labelBuild;

	public SenhaExpiradaThunderaGUI() {
		setTitle("Senha expirada");
		setSize(450, 210);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 394, 172);
		getContentPane().add(rootContainer);

		JLabel labelLogo = new JLabel("");
		labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		// Icons are looked up through AutenticacaoThunderaGUI's class, which finds the same files
		// because the paths are absolute from the classpath root.
		labelLogo.setIcon(new ImageIcon(AutenticacaoThunderaGUI.class.getResource("/icon/micromed.png")));

		JLabel labelMensagem = new JLabel("Sua senha expirou. Deseja redefini-la agora?");
		labelMensagem.setHorizontalAlignment(SwingConstants.CENTER);
		labelMensagem.setForeground(Color.WHITE);

		btnNao = new JButton("Não");
		btnNao.setFocusable(false);
		btnNao.setIcon(new ImageIcon(AutenticacaoThunderaGUI.class.getResource("/icon/cancel.png")));

		btnSim = new JButton("Sim");
		btnSim.setFocusable(false);

		labelBuild = new JLabel("Versão: 0.0.0.0");
		labelBuild.setForeground(Color.WHITE);
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
								.addComponent(labelMensagem, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup().addGap(113)
								.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addComponent(labelBuild)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(btnSim, GroupLayout.PREFERRED_SIZE, 104,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.UNRELATED)
												.addComponent(btnNao, GroupLayout.PREFERRED_SIZE, 102,
														GroupLayout.PREFERRED_SIZE)))))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap().addComponent(labelLogo).addGap(11).addComponent(labelMensagem)
				.addPreferredGap(ComponentPlacement.UNRELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSim, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnNao))
				.addGap(18).addComponent(labelBuild).addContainerGap(33, Short.MAX_VALUE)));
		rootContainer.setLayout(groupLayout);

		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "central.png");
		events();
	}

	/**
	 * Creates the dialog on the first call and returns that same object afterwards; the
	 * constructor is public as well, so other instances can still be made directly.
	 */
	public static SenhaExpiradaThunderaGUI getInstance() {
		if (senhaExpiradaThundera == null) {
			senhaExpiradaThundera = new SenhaExpiradaThunderaGUI();
		}
		return senhaExpiradaThundera;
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

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Replaces the fixed version text with the session build value once the window is
				// actually on screen.
				if (isShowing()) {
					labelBuild.setText(new StringBuilder().append("Versão: ").append(Session.build).toString());
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Only a user close request reaches here; the button handlers call dispose
				// directly, which does not raise windowClosing, so they keep the application
				// running.
				dispose();
				Aplicacao.shutdown();
			}
		});

		btnSim.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each choice builds a fresh dialog rather than reusing one, so the reset form
				// opens with empty fields.
				dispose();
				ResetSenhaThunderaGUI gui = new ResetSenhaThunderaGUI();
				gui.start();
			}
		});

		btnNao.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				AutenticacaoThunderaGUI gui = new AutenticacaoThunderaGUI();
				gui.start();
			}
		});

	}

}
