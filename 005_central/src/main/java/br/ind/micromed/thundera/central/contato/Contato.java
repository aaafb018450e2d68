/*
 * A Swing form that loads one contact record from a REST service, lets the user edit it, and sends
 * it back. The constructor builds the fields and layout, then calls events() to wire the save
 * button and applyValues() to run the load at once. Loading sends the session URL and UUID, parses
 * the returned JSON into a map, fills the fields and keeps the record id. Saving checks the
 * required fields, serializes the fields to JSON and sends them with that id. On success it flags
 * the owning dialog and moves its tabs forward.
 */
package br.ind.micromed.thundera.central.contato;

import br.ind.micromed.thundera.central.gui.api.OperacaoPanel;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.rest.BuscaThunderaContatoHttpRequest;
import br.ind.micromed.thundera.http.rest.BuscaThunderaContatoHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.rest.BuscaThunderaContatoHttpRequest.KeyResponse;
import br.ind.micromed.thundera.http.rest.SalvaThunderaContatoHttpRequest;
import br.ind.micromed.thundera.util.gui.MascaraTelefone;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class Contato extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = -2114911379695888970L;

	/**
	 * On a successful save, salvaContato casts this to WebContatoGUI. Any other JDialog makes that
	 * cast throw, and the catch then reports the update as failed.
	 */
	private JDialog dialog;

	/**
	 * Stays null until a load parses it. carregaDadosContato reads null as a failed load, and
	 * salvaContato calls id.toString(), so a save with no loaded id throws and is reported as an
	 * update failure.
	 */
	private Integer id;
	
	private JTextField txtResponsavel;
	private JFormattedTextField txtTelefone;
	private JFormattedTextField txtCelular;
	private JTextField txtEmail1;
	private JTextField txtEmail2;
	private JTextArea txtObservacao;
	private JButton btnAtualizar;
	private JLabel labelObs;

	/**
	 * Create the panel.
	 */
	public Contato(JDialog dialog) {
		this.dialog = dialog;
		
		JLabel labelResponsavel = new JLabel("Responsável: *");
		
		txtResponsavel = new JTextField();
		txtResponsavel.setColumns(10);
		
		JLabel labelTelefone = new JLabel("Telefone: *");
		
		txtTelefone = new JFormattedTextField();
		// The same mask is applied to txtCelular below; validateEmpty compares txtTelefone's text
		// with this mask's blank form.
		MascaraTelefone.maskDefault(txtTelefone);
		
		JLabel labelCelular = new JLabel("Celular:");
		
		txtCelular = new JFormattedTextField();
		MascaraTelefone.maskDefault(txtCelular);
		
		JLabel labelEmail1 = new JLabel("E-mail: *");
		
		txtEmail1 = new JTextField();
		txtEmail1.setColumns(10);
		
		JLabel labelEmail2 = new JLabel("E-mail:");
		
		txtEmail2 = new JTextField();
		txtEmail2.setColumns(10);
		
		JLabel labelObservacao = new JLabel("Observação:");
		
		JScrollPane scrollObservacao = new JScrollPane();
		scrollObservacao.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		btnAtualizar = new JButton("Atualizar");
		btnAtualizar.setIcon(new ImageIcon(Contato.class.getResource("/icon/disk.png")));
		
		labelObs = new JLabel("Obs: Preencha todos os dados de Contato.");
		labelObs.setFont(new Font("Tahoma", Font.BOLD, 11));
		GroupLayout groupLayout = new GroupLayout(this);
		// The label and field column shares one width. The text area takes the full width, and the
		// stretchable 839 gap pushes labelObs to the right of the button.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollObservacao, GroupLayout.DEFAULT_SIZE, 980, Short.MAX_VALUE)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
							.addComponent(labelResponsavel)
							.addComponent(txtResponsavel, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
							.addComponent(labelTelefone)
							.addComponent(labelCelular)
							.addComponent(labelEmail1)
							.addComponent(txtEmail1)
							.addComponent(labelEmail2)
							.addComponent(txtEmail2)
							.addComponent(txtCelular)
							.addComponent(txtTelefone, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE))
						.addComponent(labelObservacao)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnAtualizar)
							.addPreferredGap(ComponentPlacement.RELATED, 839, Short.MAX_VALUE)
							.addComponent(labelObs)))
					.addContainerGap())
		);
		// Fields keep their preferred height, so only the scroll pane (at least 289 high) grows
		// when the panel is resized vertically.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelResponsavel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtResponsavel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelTelefone)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtTelefone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelCelular)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtCelular, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelEmail1)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtEmail1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelEmail2)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtEmail2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelObservacao)
					.addGap(8)
					.addComponent(scrollObservacao, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnAtualizar)
						.addComponent(labelObs))
					.addContainerGap())
		);
		
		txtObservacao = new JTextArea();
		// The layout was given the scroll pane, not the text area, so the area only needs to be
		// placed in the viewport before setLayout.
		scrollObservacao.setViewportView(txtObservacao);
		setLayout(groupLayout);
		
		
		// Both steps run in the constructor, so building the panel waits until the load request
		// returns and any error dialog is closed.
		events();
		applyValues();
		
	}
	
	/**
	 * Each call adds another listener, so calling it twice would save twice per click.
	 */
	@Override
	public void events() {
		btnAtualizar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				salvaContato();
			}
			
		});
	}
	
	@Override
	public void applyValues() {
		carregaDadosContato();
	}
	
	private void carregaDadosContato() {
		try{
			
			// The request always identifies itself as the "central" point, with BUILD and MAC sent
			// blank.
			Session session = Session.getInstance();
			
			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, session.getUuid());
			param.put(KeyParam.PONTO, "central");
			param.put(KeyParam.BUILD, "");
			param.put(KeyParam.MAC, "");
			
			BuscaThunderaContatoHttpRequest request = SpringIoC.inject(BuscaThunderaContatoHttpRequest.class);
			Map<KeyResponse, Object> response = request.doRequest(param);
			
			// With an empty response nothing is filled in, the fields stay blank and the user is told.
			if(!response.isEmpty()) {
				// A non-empty response must carry HABILITADO. A missing value fails when unboxed
				// to boolean, and the catch below logs it and warns the user.
				boolean habilitado = (boolean) response.get(KeyResponse.HABILITADO);
				// When HABILITADO is false the JSON is ignored, id stays null, and the check below
				// shows the load error.
				if(habilitado) {
					String json = (String) response.get(KeyResponse.JSON);
					applyValues(json);
				}
			}
			// A single id check covers an empty response, a disabled record, and a parse failure
			// in applyValues(String), which only logs. applyValues sets id first, so a failure on
			// a later field leaves a partly filled form with no message.
			if(id == null) {
				JOptionPane.showMessageDialog(null, "Não foi possível carregar o Contato", "Contoso", JOptionPane.ERROR_MESSAGE);
			}
			
		}catch(Exception ex){
			// Failures are logged and reported. The form stays as it was.
			ThunderaLog.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(null, "Não foi possível carregar o Contato", "Contoso", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Parses the JSON into a map through the injected JsonMapper and copies each known key into
	 * its field. Missing keys become empty text through toString(Object). Exceptions are only
	 * logged, and the caller detects them through id.
	 */
	private void applyValues(String json) {
		try {
			
			JsonMapper mapper = SpringIoC.inject(JsonMapper.class);
			Map<String, Object> contato =  mapper.read(new TypeReference<Map<String, Object>>(){}, json); 
			
			// A value that is not an Integer throws ClassCastException here, before any field is
			// set, so the caller reports the load as failed.
			id = (Integer) contato.get("id");
			txtResponsavel.setText(toString(contato.get("responsavel")));
			
			// Stored phone numbers pass through MascaraTelefone.unmask before being set into the
			// masked field.
			String telefone = MascaraTelefone.unmask(toString(contato.get("telefone")));
			txtTelefone.setText(telefone);
			
			String celular = MascaraTelefone.unmask(toString(contato.get("celular")));
			txtCelular.setText(celular);
			
			txtEmail1.setText(toString(contato.get("email1")));
			txtEmail2.setText(toString(contato.get("email2")));
			txtObservacao.setText(toString(contato.get("observacao")));
			
		}catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private void salvaContato() {
		try{
			
			// Checks run before any request, so a missing required field never reaches the
			// service.
			if(!validateEmpty()) {
				JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Contoso", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			Session session = Session.getInstance();
			
			Map<String, Object> contato = new HashMap<String, Object>();
			contato.put("id", id);
			contato.put("responsavel", txtResponsavel.getText());
			contato.put("telefone", txtTelefone.getText());
			contato.put("celular", txtCelular.getText());
			contato.put("email1", txtEmail1.getText());
			contato.put("email2", txtEmail2.getText());
			// Only the first 250 characters are sent: a 300-character note sends characters 0 to
			// 249, while the text area keeps all 300.
			if(txtObservacao.getText().length() > 250){
				contato.put("observacao", txtObservacao.getText().substring(0, 250));
			}else{
				contato.put("observacao", txtObservacao.getText());
			}
			
			// The map holds only Strings and the Integer id, so Jackson writes them as a flat JSON
			// object with the same keys that applyValues(String) reads back.
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(contato);
			
			// ChamaApi rest para atualizar o contato
			Map<SalvaThunderaContatoHttpRequest.KeyParam, Object> param = new HashMap<SalvaThunderaContatoHttpRequest.KeyParam, Object>();
			param.put(SalvaThunderaContatoHttpRequest.KeyParam.URL, session.getUrl());
			// The id goes both in its own parameter and inside the JSON.
			param.put(SalvaThunderaContatoHttpRequest.KeyParam.ID, id.toString());
			param.put(SalvaThunderaContatoHttpRequest.KeyParam.PONTO, "central");
			param.put(SalvaThunderaContatoHttpRequest.KeyParam.JSON, json);
			
			SalvaThunderaContatoHttpRequest request = SpringIoC.inject(SalvaThunderaContatoHttpRequest.class);
			Map<SalvaThunderaContatoHttpRequest.KeyResponse, Object> response = request.doRequest(param);
			
			// An empty response or a false HABILITADO reports a failure to the user.
			if(!response.isEmpty()) {
				boolean habilitado = (boolean) response.get(SalvaThunderaContatoHttpRequest.KeyResponse.HABILITADO);
				if(habilitado) {
					((WebContatoGUI)dialog).setAtualizouContato(true);
					JOptionPane.showMessageDialog(null, "Contato atualizado com sucesso!", "Contoso", JOptionPane.INFORMATION_MESSAGE);
					
					
					((WebContatoGUI)dialog).getTabbedForm().setEnabledAt(0, false);
					((WebContatoGUI)dialog).getTabbedForm().setEnabledAt(1, true);
					((WebContatoGUI)dialog).getTabbedForm().setSelectedIndex(1);
				}else{
					// A false HABILITADO and an empty response show the same error, so the user
					// cannot tell them apart.
					JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Contato", "Contoso", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Contato", "Contoso", JOptionPane.ERROR_MESSAGE);
			}
			
		}catch(Exception ex){
			ThunderaLog.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Contato", "Contoso", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private boolean validateEmpty() {
		// Only the fields marked with * are required. An untouched phone equals the blank mask, so
		// a partly typed number passes. A name or e-mail made only of spaces also passes, because
		// isEmpty does not trim.
		if(txtResponsavel.getText().isEmpty() || txtTelefone.getText().equals("(  )     -     ") || txtEmail1.getText().isEmpty()){
			return false;
		}
		return true;
	}
	
	/**
	 * Turns null into an empty string, so fields are cleared instead of failing on missing JSON
	 * keys.
	 */
	private String toString(Object valor) {
		if(valor != null) {
			return valor.toString();
		}
		return "";
	}
	
}
