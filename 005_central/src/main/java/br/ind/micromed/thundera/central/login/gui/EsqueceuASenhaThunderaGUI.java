/*
 * Runs the dialog in which a user picks a stored login name and asks the server to start a
 * password recovery. The constructor builds the layout and then calls events, which wires every
 * listener; when the window opens, loadUser fills the name list from the stored credentials.
 * Enviar calls solicitarRecuperacaoSenha, which looks up the chosen credential and the configured
 * webservice, sends the request and returns the response map that decides between the error and
 * success dialogs. On success this dialog is hidden and ValidacaoGUI is started, Cancelar goes
 * back to AutenticacaoThunderaGUI, and closing the window shuts the application down.
 */
package br.ind.micromed.thundera.central.login.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.validacao.gui.ValidacaoGUI;
import br.ind.micromed.thundera.http.request.SolicitaRecuperacaoSenhaHttpRequest;
import br.ind.micromed.thundera.http.request.SolicitaRecuperacaoSenhaHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.SolicitaRecuperacaoSenhaHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class EsqueceuASenhaThunderaGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 6688041818132333612L;

	/**
	 * Holds the instance that getInstance hands out; the constructor is public, so dialogs built
	 * directly with new are not tracked here.
	 */
	private static EsqueceuASenhaThunderaGUI esqueceuASenhaThundera;
	/**
	 * Holds the user names loaded by loadUser; the selected entry is the name passed to
	 * buscaPorNome when a request is sent.
	 */
	private JComboBox<String> txtUsuario;
	private JButton btnCancelar;
	private JButton btnEnviar;
	private JLabel buildLabel;

	public EsqueceuASenhaThunderaGUI() {
		setTitle("Esqueci minha senha");
		setSize(450, 210);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel painelPrincipal = new JPanel();
		painelPrincipal.setBackground(Color.DARK_GRAY);
		painelPrincipal.setBounds(0, 0, 394, 172);
		getContentPane().add(painelPrincipal);

		JLabel iconLabel = new JLabel("");
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconLabel.setIcon(new ImageIcon(
				AutenticacaoThunderaGUI.class.getResource("/icon/micromed.png")));

		JLabel usuarioLabel = new JLabel("Usuário: *");
		usuarioLabel.setForeground(Color.WHITE);

		txtUsuario = new JComboBox<String>();

		btnCancelar = new JButton("Cancelar");
		// Neither button takes focus, so keyboard focus stays on the name list, where the Enter
		// key listener sends the request.
		btnCancelar.setFocusable(false);

		btnCancelar.setIcon(new ImageIcon(AutenticacaoThunderaGUI.class
				.getResource("/icon/cancel.png")));

		btnEnviar = new JButton("Enviar");
		btnEnviar.setFocusable(false);

		// This text is shown until windowOpened replaces it with Session.build.
		buildLabel = new JLabel("Versão: 0.0.0.0");
		buildLabel.setForeground(Color.WHITE);
		GroupLayout gl_painelPrincipal = new GroupLayout(painelPrincipal);
		// Lays out two columns: the label, then a column with the name list, the button row and
		// the build label at its trailing edge. The buttons start at 125 pixels each and can grow
		// to Short.MAX_VALUE, so they share the extra width. The icon row spans the whole width
		// between container gaps.
		gl_painelPrincipal
				.setHorizontalGroup(gl_painelPrincipal
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_painelPrincipal
										.createSequentialGroup()
										.addGap(52)
										.addComponent(usuarioLabel)
										.addGap(18)
										.addGroup(
												gl_painelPrincipal
														.createParallelGroup(
																Alignment.TRAILING)
														.addGroup(
																gl_painelPrincipal
																		.createSequentialGroup()
																		.addComponent(
																				buildLabel)
																		.addGap(44))
														.addGroup(
																gl_painelPrincipal
																		.createSequentialGroup()
																		.addGroup(
																				gl_painelPrincipal
																						.createParallelGroup(
																								Alignment.TRAILING)
																						.addGroup(
																								gl_painelPrincipal
																										.createSequentialGroup()
																										.addComponent(
																												btnEnviar,
																												GroupLayout.DEFAULT_SIZE,
																												125,
																												Short.MAX_VALUE)
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												btnCancelar,
																												GroupLayout.DEFAULT_SIZE,
																												125,
																												Short.MAX_VALUE)
																										.addPreferredGap(
																												ComponentPlacement.RELATED))
																						.addComponent(
																								txtUsuario,
																								0,
																								256,
																								Short.MAX_VALUE))
																		.addGap(69))))
						.addGroup(
								Alignment.TRAILING,
								gl_painelPrincipal
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(
												iconLabel,
												GroupLayout.DEFAULT_SIZE,
												444,
												Short.MAX_VALUE)
										.addContainerGap()));
		// Stacks the icon, the label and list on a shared baseline, the button row and the build
		// label. The final container gap, at least 30 pixels, takes up any height left in the
		// fixed 450 by 210 window.
		gl_painelPrincipal
				.setVerticalGroup(gl_painelPrincipal
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_painelPrincipal
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(iconLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												gl_painelPrincipal
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																usuarioLabel)
														.addComponent(
																txtUsuario,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												gl_painelPrincipal
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																btnEnviar,
																GroupLayout.PREFERRED_SIZE,
																25,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnCancelar))
										.addGap(26)
										.addComponent(buildLabel)
										.addContainerGap(30, Short.MAX_VALUE)));
		painelPrincipal.setLayout(gl_painelPrincipal);

		// Centring uses the size set above, and setIconImage is chained on the WindowUtil that
		// centralize returns.
		WindowUtil gui = new WindowUtil();
		gui.centralize(this).setIconImage(this, "central.png");

		// Listeners are attached only after every component exists, because they read the fields
		// set above.
		events();
	}

	/**
	 * The first call builds the dialog and later calls return that same object. The field is never
	 * cleared, so after stop disposes the dialog the same object is still returned.
	 */
	public static EsqueceuASenhaThunderaGUI getInstance() {
		if (esqueceuASenhaThundera == null) {
			esqueceuASenhaThundera = new EsqueceuASenhaThunderaGUI();
		}
		return esqueceuASenhaThundera;
	}

	@Override
	public void start() {
		this.setVisible(true);
	}

	@Override
	public void stop() {
		this.dispose();
		this.setVisible(false);
	}

	@Override
	public void events() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The list and the build text are loaded each time the window opens, not in the
				// constructor.
				if (isShowing()) {
					loadUser();
					buildLabel.setText("Versão: " + Session.build);
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing from the title bar ends the whole application, while Cancelar returns to
				// the login dialog.
				dispose();
				Aplicacao.shutdown();
			}
		});

		this.txtUsuario.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter goes through doClick, so keyboard and mouse take the same send path.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnEnviar.doClick();
				}
			}
		});

		this.btnEnviar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An exception inside solicitarRecuperacaoSenha yields an empty map, so all three
				// values below are null and the failure branch runs.
				Map<KeyResponse, Object> respostaSolicitacao = solicitarRecuperacaoSenha();

				Boolean solicitacaoFeita = (Boolean) respostaSolicitacao
						.get(KeyResponse.RESPONSE_OK);
				String msgErro = (String) respostaSolicitacao
						.get(KeyResponse.MSG_ERRO);
				String msgSucesso = (String) respostaSolicitacao
						.get(KeyResponse.MSG_SUCESSO);

				// When RESPONSE_OK is missing or false, the server's MSG_ERRO is kept, or else the
				// default text is used. If the server is flagged as disabled, the connection
				// message replaces either one. So msgErro is always set on failure, and success is
				// shown only when RESPONSE_OK is true and MSG_ERRO is null.
				if (null == solicitacaoFeita || !solicitacaoFeita) {
					msgErro = (null != msgErro) ? msgErro
							: "Não foi possível fazer a solicitação de recuperação de senha.\n"
									+ "Por favor, entre em contato com o Suporte do Thundera por telefone ou whatsapp para que possamos apoiá-lo.\n"
									+ "Número para contato: 11 9 5555-0100.";
					if (!SessionUtil.isEnabledServer()) {
						msgErro = "Não foi possível estabelecer comunicação com o servidor.";
					}
				}

				if (null != msgErro) {
					JOptionPane.showMessageDialog(null, msgErro, "Micromed",
							JOptionPane.ERROR_MESSAGE);
				} else {
					// The server's MSG_SUCESSO text is placed between two fixed lines of the
					// message.
					String successMsg = "Solicitação feita com sucesso!\n"
							+ msgSucesso
							+ "\n"
							+ "Após a redefinição de senha ser concluída, feche e abra de novo o Thundera Central";

					JOptionPane.showMessageDialog(null, successMsg, "Micromed",
							JOptionPane.INFORMATION_MESSAGE);

					// This dialog is hidden before validation starts, so the two never show
					// together.
					stop();

					ValidacaoGUI validacaoGui = new ValidacaoGUI();
					validacaoGui.start();
				}
			}
		});

		this.btnCancelar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				// A new login dialog is built on every cancel, not reused.
				AutenticacaoThunderaGUI gui = new AutenticacaoThunderaGUI();
				gui.start();
			}
		});

	}

	/**
	 * Replaces the list with one entry per stored credential. Any exception is logged, and the list
	 * keeps whatever items were added before it.
	 */
	private void loadUser() {
		try {
			CredencialRepositorio credencialRepositorio = SpringIoC
					.inject(CredencialRepositorio.class);
			List<Credencial> credenciais = credencialRepositorio.buscaTodas();

			txtUsuario.removeAllItems();
			// Names are added in the order buscaTodas returns them. With the default non-editable
			// model, the first name added becomes the selected one.
			for (Credencial credencial : credenciais) {
				txtUsuario.addItem(credencial.getUsuario());
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Resolves the selected name to a credential and combines its id with the webservice domain
	 * into the request parameters. Any exception is logged and an empty map is returned. This
	 * includes buscaPorNome or buscaWebservice returning null, which makes the getters below throw
	 * NullPointerException, and a failure in doRequest.
	 */
	private Map<KeyResponse, Object> solicitarRecuperacaoSenha() {
		try {
			// This is the name from loadUser, or null when nothing is selected. It is passed
			// unchanged to buscaPorNome.
			String usuario = (String) txtUsuario.getSelectedItem();

			CredencialRepositorio credencialRepositorio = SpringIoC
					.inject(CredencialRepositorio.class);
			Credencial credencial = credencialRepositorio.buscaPorNome(usuario);

			WebserviceRepositorio webserviceRepositorio = SpringIoC
					.inject(WebserviceRepositorio.class);
			Webservice webservice = webserviceRepositorio.buscaWebservice();

			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, webservice.getDomainURL());
			// PONTO is always the fixed value "central", and USUARIO_ID is the credential id sent
			// as text.
			param.put(KeyParam.PONTO, "central");
			param.put(KeyParam.USUARIO_ID, credencial.getId().toString());

			SolicitaRecuperacaoSenhaHttpRequest request = SpringIoC
					.inject(SolicitaRecuperacaoSenhaHttpRequest.class);
			// The response map is returned unchanged, and the Enviar handler reads RESPONSE_OK,
			// MSG_ERRO and MSG_SUCESSO from it.
			Map<KeyResponse, Object> response = request.doRequest(param);

			return response;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return new HashMap<KeyResponse, Object>();
	}
}
