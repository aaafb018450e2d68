/*
 * Shows a setup dialog where the operator enters the webservice address, port, protocol, device
 * UUID and optional proxy credentials, prefilled from the stored Webservice and Thundera records
 * once it is shown. The test button builds a status URL from these fields, the machine's MAC
 * string and the session build, then probes it either directly or through the proxy. The save
 * button works only when the last test passed and the editable fields still match the snapshot
 * taken at that test. Saving writes both records through their repositories, opens the validation
 * dialog and disposes this one, while closing the window shuts the application down.
 */
package br.ind.micromed.thundera.central.login.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.validacao.gui.ValidacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.net.EnderecoIP;
import br.ind.micromed.thundera.util.net.RecuperaMacAddress;
import br.ind.micromed.thundera.util.net.TesteConexao;
import br.ind.micromed.thundera.util.uuid.ValidaUUID;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import org.apache.commons.codec.binary.Base64;

/**
 * Dialog whose state is the Swing fields plus the isValid/testedConfig pair; the no-argument
 * JDialog constructor makes it modeless, so start() continues right after setVisible.
 */
public class IdentificacaoThunderaGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -4043462681708754166L;
	private JTextField txtEndereco;
	private JTextField txtPorta;
	private JTextField txtContexto;
	private JComboBox txtProtocolo;
	private JTextField txtUUID;
	private JCheckBox txtUtilizaProxy;
	private JTextField txtHostProxy;
	private JTextField txtPortaProxy;
	private JTextField txtUsuarioProxy;
	private JPasswordField txtSenhaProxy;
	private JButton btnSalvar;
	private JButton btnTesteConexao;
	
	/**
	 * Result of the last connection test; it is reset to false at the start of every test and on
	 * any exception, so a failed or aborted test always blocks saving.
	 */
	private boolean isValid = false;
	/**
	 * Snapshot from currentConfig() taken when a test starts; saving compares against it so that
	 * any edit made after a passing test forces a new test.
	 */
	private String testedConfig;
	
	/**
	 * Builds the whole component tree, centers the window, sets its icon and registers listeners
	 * once; stored values are loaded later in start(), not here.
	 */
	public IdentificacaoThunderaGUI() {
		setTitle("Identificação Thundera");
		setSize(400, 564);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 394, 536);
		getContentPane().add(rootContainer);
		JLabel labelLogo = new JLabel("");
		labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		labelLogo.setIcon(new ImageIcon(IdentificacaoThunderaGUI.class.getResource("/icon/micromed.png")));
		JLabel labelEndereco = new JLabel("Endereço: *");
		labelEndereco.setForeground(Color.WHITE);
		txtEndereco = new JTextField();
		txtEndereco.setText("203.0.113.10");
		txtEndereco.setColumns(10);
		JLabel labelPorta = new JLabel("Porta: *");
		labelPorta.setForeground(Color.WHITE);
		txtPorta = new JTextField();
		txtPorta.setText("80");
		txtPorta.setColumns(10);
		JLabel labelContexto = new JLabel("Contexto: *");
		labelContexto.setForeground(Color.WHITE);
		txtContexto = new JTextField();
		// The context is read-only, so its value comes only from this text or from the stored
		// record loaded in applyValues; validateEmpty does not check it.
		txtContexto.setEditable(false);
		txtContexto.setText("webservice");
		txtContexto.setColumns(10);
		JLabel labelProtocolo = new JLabel("Protocolo:");
		labelProtocolo.setForeground(Color.WHITE);
		txtProtocolo = new JComboBox();
		// https is listed first, so it is the selected protocol until applyValues picks the stored
		// one.
		txtProtocolo.setModel(new DefaultComboBoxModel(new String[] {"https", "http"}));
		JLabel labelUUID = new JLabel("UUID: *");
		labelUUID.setForeground(Color.WHITE);
		txtUUID = new JTextField();
		txtUUID.setColumns(10);
		txtUtilizaProxy = new JCheckBox("Utilizar Proxy");
		txtUtilizaProxy.setForeground(Color.WHITE);
		txtUtilizaProxy.setBackground(Color.DARK_GRAY);
		JPanel rootPanelProxy = new JPanel();
		rootPanelProxy.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		rootPanelProxy.setBackground(Color.DARK_GRAY);
		btnSalvar = new JButton("Salvar");
		// Non-focusable buttons do not take focus when clicked, so clicking one does not by itself
		// fire the UUID field's focus-lost handler.
		btnSalvar.setFocusable(false);		
		btnSalvar.setIcon(new ImageIcon(IdentificacaoThunderaGUI.class.getResource("/icon/disk.png")));
		btnTesteConexao = new JButton("Teste Conexão");
		btnTesteConexao.setFocusable(false);
		btnTesteConexao.setIcon(new ImageIcon(IdentificacaoThunderaGUI.class.getResource("/icon/transmit_blue.png")));
		// GroupLayout needs both a horizontal and a vertical group for every component; the
		// setLayout calls come only after both groups are built.
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelEndereco)
					.addContainerGap(316, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtEndereco, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
					.addContainerGap())
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelPorta)
					.addContainerGap(335, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelContexto)
					.addContainerGap(316, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelProtocolo)
					.addContainerGap(325, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
						.addComponent(txtProtocolo, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(txtContexto, Alignment.LEADING)
						.addComponent(txtPorta, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE))
					.addContainerGap(240, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelUUID)
					.addContainerGap(336, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtUtilizaProxy)
						.addComponent(txtUUID, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE))
					.addContainerGap())
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnSalvar)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnTesteConexao)
					.addContainerGap(160, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(rootPanelProxy, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
					.addContainerGap())
		);
		// Top-to-bottom order: logo, each label above its field, the proxy checkbox, the proxy
		// panel (the only part that stretches vertically) and finally the two buttons on one
		// baseline.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(labelLogo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelEndereco)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtEndereco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelPorta)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtPorta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelContexto)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtContexto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelProtocolo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtProtocolo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelUUID)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtUUID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addComponent(txtUtilizaProxy)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rootPanelProxy, GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE)
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSalvar)
						.addComponent(btnTesteConexao))
					.addContainerGap())
		);
		
		// Proxy fields start read-only; editableField makes them editable when the checkbox is set
		// by the user or by the stored flag.
		JLabel labelHostProxy = new JLabel("Host: *");
		labelHostProxy.setForeground(Color.WHITE);
		txtHostProxy = new JTextField();
		txtHostProxy.setEditable(false);
		txtHostProxy.setColumns(10);
		JLabel labelPortaProxy = new JLabel("Porta: *");
		labelPortaProxy.setForeground(Color.WHITE);
		txtPortaProxy = new JTextField();
		txtPortaProxy.setEditable(false);
		txtPortaProxy.setColumns(10);
		JLabel labelUsuarioProxy = new JLabel("Usuário: *");
		labelUsuarioProxy.setForeground(Color.WHITE);
		txtUsuarioProxy = new JTextField();
		txtUsuarioProxy.setEditable(false);
		txtUsuarioProxy.setColumns(10);
		JLabel labelSenhaProxy = new JLabel("Senha: *");
		labelSenhaProxy.setForeground(Color.WHITE);
		txtSenhaProxy = new JPasswordField();
		txtSenhaProxy.setEditable(false);
		// Inner layout puts host and port on one row and user and password on the next, each label
		// above its field.
		GroupLayout groupLayoutProxy = new GroupLayout(rootPanelProxy);
		groupLayoutProxy.setHorizontalGroup(
			groupLayoutProxy.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutProxy.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayoutProxy.createSequentialGroup()
							.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
								.addComponent(labelHostProxy)
								.addComponent(txtHostProxy, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED, 23, Short.MAX_VALUE)
							.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
								.addComponent(labelPortaProxy)
								.addComponent(txtPortaProxy, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)))
						.addGroup(groupLayoutProxy.createSequentialGroup()
							.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
								.addComponent(labelUsuarioProxy)
								.addComponent(txtUsuarioProxy, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE))
							.addGap(28)
							.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
								.addComponent(txtSenhaProxy, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
								.addComponent(labelSenhaProxy))))
					.addContainerGap())
		);
		groupLayoutProxy.setVerticalGroup(
			groupLayoutProxy.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutProxy.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.BASELINE)
						.addComponent(labelHostProxy)
						.addComponent(labelPortaProxy))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.BASELINE)
						.addComponent(txtHostProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtPortaProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.BASELINE)
						.addComponent(labelUsuarioProxy)
						.addComponent(labelSenhaProxy))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.BASELINE)
						.addComponent(txtUsuarioProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtSenhaProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(87, Short.MAX_VALUE))
		);
		rootPanelProxy.setLayout(groupLayoutProxy);
		rootContainer.setLayout(groupLayout);
		
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this)
				.setIconImage(this, "central.png");
		// Runs last, once every field it attaches listeners to exists.
		events();
	}

	@Override
	public void start() {
		// The dialog is modeless, so setVisible returns at once and the stored values are loaded
		// into a dialog that is already on screen.
		setVisible(true);
		if(isShowing()) {
			// applyValues must run first: it fills the proxy fields and checkbox, and isProxy then
			// sets their editability and clears them when the stored flag is off.
			applyValues();
			isProxy();
		}
	}

	@Override
	public void stop() {
		// Opens the next dialog before this one is disposed; dispose fires windowClosed and not
		// windowClosing, so this path does not shut the application down.
		ValidacaoGUI gui = new ValidacaoGUI();
		gui.start();
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
				Aplicacao.shutdown();
			}
		});
		
		txtUtilizaProxy.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggling the box in either direction empties all four proxy fields, so proxy
				// values loaded from storage are lost once the user unchecks and rechecks it.
				boolean isProxy = txtUtilizaProxy.isSelected();
				editableField(isProxy);
				cleanField();
			}
		});
		
		txtUUID.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// ValidaUUID.valido yields the text to keep, or null when the entry is rejected; a
				// rejected UUID empties the field, which validateEmpty then reports as missing.
				String uuid = ValidaUUID.valido(txtUUID.getText());
				if(uuid != null) txtUUID.setText(uuid);
				else txtUUID.setText("");
			}
		});
		
		btnSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Required fields are checked before the test match so that an empty form gets the
				// specific warning.
				if(!validateEmpty()) {
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// Both conditions are needed: for example, a test passes with port 80 and the user
				// then types 8080; isValid is still true, but currentConfig() no longer equals
				// testedConfig, so saving is refused until a new test is run.
				if(isValid && currentConfig().equals(testedConfig)) {
					Webservice webservice = updateDataInModel();
					// The Thundera record is written only after the Webservice save reports true;
					// on false the dialog stays open with its current input.
					boolean status = SpringIoC.inject(WebserviceRepositorio.class).salvarOuAtualizar(webservice);
					if(status) {
						ThunderaRepositorio repositorio = SpringIoC.inject(ThunderaRepositorio.class);
						// Loads the Thundera record through the repository again and saves that
						// instance; updateDataInModel has already set the UUID on the instance it
						// loaded.
						Thundera thundera = repositorio.buscaThundera();
						repositorio.salvarOuAtualizar(thundera);
						JOptionPane.showMessageDialog(null, "Configuração realizada com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						stop();
					} else {
						JOptionPane.showMessageDialog(null, "Erro ao gravar a configuração.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(null, "Antes de salvar e necessário um \"Teste de Conexão\" válido.", "Micromed", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		btnTesteConexao.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Cleared before any check so that every early return below leaves saving
					// blocked.
					isValid = false;
					// Taken before validation; an invalid form still records a snapshot, but
					// isValid stays false, so save stays refused.
					testedConfig = currentConfig();
					if(!validateEmpty()) {
						JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
						return;
					}

					// The address must pass either the IP check or the URL check; it fails only
					// when both reject it.
					if(!EnderecoIP.validateIp(txtEndereco.getText()) && !EnderecoIP.validateUrl(txtEndereco.getText())) {
						JOptionPane.showMessageDialog(null, "Endereço IP ou URL inválido.", "Micromed", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					RecuperaMacAddress gerenciador = new RecuperaMacAddress();
					// The encoded MAC string is passed to toURL, which adds it to the query only
					// when it is non-null and non-empty.
					String mac = gerenciador.macsAddress().encoder();
					String URI = toURL(mac);
					URL url = new URL(URI);
					TesteConexao teste = new TesteConexao();
					if(txtUtilizaProxy.isSelected()) {
						// validateEmpty has already required a non-empty proxy port here, so the 0
						// branch does not occur on this path; a non-numeric port throws and is
						// handled by the catch below.
						int porta = (txtPortaProxy.getText().isEmpty() ? 0 : new Integer(txtPortaProxy.getText()));
						// The password goes in as the char array from the field.
						isValid = teste.testConnetionWithProxy(url, porta, txtHostProxy.getText(), txtUsuarioProxy.getText(), txtSenhaProxy.getPassword());
					} else {
						isValid = teste.testConnetion(url);
					}
					
					if(isValid) {
						JOptionPane.showMessageDialog(null, "Conexão estabelecida com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Não foi possível estabelecer a conexão.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				} catch(Exception ex) {
					isValid = false;
					ThunderaLog.error(ex.getMessage(), ex);
					JOptionPane.showMessageDialog(null, "Não foi possível estabelecer a conexão.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}
	
	/**
	 * Fetches the stored record again and applies its proxy flag; stored proxy values are cleared
	 * only when the flag is off, so loaded values stay visible when a proxy is in use.
	 */
	private void isProxy() {
		Webservice webservice = SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice();
		boolean isProxy = webservice.isUsaProxy();
		editableField(isProxy);
		if(!isProxy) cleanField();
	}
	
	/**
	 * Copies the stored Webservice fields, the Thundera UUID and the proxy settings into the form;
	 * the ports become text by string concatenation.
	 */
	private void applyValues() {
		WebserviceRepositorio repositorio = SpringIoC.inject(WebserviceRepositorio.class);
		Webservice webservice = repositorio.buscaWebservice();
		txtEndereco.setText(webservice.getEndereco());
		txtPorta.setText(""+webservice.getPorta());
		txtContexto.setText(webservice.getContexto());
		txtProtocolo.setSelectedItem(webservice.getProtocolo());
		
		ThunderaRepositorio rep = SpringIoC.inject(ThunderaRepositorio.class);
		Thundera thundera = rep.buscaThundera();
		txtUUID.setText(thundera.getUuid());
		
		txtUtilizaProxy.setSelected(webservice.isUsaProxy());
		txtHostProxy.setText(webservice.getEnderecoProxy());
		txtPortaProxy.setText(""+webservice.getPortaProxy());
		txtUsuarioProxy.setText(webservice.getUsuarioProxy());
		String senha = webservice.getSenhaProxy();
		// The stored password is Base64 text and is decoded back to characters using the platform
		// charset, the same charset updateDataInModel encodes with; a null stored value is passed
		// through unchanged.
		txtSenhaProxy.setText(senha == null ? null : new String(Base64.decodeBase64(senha)));
	}
	
	/**
	 * Joins every editable field with "|" in a fixed order, password included; the read-only
	 * context is left out. Example: "host|80|https|U|false||||" when no proxy data is filled in.
	 */
	private String currentConfig() {
		return txtEndereco.getText() + "|" + txtPorta.getText() + "|" + txtProtocolo.getSelectedItem() + "|" + txtUUID.getText()
				+ "|" + txtUtilizaProxy.isSelected() + "|" + txtHostProxy.getText() + "|" + txtPortaProxy.getText()
				+ "|" + txtUsuarioProxy.getText() + "|" + new String(txtSenhaProxy.getPassword());
	}
	
	/**
	 * Also sets the checkbox, so isProxy can sync it with the stored flag in the same call.
	 */
	private void editableField(boolean status) {
		txtUtilizaProxy.setSelected(status);
		txtHostProxy.setEditable(status);
		txtPortaProxy.setEditable(status);
		txtUsuarioProxy.setEditable(status);
		txtSenhaProxy.setEditable(status);
	}
	
	private void cleanField() {
		txtHostProxy.setText("");
		txtPortaProxy.setText("");
		txtUsuarioProxy.setText("");
		txtSenhaProxy.setText("");		
	}
	
	/**
	 * Requires address, port and UUID; when the proxy box is checked, host, port, user and a
	 * password of at least one character are required as well. Protocol and context are never
	 * checked.
	 */
	private boolean validateEmpty() {
		if(!txtEndereco.getText().isEmpty() && !txtPorta.getText().isEmpty() && !txtUUID.getText().isEmpty()) {
			if(txtUtilizaProxy.isSelected()) {
				if(!txtHostProxy.getText().isEmpty() && !txtPortaProxy.getText().isEmpty()
						&& !txtUsuarioProxy.getText().isEmpty() && txtSenhaProxy.getPassword().length > 0) {
					return true;
				} else return false;
			} else return true;
		} else return false;
	}
	
	/**
	 * Loads the current stored records and overwrites them with the form values; a non-numeric
	 * port makes the Integer constructor throw NumberFormatException.
	 */
	private Webservice updateDataInModel() {
		Webservice webservice = SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice();
		webservice.setEndereco(txtEndereco.getText());
		webservice.setPorta(new Integer(txtPorta.getText()));
		webservice.setContexto(txtContexto.getText());
		webservice.setProtocolo((String) txtProtocolo.getSelectedItem());
		
		Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
		thundera.setUuid(txtUUID.getText());
		
		// Proxy details are copied only while the box is checked; when it is unchecked, the loaded
		// record keeps its earlier proxy host, port, user and password and only the flag changes.
		webservice.setUsaProxy(txtUtilizaProxy.isSelected());
		if(txtUtilizaProxy.isSelected()) {
			webservice.setEnderecoProxy(txtHostProxy.getText());
			webservice.setPortaProxy(new Integer(txtPortaProxy.getText()));
			webservice.setUsuarioProxy(txtUsuarioProxy.getText());
			
			// Encodes the password bytes as Base64 in the platform charset, the reverse of the
			// decoding in applyValues.
			String hash = Base64.encodeBase64String(new String(txtSenhaProxy.getPassword()).getBytes());
			webservice.setSenhaProxy(hash);
		}		
		return webservice;
	}
		
	private String toURL(String mac) {
		String local = "thundera/service/central/autorizacao/status";
		// UUID and build are inserted into the query exactly as they are, with no encoding.
		String query = "model=central&uuid=" + txtUUID.getText() + "&build=" + Session.build;
		if(mac != null && !mac.isEmpty()) {
			query += "&mac=" + mac; 
		}
		Object[] params = 
			{
				(String) txtProtocolo.getSelectedItem(),
				txtEndereco.getText(),
				txtPorta.getText(),
				txtContexto.getText(),
				local,
				query
			};
		// Six %s slots take the six params in order: protocol, host, port, context, path and
		// query.
		return String.format("%s://%s:%s/%s/%s?%s", params);
	}	
}
