/*
 * A login dialog that checks a user's credentials and then opens the main window or sends the user
 * to another screen. When it first opens, it fills the user list from the credential repository.
 * It then tries an automatic login from a Base64 file in ./download. The Login button, or Enter in
 * either field, first requires a password and verifies it either over SSO or against a stored
 * SHA-256 hex digest. Disabled users are rejected. A password that must be changed leads to
 * SenhaExpiradaThunderaGUI. Otherwise autenticacao fills the shared Session and starts
 * ThunderaGUI. Closing the dialog or pressing Sair shuts the whole application down.
 */
package br.ind.micromed.thundera.central.login.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.executor.task.ExpiracaoDeSecaoRunnable;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.CredencialSenha;
import br.ind.micromed.thundera.central.model.Localidade;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.ConfiguracaoPoliticaSenhasRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialSenhaRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.login.sso.LoginSso;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Date;
import java.util.Calendar;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class AutenticacaoThunderaGUI extends JDialog implements OperacaoGUI {
	private static final long serialVersionUID = 6688041818132333612L;
	/**
	 * Passed as the last argument of every SSO login attempt, marking the request as coming from
	 * the central point.
	 */
	private static final String TIPO_PONTO_CENTRAL = "central";
	
	private JComboBox<String> txtUsuario;
	private JPasswordField txtSenha;
	private JButton btnSair;
	private JButton btnLogin;
	private JLabel labelBuild;
	private JLabel labelEsqueceuASenha;
	/**
	 * One SSO client is created per dialog and reused by every login attempt made through it.
	 */
	private LoginSso loginSso = new LoginSso();
	
	public AutenticacaoThunderaGUI(){
		setTitle("Autenticação");
		setSize(400, 240);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 394, 172);
		getContentPane().add(rootContainer);
		
		JLabel labelLogo = new JLabel("");
		labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		// Icons are loaded from the classpath, so each referenced image must be packaged under
		// /icon.
		labelLogo.setIcon(new ImageIcon(AutenticacaoThunderaGUI.class.getResource("/icon/micromed.png")));
		
		JLabel labelUsuario = new JLabel("Usuário: *");
		labelUsuario.setForeground(Color.WHITE);
		
		JLabel labelSenha = new JLabel("Senha: *");
		labelSenha.setForeground(Color.WHITE);
		
		txtUsuario = new JComboBox<String>();
		txtSenha = new JPasswordField();
		
		btnSair = new JButton("Sair");
		// Both buttons refuse focus, so focus stays in the user and password fields, whose Enter
		// handlers trigger the login.
		btnSair.setFocusable(false);
		btnSair.setIcon(new ImageIcon(AutenticacaoThunderaGUI.class.getResource("/icon/cancel.png")));
		
		btnLogin = new JButton("Login");
		btnLogin.setFocusable(false);
		btnLogin.setIcon(new ImageIcon(AutenticacaoThunderaGUI.class.getResource("/icon/lock.png")));
		
		// Placeholder text that windowOpened replaces with Session.build.
		labelBuild = new JLabel("Versão: 0.0.0.0");
		labelBuild.setForeground(Color.WHITE);
		
		labelEsqueceuASenha = new JLabel("Esqueceu a senha?");
		labelEsqueceuASenha.setForeground(Color.WHITE);
		labelEsqueceuASenha.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		// Labels sit in a column 52px from the left edge, and the combo and password field are
		// fixed at 206px wide, so the inputs line up under each other.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(52)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(labelSenha)
						.addComponent(labelUsuario))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(labelEsqueceuASenha)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnLogin)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnSair))
						.addComponent(txtUsuario, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtSenha, 206, 206, 206))
					.addContainerGap(69, Short.MAX_VALUE))
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap(289, Short.MAX_VALUE)
					.addComponent(labelBuild)
					.addGap(29))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(labelLogo)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(labelUsuario)
						.addComponent(txtUsuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(labelSenha)
						.addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSair)
						.addComponent(btnLogin))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(labelEsqueceuASenha)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(labelBuild)
					.addGap(24))
		);
		rootContainer.setLayout(groupLayout);
	
		WindowUtil windowUtil = new WindowUtil();
		// Centering runs here, after the layout is built and the size is set.
		windowUtil.centralize(this).setIconImage(this, "central.png");
		
		// Listeners are attached once from the constructor; calling events() again would register
		// duplicate handlers.
		events();
	}
	
	@Override
	public void start() {
		setVisible(true);		
	}

	@Override
	public void stop() {
		// stop() is also used to hide this dialog before another screen (main window, expired
		// password, forgotten password) is shown.
		dispose();
		setVisible(false);
	}
	
	@Override
	public void events() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Only acts when the dialog is actually on screen.
				if(isShowing()){
					// The user list must be filled before setSelectedItem below, so the saved user
					// name can match an entry.
					loadUser();
					
					try {
						// The path is relative to the working directory, so the automatic login
						// only works when the application starts from the folder containing
						// download.
						File data = new File("./download", "data.dat");
						if(data.exists()){
							byte[] conteudo = Base64.decodeBase64(FileUtils.readFileToByteArray(data));
							String autenticacao = new String(conteudo);
							// The decoded text is split on "-" and its fields are read by
							// position: user name, stored password value and locality.
							String[] token = autenticacao.split("-");
							
							txtUsuario.setSelectedItem(token[0]);
							txtSenha.setText(token[1]);
							
							Credencial isLogged = SpringIoC.inject(CredencialRepositorio.class).buscaPorNome(token[0]);
							// The saved password value is compared directly with the stored one,
							// with no hashing. The automatic login also requires the credential to
							// exist, be enabled, and not be due for a password change under its
							// role's policy.
							if(isLogged != null && isLogged.isHabilitado() && token[1].equals(isLogged.getSenha())
									&& !deveTrocarDeSenha(isLogged, configuracaoPoliticaSenhasDoRole(isLogged.getPermissao()).getExpiracaoEm())) {
								// The file is deleted only after a successful check, so it can
								// start one automatic session; after a failed check it stays on
								// disk.
								FileUtils.deleteQuietly(data);
								ThunderaAsync.getInstance().execute(new ExpiracaoDeSecaoRunnable());
								autenticacao(isLogged);
								
								Session session = Session.getInstance();
								// The locality is written into the session after autenticacao has
								// already started the main window.
								session.setLocalidade(token[2]);
							} else {
								// A rejected automatic login resets the fields so the user can log
								// in by hand.
								txtUsuario.setSelectedIndex(0);
								txtSenha.setText("");
							}
						}
					} catch (Exception ex) {
						// Any failure while reading or checking the file is only logged, and the
						// dialog stays open for a manual login.
						ThunderaLog.error(ex.getMessage(), ex);
					}
					
					labelBuild.setText(new StringBuilder("Versão: ").append(Session.build).toString());
				}	
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the application rather than just the dialog.
				dispose();
				Aplicacao.shutdown();
			}
		});
		
		txtUsuario.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					btnLogin.doClick();
				}
			}
		});
		
		txtSenha.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					btnLogin.doClick();
				}
			}
		});
		
		this.btnLogin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				// Only the password is required; the user name always has some selection whenever
				// the list is not empty.
				if(!validateEmpty()){
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;	
				}
				
				// Null covers a wrong password, a failed SSO login, an unknown user and any
				// exception inside login().
				Credencial credencial = login();				
				if(credencial != null) {
					
					// The enabled flag is checked only after the password is verified, so the
					// disabled message confirms valid credentials.
					if(!credencial.isHabilitado()) {
						String msg = "Usuário desabilitado.\nVerifique a situação junto ao Administrador do Serviço.";
						
						JOptionPane.showMessageDialog(null, msg, "Micromed", JOptionPane.ERROR_MESSAGE);
						
						cleanField();
						
						return;
					}
					
					ConfiguracaoPoliticaSenhas configuracao = configuracaoPoliticaSenhasDoRole(credencial.getPermissao());
					
					boolean senhaExpirada = deveTrocarDeSenha(credencial, configuracao.getExpiracaoEm());
					
					if(senhaExpirada){
						
						// The expired-password screen reads the policy and the credential from
						// Session, so both are stored before it starts.
						stop();
						
						Session.getInstance().setConfiguracaoPoliticaSenhas(configuracao);
						Session.getInstance().setCredencial(credencial);
						
						SenhaExpiradaThunderaGUI gui = new SenhaExpiradaThunderaGUI();
						gui.start();
						
					} else {
						
						// The session-expiry task starts on the async executor before the main
						// window opens, the same as in the automatic login.
						ThunderaAsync.getInstance().execute(new ExpiracaoDeSecaoRunnable());
						autenticacao(credencial);
						
					}
						
				} else {
					String msg = "Usuário não tem permissão para acessar o sistema.\nVerifique a situação junto ao Administrador do Serviço.";
					
					JOptionPane.showMessageDialog(null, msg, "Micromed", JOptionPane.ERROR_MESSAGE);
					
					cleanField();
				}	   
		    } 
		});
		
		labelEsqueceuASenha.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				esqueceuASenha();
			}
		});
		
		btnSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				Aplicacao.shutdown();
			}
		});
	}
	
	/**
	 * Items are appended without clearing the combo, so this relies on windowOpened firing once
	 * per dialog instance.
	 */
	private void loadUser() {
		try {
			List<Credencial> credenciais = SpringIoC.inject(CredencialRepositorio.class).buscaTodas();
			for(Credencial credencial: credenciais) {
				txtUsuario.addItem(credencial.getUsuario());
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns true when the credential's must-change flag is set, or when its newest password
	 * record is at least the given number of days old. A credential with no password records never
	 * expires here. For example, with a 90-day limit and a newest password created 90 days ago,
	 * the helper returns true.
	 */
	private boolean deveTrocarDeSenha(Credencial credencial, int intervaloDeTempoMaximoDeUtilizacaoDaSenha) {
	
		if(credencial.getDeveTrocarDeSenha()){
			return true;
		}
		
		// Only the most recent password record is needed, so the limit passed is 1.
		List<CredencialSenha> credencialSenhas = SpringIoC.inject(CredencialSenhaRepositorio.class)
				.buscaUltimasSenhasPorCredencialId(credencial.getId(), 1);
				
		if(credencialSenhas.isEmpty()){
			return false;
		}
		
		Date dataCriacaoSenha = credencialSenhas.get(0).getDataCriacao();
		
		// Zero means the password never expires
		if(intervaloDeTempoMaximoDeUtilizacaoDaSenha != 0){
			if(intervaloEntreDataDeReferenciaEHojeMaiorQueIntervaloDeReferencia(dataCriacaoSenha, intervaloDeTempoMaximoDeUtilizacaoDaSenha)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Counts whole days between the reference date and now, dropping any fraction, and compares
	 * the count with the limit using >=. For example, 2,592,000 elapsed seconds divided by 86,400
	 * gives 30 days, which is true for a limit of 30. Just under 30 days truncates to 29, which is
	 * false.
	 */
	private boolean intervaloEntreDataDeReferenciaEHojeMaiorQueIntervaloDeReferencia(java.sql.Date dataDeReferencia, int intervaloDeReferencia) {
		Calendar hoje = Calendar.getInstance();
		
		long intervaloEmSegundos = (hoje.getTime().getTime() - dataDeReferencia.getTime()) / 1000; 
		
		int intervaloEmDias = (int) intervaloEmSegundos / (60*60*24);
				
		if(intervaloEmDias >= intervaloDeReferencia){
			return true;
		} 
			
		return false;
	}
	
	/**
	 * Looks up the password policy for the credential's permission string. Callers read
	 * getExpiracaoEm from it, in days, where 0 means no expiry.
	 */
	private ConfiguracaoPoliticaSenhas configuracaoPoliticaSenhasDoRole(String permissao) {
		ConfiguracaoPoliticaSenhas senhas = SpringIoC.inject(ConfiguracaoPoliticaSenhasRepositorio.class).buscaPorRole(permissao);
		return senhas;
	}

	/**
	 * Hashes the typed password with SHA-256 hex before anything else, but the SSO path sends the
	 * raw password instead.
	 */
	private Credencial login() {
		try {
			String usuario = (String) txtUsuario.getSelectedItem();
			String senha = new String(txtSenha.getPassword());
			String senhaCriptografada = DigestUtils.sha256Hex(senha);
							
			Credencial credencial = SpringIoC.inject(CredencialRepositorio.class).buscaPorNome(usuario);
			
			// An unknown user makes this lookup fail inside the try, which ends up returning null.
			Boolean utilizaSso = credencial.getUtilizaSso();
			
			Session session = Session.getInstance();
			
			Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
			
			// && binds tighter than ||. An SSO user therefore passes only if the SSO service
			// accepts the user, raw password, instance UUID, session URL and point type. A non-SSO
			// user passes only if the digest equals the stored password.
			if(utilizaSso && loginSso.login(usuario, senha, thundera.getUuid(), session.getUrl(), TIPO_PONTO_CENTRAL)
					|| !utilizaSso && senhaCriptografada.equals(credencial.getSenha())){
				
				return credencial;
				
			} else {
				
				return null;
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * Resets to the first user and clears the password after a rejected login.
	 */
	private void cleanField(){
		txtUsuario.setSelectedIndex(0);
		txtSenha.setText("");
	}
	
	private boolean validateEmpty(){
		if(txtSenha.getPassword().length > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * The order of steps matters: the dialog is hidden first, then the user's localities are
	 * loaded into the credential, the Session gets the credential, UUID and webservice URL, and
	 * only then does the main window start and read that session.
	 */
	private void autenticacao(Credencial credencial){
		stop();
		
		List<Localidade> localidades = SpringIoC.inject(CredencialRepositorio.class).buscaTodasLocalidades(credencial.getKey());
		credencial.setLocalidade(localidades);
				
		Session session = Session.getInstance();
		session.setCredencial(credencial);
		
		// Clears the executor's shutdown flag so background tasks run during the new session.
		ThunderaAsync.setShutdow(false);
		
		Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
		session.setUuid(thundera.getUuid());
		
		Webservice webservice = SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice();
		session.setUrl(webservice.getURL());
		
		ThunderaGUI gui = ThunderaGUI.getInstance();
		gui.start();
	}
	
	/**
	 * Hides this dialog and hands control to the single forgotten-password screen.
	 */
	private void esqueceuASenha() {
		stop();
		
		EsqueceuASenhaThunderaGUI gui = EsqueceuASenhaThunderaGUI.getInstance();
		gui.start();
	}
}
