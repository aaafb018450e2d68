/*
 * Swing form that edits the single doctor record fetched from MedicoRepositorio. The constructor
 * loads that record, wraps it in a JGoodies BeanAdapter and binds three text fields and an
 * instruction text area to its properties, so typing writes straight into the model. Salvar asks
 * the model to validate and persist itself. Sair closes the owning dialog through
 * OperacaoGUI.stop(). Layout is built first, then events() and applyValues() run, so listeners are
 * attached only after every component exists.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.MedicoModel;
import br.ind.micromed.nomadx.repositorio.MedicoRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class PanelMedico extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = -5579968215145990621L;

	/**
	 * Owning dialog; the Sair handler casts it to OperacaoGUI, so callers must pass a dialog
	 * implementing that interface or the click throws ClassCastException.
	 */
	private JDialog jDialog;

	private JTextField jTextFieldNomeSolicitante;

	private JTextField jTextFieldSobrenomeSolicitante;

	private JTextField jTextFieldClinica;

	private JTextArea jTextAreaInstrucao;

	private JButton jButtonSalvar;

	private JButton jButtonSair;

	/**
	 * Wraps the loaded MedicoModel with change observation on, so property changes raised by the
	 * model are pushed back into the bound fields; the bean is null when loading failed.
	 */
	private BeanAdapter<MedicoModel> beanAdapter;

	public PanelMedico(JDialog jDialog) {
		super();

		this.jDialog = jDialog;

		// The doctor is loaded before any component is built, because every value model bound
		// below is taken from this adapter.
		beanAdapter = new BeanAdapter<MedicoModel>(carregaMedico(), true);

		JLabel jlLabelNomeSolicitante = new JLabel("Nome Médico Solicitante:");
		// With false the value commits on each keystroke rather than on focus loss, so the bean
		// already holds the typed text when Salvar is pressed even if focus never left the field;
		// the other bound fields work the same way.
		this.jTextFieldNomeSolicitante = BasicComponentFactory
				.createTextField(this.beanAdapter.getValueModel("nomeSolicitante"), false);

		JLabel jlLabelSobrenomeSolicitante = new JLabel("Sobrenome Médico Solicitante:");
		this.jTextFieldSobrenomeSolicitante = BasicComponentFactory
				.createTextField(this.beanAdapter.getValueModel("sobrenomeSolicitante"), false);

		JLabel jlLabelClinica = new JLabel("Clínica:");
		this.jTextFieldClinica = BasicComponentFactory
				.createTextField(this.beanAdapter.getValueModel("clinica"), false);

		JLabel jlLabelDiarioExame = new JLabel("Diário de Exame");

		JLabel jlLabelInstrucao = new JLabel("Instrução:");
		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.jTextAreaInstrucao = BasicComponentFactory
				.createTextArea(this.beanAdapter.getValueModel("instrucaoDiario"), false);
		// Wrapping at word boundaries keeps long instructions within the fixed 685-pixel width of
		// the scroll pane, leaving only the always-shown vertical bar for overflow.
		this.jTextAreaInstrucao.setLineWrap(true);
		this.jTextAreaInstrucao.setWrapStyleWord(true);
		jScrollPane.setViewportView(this.jTextAreaInstrucao);

		this.jButtonSalvar = new JButton("Salvar");
		this.jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));

		this.jButtonSair = new JButton("Sair");
		this.jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

		// Horizontally all components share one left-aligned column with 366-pixel text fields;
		// vertically they follow in order, and the stretchable gap of at least 151 pixels pushes
		// both buttons to the bottom edge.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(jScrollPane, GroupLayout.PREFERRED_SIZE, 685,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jlLabelNomeSolicitante)
								.addComponent(this.jTextFieldNomeSolicitante, GroupLayout.PREFERRED_SIZE, 366,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jlLabelSobrenomeSolicitante)
								.addComponent(this.jTextFieldSobrenomeSolicitante, GroupLayout.PREFERRED_SIZE, 366,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jlLabelClinica).addComponent(this.jTextFieldClinica,
										GroupLayout.PREFERRED_SIZE, 366, GroupLayout.PREFERRED_SIZE)
								.addComponent(jlLabelDiarioExame).addComponent(jlLabelInstrucao).addGroup(groupLayout
										.createSequentialGroup().addComponent(this.jButtonSalvar)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(this.jButtonSair)))
						.addContainerGap(90, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(jlLabelNomeSolicitante)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(this.jTextFieldNomeSolicitante, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(jlLabelSobrenomeSolicitante)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(this.jTextFieldSobrenomeSolicitante, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(jlLabelClinica)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(this.jTextFieldClinica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(jlLabelDiarioExame)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(jlLabelInstrucao).addGap(8)
						.addComponent(jScrollPane, GroupLayout.PREFERRED_SIZE, 203, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED, 151, Short.MAX_VALUE)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.jButtonSalvar)
								.addComponent(this.jButtonSair))
						.addContainerGap()));
		setLayout(groupLayout);

		// events() must come after the buttons are created because it registers listeners on them;
		// applyValues() does nothing in this panel.
		events();

		applyValues();
	}

	@Override
	public void events() {
		this.jButtonSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing is saved unless the bean exists and reports itself valid. A missing bean is
				// reported as an error.
				if (beanAdapter.getBean() == null) {
					JOptionPane.showMessageDialog(null, "Erro ao atualizar o médico.",
							"Micromed", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// An invalid bean is ignored without any message, unlike a missing bean or a
				// failed save, which both show the error dialog.
				if (beanAdapter.getBean().valido()) {
					// salvar() reports success as a boolean; either outcome leaves the form
					// showing what was typed.
					if (beanAdapter.getBean().salvar()) {
						JOptionPane.showMessageDialog(null, "Médico atualizado com sucesso.",
								"Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Erro ao atualizar o médico.",
								"Micromed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		// Closing goes through the dialog's OperacaoGUI.stop() rather than hiding the panel.
		this.jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((OperacaoGUI) PanelMedico.this.jDialog).stop();
			}
		});
	}

	/**
	 * Nothing to refresh after construction: the bindings already show the bean's values.
	 */
	@Override
	public void applyValues() {
	}

	/**
	 * Looks up the repository through the IoC container and wraps its doctor in a new MedicoModel.
	 * Any exception, including a failed injection, is logged and turns into null, which the Salvar
	 * handler later reports as an error instead of the panel failing to open.
	 */
	private MedicoModel carregaMedico() {
		try {
			MedicoRepositorio medicoRepositorio = SpringIoC.inject(MedicoRepositorio.class);
			return new MedicoModel(medicoRepositorio.buscaMedico());
		} catch (Exception e) {
			ThunderaLog.error(e.getMessage(), e);
		}
		return null;
	}
}
