/*
 * Lets a logged-in user set a new password. The dialog checks that the confirmation is filled and
 * that both fields match. It then checks that the password meets the session's strength policy
 * and, when the policy limits reuse, that its SHA-256 hash is not among recent ones. Next it sends
 * the hash to the remote service through CredencialSenhaHttpRequest. Only when the reply enables
 * the change is the hash stored on the session credential and in the local repository, after which
 * the dialog closes and the main window opens. Every check reads the shared Session singleton,
 * which must already hold the credential, the password policy and the service URL.
 */
package br.ind.micromed.thundera.central.login.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.executor.task.ExpiracaoDeSecaoRunnable;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.CredencialSenha;
import br.ind.micromed.thundera.central.model.Localidade;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialSenhaRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.CredencialSenhaHttpRequest;
import br.ind.micromed.thundera.http.request.CredencialSenhaHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.CredencialSenhaHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.apache.commons.codec.digest.DigestUtils;

public class ResetSenhaThunderaGUI extends JDialog implements OperacaoGUI{

	private static final long serialVersionUID = 6688041818132333612L;
	private JPasswordField txtConfirmacao;
	private JButton btnAlterar;
	private JLabel labelBuild;
	private JPasswordField txtSenha;
	/**
	 * Message from the last failed strength or reuse check, set by verificaForcaDaSenha or
	 * verificaRepeticaoDaSenha and shown by the Alterar handler right after they return false or
	 * true respectively.
	 */
	private String msgErro;

	public ResetSenhaThunderaGUI() {
		setTitle("Reset Senha");
		setSize(400, 200);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 394, 172);
		getContentPane().add(rootContainer);
		
		JLabel labelLogo = new JLabel("");
		labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		labelLogo.setIcon(new ImageIcon(ResetSenhaThunderaGUI.class.getResource("/icon/micromed.png")));
		
		JLabel labelSenha = new JLabel("Senha: *");
		labelSenha.setForeground(Color.WHITE);
		
		JLabel labelConfirmacao = new JLabel("Confirmação: *");
		labelConfirmacao.setForeground(Color.WHITE);
		
		txtConfirmacao = new JPasswordField();
		
		btnAlterar = new JButton("Alterar");
		btnAlterar.setFocusable(false);
		btnAlterar.setIcon(new ImageIcon(ResetSenhaThunderaGUI.class.getResource("/icon/lock.png")));
		
		// No code in this class changes this text.
		labelBuild = new JLabel("Versão: 0.0.0.0");
		labelBuild.setForeground(Color.WHITE);
		
		txtSenha = new JPasswordField();
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(308, Short.MAX_VALUE)
					.addComponent(labelBuild)
					.addContainerGap())
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(52)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(labelConfirmacao)
						.addComponent(labelSenha))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(btnAlterar)
						.addComponent(txtConfirmacao, 206, 206, Short.MAX_VALUE)
						.addComponent(txtSenha))
					.addContainerGap(69, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(labelLogo)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(labelSenha)
						.addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(labelConfirmacao)
						.addComponent(txtConfirmacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnAlterar)
					.addPreferredGap(ComponentPlacement.RELATED, 29, Short.MAX_VALUE)
					.addComponent(labelBuild)
					.addContainerGap())
		);
		rootContainer.setLayout(groupLayout);
		
		WindowUtil windowUtil = new WindowUtil();
		windowUtil
			.centralize(this)
			.setIconImage(this, "central.png");
		
		// Listeners are attached only after every component exists, because events() uses the
		// fields created above.
		events();
	}
	@Override
	public void start() {
		setVisible(true);
	}

	/**
	 * Called before control passes to the main window; dispose does not raise windowClosing, so
	 * this path does not shut the application down.
	 */
	@Override
	public void stop() {
		dispose();
		setVisible(false);
	}
	
	@Override
	public void events() {
		
		// Only a user close request reaches windowClosing, so closing this dialog from its title
		// bar ends the whole application instead of going back to login.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
				Aplicacao.shutdown();
			}
		});
		
        // Enter in the confirmation field runs the same handler as the button; doClick works even
        // though the button is not focusable.
        txtConfirmacao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnAlterar.doClick();
				}
			}
		});
		
		btnAlterar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Checks run in this order, and each failure shows a warning and returns with the
				// dialog still open; mismatched, weak and reused passwords also clear both fields.
				if (!validateEmpty()) {
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// Compares the plain text of both fields; for example, an empty password with a
				// non-empty confirmation is rejected here, since validateEmpty only looks at the
				// confirmation.
				if ( !new String(txtSenha.getPassword()).equals(new String(txtConfirmacao.getPassword())) ) {
					cleanField();
					JOptionPane.showMessageDialog(null, "A senha e confirmação não confere.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				if (!verificaForcaDaSenha()) {
					cleanField();
					JOptionPane.showMessageDialog(null, msgErro, "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// The reuse check runs only when the policy's repetition count is non-zero.
				if(naoPodeRepetirSenha()){
					boolean senhaRepetida = verificaRepeticaoDaSenha();
					if(senhaRepetida){
						cleanField();
						JOptionPane.showMessageDialog(null, msgErro, "Micromed", JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				
				// The server must accept the change before anything is stored locally; if it
				// refuses or the request fails, the user is told and the application shuts down.
				boolean senhaAtualizada = atualizaSenha();
				if ( senhaAtualizada ) {
					Credencial credencial = Session.getInstance().getCredencial();
					// The stored value is the SHA-256 hex digest, the same form atualizaSenha sent
					// and verificaRepeticaoDaSenha compares against.
					credencial.setSenha(DigestUtils.sha256Hex(new String(txtSenha.getPassword())));
					
					CredencialRepositorio repositorio = SpringIoC.inject(CredencialRepositorio.class);
					repositorio.atualizaSenha(credencial.getKey(), credencial.getSenha());
					
					stop();
					autenticacao(credencial);
				} else {
					JOptionPane.showMessageDialog(null, "Não foi possível atualizar a senha tente novamente mais tarde.", "Micromed", JOptionPane.ERROR_MESSAGE);
					Aplicacao.shutdown();
				}
			}
		});
	}
    
	/**
	 * A repetition count of 0 disables the reuse check; any other value, such as 3, turns it on.
	 */
	private boolean naoPodeRepetirSenha() {
		if( Session.getInstance().getConfiguracaoPoliticaSenhas().getRepeticao() != 0){
			return true;
		}
		return false;
	}
	/**
	 * Hashes the typed password with SHA-256 and compares it with each hash the repository returns
	 * for the session credential id, asking for as many as the policy's repetition count. For
	 * example, with a count of 3 the new hash is checked against up to three stored ones. A match
	 * sets msgErro and returns true.
	 */
	private boolean verificaRepeticaoDaSenha() {
		int qtdMaxDeSenhas = Session.getInstance().getConfiguracaoPoliticaSenhas().getRepeticao();
		Long credencialId = Session.getInstance().getCredencial().getId();
		CredencialSenhaRepositorio repositorio = SpringIoC.inject(CredencialSenhaRepositorio.class);
		List<CredencialSenha> ultimasSenhas = repositorio.buscaUltimasSenhasPorCredencialId(credencialId,qtdMaxDeSenhas);
		
		for (CredencialSenha senha : ultimasSenhas) {
			if(senha.getSenha().equals(DigestUtils.sha256Hex(new String(txtSenha.getPassword())))){
				msgErro = "Insira uma senha não utilizada";
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Only the rule named by the policy's tipoSenha is applied, and any other value accepts the
	 * password. For example, "abcdefgh" passes FRACA but fails MEDIA for lacking a digit, and
	 * "abc12345" passes MEDIA. FORTE also needs an uppercase letter and a symbol, as in
	 * "Abc1234!".
	 */
	private boolean verificaForcaDaSenha() {
		String tipoSenha = Session.getInstance().getConfiguracaoPoliticaSenhas().getTipoSenha();
		
		/**
		 * NIVEIS DE DIFICULDADES
		 * FRACA 		 -> No mínimo 8 caracteres
		 * MEDIA		 -> No mínimo 8 caracteres, ao menos uma letra e ao menos um dígito
		 * FORTE		 -> No mínimo 8 caracteres, ao menos um caracter especial (!,@,#,$...) , ao menos 1 letra maiuscula e uma minuscula e ao menos um dígito
		 */
		
		if(tipoSenha.equals("FRACA") && !java.util.regex.Pattern.matches("^.{8,}$",new String(txtSenha.getPassword()))){
			msgErro = "Senha deve conter no mínimo 8 caracteres";
			return false;
		}
		
		if(tipoSenha.equals("MEDIA") && !java.util.regex.Pattern.matches("^(?=.*[a-zA-Z])(?=.*[0-9]).{8,}$", new String(txtSenha.getPassword()))){
			msgErro = "Senha deve conter no mínimo 8 caracteres, entre letras e números";
			return false;
		}
		
		// The symbol lookahead accepts any character that is not an ASCII letter, digit or
		// whitespace and lies outside the code-point range given in the pattern.
		if(tipoSenha.equals("FORTE") && !java.util.regex.Pattern.matches("^(?=.*[A-Z])(?=.*[^a-zA-Z0-9\u00c0-\u0215\\s])(?=.*[0-9])(?=.*[a-z]).{8,}$", new String(txtSenha.getPassword()))){
			msgErro = "Senha deve conter no mínimo 8 caracteres, entre  letras, números, símbolos e maiúsculas/minúsculas";
			return false;
		}
		return true;
	}
	
	private void cleanField() {
		txtSenha.setText("");
		txtConfirmacao.setText("");
	}
	/**
	 * True when the confirmation has at least one character; the password field is left to the
	 * equality check that follows it in the handler.
	 */
	private boolean validateEmpty() {
		if ( txtConfirmacao.getPassword().length > 0 ) {
			return true;
		}
		return false;
	}
	/**
	 * Sends the new hash together with the station uuid, the MAC, the fixed point name "central"
	 * and the credential id. It returns false on an empty response and otherwise returns the
	 * HABILITADO flag. Any exception, including a missing or non-boolean flag failing the cast, is
	 * logged and yields false.
	 */
	private boolean atualizaSenha() {
		try {
			ThunderaRepositorio repositorio = SpringIoC.inject(ThunderaRepositorio.class);
			Thundera thundera = repositorio.buscaThundera();
			
			Session session = Session.getInstance();
			String senha = DigestUtils.sha256Hex(new String(txtSenha.getPassword()));
			
			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			// Uses the URL the session already holds; autenticacao only refreshes it after a
			// successful change.
			param.put(KeyParam.URL,        session.getUrl());
			param.put(KeyParam.UUID,       thundera.getUuid());
			param.put(KeyParam.MAC,        Session.mac);
			param.put(KeyParam.PONTO,      "central");
			param.put(KeyParam.CREDENCIAL, new Long(session.getCredencial().getId()).toString());
			param.put(KeyParam.SENHA,      senha);
			
			CredencialSenhaHttpRequest request = SpringIoC.inject(CredencialSenhaHttpRequest.class);
			Map<KeyResponse, Object> response = request.doRequest(param);
			
			if ( response.isEmpty() ) {
				return false;
			}
			 
			return (boolean) response.get(KeyResponse.HABILITADO);
		} catch ( Exception ex ) {
			ThunderaLog.error(ex.getMessage(), ex);
		} 
		return false;
	}

	/**
	 * Rebuilds the session for the updated credential in this order: localities looked up by the
	 * credential key, then the session-expiry task, then uuid and URL from the local repositories,
	 * and finally the main window.
	 */
	private void autenticacao(Credencial credencial) {
		stop();

		CredencialRepositorio repositorio = SpringIoC.inject(CredencialRepositorio.class);
		List<Localidade> localidades = repositorio.buscaTodasLocalidades(credencial.getKey());
		credencial.setLocalidade(localidades);

		Session session = Session.getInstance();
		session.setCredencial(credencial);
		
		ThunderaAsync.setShutdow(false);
		ThunderaAsync.getInstance().execute(new ExpiracaoDeSecaoRunnable());

		ThunderaRepositorio thunderaRepositorio = SpringIoC.inject(ThunderaRepositorio.class);
		Thundera thundera = thunderaRepositorio.buscaThundera();

		session.setUuid(thundera.getUuid());

		WebserviceRepositorio webRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
		Webservice webservice = webRepositorio.buscaWebservice();

		session.setUrl(webservice.getURL());

		ThunderaGUI gui = ThunderaGUI.getInstance();
		gui.start();
	}
}
