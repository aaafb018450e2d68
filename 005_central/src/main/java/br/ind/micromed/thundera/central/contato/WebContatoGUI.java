/*
 * Modal dialog that hosts the contact and address panels as two tabs and records whether each one
 * was updated. start builds the tabs and shows the window. Because the modality is
 * APPLICATION_MODAL, setVisible blocks until stop or the close button disposes the window, after
 * which a caller can read isUpdate. Endereco sets its flag through setAtualizouEndereco on a
 * successful save.
 */
package br.ind.micromed.thundera.central.contato;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class WebContatoGUI extends JDialog implements OperacaoGUI {
	
	private static final long serialVersionUID = -2114911379695888970L;
	
	private JTabbedPane tabbedForm;
	
	//Controle
	private boolean atualizouContato = false;
	private boolean atualizouEndereco = false;

	public WebContatoGUI() {
		//Setando nome da Window
		setTitle("Thundera Contato / Endereço");
		
		//Setando tamanho
		setSize(1014, 758);
		
		//Setando tamanho fixo
		setResizable(false);
		
		//Setando a janela como modal
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		
		//Setando a ação fechar para disposed
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 1018, 671);
		getContentPane().add(rootContainer);
		
		//Label do Logo Micromed
		JLabel labelLogo = new JLabel("");
		labelLogo.setIcon(new ImageIcon(WebContatoGUI.class.getResource("/icon/micromed.png")));
		
		// Abas
		tabbedForm = new JTabbedPane(JTabbedPane.TOP);		
		
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(tabbedForm, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE)
						.addComponent(labelLogo))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelLogo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(tabbedForm, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
					.addContainerGap())
		);
		rootContainer.setLayout(groupLayout);
		
		//Centralizando tela na execução do sistema
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "central.png");
	
		events();
	}
	
	@Override
	public void events() {
		
	}
	
	@Override
	public void start() {
		// The tabs are built here rather than in the constructor, so each panel, including
		// Endereco with its HTTP load, is created just before the window shows.
		loadTabs();
		setVisible(true);
	}
	
	@Override
	public void stop() {
		// dispose closes the window and releases the setVisible call blocked in start.
		dispose();
		setVisible(false);
	}
	
	private void loadTabs() {
		tabbedForm.addTab("Contato", new Contato(this));
		tabbedForm.addTab("Endereço", new Endereco(this));
		// Index 1 is the Endereço tab, created disabled; getTabbedForm exposes the pane so other
		// code can enable it.
		tabbedForm.setEnabledAt(1, false);
	}
	
	public void setAtualizouContato(boolean atualizouContato) {
		this.atualizouContato = atualizouContato;
	}
	
	public void setAtualizouEndereco(boolean atualizouEndereco) {
		this.atualizouEndereco = atualizouEndereco;
	}
	
	/**
	 * True only when both flags are set; e.g. an address saved without a contact update gives
	 * false.
	 */
	public boolean isUpdate() {
		if (atualizouContato && atualizouEndereco)
			return true;
			
		return false;
	}
	
	public JTabbedPane getTabbedForm() {
		return tabbedForm;
	}
}
