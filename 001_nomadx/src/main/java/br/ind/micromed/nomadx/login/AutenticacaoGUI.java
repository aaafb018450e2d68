/*
 * Login dialog. It fills the user combo from the credential repository and binds the password
 * field to an AutenticacaoModel through a JGoodies BeanAdapter. Login checks the SHA-256 hex of
 * the typed password against CredencialRepositorio. On success it stores the credential in
 * Session, disposes itself, opens AdministradorGUI for administrators or the work-mode GUI through
 * a reflective getInstance call for everyone else, and starts the Executores tasks. When the
 * window opens it may log in automatically from ./download/data.dat. Closing the window or
 * pressing Sair shuts the application down.
 */
package br.ind.micromed.nomadx.login;

import br.ind.micromed.nomadx.Aplicacao;
import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.executores.Executores;
import br.ind.micromed.nomadx.gui.AdministradorGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.AutenticacaoModel;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class AutenticacaoGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -5851193610504418291L;

	private JComboBox<String> jComboBoxUsuario;
	private JPasswordField jPasswordFieldSenha;
	private JButton jButtonLogin;
	private JButton jButtonSair;
	private JLabel jLabelBuild;

	/**
	 * Set only by loginDepoisDeAtualizar and cleared by the next login click, so exactly one
	 * attempt sends the password without hashing it.
	 */
	private boolean autoLogin = false;

	/**
	 * The second argument makes the adapter observe bean changes. Only senha is bound through a
	 * value model; usuario is set by hand from the combo listener.
	 */
	private BeanAdapter<AutenticacaoModel> beanAdapter = new BeanAdapter<AutenticacaoModel>(new AutenticacaoModel(), true);

	public AutenticacaoGUI() {

		setTitle("");
		setSize(400, 200);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);
		getContentPane().add(rootContainer);

		JLabel jLabelLogo = new JLabel("");
		jLabelLogo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelLogo.setIcon(new ImageIcon(getClass().getResource("/icon/nomadenet.png")));

		JLabel jLabelUsuario = new JLabel("Usuário: *");
		jLabelUsuario.setForeground(Color.BLACK);

		JLabel jLabelSenha = new JLabel("Senha: *");
		jLabelSenha.setForeground(Color.BLACK);

		// getUsuariosDisponivel always puts a placeholder at index 0, so this selection cannot
		// fail. The listener is added afterwards, so this first selection does not write usuario
		// into the bean.
		jComboBoxUsuario = BasicComponentFactory.createComboBox(new SelectionInList(getUsuariosDisponivel()));
		jComboBoxUsuario.setSelectedIndex(0);
		jComboBoxUsuario.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				beanAdapter.getBean().setUsuario((jComboBoxUsuario.getSelectedItem().toString()));
			}
		});

		// With false, the value is committed as the user types rather than when focus leaves, so
		// pressing Enter in the field logs in with the current text.
		jPasswordFieldSenha = BasicComponentFactory.createPasswordField(beanAdapter.getValueModel("senha"), false);

		jLabelBuild = new JLabel("Versão: 0.0.0.0");
		jLabelBuild.setForeground(Color.BLACK);

		jButtonLogin = new JButton("Login");
		jButtonLogin.setFocusable(false);
		jButtonLogin.setIcon(new ImageIcon(getClass().getResource("/icon/lock.png")));

		jButtonSair = new JButton("Sair");
		jButtonSair.setFocusable(false);
		jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(jLabelLogo, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE).addGroup(groupLayout.createSequentialGroup().addContainerGap(308, Short.MAX_VALUE).addComponent(jLabelBuild).addContainerGap()).addGroup(GroupLayout.Alignment.LEADING, groupLayout.createSequentialGroup().addGap(52).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelUsuario).addComponent(jLabelSenha)).addGap(18).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addComponent(jButtonLogin).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonSair)).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(jPasswordFieldSenha).addComponent(jComboBoxUsuario, 0, 206, Short.MAX_VALUE))).addContainerGap(69, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addComponent(jLabelLogo).addGap(18).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelUsuario).addComponent(jComboBoxUsuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelSenha).addComponent(jPasswordFieldSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonLogin).addComponent(jButtonSair)).addGap(13).addComponent(jLabelBuild).addContainerGap()));
		rootContainer.setLayout(groupLayout);

		WindowUtil windowUtil = new WindowUtil();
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

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent evt) {

				StringBuilder build = new StringBuilder();
				build.append("Versão: ");
				build.append("2.0.0.9");
				jLabelBuild.setText(build.toString());

				// Auto-login is only attempted while the dialog is actually on screen.
				if (isShowing()) {
					loginDepoisDeAtualizar();
				}
			}

			@Override
			public void windowClosing(WindowEvent evt) {
				// Unlike stop(), closing the window by the user ends the whole application.
				dispose();
				Aplicacao.shutdown();
			}
		});

		jPasswordFieldSenha.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				// Key code 10 is KeyEvent.VK_ENTER, so pressing Enter in the password field acts
				// as a click on Login.
				if (evt.getKeyCode() == 10) {
					jButtonLogin.doClick();
				}
			}
		});

		jButtonLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (beanAdapter.getBean().valido()) {

					CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);
					// The hash is always computed and is then replaced by the raw stored value
					// when the attempt comes from the data.dat auto-login.
					String senha = DigestUtils.sha256Hex(beanAdapter.getBean().getSenha());

					if (autoLogin) {
						senha = beanAdapter.getBean().getSenha();
						autoLogin = false;
					}

					// A null result means the user and password pair was rejected.
					Credencial autorizado = credencialRepositorio.autenticacao(beanAdapter.getBean().getUsuario(), senha);
					if (autorizado != null) {

						Session session = Session.getInstance();
						session.setCredencial(autorizado);

						ThunderaAsync.setShutdow(false);
						// dispose does not fire windowClosing, so closing the dialog here does not
						// trigger Aplicacao.shutdown.
						stop();

						NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
						NomadX nomadX = nomadXRepositorio.buscaNomadX();

						try {
							OperacaoGUI gui = new AdministradorGUI();

							// For non-administrators, the GUI class comes from the NomadX type.
							// getDeclaredMethod only finds a getInstance declared in that class
							// itself, and invoke with a null target requires it to be static.
							if (!autorizado.isAdministrador()) {
								ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
								Class<?> clazz = modoTrabalho.getClazzGui();
								Method method = clazz.getDeclaredMethod("getInstance");
								gui = (OperacaoGUI) method.invoke(null);
							}

							gui.start();
							Executores.getInstance().startTask();

						} catch (Exception ex) {
							// The dialog is already disposed at this point, so any startup failure
							// ends the application after the message.
							ThunderaLog.error(ex.getMessage(), ex);
							JOptionPane.showMessageDialog(null, "Não foi possível iniciar o sistema.", "Micromed", JOptionPane.ERROR_MESSAGE);
							Aplicacao.shutdown();
						}

					} else {
						JOptionPane.showMessageDialog(null, "Usuário não tem permissão para acessar o sistema.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}

				} else {
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
				}
			}
		});

		jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				Aplicacao.shutdown();
			}
		});
	}

	// Logs in automatically with the credentials left in data.dat, then deletes the file
	private void loginDepoisDeAtualizar() {

		try {

			File data = new File("./download", "data.dat");
			if (data.exists()) {

				// The file content is Base64-decoded and converted to text with the platform
				// default charset. The text is then split on "-", with token[0] taken as the user
				// and token[1] as the password.
				byte[] conteudo = Base64.decodeBase64(FileUtils.readFileToByteArray(data));
				String autenticacao = new String(conteudo);

				String[] token = autenticacao.split("-");

				beanAdapter.getBean().setUsuario(token[0]);
				beanAdapter.getBean().setSenha(token[1]);

				// Flags the attempt so the login handler uses the stored password as-is instead of
				// hashing it.
				autoLogin = true;
				// doClick runs the login listener synchronously, so the attempt finishes before
				// the file is deleted.
				jButtonLogin.doClick();

				// When the file has fewer than two tokens, an exception is thrown before this
				// line, so the file is kept and the error is only logged.
				FileUtils.deleteQuietly(data);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private List<String> getUsuariosDisponivel() {

		List<String> usuarios = new ArrayList<String>();

		try {

			// Added first so the list is never empty, even when the repository call fails.
			usuarios.add("-- selecione --");

			CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);
			List<Credencial> credenciais = credencialRepositorio.buscaTodas(true);

			for (Credencial credencial : credenciais) {
				usuarios.add(credencial.getUsuario());
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		// After a failure, the list holds the placeholder plus any users added before the error.
		return usuarios;
	}
}
