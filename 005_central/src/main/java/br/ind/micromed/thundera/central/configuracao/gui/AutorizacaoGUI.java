/*
 * Modal login dialog that guards the configuration window. When the dialog opens it fills the user
 * list from CredencialRepositorio. Login, or Enter in the password field, requires a non-empty
 * password and looks up the chosen user's Credencial. Users flagged for SSO are checked through
 * LoginSso; the others are checked by comparing a SHA-256 hex digest of the password with the
 * stored value. On success the dialog is disposed and ConfiguracaoGUI opens; on failure an error
 * is shown and the fields are reset.
 */
package br.ind.micromed.thundera.central.configuracao.gui;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.login.sso.LoginSso;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

import org.apache.commons.codec.digest.DigestUtils;

public class AutorizacaoGUI extends JDialog  implements OperacaoGUI{

	private static final long serialVersionUID = 720159058681592951L;
    /**
     * Passed as the last argument of every SSO login from this dialog.
     */
    private static final String TIPO_PONTO_CENTRAL = "central";  
	/**
	 * Combo of user names, filled by loadUser when the window opens rather than in the
	 * constructor.
	 */
	private JComboBox<String> txtUsuario;
	private JPasswordField txtSenha;
    private JButton btnLogin;
	/**
	 * One SSO client per dialog instance, reused for each login attempt.
	 */
	private LoginSso loginSso = new LoginSso();
	
	public AutorizacaoGUI() {
		setTitle("Autenticação");
		setSize(400, 200);
		setResizable(false);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel rootContainer = new JPanel();
        rootContainer.setBackground(Color.DARK_GRAY);
        JLabel labelLogo = new JLabel("");
        labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
        labelLogo.setIcon(new ImageIcon(AutorizacaoGUI.class.getResource("/icon/micromed.png")));        
        JLabel labelUsuario = new JLabel("Usuário: *");
        labelUsuario.setForeground(Color.WHITE);
        txtUsuario = new JComboBox<String>();
        JLabel labelSenha = new JLabel("Senha: *");
        labelSenha.setForeground(Color.WHITE);
        txtSenha = new JPasswordField();
        btnLogin = new JButton("Login");
        // Not focusable, so focus stays in the input fields; the Enter key listener on txtSenha
        // triggers it instead.
        btnLogin.setFocusable(false);
        btnLogin.setIcon(new ImageIcon(AutorizacaoGUI.class.getResource("/icon/key.png")));
        GroupLayout groupLayout = new GroupLayout(rootContainer);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addContainerGap(55, Short.MAX_VALUE)
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(labelUsuario)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtUsuario, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(labelSenha)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(btnLogin)
                                .addComponent(txtSenha, 217, 217, 217)))).addGap(51))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(labelLogo)
                    .addGap(18)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelUsuario)
                        .addComponent(txtUsuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(labelSenha)
                        .addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnLogin)
                    .addContainerGap(20, Short.MAX_VALUE))
        );
        rootContainer.setLayout(groupLayout);
        getContentPane().add(rootContainer);
        WindowUtil windowUtil = new WindowUtil();
        windowUtil.centralize(this).setIconImage(this, "central.png");
        // Runs last because the listeners it attaches use txtSenha and btnLogin, which must
        // already exist.
        events();
	}

	/**
	 * The dialog is application-modal, so setVisible(true) blocks the caller until the dialog is
	 * hidden or disposed.
	 */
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
        // The user list is loaded once, on the first opening of the window.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (isShowing()) {
                    loadUser();
                }
            }
        });
        txtSenha.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter goes through doClick so it follows exactly the same validation and
                    // login path as the button.
                    btnLogin.doClick();
                }
            }
        });
        btnLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {                	
                // Only the password is checked here; the user comes from the combo.
                if (!validateEmpty()) {
                    JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String usuario = (String) txtUsuario.getSelectedItem();
                String senha = new String(txtSenha.getPassword());
                Credencial credencial = SpringIoC.inject(CredencialRepositorio.class).buscaPorNome(usuario);
                
                // On success this dialog is disposed before the modal ConfiguracaoGUI is shown,
                // and gui.start then blocks inside this listener until that window closes.
                if (login(usuario, senha, credencial)) {
                	stop();
                	ConfiguracaoGUI gui = new ConfiguracaoGUI();
                	gui.start();
                } else {
                	String msg = "Usuário não tem permissão para acessar o sistema.\nVerifique a situação junto ao Administrador do Serviço.";
                	JOptionPane.showMessageDialog(null, msg, "Micromed", JOptionPane.ERROR_MESSAGE);
                	cleanField();
                }
            }
        });		
	}

	/**
	 * Picks the check by the credential's SSO flag. The SSO branch sends the stored user name, the
	 * typed password, the Thundera UUID, the session URL and TIPO_PONTO_CENTRAL to LoginSso. The
	 * other branch hashes the typed password to 64 lower-case hex characters and compares it with
	 * the stored hash using case-sensitive equals.
	 */
	private boolean login(String usuario, String senha, Credencial credencial) {
		Boolean utilizaSso = credencial.getUtilizaSso();
		if(utilizaSso) {
            Session session = Session.getInstance();
            Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
            return loginSso.login(credencial.getUsuario(),senha,thundera.getUuid(),session.getUrl(),TIPO_PONTO_CENTRAL);
        }else {
        	String senhaHash = DigestUtils.sha256Hex(new String(txtSenha.getPassword()));
        	return senhaHash.equals(credencial.getSenha());
        }
	}

	private void loadUser() {
		try {
			// Names are added in the order the repository returns them; if the lookup fails the
			// error is only logged and the combo keeps whatever it already holds.
			List<Credencial> credenciais = SpringIoC.inject(CredencialRepositorio.class).buscaTodas();
			for(Credencial credencial:credenciais) {
				txtUsuario.addItem(credencial.getUsuario());
			}
		}catch(Exception e) {
			ThunderaLog.error(e.getMessage(), e);
		}
	}

	private void cleanField() {
		// Resets the selection to the first user and clears the password after a failed login.
		txtUsuario.setSelectedIndex(0);
		txtSenha.setText("");
	}

    /**
     * True when the password field holds at least one character.
     */
    private boolean validateEmpty() {
        if(txtSenha.getPassword().length>0) {
        	return true;
        }
        return false;
    }
	
}
