/*
 * Swing panel that edits one address inside the contact dialog. On construction it lays out the
 * fields, wires the Atualizar button and loads the stored address over HTTP, using the URL and
 * UUID from the Session singleton. The returned JSON fills the fields and keeps the record id in a
 * field. Saving reads the fields back, checks the required ones and the id, serialises them to
 * JSON and sends them with that id. A successful save marks the owning dialog as having updated
 * the address and closes it, while failures are logged and, when saving, reported in a message
 * box.
 */
package br.ind.micromed.thundera.central.contato;

import br.ind.micromed.thundera.central.gui.api.OperacaoPanel;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.rest.BuscaThunderaEnderecoHttpRequest;
import br.ind.micromed.thundera.http.rest.SalvaThunderaEnderecoHttpRequest;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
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
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class Endereco extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = -2114911379695888970L;

	/**
	 * Owning dialog, cast to WebContatoGUI on a successful save, so it must be that class; any
	 * other JDialog ends the save in a ClassCastException that the catch logs and reports as a
	 * failed update.
	 */
	private JDialog dialog;
	
	/**
	 * Server id of the loaded address. It stays null until a load fills it, and salvaEndereco
	 * refuses to save while it is null.
	 */
	private Integer id;
	private JTextField txtLogradouro;
	private JTextField txtNumero;
	private JTextField txtBairro;
	private JFormattedTextField txtCep;
	private JFormattedTextField txtUf;
	private JTextField txtCidade;
	private JScrollPane scrollComplemento;
	private JTextArea txtComplemento;
	private JButton btnAtualizar;
	private JLabel labelObs;
	
	public Endereco(JDialog dialog) {	
		//Iniciando dialog
		this.dialog = dialog;
		
		//Iniciando labels
		JLabel labelLogradouro = new JLabel("Logradouro: *");
		txtLogradouro = new JTextField();
		txtLogradouro.setColumns(10);
		JLabel labelNumero = new JLabel("Número:"); 
		txtNumero = new JTextField();
		txtNumero.setColumns(10);
		JLabel labelBairro = new JLabel("Bairro: *");
		txtBairro = new JTextField();
		txtBairro.setColumns(10);
		JLabel labelCep = new JLabel("CEP:");		
		txtCep = new JFormattedTextField();
		// Each # slot accepts only a digit, so a CEP is typed as eight digits around the fixed dot
		// and dash, e.g. 12.345-678; if the mask cannot be built, the field is left without a
		// formatter and the error is only logged.
		try {
			txtCep.setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("##.###-###")));
		} catch (ParseException ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}		
		JLabel labelUf = new JLabel("UF: *");
		txtUf = new JFormattedTextField();
		// Each U slot accepts a letter and turns it to upper case, so the field holds at most two
		// upper-case letters.
		try {
			txtUf.setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("UU")));
		} catch (ParseException ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		JLabel labelCidade = new JLabel("Cidade: *");
		txtCidade = new JTextField();
		txtCidade.setColumns(10);
		JLabel labelComplemento = new JLabel("Complemento:");
		scrollComplemento = new JScrollPane();
		scrollComplemento.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		btnAtualizar = new JButton("Atualizar");
		btnAtualizar.setIcon(new ImageIcon(Endereco.class.getResource("/icon/disk.png")));
		labelObs = new JLabel("Obs: Preencha todos os dados de Endereço.");
		labelObs.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		//Iniciando LayoutStyle/LayoutGroup
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollComplemento, GroupLayout.DEFAULT_SIZE, 898, Short.MAX_VALUE)
						.addComponent(labelLogradouro, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtLogradouro, GroupLayout.PREFERRED_SIZE, 399, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelNumero)
						.addComponent(txtNumero, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelBairro)
						.addComponent(labelCep)
						.addComponent(txtCep, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
							.addComponent(txtUf, Alignment.LEADING)
							.addComponent(labelUf, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addComponent(labelCidade)
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
							.addComponent(txtCidade, Alignment.LEADING)
							.addComponent(txtBairro, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 235, Short.MAX_VALUE))
						.addComponent(labelComplemento)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnAtualizar)
							.addPreferredGap(ComponentPlacement.RELATED, 589, Short.MAX_VALUE)
							.addComponent(labelObs)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelLogradouro)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtLogradouro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelNumero)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtNumero, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelBairro)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtBairro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelCep)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtCep, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelUf)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtUf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelCidade)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtCidade, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(labelComplemento)
					.addGap(8)
					.addComponent(scrollComplemento, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnAtualizar)
						.addComponent(labelObs))
					.addContainerGap())
		);

		// The text area sits only in the scroll pane's viewport, and the layout sizes the scroll
		// pane, not the area itself.
		txtComplemento = new JTextArea();
		scrollComplemento.setViewportView(txtComplemento);
		
		setLayout(groupLayout);
		
		//Iniciando eventos e valores
		events();
		// Loading runs inside the constructor, so building the panel performs the blocking HTTP
		// request on whatever thread creates it.
		applyValues();
	}
	
	@Override
	public void events() {
		btnAtualizar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				salvaEndereco();
			}
		});
	}

	@Override
	public void applyValues() {
		carregaDadosEndereco();
	}

	/**
	 * PONTO is fixed to "central" and BUILD and MAC are sent empty. An empty response, or
	 * HABILITADO false, leaves the fields blank and id null. Any exception, including a missing
	 * HABILITADO key failing to unbox, is only logged.
	 */
	private void carregaDadosEndereco() {
		try {
			//Recuperando informações da instância Session
			Session session = Session.getInstance();
						
			//Populando map de parâmetros
			Map<BuscaThunderaEnderecoHttpRequest.KeyParam, Object> param = new HashMap<BuscaThunderaEnderecoHttpRequest.KeyParam, Object>();
			param.put(BuscaThunderaEnderecoHttpRequest.KeyParam.URL, session.getUrl());
			param.put(BuscaThunderaEnderecoHttpRequest.KeyParam.UUID, session.getUuid());
			param.put(BuscaThunderaEnderecoHttpRequest.KeyParam.PONTO, "central");
			param.put(BuscaThunderaEnderecoHttpRequest.KeyParam.BUILD, "");
			param.put(BuscaThunderaEnderecoHttpRequest.KeyParam.MAC, "");
			
			//Realizando requisição http!
			BuscaThunderaEnderecoHttpRequest request = SpringIoC.inject(BuscaThunderaEnderecoHttpRequest.class);
			Map<BuscaThunderaEnderecoHttpRequest.KeyResponse, Object> response = request.doRequest(param);
			
			//Populando componentes com a resposta da requisição
			if (!response.isEmpty()) {
				// Unboxing a missing key throws NullPointerException, which reaches the catch
				// below.
				boolean habilitado = (boolean) response.get(BuscaThunderaEnderecoHttpRequest.KeyResponse.HABILITADO);
				if (habilitado) {
					String json = (String) response.get(BuscaThunderaEnderecoHttpRequest.KeyResponse.JSON);
					applyValues(json);
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Values are copied through toString, so absent or null keys become empty text. The id is set
	 * first; if it is not held as an Integer the cast throws before any field is filled, and a
	 * missing id leaves id null, which later blocks saving.
	 */
	private void applyValues(String json) {
		try {
			JsonMapper mapper = SpringIoC.inject(JsonMapper.class);
			Map<String, Object> endereco = mapper.read(new TypeReference<Map<String, Object>>() { }, json);
			
			id = (Integer) endereco.get("id");
			txtLogradouro.setText(toString(endereco.get("logradouro")));
			txtNumero.setText(toString(endereco.get("numero")));
			txtBairro.setText(toString(endereco.get("bairro")));
			txtCep.setText(toString(endereco.get("cep")));
			txtUf.setText(toString(endereco.get("uf")));
			txtCidade.setText(toString(endereco.get("cidade")));
			txtComplemento.setText(toString(endereco.get("complemento")));			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Checks run in order: required fields first, then the loaded id, and only then is anything
	 * built or sent. Every failure path ends in the same error message, except missing required
	 * fields, which get a warning instead.
	 */
	private void salvaEndereco() {
		try {			
			//Tratamento dos dados informados nos componentes
			if (!validateEmpty()) {
				JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			if (id == null) {
				JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Endereço", "Micromed", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//Recuperando informações da instância Session
			Session session = Session.getInstance();
			
			//Construindo objeto Endereco
			Map<String, Object> endereco = new HashMap<String, Object>();
			endereco.put("id", id);			
			endereco.put("logradouro", txtLogradouro.getText());
			endereco.put("numero", txtNumero.getText());
			endereco.put("bairro", txtBairro.getText());
			endereco.put("cep", txtCep.getText());
			// The UF is upper-cased before sending, so "sp" would go out as "SP".
			endereco.put("uf", txtUf.getText().toUpperCase());			
			endereco.put("cidade", txtCidade.getText());
			// The complement is cut to its first 250 characters, e.g. a 300-character text is sent
			// as characters 0 to 249.
			if (txtComplemento.getText().length() > 250)
				endereco.put("complemento", txtComplemento.getText().substring(0, 250));
			else
				endereco.put("complemento", txtComplemento.getText());
			
			// A fresh Jackson ObjectMapper turns the map into one flat JSON object of these eight
			// keys. Because it is a HashMap, the key order in the JSON is not fixed.
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(endereco);
			
			//Populando map de parâmetros
			Map<SalvaThunderaEnderecoHttpRequest.KeyParam, Object> param = new HashMap<SalvaThunderaEnderecoHttpRequest.KeyParam, Object>();
			param.put(SalvaThunderaEnderecoHttpRequest.KeyParam.URL, session.getUrl());
			// The id travels twice: as a string parameter here and as a number inside the JSON.
			param.put(SalvaThunderaEnderecoHttpRequest.KeyParam.ID, id.toString());
			param.put(SalvaThunderaEnderecoHttpRequest.KeyParam.PONTO, "central");
			param.put(SalvaThunderaEnderecoHttpRequest.KeyParam.JSON, json);
			
			//Realizando requisição http!
			SalvaThunderaEnderecoHttpRequest request = SpringIoC.inject(SalvaThunderaEnderecoHttpRequest.class);
			Map<SalvaThunderaEnderecoHttpRequest.KeyResponse, Object> response = request.doRequest(param);
			
			//Manipulando a resposta da requisição
			if (!response.isEmpty()) {
				boolean habilitado = (boolean) response.get(SalvaThunderaEnderecoHttpRequest.KeyResponse.HABILITADO);
				// The flag is set before the message box. stop runs only after the user dismisses
				// the box, because showMessageDialog blocks.
				if (habilitado) {
					((WebContatoGUI)dialog).setAtualizouEndereco(true);
					JOptionPane.showMessageDialog(null, "Endereço atualizado com sucesso!", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					((WebContatoGUI)dialog).stop();
				}
				else {
					// HABILITADO false and an empty response both end with the same error message
					// as a thrown exception.
					JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Endereço", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Endereço", "Micromed", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(null, "Não foi possível atualizar o Endereço", "Micromed", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns true only when logradouro, bairro and cidade are non-empty and the UF starts with a
	 * letter. Numero, CEP and complemento are optional, matching the labels without an asterisk.
	 * isEmpty checks length only, so text made only of spaces counts as filled. A blank masked UF
	 * field shows space placeholders, so its first character is a space and the check fails.
	 */
	private boolean validateEmpty() {
		char uf = txtUf.getText().charAt(0); // a UF só é válida se o primeiro caractere for letra

		if (txtLogradouro.getText().isEmpty() ||
			txtBairro.getText().isEmpty() ||
			!Character.isLetter(uf) ||
			txtCidade.getText().isEmpty()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Null becomes "" and anything else its toString, e.g. a numeric 123 becomes "123".
	 */
	private String toString(Object valor) {
		if (valor != null)
			return valor.toString();
		else			
			return "";
	}
}
