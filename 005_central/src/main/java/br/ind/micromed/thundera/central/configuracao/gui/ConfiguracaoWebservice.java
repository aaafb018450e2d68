/*
 * Swing panel that edits the one webservice connection record: the constructor builds the fields
 * and both layouts, wires the listeners through events() and then fills the form from the
 * repository through applyValues(). A shared isValid flag ties the three buttons together. Only a
 * successful connection test sets it true. Any edit to the address, port, protocol or proxy
 * fields, or a click on the proxy box, sets it false, and Salvar refuses to persist while it is
 * false. Saving copies the form into the repository's current Webservice, stores it and reloads
 * the form; the proxy password is held in the model as Base64 text.
 */
package br.ind.micromed.thundera.central.configuracao.gui;

import br.ind.micromed.thundera.central.gui.api.OperacaoPanel;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.net.EnderecoIP;
import br.ind.micromed.thundera.util.net.RecuperaMacAddress;
import br.ind.micromed.thundera.util.net.TesteConexao;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.codec.binary.Base64;

public class ConfiguracaoWebservice extends JPanel implements OperacaoPanel{

	private static final long serialVersionUID = 749315124820860909L;
	/**
	 * Owning dialog; the Sair button casts it to ConfiguracaoGUI, so callers must pass that type
	 * or closing fails with a ClassCastException.
	 */
	private JDialog dialog;
	private JTextField txtEndereco;
	private JTextField txtPorta;
	private JTextField txtContexto;
	private JComboBox<String> txtProtocolo; 
	private JCheckBox txtUtilizaProxy;
	private JTextField txtHostProxy;
	private JTextField txtPortaProxy;
	private JTextField txtUsuarioProxy; 
	private JPasswordField txtSenhaProxy;
	private JButton btnSalvar;
	private JButton btnSair;
	private JButton btnTesteConexao; 
	/**
	 * True only after the last connection test succeeded and nothing relevant has changed since;
	 * it is the gate Salvar checks before writing.
	 */
	private boolean isValid = false;
	
	/**
	 * Create the panel.
	 */
	public ConfiguracaoWebservice(JDialog dialog) {
		this.dialog = dialog;
		
		JLabel labelEndereco = new JLabel("Endereço: *");
		txtEndereco = new JTextField();
		txtEndereco.setColumns(10);
		
		JLabel labelPorta = new JLabel("Porta: *");
		txtPorta = new JTextField();
		txtPorta.setColumns(10);
		
		JLabel labelContexto = new JLabel("Contexto: *");
		txtContexto = new JTextField();
		// Read-only and not watched by the test-invalidating listener, so its value only ever
		// comes from the stored record through applyValues().
		txtContexto.setEditable(false);
		txtContexto.setColumns(10);
		
		JLabel labelProtocolo = new JLabel("Protocolo:");
		txtProtocolo = new JComboBox<String>();
		// The order makes https the first entry; a stored protocol outside these two leaves the
		// combo's current selection unchanged when applyValues() selects it.
		txtProtocolo.setModel(new DefaultComboBoxModel<String>(new String[] {"https", "http"}));
		
		txtUtilizaProxy = new JCheckBox("Utiliza Proxy");
		
		// Bordered container for the proxy fields; its own GroupLayout is built further down and
		// installed before the outer layout.
		JPanel rootPanelProxy = new JPanel();
		rootPanelProxy.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		
		btnSalvar = new JButton("Salvar");
		btnSalvar.setFocusable(false);
		btnSalvar.setIcon(new ImageIcon(ConfiguracaoWebservice.class.getResource("/icon/disk.png")));
		
		btnSair = new JButton("Sair");
		btnSair.setFocusable(false);
		btnSair.setIcon(new ImageIcon(ConfiguracaoWebservice.class.getResource("/icon/cancel.png")));
		
		btnTesteConexao = new JButton("Teste Conexão");
		btnTesteConexao.setFocusable(false);
		btnTesteConexao.setIcon(new ImageIcon(ConfiguracaoWebservice.class.getResource("/icon/transmit_blue.png")));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(rootPanelProxy, GroupLayout.DEFAULT_SIZE, 901, Short.MAX_VALUE)
						.addComponent(txtEndereco, GroupLayout.PREFERRED_SIZE, 366, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelEndereco)
						.addComponent(labelPorta)
						.addComponent(labelContexto)
						.addComponent(labelProtocolo)
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
							.addComponent(txtProtocolo, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txtContexto, Alignment.LEADING)
							.addComponent(txtPorta, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE))
						.addComponent(txtUtilizaProxy)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnSalvar)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnSair)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnTesteConexao)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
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
					.addGap(18)
					.addComponent(txtUtilizaProxy)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rootPanelProxy, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 245, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSalvar)
						.addComponent(btnSair)
						.addComponent(btnTesteConexao))
					.addContainerGap())
		);
		
		// The proxy widgets are created after the outer layout because they are only placed inside
		// rootPanelProxy, not in the panel itself.
		JLabel labelHostProxy = new JLabel("Host: *");
		txtHostProxy = new JTextField();
		txtHostProxy.setColumns(10);
		
		JLabel labelPortaProxy = new JLabel("Porta: *");
		txtPortaProxy = new JTextField();
		txtPortaProxy.setColumns(10);
		
		JLabel labelUsuarioProxy = new JLabel("Usuário: *");
		txtUsuarioProxy = new JTextField();
		txtUsuarioProxy.setColumns(10);
		
		JLabel labelSenhaProxy = new JLabel("Senha: *");
		txtSenhaProxy = new JPasswordField();
		GroupLayout groupLayoutProxy = new GroupLayout(rootPanelProxy);
		groupLayoutProxy.setHorizontalGroup(
			groupLayoutProxy.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutProxy.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayoutProxy.createSequentialGroup()
							.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
								.addComponent(labelUsuarioProxy)
								.addComponent(txtUsuarioProxy, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
								.addComponent(txtSenhaProxy, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
								.addComponent(labelSenhaProxy)))
						.addComponent(labelHostProxy)
						.addComponent(txtHostProxy, GroupLayout.PREFERRED_SIZE, 366, GroupLayout.PREFERRED_SIZE))
					.addGap(44)
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.LEADING)
						.addComponent(labelPortaProxy)
						.addComponent(txtPortaProxy, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(362, Short.MAX_VALUE))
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
					.addGroup(groupLayoutProxy.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayoutProxy.createSequentialGroup()
							.addComponent(labelUsuarioProxy)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtUsuarioProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayoutProxy.createSequentialGroup()
							.addComponent(labelSenhaProxy)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtSenhaProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(20, Short.MAX_VALUE))
		);
		rootPanelProxy.setLayout(groupLayoutProxy);
		setLayout(groupLayout);
		
		// Listeners are attached before the first load, so the setText and setSelectedItem calls
		// in applyValues() already go through them and leave isValid false.
		events();
		applyValues();
	}


	@Override
	public void events() {
		// One shared listener for every field that affects the connection; whether text is
		// inserted, removed or restyled, a prior successful test no longer counts.
		DocumentListener invalidaTeste = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { isValid = false; }
			public void removeUpdate(DocumentEvent e) { isValid = false; }
			public void changedUpdate(DocumentEvent e) { isValid = false; }
		};
		txtEndereco.getDocument().addDocumentListener(invalidaTeste);
		txtPorta.getDocument().addDocumentListener(invalidaTeste);
		txtHostProxy.getDocument().addDocumentListener(invalidaTeste);
		txtPortaProxy.getDocument().addDocumentListener(invalidaTeste);
		txtUsuarioProxy.getDocument().addDocumentListener(invalidaTeste);
		txtSenhaProxy.getDocument().addDocumentListener(invalidaTeste);
		txtProtocolo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				isValid = false;
			}
		});

		txtUtilizaProxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				isValid = false;
				boolean isProxy = txtUtilizaProxy.isSelected();
				editableField(isProxy);
				// Runs on every click, so turning the proxy on starts from empty proxy fields, and
				// turning it off discards whatever was typed.
				cleanField();
			}
		});

		btnSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Required fields are checked before the test flag, so an incomplete form gets the
				// mandatory-field warning even if a test once passed.
				if (!validateEmpty()) {
					 JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
					 return;
				}
				if (isValid) {
					try{
						Webservice webservice = updateDataInModel();
						WebserviceRepositorio repositorio = SpringIoC.inject(WebserviceRepositorio.class);
						// salvarOuAtualizar returns a status flag, and a thrown exception (for
						// example a NumberFormatException from a non-numeric port in
						// updateDataInModel) lands in the catch below with the same error message.
						boolean status = repositorio.salvarOuAtualizar(webservice);
						if (status) {
							JOptionPane.showMessageDialog(null, "Modificações salvas com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
							// Reloads the form from the stored record; the resulting field updates
							// fire the listeners, so another save needs a new test.
							applyValues();
						}else {
							JOptionPane.showMessageDialog(null, "Não foi possível salvar as modificações.", "Micromed", JOptionPane.ERROR_MESSAGE);
						}
					}catch (Exception ex) {
						ThunderaLog.error(ex.getMessage(), ex);
						JOptionPane.showMessageDialog(null, "Não foi possível salvar as modificações.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(null, "Antes de salvar e necessário um \"Teste de Conexão\" válido.", "Micromed", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		btnSair.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing is delegated to the owning ConfiguracaoGUI rather than disposing the
				// dialog directly.
				ConfiguracaoGUI gui = (ConfiguracaoGUI) dialog;
				gui.stop();
			}
		});

		btnTesteConexao.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					
					if (!validateEmpty()) {
						 JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
						 return;
					}
					// The address passes if it is either a valid IP or a valid URL; it is rejected
					// only when both validators fail.
					if (! EnderecoIP.validateIp(txtEndereco.getText()) && ! EnderecoIP.validateUrl(txtEndereco.getText())) {
						JOptionPane.showMessageDialog(null, "Endereço IP ou URL inválido.", "Micromed", JOptionPane.WARNING_MESSAGE);
						return;
					}

					Session session = Session.getInstance();
					// The MAC may be null or empty; toURL then simply leaves the mac parameter out
					// of the query.
					String mac = new RecuperaMacAddress().macUsed();
					String URI = toURL(session.getUuid(), mac);
					URL url = new URL(URI);
					
					TesteConexao teste = new TesteConexao();

					if (txtUtilizaProxy.isSelected()) {
						// A non-numeric proxy port makes the Integer constructor throw, which the
						// catch turns into a failed test with isValid cleared.
						int porta = txtPortaProxy.getText().isEmpty() ? 0 : new Integer(txtPortaProxy.getText());
						isValid = teste.testConnetionWithProxy(url, porta, txtHostProxy.getText(), txtUsuarioProxy.getText(), txtSenhaProxy.getPassword());
					} else {
						isValid = teste.testConnetion(url);
					}

					if (isValid) {
						JOptionPane.showMessageDialog(null, "Conexão estabelecida com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Não foi possível estabelecer a conexão.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				}catch (Exception ex) {
					// Any exception while building the URL or connecting counts as a failed test,
					// so Salvar stays blocked.
					isValid = false;
					ThunderaLog.error(ex.getMessage(), ex);
					JOptionPane.showMessageDialog(null, "Não foi possível estabelecer a conexão.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}


	@Override
	public void applyValues() {
		try{
			// A failed lookup or a null record is only logged; the form keeps whatever it showed
			// before and no message is shown.
			WebserviceRepositorio repositorio = SpringIoC.inject(WebserviceRepositorio.class);
			Webservice webservice = repositorio.buscaWebservice();
			
			txtEndereco.setText(webservice.getEndereco());
			txtPorta.setText(webservice.getPorta() + "");
			txtContexto.setText(webservice.getContexto());
			txtProtocolo.setSelectedItem(webservice.getProtocolo());
			
			boolean isProxy = webservice.isUsaProxy();
			txtUtilizaProxy.setSelected(isProxy);
			txtHostProxy.setText(webservice.getEnderecoProxy());
			txtPortaProxy.setText(webservice.getPortaProxy() + "");
			txtUsuarioProxy.setText(webservice.getUsuarioProxy());
			// The stored password is Base64 text; it is decoded into bytes and turned back into a
			// String with the platform default charset, the same charset updateDataInModel uses
			// when encoding.
			byte[] senha = Base64.decodeBase64(webservice.getSenhaProxy());
			txtSenhaProxy.setText(new String(senha));
			
			// Locks or unlocks the proxy fields to match the stored flag; when the proxy is off,
			// the proxy values just loaded are blanked out of the form.
			editableField(isProxy);
			if (!isProxy) {
				cleanField();
			}
	
		}catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	
	// private methods
	
	private void editableField(boolean status) {
		// Also sets the checkbox, so the box and the editable state of the proxy fields always
		// agree after this call.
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
	 * Returns false if the address or port is empty, and, only when the proxy box is ticked, if
	 * any of the four proxy fields is empty. It checks presence only; number and address formats
	 * are checked elsewhere.
	 */
	private boolean validateEmpty() {
		if (txtEndereco.getText().isEmpty() || txtPorta.getText().isEmpty()) {
			return false;
		}
		if (txtUtilizaProxy.isSelected()) {
			  if (txtHostProxy.getText().isEmpty() || txtPortaProxy.getText().isEmpty() ||
					txtUsuarioProxy.getText().isEmpty()	|| txtSenhaProxy.getPassword().length == 0) {
				  return false;
			  }
		}
		return true;
	}
	
	private Webservice updateDataInModel() {
		// Starts from the record already stored, so model fields this form does not show keep
		// their values when it is saved back.
		WebserviceRepositorio repositorio = SpringIoC.inject(WebserviceRepositorio.class);
		Webservice webservice = repositorio.buscaWebservice();
		
		webservice.setEndereco(txtEndereco.getText());
		// Throws NumberFormatException for non-numeric text; the Salvar handler catches it and
		// reports a save failure.
		webservice.setPorta(new Integer(txtPorta.getText()));
		webservice.setContexto(txtContexto.getText());
		webservice.setProtocolo((String) txtProtocolo.getSelectedItem());
		// Cleared first so the flag ends false unless the proxy branch below sets it from the
		// ticked checkbox.
		webservice.setUsaProxy(false);
		
		if (txtUtilizaProxy.isSelected()){
			webservice.setUsaProxy(txtUtilizaProxy.isSelected());
			webservice.setEnderecoProxy(txtHostProxy.getText());
			webservice.setPortaProxy(new Integer(txtPortaProxy.getText()));
			webservice.setUsuarioProxy(txtUsuarioProxy.getText());
			// Base64 of the password bytes in the platform charset, for example the text abc is
			// stored as YWJj; applyValues() reverses this.
			String hash = Base64.encodeBase64String(new String(txtSenhaProxy.getPassword()).getBytes());
			webservice.setSenhaProxy(hash);
		} else {
			// With no proxy, the proxy fields are stored as empty strings and port 0 rather than
			// left holding earlier values.
			webservice.setEnderecoProxy("");
			webservice.setPortaProxy(0);
			webservice.setUsuarioProxy("");
			webservice.setSenhaProxy("");
		}
		
		return webservice;
	}
	
	private String toURL(String uuid, String mac) {
		// Fixed service path appended after the user's context; the query always carries model,
		// uuid and build.
		String local = "thundera/service/central/autorizacao/status";
		String query = "model=central&uuid=" + uuid + "&build=" + Session.build;

		if (mac != null && !mac.isEmpty()) {
			query += "&mac=" + mac;
		}

		Object[] params = { (String) txtProtocolo.getSelectedItem(), txtEndereco.getText(), txtPorta.getText(), txtContexto.getText(), local, query };

		return String.format("%s://%s:%s/%s/%s?%s", params);
	}
}
