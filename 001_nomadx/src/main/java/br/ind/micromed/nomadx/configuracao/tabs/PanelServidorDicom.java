/*
 * Edits the stored DICOM server configuration in a Swing panel. The constructor loads a
 * ServidorDicomModel through a repository obtained from SpringIoC and wraps it in a JGoodies
 * BeanAdapter. It then binds the worklist and PACS fields, the export-format radio pair and the
 * report checkbox to that one bean, and lays the sections out. Each section's test button checks
 * the required fields, runs ComandoDCMTK.echoServer for its server and sets a shared flag plus a
 * red/green indicator. Salvar persists the bean only when both flags are true, so both servers
 * must pass a test in the same panel instance before saving.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.dll.ComandoDCMTK;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.ServidorDicomModel;
import br.ind.micromed.nomadx.repositorio.ServidorDicomRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.StringUtils;

public class PanelServidorDicom extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = 8837560337589766654L;

	/**
	 * Held so the Sair handler can cast it to OperacaoGUI and call stop(); a dialog that does not
	 * implement OperacaoGUI fails there with a ClassCastException.
	 */
	private JDialog jDialog;
	private JButton jButtonSalvar;
	private JButton jButtonSair;

	private BeanAdapter<ServidorDicomModel> beanAdapter;

	/**
	 * Shared between the two test listeners and the Salvar listener, and false for each new panel.
	 * Only the test handlers change these flags, so edits made after a successful test leave them
	 * as they are.
	 */
	private Boolean testeWorklist = false;
	private Boolean testePacs = false;

	public PanelServidorDicom(JDialog jDialog) {

		this.jDialog = jDialog;

		// Must be assigned before the monta* calls below, because every bound field asks this
		// adapter for a value model. The true argument makes the adapter observe the bean's
		// property changes. If loading fails, the bean is null.
		beanAdapter = new BeanAdapter<ServidorDicomModel>(carregaConfiguracaoServidorDicom(), true);

		JPanel jPanelWorklist = new JPanel();
		// Null layout, so each child in the montaPainel* methods is placed with explicit setBounds
		// coordinates.
		jPanelWorklist.setLayout(null);
		jPanelWorklist.setBorder(new TitledBorder(null, "Worklist", TitledBorder.LEADING, TitledBorder.TOP, null,
				null));

		montaPainelWorklist(jPanelWorklist);

		JPanel jPanelPacs = new JPanel();
		jPanelPacs.setLayout(null);
		jPanelPacs.setBorder(new TitledBorder(null, "PACS", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		montaPainelPacs(jPanelPacs);

		jButtonSalvar = new JButton("Salvar");
		jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));

		jButtonSair = new JButton("Sair");
		jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

		JPanel jPanelExportacaoDCM = new JPanel();
		jPanelExportacaoDCM.setLayout(null);
		jPanelExportacaoDCM.setBorder(new TitledBorder(null, "Exportação DCM", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));

		montaPainelExportacao(jPanelExportacaoDCM);

		JPanel jPanelLaudoExame = new JPanel();
		jPanelLaudoExame.setLayout(null);
		jPanelLaudoExame.setBorder(new TitledBorder(null, "Laudo", TitledBorder.LEADING, TitledBorder.TOP, null,
				null));

		montaPainelLaudo(jPanelLaudoExame);

		// Horizontally, Worklist and PACS sit side by side at 284 px each with an 18 px gap, while
		// Exportação DCM and Laudo stretch across the full width. The buttons sit at the bottom
		// after a flexible gap of at least 84 px.
		GroupLayout groupLayout = new GroupLayout(this);

		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(
				groupLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								groupLayout
										.createParallelGroup(Alignment.TRAILING)
										.addComponent(jPanelLaudoExame, GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
										.addComponent(jPanelExportacaoDCM, GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
										.addGroup(
												GroupLayout.Alignment.LEADING,
												groupLayout.createSequentialGroup()
														.addComponent(jPanelWorklist, GroupLayout.PREFERRED_SIZE, 284,
																GroupLayout.PREFERRED_SIZE).addGap(18)
														.addComponent(jPanelPacs, GroupLayout.PREFERRED_SIZE, 284, GroupLayout.PREFERRED_SIZE))
										.addGroup(
												GroupLayout.Alignment.LEADING,
												groupLayout
														.createSequentialGroup()
														.addComponent(jButtonSalvar)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(jButtonSair))).addContainerGap()));

		groupLayout
				.setVerticalGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												groupLayout
														.createParallelGroup(Alignment.TRAILING, false)
														.addComponent(jPanelPacs, Alignment.LEADING,
																0,
																0, Short.MAX_VALUE)
														.addComponent(jPanelWorklist, Alignment.LEADING,
																GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jPanelExportacaoDCM, GroupLayout.PREFERRED_SIZE, 76,
												GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jPanelLaudoExame, GroupLayout.PREFERRED_SIZE, 59,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED, 84, Short.MAX_VALUE)
										.addGroup(
												groupLayout.createParallelGroup(Alignment.BASELINE)
														.addComponent(jButtonSalvar).addComponent(jButtonSair))
										.addContainerGap()));
		// The PACS panel was given 0 minimum and preferred height, so its height comes from this
		// link to the Worklist panel (281 preferred).
		groupLayout.linkSize(SwingConstants.VERTICAL, new Component[] { jPanelWorklist, jPanelPacs });
		
		setLayout(groupLayout);
		
		// Listeners are attached here; applyValues has an empty body, so the fields get their
		// initial values only through the bindings.
		events();
		applyValues();
	}

	@Override
	public void events() {
		// Saves only after both connection tests have succeeded in this panel. Otherwise it shows
		// a warning and leaves the stored configuration untouched. salvar() writes whatever is
		// currently in the bound bean.
		jButtonSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (testeWorklist && testePacs) {
					beanAdapter.getBean().salvar();
					JOptionPane.showMessageDialog(null, "Configuração atualizada com sucesso.", "Nomad DICOM",
							JOptionPane.INFORMATION_MESSAGE);
				} else
					JOptionPane.showMessageDialog(null, "Teste a conexão antes de salvar.", "Nomad DICOM",
							JOptionPane.WARNING_MESSAGE);
			}
		});

		// Closes through the owning dialog's OperacaoGUI.stop() without saving, discarding any
		// unsaved edits in the bean.
		jButtonSair.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((OperacaoGUI) jDialog).stop();
			}
		});
	}

	@Override
	public void applyValues() {

	}

	/**
	 * Resolves the repository from the Spring container and wraps the server record it returns in
	 * a new model. Any exception is logged and null is returned instead of propagated.
	 */
	private ServidorDicomModel carregaConfiguracaoServidorDicom() {

		try {

			ServidorDicomRepositorio servidorDicomRepositorio = (ServidorDicomRepositorio) SpringIoC
					.inject(ServidorDicomRepositorio.class);

			return new ServidorDicomModel(servidorDicomRepositorio.buscaServidorDicom());

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		}

	}

	/**
	 * Builds the Worklist section. Every field is bound to a worklist* property, and the test uses
	 * selector 1 for both valido and echoServer.
	 */
	private void montaPainelWorklist(JPanel jPanelWorklist) {

		JLabel jLabelEndereco = new JLabel("Endereço: *");
		jLabelEndereco.setBounds(10, 24, 264, 14);
		jPanelWorklist.add(jLabelEndereco);

		final JTextField jTextFieldEndereco = BasicComponentFactory.createTextField(
				beanAdapter.getValueModel("worklistIP"));
		jTextFieldEndereco.setBounds(10, 49, 264, 20);
		jTextFieldEndereco.setColumns(10);
		jPanelWorklist.add(jTextFieldEndereco);

		JLabel jLabelPorta = new JLabel("Porta: *");
		jLabelPorta.setBounds(10, 74, 264, 14);
		jPanelWorklist.add(jLabelPorta);

		// Integer-only port field using the "####" pattern, capped at 5 typed characters by
		// setMaxDigits, which is enough for a port such as 11112.
		JFormattedTextField jTextFieldPorta = BasicComponentFactory.createIntegerField(
				beanAdapter.getValueModel("worklistPorta"), new DecimalFormat("####"));
		setMaxDigits(jTextFieldPorta, 5);
		jTextFieldPorta.setBounds(10, 99, 150, 20);
		jTextFieldPorta.setColumns(10);
		jPanelWorklist.add(jTextFieldPorta);

		JLabel jLabelLAE = new JLabel("Local(AE):");
		jLabelLAE.setBounds(10, 124, 264, 14);
		jPanelWorklist.add(jLabelLAE);

		JTextField jTextFieldLAE = BasicComponentFactory.createTextField(beanAdapter.getValueModel("worklistLAE"));
		jTextFieldLAE.setBounds(10, 149, 150, 20);
		jTextFieldLAE.setColumns(10);
		jPanelWorklist.add(jTextFieldLAE);

		JLabel jLabelTAE = new JLabel("Target(AE):");
		jLabelTAE.setBounds(10, 174, 264, 14);
		jPanelWorklist.add(jLabelTAE);

		JTextField jTextFieldTAE = BasicComponentFactory.createTextField(beanAdapter.getValueModel("worklistTAE"));
		jTextFieldTAE.setBounds(10, 199, 150, 20);
		jTextFieldTAE.setColumns(10);
		jPanelWorklist.add(jTextFieldTAE);

		// A plain JPanel used as a coloured status square. It stays red until an echo returns 0.
		final JPanel jLabelStatus = new JPanel();
		jLabelStatus.setBounds(10, 230, 23, 23);
		jLabelStatus.setBackground(Color.RED);
		jPanelWorklist.add(jLabelStatus);

		JButton jButtonTeste = new JButton("Teste Conexão");
		jButtonTeste.setBounds(40, 230, 234, 23);

		jButtonTeste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {

					// valido(1) is checked before the flag is touched, so a rejected form leaves
					// the previous test result in place.
					if (!beanAdapter.getBean().valido(1)) {
						JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Acme",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// The flag and indicator are cleared before the echo, so a failing or throwing
					// attempt never leaves an earlier success standing.
					testeWorklist = false;

					jLabelStatus.setBackground(Color.RED);
					jTextFieldEndereco.requestFocus();

					// The whole server configuration is passed with selector 1. Only a result of 0
					// counts as success; any other value keeps the square red and testeWorklist
					// false.
					int resultado = ComandoDCMTK.echoServer(beanAdapter.getBean().getServidorDicom(), 1);

					if (resultado == 0) {
						testeWorklist = true;
						jLabelStatus.setBackground(Color.GREEN);
					}

				} catch (Exception ex) {
					// Any exception from echoServer lands here, with testeWorklist already false.
					jLabelStatus.setBackground(Color.RED);
					ex.printStackTrace();
				}
			}
		});

		jPanelWorklist.add(jButtonTeste);
	}

	/**
	 * Mirrors montaPainelWorklist for the PACS server. It binds pacs* properties, passes selector
	 * 2 to valido and echoServer, and drives testePacs instead of testeWorklist.
	 */
	private void montaPainelPacs(JPanel jPanelPacs) {

		JLabel jLabelEndereco = new JLabel("Endereço: *");
		jLabelEndereco.setBounds(10, 24, 264, 14);
		jPanelPacs.add(jLabelEndereco);

		final JTextField jTextFieldEndereco = BasicComponentFactory.createTextField(
				beanAdapter.getValueModel("pacsIP"));
		jTextFieldEndereco.setBounds(10, 49, 264, 20);
		jTextFieldEndereco.setColumns(10);
		jPanelPacs.add(jTextFieldEndereco);

		JLabel jLabelPorta = new JLabel("Porta: *");
		jLabelPorta.setBounds(10, 74, 264, 14);
		jPanelPacs.add(jLabelPorta);

		JFormattedTextField jTextFieldPorta = BasicComponentFactory.createIntegerField(
				beanAdapter.getValueModel("pacsPorta"), new DecimalFormat("####"));
		setMaxDigits(jTextFieldPorta, 5);
		jTextFieldPorta.setBounds(10, 99, 150, 20);
		jTextFieldPorta.setColumns(10);
		jPanelPacs.add(jTextFieldPorta);

		JLabel jLabelLAE = new JLabel("Local(AE):");
		jLabelLAE.setBounds(10, 124, 264, 14);
		jPanelPacs.add(jLabelLAE);

		JTextField jTextFieldLAE = BasicComponentFactory.createTextField(beanAdapter.getValueModel("pacsLAE"));
		jTextFieldLAE.setBounds(10, 149, 150, 20);
		jTextFieldLAE.setColumns(10);
		jPanelPacs.add(jTextFieldLAE);

		JLabel jLabelTAE = new JLabel("Target(AE):");
		jLabelTAE.setBounds(10, 174, 264, 14);
		jPanelPacs.add(jLabelTAE);

		JTextField jTextFieldTAE = BasicComponentFactory.createTextField(beanAdapter.getValueModel("pacsTAE"));
		jTextFieldTAE.setBounds(10, 199, 150, 20);
		jTextFieldTAE.setColumns(10);
		jPanelPacs.add(jTextFieldTAE);

		final JPanel jLabelStatus = new JPanel();
		jLabelStatus.setBounds(10, 230, 23, 23);
		jLabelStatus.setBackground(Color.RED);
		jPanelPacs.add(jLabelStatus);

		JButton jButtonTeste = new JButton("Teste Conexão");
		jButtonTeste.setBounds(40, 230, 234, 23);

		jButtonTeste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {

					if (!beanAdapter.getBean().valido(2)) {
						JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Acme",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// Cleared before the echo for the same reason as testeWorklist, so only a
					// fresh result of 0 re-enables saving.
					testePacs = false;

					jLabelStatus.setBackground(Color.RED);
					jTextFieldEndereco.requestFocus();

					// Same call as the worklist test, but with selector 2. Only a result of 0 sets
					// testePacs and turns the square green.
					int resultado = ComandoDCMTK.echoServer(beanAdapter.getBean().getServidorDicom(), 2);

					if (resultado == 0) {
						testePacs = true;
						jLabelStatus.setBackground(Color.GREEN);
					}

				} catch (Exception ex) {
					jLabelStatus.setBackground(Color.RED);
					ex.printStackTrace();
				}
			}
		});

		jPanelPacs.add(jButtonTeste);
	}

	/**
	 * Both radio buttons share the pdfEncapsulado value model, with choice values false (JPEG) and
	 * true (PDF). Selecting one writes its value, and the other deselects through the binding, so
	 * no ButtonGroup is needed.
	 */
	private void montaPainelExportacao(JPanel jPanelExportacaoDCM) {
		JRadioButton jRadioButtonJpg = BasicComponentFactory.createRadioButton(
				beanAdapter.getValueModel("pdfEncapsulado"), false, "Exportar laudo como imagem JPEG baseline 8bits.");
		jRadioButtonJpg.setBounds(6, 17, 614, 23);
		jPanelExportacaoDCM.add(jRadioButtonJpg);

		JRadioButton jRadioButtonPdf = BasicComponentFactory.createRadioButton(
				beanAdapter.getValueModel("pdfEncapsulado"), true, "Exportar laudo como PDF encapsulado.");
		jRadioButtonPdf.setBounds(6, 43, 614, 23);
		jPanelExportacaoDCM.add(jRadioButtonPdf);
	}

	private void montaPainelLaudo(JPanel jPanelLaudoExame) {
		// Binds directly to the envioAutomaticoLaudo boolean property, so toggling it changes the
		// bean immediately; the change is persisted only when Salvar succeeds.
		JCheckBox envioLaudoPACS = BasicComponentFactory.createCheckBox(
				beanAdapter.getValueModel("envioAutomaticoLaudo"), "Enviar automaticamente laudo ao PACS.");
		envioLaudoPACS.setBounds(6, 19, 614, 23);
		jPanelLaudoExame.add(envioLaudoPACS);
	}

	/**
	 * Limits the field after each key release by cutting the text back to its first max
	 * characters. For example, typing "123456" with max 5 leaves "12345". Empty text is skipped.
	 */
	private void setMaxDigits(final JFormattedTextField field, final int max) {
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (!StringUtils.isEmpty(field.getText())) {
					if (field.getText().length() > max) {
						field.setText(field.getText().substring(0, max));
					}
				}
			}
		});
	}

}
