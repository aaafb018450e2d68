/*
 * Provides a small undecorated modal dialog used in three ways. Constructed with show false, it is
 * a free-text entry whose text is captured when Salvar is pressed. Constructed with show true, it
 * also fills a combo from BancoDeFrasesRepositorio, and choosing an item copies it into the
 * editor. After configuracao is called, it becomes a read-only HTML viewer. Callers set it up,
 * call start(), which blocks while the dialog is open, and then read getFrase().
 */
package br.ind.micromed.thundera.central.exame.repetir;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.BancoDeFrase;
import br.ind.micromed.thundera.central.repositorio.BancoDeFrasesRepositorio;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.text.DefaultCaret;

public class FraseGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until Salvar is pressed, so a caller can tell a cancel from a submitted text.
	 */
	private String frase;
	private Boolean showCombo = false;
	
	// componentes
	private JComboBox<String> txtFrase;
	private JEditorPane txtFraseText;
	private JButton btnSalvar;
	private JButton btnSair;
	private JScrollPane scrollFrase;
	private JLabel txtTitulo;

	public FraseGUI(Boolean show, String titulo) {
		this.showCombo = show;
		
		// dialog
		setSize(600, 350);
		setResizable(false);
		setUndecorated(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// container
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 300, 200);
		getContentPane().add(rootContainer);

		// layout components
		btnSalvar = new JButton("Salvar");
		btnSalvar.setIcon(new ImageIcon(FraseGUI.class.getResource("/icon/disk.png")));

		btnSair = new JButton("Sair");
		btnSair.setIcon(new ImageIcon(FraseGUI.class.getResource("/icon/cancel.png")));

		scrollFrase = new JScrollPane();
		scrollFrase.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		txtFrase = new JComboBox<>();
		// GroupLayout by default leaves no space for invisible components, so while the combo is
		// hidden the text area takes its place.
		txtFrase.setVisible(showCombo);
		
		txtTitulo = new JLabel(titulo);
		txtTitulo.setForeground(Color.WHITE);
		
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(scrollFrase, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
							.addComponent(btnSalvar)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnSair))
						.addComponent(txtTitulo, Alignment.LEADING)
						.addComponent(txtFrase, Alignment.LEADING, 0, 380, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtTitulo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtFrase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollFrase, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSalvar)
						.addComponent(btnSair))
					.addContainerGap())
		);

		txtFraseText = new JEditorPane();
		scrollFrase.setViewportView(txtFraseText);
		rootContainer.setLayout(groupLayout);

		// icone
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "central.png");

		// eventos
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
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
			
			@Override
			public void windowOpened(WindowEvent e) {
				// The picker setup runs when the window opens, not in the constructor: it relabels
				// the button to Enviar and fills the combo.
				if(showCombo) {
					btnSalvar.setText("Enviar");
					btnSalvar.setIcon(new ImageIcon(FraseGUI.class.getResource("/icon/accept.png")));
					
					carregaFrases();
				}
			}
		});
		
		txtFrase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selecting any combo entry, including the blank one, overwrites whatever the user
				// typed in the editor.
				txtFraseText.setText(txtFrase.getSelectedItem().toString());
			}
		});
		
		btnSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is captured before stop() so that getFrase() already holds it when the
				// blocked start() call returns in the caller.
				frase = txtFraseText.getText();
				stop();
			}
		});

		btnSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});
	}

	public String getFrase() {
		return frase;
	}
	
	/**
	 * The leading blank entry becomes the initial selection when it is added to the empty combo,
	 * so no stored phrase is preselected. On an exception the error is logged, and the combo keeps
	 * whatever items were added before the failure.
	 */
	private void carregaFrases() {
		try {
			BancoDeFrasesRepositorio repositorio = SpringIoC.inject(BancoDeFrasesRepositorio.class);
			List<BancoDeFrase> frases = repositorio.buscaTodas();
			
			txtFrase.addItem("");
			for (BancoDeFrase frase : frases) {
				txtFrase.addItem(frase.getFrase());
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Turns the dialog into a read-only viewer of the given text. It must be called before
	 * start(), because start() blocks until the dialog closes. Salvar is hidden, so getFrase()
	 * stays null in this mode.
	 */
	public void configuracao(String frase) {
		//button
		btnSalvar.setVisible(false);
		
		//disabled until scrolled to the end
		btnSair.setEnabled(false);
		
		//caret does not follow text updates
		DefaultCaret caret = (DefaultCaret) txtFraseText.getCaret();
		// With NEVER_UPDATE the caret position is not moved when the document changes, so
		// replacing the text does not drag the view to the caret.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		
		//texto justificado
		String desc =
				  "<div style=\"color: #0072ff;\">"
				+ frase
				+ "</div>";
		// The content type must be set before setText so that the markup is rendered instead of
		// shown as text. The frase argument is inserted as it is, so any HTML it contains is
		// rendered too.
		txtFraseText.setContentType("text/html");
		txtFraseText.setText("<div style=\"text-align: justify; font-weight: bold;\">" + desc + "</div>");
		txtFraseText.setEditable(false);
		
		//enable button
		JScrollBar bar = scrollFrase.getVerticalScrollBar();
		scrollFrase.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// max is the highest value the scroll bar can reach. For example, a maximum of 500
				// with 200 visible gives 300: only an event reporting value 300 enables Sair, and
				// any scroll back up disables it again.
				int max = bar.getMaximum() - bar.getVisibleAmount();
				if(e.getValue() == max) {
					btnSair.setEnabled(true);
				} else {
					btnSair.setEnabled(false);
				}
			}
		});
	}
}
