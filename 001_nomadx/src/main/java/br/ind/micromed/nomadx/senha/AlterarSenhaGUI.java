/*
 * Modal dialog that changes the password of the credential held by the current Session. Salvar
 * checks that both fields are filled in and equal. It then stores the SHA-256 hex of the new
 * password in the session credential and saves it through CredencialRepositorio, clearing both
 * fields on success. Sair and closing the window both dispose the dialog.
 */
package br.ind.micromed.nomadx.senha;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class AlterarSenhaGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -7539885127387414461L;
	private JPasswordField jPasswordFieldSenha;
	private JPasswordField jPasswordFieldConfirmacao;
	private JButton jButtonSalvar;
	private JButton jButtonSair;
	
	public AlterarSenhaGUI() {
		setTitle("Alterar Senha");
		setSize(200, 200);
		setResizable(false);
		// Because the dialog is application-modal, start() (setVisible(true)) blocks the caller
		// until the dialog is disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);
		getContentPane().add(rootContainer);
		
		JLabel jLabelNovaSenha = new JLabel("Nova Senha: *");
		jLabelNovaSenha.setForeground(Color.BLACK);
		jPasswordFieldSenha = new JPasswordField();
		
		JLabel jLabelConfirmacaoSenha = new JLabel("Confirmação Senha: *");
		jLabelConfirmacaoSenha.setForeground(Color.BLACK);
		jPasswordFieldConfirmacao = new JPasswordField();
		
		jButtonSalvar = new JButton("Salvar");
		jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png"))); 
		
		jButtonSair = new JButton("Sair");
		jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));
		
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jPasswordFieldSenha, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
						.addComponent(jLabelNovaSenha)
						.addComponent(jLabelConfirmacaoSenha)
						.addComponent(jPasswordFieldConfirmacao, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jButtonSalvar)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonSair)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabelNovaSenha)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPasswordFieldSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jLabelConfirmacaoSenha)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPasswordFieldConfirmacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 40, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jButtonSalvar)
						.addComponent(jButtonSair))
					.addContainerGap())
		);
		rootContainer.setLayout(groupLayout);
	
		WindowUtil windowUtil = new WindowUtil();
		// Centering runs after the layout and size are set, so it uses the dialog's 200x200 size.
		windowUtil.centralize(this).setIconImage(this, "micromed.png");
		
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
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		
		jButtonSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getPassword returns a char array, so it is wrapped in a String before comparing
				// and hashing.
				String senha = new String(jPasswordFieldSenha.getPassword());
				String confirmacao = new String(jPasswordFieldConfirmacao.getPassword());
				
				// StringUtils.isEmpty fails only null or zero-length text, so a password of just
				// spaces passes this check.
				if (StringUtils.isEmpty(senha) || StringUtils.isEmpty(confirmacao)) {
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// The comparison is exact and case-sensitive, so "Abc" and "abc" are rejected as
				// not matching.
				if (!senha.equals(confirmacao)) {
					JOptionPane.showMessageDialog(null, "Senha e confirmação não confere.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				Session session = Session.getInstance();
				Credencial credencial = session.getCredencial();
				// Only the SHA-256 digest is stored, as 64 lowercase hex characters whatever the
				// length of the input. The session credential is changed before saving, so it
				// keeps the new hash even when salvarOuAtualizar returns false.
				credencial.setSenha(DigestUtils.sha256Hex(senha));
				
				CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);
				// The dialog stays open in both outcomes; fields are cleared only on success, so
				// after an error the user can retry with the same entries.
				if (credencialRepositorio.salvarOuAtualizar(credencial)) {
					jPasswordFieldSenha.setText("");
					jPasswordFieldConfirmacao.setText("");
					JOptionPane.showMessageDialog(null, "Senha atualizada com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);	
					return;
				} else {
					JOptionPane.showMessageDialog(null, "Erro ao alterar a senha.", "Micromed", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		});
		
		// Sair goes through stop(), which disposes the dialog and hides it.
		jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});
	}
	
}
