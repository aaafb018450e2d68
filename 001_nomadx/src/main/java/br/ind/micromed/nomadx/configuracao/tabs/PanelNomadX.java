/*
 * Builds a Swing configuration panel whose widgets are bound through a JGoodies BeanAdapter to a
 * NomadXModel loaded from NomadXRepositorio. Edits flow into the bean, either through bound text
 * fields and checkboxes or through listeners that copy combo selections, and the Salvar button
 * checks the bean and persists it. The constructor lays out four bordered sub-panels, then calls
 * events() to attach listeners and build the key dispatcher, then applyValues() to sync the mode
 * combo and logo label. A global Shift+F11 dispatcher, registered only while the panel is
 * displayable, reveals a hidden option that resets the last-access date before saving. Logo files
 * are copied into database/logo under the working directory, one file per type name.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.NomadXModel;
import br.ind.micromed.nomadx.repositorio.ConfiguracaoRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.thundera.util.io.DetectaUSB;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Configuration tab panel that owns its widgets and the bean adapter; the dialog passed in must
 * also implement OperacaoGUI, because Sair casts it to that type.
 */
public class PanelNomadX extends JPanel implements OperacaoPanel {
	private static final long serialVersionUID = -8918748630582235811L;
	/**
	 * Owning dialog, closed through OperacaoGUI.stop() when Sair is pressed.
	 */
	private JDialog jDialog;

	private JComboBox<String> jComboBoxModoTrabalho;

	private JTextField jTextFieldPastaNomad;
	private JButton jButtonPastaNomad;

	private JTextField jTextFieldPastaNomadX;
	private JButton jButtonPastaNomadX;

	private JTextField jTextFieldDestinoBin;
	private JButton jButtonDestinoBin;

	private JTextField jTextFieldPastaLaudo;
	private JButton jButtonPastaLaudo;

	private JComboBox<String> jComboBoxUnidadeDisco;
	private JButton jButtonAtualizarUnidade;
	private JCheckBox jCheckBoxDiarioExame;
	private JCheckBox jCheckBoxAvisoSonoro;
	private JCheckBox jCheckBoxResetaUltimoAcesso;

	private JLabel jLabelMeusLogotipo;
	private JButton jButtonLogotipoNomad;

	private JButton jButtonSalvar;
	private JButton jButtonSair;

	/**
	 * Holds the loaded NomadXModel; every bound widget and every listener reads and writes this
	 * one bean.
	 */
	private BeanAdapter<NomadXModel> beanAdapter;

	/**
	 * Created in events() and added to or removed from the focus manager in
	 * addNotify/removeNotify, so it lives only as long as the panel is on screen.
	 */
	private KeyEventDispatcher keyEventDispatcher;

	/**
	 * Kept so the click handler is attached to the logo label at most once, however often
	 * verificaSeExisteLogotipo runs.
	 */
	private MouseAdapter logotipoMouseListener;
	
	/**
	 * Maps the display name of each work mode to the integer stored as the bean's tipo, e.g.
	 * selecting a name stores map.get(name) in the bean.
	 */
	private Map<String, Integer> modoTrabalho = ModoTrabalho.mode();
	
	/**
	 * Accepted logo extensions; verificaSeExisteLogotipo looks them up with Arrays.binarySearch,
	 * so the array must stay in ascending alphabetical order (bmp < jpeg < jpg < png) or lookups
	 * can miss valid files.
	 */
	private String[] extensoes = new String[] { "bmp", "jpeg", "jpg", "png" };
	
	public PanelNomadX(JDialog jDialog) {
		this.jDialog = jDialog;
		// The second argument makes the adapter observe the bean's property changes, so bound
		// fields refresh when the model changes; if carregaNomadX failed, the bean is null.
		this.beanAdapter = new BeanAdapter<NomadXModel>(carregaNomadX(), true);

		// Modo trabalho
		JLabel jlLabelModoTrabalho = new JLabel("Modo de Trabalho");
		// Combo entries come from the mode map's key set, so their order follows that map's
		// iteration order.
		jComboBoxModoTrabalho = BasicComponentFactory.createComboBox(new SelectionInList<String>(getModoTrabalhoDisponivel()));
		// Sets an initial index straight from tipo; applyValues later reselects the entry whose
		// map value equals tipo.
		jComboBoxModoTrabalho.setSelectedIndex(beanAdapter.getBean().getTipo());
		jComboBoxModoTrabalho.setBackground(Color.WHITE);
		jComboBoxModoTrabalho.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Translates the chosen display name back to its integer through the map and
				// writes it to the bean; the combo is not otherwise bound to the model.
				beanAdapter.getBean().setTipo(modoTrabalho.get(jComboBoxModoTrabalho.getSelectedItem().toString()));
			}
		});

		// Button Salvar
		this.jButtonSalvar = new JButton("Salvar");
		this.jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));

		// Button Sair
		this.jButtonSair = new JButton("Sair");
		this.jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

		// Diretorio Nomad
		JPanel panelDiretorioNomad = new JPanel();
		panelDiretorioNomad.setBorder(new LineBorder(Color.LIGHT_GRAY));

		// Diretorio Exame
		JPanel panelDiretorioExame = new JPanel();
		panelDiretorioExame.setBorder(new LineBorder(Color.LIGHT_GRAY));

		// Detalhes
		JPanel panelDetalhes = new JPanel();
		panelDetalhes.setBorder(new LineBorder(Color.LIGHT_GRAY));

		// Logotipo
		JPanel panelLogotipo = new JPanel();
		panelLogotipo.setBorder(new LineBorder(Color.LIGHT_GRAY));

		GroupLayout groupLayout = new GroupLayout(this);
		// Stacks the mode label and combo, the four sub-panels and the button row in one column
		// with matching container gaps on both sides.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup()
				.addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addComponent(panelLogotipo, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(panelDetalhes, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(panelDiretorioNomad, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 969, Short.MAX_VALUE)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup().addComponent(jButtonSalvar).addPreferredGap(ComponentPlacement.RELATED).addComponent(jButtonSair))
						.addComponent(jlLabelModoTrabalho, Alignment.LEADING)
						.addComponent(jComboBoxModoTrabalho, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
						.addComponent(panelDiretorioExame, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap()));
		// The flexible gap of at least 200 after the logo panel absorbs extra height, so Salvar
		// and Sair stay at the bottom edge.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addComponent(jlLabelModoTrabalho).addPreferredGap(ComponentPlacement.RELATED).addComponent(jComboBoxModoTrabalho, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED).addComponent(panelDiretorioNomad, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(panelDiretorioExame, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(panelDetalhes, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(panelLogotipo, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED, 200, Short.MAX_VALUE)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(jButtonSalvar).addComponent(jButtonSair)).addContainerGap()));
		setLayout(groupLayout);

		// Diretorio Nomad
		JLabel jLabelPastaNomadTelemedicina = new JLabel("Diretório Nomad Telemedicina:");
		// Passing false for commit-on-focus-lost makes every text change commit to the "nomad"
		// property, so setText from the folder chooser updates the bean at once.
		jTextFieldPastaNomad = BasicComponentFactory.createTextField(this.beanAdapter.getValueModel("nomad"), false);
		// Not editable by hand; the only way to change the path is the folder button, which writes
		// through createJFileChooser.
		jTextFieldPastaNomad.setEditable(false);
		jTextFieldPastaNomad.setBackground(Color.WHITE);

		this.jButtonPastaNomad = new JButton("");
		this.jButtonPastaNomad.setIcon(new ImageIcon(getClass().getResource("/icon/folder_explore.png")));

		JLabel jLabelPastaNomadX = new JLabel("Diretório NomadX:");
		this.jTextFieldPastaNomadX = BasicComponentFactory.createTextField(this.beanAdapter.getValueModel("nomadx"), false);
		this.jTextFieldPastaNomadX.setEditable(false);
		this.jTextFieldPastaNomadX.setBackground(Color.WHITE);

		this.jButtonPastaNomadX = new JButton("");
		this.jButtonPastaNomadX.setIcon(new ImageIcon(getClass().getResource("/icon/folder_explore.png")));
		this.jButtonPastaNomadX.setBackground(Color.WHITE);

		GroupLayout groupLayoutPanelDiretorioNomad = new GroupLayout(panelDiretorioNomad);
		// Labels sit on their own rows; each text field shares a row with its 40-pixel folder
		// button, and trailing gaps of 870 to 876 and 538 keep the fields from stretching across
		// the whole panel.
		groupLayoutPanelDiretorioNomad.setHorizontalGroup(groupLayoutPanelDiretorioNomad.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayoutPanelDiretorioNomad.createSequentialGroup().addContainerGap().addComponent(jLabelPastaNomadTelemedicina).addContainerGap(876, Short.MAX_VALUE))
				.addGroup(groupLayoutPanelDiretorioNomad.createSequentialGroup().addContainerGap().addComponent(jLabelPastaNomadX).addContainerGap(870, Short.MAX_VALUE))
				.addGroup(groupLayoutPanelDiretorioNomad.createSequentialGroup().addContainerGap()
						.addGroup(groupLayoutPanelDiretorioNomad.createParallelGroup(Alignment.TRAILING).addComponent(jTextFieldPastaNomadX, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
								.addComponent(jTextFieldPastaNomad, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 373, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayoutPanelDiretorioNomad.createParallelGroup(Alignment.LEADING)
								.addComponent(jButtonPastaNomad, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonPastaNomadX, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
						.addGap(538)));
		groupLayoutPanelDiretorioNomad.setVerticalGroup(groupLayoutPanelDiretorioNomad.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutPanelDiretorioNomad.createSequentialGroup().addContainerGap()
				.addComponent(jLabelPastaNomadTelemedicina).addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayoutPanelDiretorioNomad.createParallelGroup(Alignment.LEADING).addComponent(jButtonPastaNomad, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayoutPanelDiretorioNomad.createParallelGroup(Alignment.TRAILING)
								.addComponent(jButtonPastaNomadX, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
								.addGroup(groupLayoutPanelDiretorioNomad.createSequentialGroup()
										.addComponent(jTextFieldPastaNomad, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(jLabelPastaNomadX).addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jTextFieldPastaNomadX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))).addContainerGap(119, Short.MAX_VALUE)));
		panelDiretorioNomad.setLayout(groupLayoutPanelDiretorioNomad);

		// Diretorio Exame
		JLabel jlLabelDestinoBin = new JLabel("Destino BIN (Integração Thundera Remoto):");
		// Bound to "destinoBin" the same way as the Nomad fields, committing on every change.
		this.jTextFieldDestinoBin = BasicComponentFactory.createTextField(this.beanAdapter.getValueModel("destinoBin"), false);
		this.jTextFieldDestinoBin.setEditable(false);
		this.jTextFieldDestinoBin.setBackground(Color.WHITE);

		this.jButtonDestinoBin = new JButton("");
		this.jButtonDestinoBin.setIcon(new ImageIcon(getClass().getResource("/icon/folder_explore.png")));

		JLabel jLabelPastaLaudo = new JLabel("Diretório Laudo (Integração Thundera Remoto):");
		// Bound to "pastaLaudo"; like the other path fields it is read-only and filled only by its
		// folder button.
		this.jTextFieldPastaLaudo = BasicComponentFactory.createTextField(this.beanAdapter.getValueModel("pastaLaudo"), false);
		this.jTextFieldPastaLaudo.setEditable(false);
		this.jTextFieldPastaLaudo.setBackground(Color.WHITE);

		this.jButtonPastaLaudo = new JButton("");
		this.jButtonPastaLaudo.setIcon(new ImageIcon(getClass().getResource("/icon/folder_explore.png")));

		GroupLayout groupLayoutPanelDiretorioExame = new GroupLayout(panelDiretorioExame);
		// Mirrors the Nomad directory panel: two label rows and a shared column of fields with
		// their 40-pixel buttons to the right.
		groupLayoutPanelDiretorioExame.setHorizontalGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutPanelDiretorioExame.createSequentialGroup()
						.addGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayoutPanelDiretorioExame.createSequentialGroup().addContainerGap().addComponent(jlLabelDestinoBin))
								.addGroup(groupLayoutPanelDiretorioExame.createSequentialGroup().addContainerGap().addComponent(jLabelPastaLaudo))
								.addGroup(groupLayoutPanelDiretorioExame.createSequentialGroup().addContainerGap()
										.addGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.TRAILING, false).addComponent(jTextFieldPastaLaudo, Alignment.LEADING)
												.addComponent(jTextFieldDestinoBin, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.LEADING)
												.addComponent(jButtonPastaLaudo, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
												.addComponent(jButtonDestinoBin, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))))
						.addContainerGap(538, Short.MAX_VALUE)));
		groupLayoutPanelDiretorioExame.setVerticalGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutPanelDiretorioExame.createSequentialGroup().addContainerGap()
				.addComponent(jlLabelDestinoBin).addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.LEADING).addComponent(jButtonDestinoBin, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayoutPanelDiretorioExame.createSequentialGroup()
								.addComponent(jTextFieldDestinoBin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabelPastaLaudo).addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayoutPanelDiretorioExame.createParallelGroup(Alignment.LEADING)
										.addComponent(jButtonPastaLaudo, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
										.addComponent(jTextFieldPastaLaudo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
				.addContainerGap(77, Short.MAX_VALUE)));
		panelDiretorioExame.setLayout(groupLayoutPanelDiretorioExame);

		// Detalhes
		JLabel jLabelUnidadeDisco = new JLabel("Unidade de Disco:");
		// Kept final so the refresh button's listener can swap the list later; the combo reads its
		// items from this holder.
		final SelectionInList<String> selectionInList = new SelectionInList<String>(getUnidadeDiscoDisponivel());
		jComboBoxUnidadeDisco = BasicComponentFactory.createComboBox(selectionInList);
		// Editable so a path not in the detected list can be typed; the listener below copies
		// whatever text ends up selected.
		jComboBoxUnidadeDisco.setEditable(true);
		jComboBoxUnidadeDisco.setBackground(Color.WHITE);
		// Preselects the saved USB unit even if it is not among the detected drives, which the
		// editable combo allows.
		jComboBoxUnidadeDisco.setSelectedItem(beanAdapter.getBean().getUnidadeUsb());
		jComboBoxUnidadeDisco.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection can be null, for instance while the list is being replaced, so the
				// bean keeps its old value in that case.
				if (jComboBoxUnidadeDisco.getSelectedItem() != null) {
					beanAdapter.getBean().setUnidadeUsb(jComboBoxUnidadeDisco.getSelectedItem().toString());
				}
			}
		});
		
		this.jButtonAtualizarUnidade = new JButton("");
		this.jButtonAtualizarUnidade.setIcon(new ImageIcon(getClass().getResource("/icon/arrow_refresh.png")));
		this.jButtonAtualizarUnidade.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Rebuilds the list from the current drives and hands it to the SelectionInList,
				// which refreshes the combo's items.
				selectionInList.setList(getUnidadeDiscoDisponivel());
			}
		});

		// Both checkboxes are bound through the adapter, so ticking them sets the boolean
		// properties "diarioExame" and "avisoSonoro" directly.
		this.jCheckBoxDiarioExame = BasicComponentFactory.createCheckBox(this.beanAdapter.getValueModel("diarioExame"), "Imprimir Diário do Exame.");
		this.jCheckBoxAvisoSonoro = BasicComponentFactory.createCheckBox(this.beanAdapter.getValueModel("avisoSonoro"),"Ativar aviso sonoro quando um novo laudo chegar.");
		
		// Opção reseta o último acesso
		this.jCheckBoxResetaUltimoAcesso = new JCheckBox("Deseja resetar a data do último acesso?");
		// Stays hidden until the Shift+F11 sequence calls recursosShiftF11(true).
		this.jCheckBoxResetaUltimoAcesso.setVisible(false);

		GroupLayout groupLayoutPanelDetalhes = new GroupLayout(panelDetalhes);
		// Places the hidden reset checkbox 166 pixels to the right of the exam-diary checkbox on
		// the same row, so showing it does not move other widgets.
		groupLayoutPanelDetalhes.setHorizontalGroup(groupLayoutPanelDetalhes.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutPanelDetalhes.createSequentialGroup().addContainerGap().addGroup(groupLayoutPanelDetalhes.createParallelGroup(Alignment.LEADING).addComponent(jCheckBoxAvisoSonoro)
						.addGroup(groupLayoutPanelDetalhes.createSequentialGroup().addComponent(jComboBoxUnidadeDisco, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jButtonAtualizarUnidade, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
						.addComponent(jLabelUnidadeDisco)
						.addGroup(groupLayoutPanelDetalhes.createSequentialGroup().addComponent(jCheckBoxDiarioExame).addGap(166).addComponent(jCheckBoxResetaUltimoAcesso)))
						.addContainerGap(547, Short.MAX_VALUE)));
		groupLayoutPanelDetalhes.setVerticalGroup(groupLayoutPanelDetalhes.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutPanelDetalhes.createSequentialGroup().addContainerGap()
				.addComponent(jLabelUnidadeDisco).addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayoutPanelDetalhes.createParallelGroup(Alignment.BASELINE).addComponent(jComboBoxUnidadeDisco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
						addComponent(jButtonAtualizarUnidade,GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.UNRELATED).
				addGroup(groupLayoutPanelDetalhes.createParallelGroup(Alignment.BASELINE)
						.addComponent(jCheckBoxDiarioExame).addComponent(jCheckBoxResetaUltimoAcesso))
				.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jCheckBoxAvisoSonoro).addContainerGap(8, Short.MAX_VALUE)));
		panelDetalhes.setLayout(groupLayoutPanelDetalhes);

		// Logotipo
		JLabel jLabelCarregaLogoNomad = new JLabel("Carrega Logo Nomad:");
		this.jButtonLogotipoNomad = new JButton("");
		this.jButtonLogotipoNomad.setIcon(new ImageIcon(getClass().getResource("/icon/picture.png")));

		this.jLabelMeusLogotipo = new JLabel("[Nenhuma logo]");

		// The text asks for 565x105, but createJFileChooserLogo only rejects images larger than
		// that in either dimension.
		JLabel jLabelLogotipoObs = new JLabel("Observação: O tamanho do logo deve ser 565x105.");

		GroupLayout groupLayoutPanelLogotipo = new GroupLayout(panelLogotipo);
		groupLayoutPanelLogotipo.setHorizontalGroup(groupLayoutPanelLogotipo.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutPanelLogotipo.createSequentialGroup().addContainerGap().addComponent(jLabelCarregaLogoNomad).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jButtonLogotipoNomad).addPreferredGap(ComponentPlacement.RELATED).addComponent(jLabelMeusLogotipo).addPreferredGap(ComponentPlacement.RELATED, 489, Short.MAX_VALUE)
						.addComponent(jLabelLogotipoObs).addContainerGap()));
		// Fixed gaps of 14 align the labels with the 20-pixel-high logo button placed after a
		// container gap.
		groupLayoutPanelLogotipo.setVerticalGroup(groupLayoutPanelLogotipo.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutPanelLogotipo.createSequentialGroup()
				.addGroup(groupLayoutPanelLogotipo.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayoutPanelLogotipo.createSequentialGroup().addGap(14).addComponent(jLabelCarregaLogoNomad))
						.addGroup(groupLayoutPanelLogotipo.createSequentialGroup().addContainerGap().addComponent(jButtonLogotipoNomad, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayoutPanelLogotipo.createSequentialGroup().addGap(14)
								.addGroup(groupLayoutPanelLogotipo.createParallelGroup(Alignment.BASELINE).addComponent(jLabelLogotipoObs).addComponent(jLabelMeusLogotipo))))
				.addContainerGap(84, Short.MAX_VALUE)));
		panelLogotipo.setLayout(groupLayoutPanelLogotipo);

		// events() must run before the panel is added to a window, since addNotify registers the
		// dispatcher that events() creates.
		events();
		// Runs last, after all widgets and listeners exist, because it selects a combo item and
		// updates the logo label.
		applyValues();
	}

	@Override
	public void events() {
		this.jButtonPastaNomad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createJFileChooser(jTextFieldPastaNomad);
			}
		});

		this.jButtonPastaNomadX.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createJFileChooser(jTextFieldPastaNomadX);
			}
		});

		this.jButtonDestinoBin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createJFileChooser(jTextFieldDestinoBin);
			}
		});

		this.jButtonPastaLaudo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createJFileChooser(jTextFieldPastaLaudo);
			}
		});

		this.jButtonLogotipoNomad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// "holter" becomes the base name of the saved file and the prefix of the files
				// removed before copying.
				createJFileChooserLogo("holter");
			}
		});

		this.jButtonSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing is saved and no message is shown when valido() returns false.
				if (beanAdapter.getBean().valido()) {
					
					// The reset happens before salvar(), so it still takes effect even if the
					// later save fails.
					if (jCheckBoxResetaUltimoAcesso.isSelected()) {
						ConfiguracaoRepositorio configuracaoRepositorio = SpringIoC.inject(ConfiguracaoRepositorio.class);
						configuracaoRepositorio.resetaUltimoAcesso();
						// Unticked after resetting so a second save does not reset again unless
						// the option is chosen anew.
						jCheckBoxResetaUltimoAcesso.setSelected(false);
					}
					
					boolean resultado = beanAdapter.getBean().salvar();

					if (resultado == true) {
						// A null parent centers the message on the screen rather than on the
						// dialog.
						JOptionPane.showMessageDialog(null, "Configuração atualizado com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Erro ao atualizar a configuração.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		this.jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((OperacaoGUI) jDialog).stop();
			}
		});

		// Shift + F11
		// 16, 122
		this.keyEventDispatcher = new KeyEventDispatcher() {
			// Index 0 records Shift and index 1 records F11; -1 means not yet pressed since the
			// last trigger.
			private int[] keys = new int[] { -1, -1 };

			@Override
			public boolean dispatchKeyEvent(KeyEvent evt) {

				// Only key-press events for these two keys change state; releases and other keys
				// are ignored, so the marks persist until both have been seen.
				if (evt.getID() == KeyEvent.KEY_PRESSED && (evt.getKeyCode() == KeyEvent.VK_SHIFT || evt.getKeyCode() == KeyEvent.VK_F11)) {
					if (evt.getKeyCode() == KeyEvent.VK_SHIFT) {
						keys[0] = evt.getKeyCode();
					}

					if (evt.getKeyCode() == KeyEvent.VK_F11) {
						keys[1] = evt.getKeyCode();
					}

					// Presses need not overlap: Shift pressed and released, then F11 pressed
					// later, sets both slots and triggers, after which both reset to -1.
					if (keys[0] > -1 && keys[1] > -1) {
						Arrays.fill(keys, -1);
						recursosShiftF11(true);
					}
				}
				// Returning false lets every key event continue to normal dispatch, so the panel's
				// fields still receive typing.
				return false;
			}
		};
	}

	@Override
	public void addNotify() {
		// Registers the dispatcher only after the component becomes displayable, which keeps the
		// hidden shortcut active only while this panel is shown.
		super.addNotify();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
	}

	@Override
	public void removeNotify() {
		// Removed before super.removeNotify so the focus manager holds no reference to this panel
		// once it leaves the screen.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
		super.removeNotify();
	}

	@Override
	public void applyValues() {
		for (String modo: modoTrabalho.keySet()) {
			if (modoTrabalho.get(modo).equals(beanAdapter.getBean().getTipo())) {
				jComboBoxModoTrabalho.setSelectedItem(modo);
				// Stops at the first match; if no value matches, the combo keeps its current
				// selection.
				break;
			}
		}

		verificaSeExisteLogotipo();
	}

	/**
	 * Wraps the repository's stored configuration in a new model; any exception is logged and null
	 * is returned, leaving the adapter without a bean.
	 */
	private NomadXModel carregaNomadX() {
		try {
			NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
			return new NomadXModel(nomadXRepositorio.buscaNomadX());
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Lista de modos de trabalho
	 */
	private List<String> getModoTrabalhoDisponivel() {
		// Copies the map's keys into a list, keeping the key set's iteration order, because
		// SelectionInList needs a List.
		List<String> modos = new ArrayList<String>();
		for (String modo: modoTrabalho.keySet()) {
			modos.add(modo);
		}
		return modos;
	}
	
	/**
	 * Lista de unidades disponiveis
	 */
	private List<String> getUnidadeDiscoDisponivel() {
		List<String> unidades = new ArrayList<String>();
		// Placeholder first entry, so the list is never empty even when no drives are detected.
		unidades.add("--");
		// Each detected drive contributes its absolute path, the same text later stored as the
		// bean's USB unit.
		for(File unidade: DetectaUSB.drivers()) {
			unidades.add(unidade.getAbsolutePath());
		}
		return unidades;
	}

	/**
	 * Opens a folder chooser starting at the field's current path and writes the chosen folder
	 * back into the field, which the binding forwards to the bean.
	 */
	private void createJFileChooser(JTextField field) {
		try {
			File path = new File(field.getText());
			// Creates the current path when it does not exist so the chooser opens inside it
			// rather than falling back to its default folder.
			if (!path.exists()) {
				path.mkdirs();
			}

			JFileChooser chooser = new JFileChooser(path);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			int status = chooser.showDialog(null, "Selecionar");
			// Cancel or close leaves the field and the bean unchanged.
			if (status == JFileChooser.APPROVE_OPTION) {
				path = chooser.getSelectedFile();
				field.setText(path.getAbsolutePath());
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Lets the user pick an image, checks that it can be read and fits within 565x105, removes
	 * older files for the type, copies the image as type.extension, then refreshes the logo label.
	 */
	private void createJFileChooserLogo(String tipo) {
		try {

			JFileChooser chooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Imagens (*.bmp *.jpeg *.jpg *.png)", extensoes);
			chooser.setFileFilter(filter);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			int status = chooser.showDialog(null, "Selecionar");
			if (status == JFileChooser.APPROVE_OPTION) {
				File image = chooser.getSelectedFile();
				// Guards against a typed name that does not point to an existing file.
				if(image == null || !image.exists()) {
					return;
				}
				
				BufferedImage bufferedImage = ImageIO.read(image);
				// ImageIO.read returns null for files it has no reader for, so these are reported
				// instead of failing later.
				if (bufferedImage == null) {
					JOptionPane.showMessageDialog(null, "Não foi possível ler a imagem selecionada.", "Micromed", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Only upper limits are checked: 600x100 is rejected for width, 500x105 passes,
				// and any smaller image is accepted.
				if(bufferedImage.getWidth() > 565 || bufferedImage.getHeight() > 105) {
					JOptionPane.showMessageDialog(null, "A imagem deve ter as seguintes dimensões 565x105.", "Micromed", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Copia para o diretorio padrão
				File destFile = new File(new File("").getAbsolutePath(), "database/logo/");
				// Deleting first keeps one logo per type, e.g. an old holter.bmp is removed before
				// holter.png is copied; if the folder is missing, the error is logged and nothing
				// is deleted.
				removeArquivoConflito(destFile, tipo);
				// The extension is lower-cased, so "Logo.PNG" is saved as "holter.png", the name
				// the report watcher looks for.
				destFile = new File(destFile, tipo + "." + FilenameUtils.getExtension(image.getName()).toLowerCase());
				FileUtils.copyFile(image, destFile);
				
				JOptionPane.showMessageDialog(null, "A imagem foi carregada com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
				
				// Frees the decoded pixel data, which was needed only for the size check.
				bufferedImage.flush();
			}

			// Runs even after Cancel, so the label reflects whatever is in the folder.
			verificaSeExisteLogotipo();

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Creates the logo folder if needed and, when it holds at least one image, marks the label in
	 * red and makes it open the folder when clicked.
	 */
	private void verificaSeExisteLogotipo() {
		try {
			File destFile = new File(new File("").getAbsolutePath(), "database/logo/");
			destFile.mkdirs();

			File[] logos = destFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Lower-cases the extension before the binary search, so "LOGO.PNG" matches
					// "png"; files without a listed extension give a negative index and are
					// skipped.
					return Arrays.binarySearch(extensoes, FilenameUtils.getExtension(pathname.getName()).toLowerCase()) > -1;
				}
			});

			// With no logos the label is left as it is.
			if (logos != null && logos.length > 0) {
				jLabelMeusLogotipo.setText("<html><strong style=\"color: red;\">[Logotipos]</strong></html>");
				// The null check prevents stacking duplicate listeners, which would open the
				// folder several times per click.
				if (logotipoMouseListener == null) {
					logotipoMouseListener = new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent evt) {
							try {
								// Opens the folder with the platform's default file browser;
								// failures such as an unsupported desktop are only logged.
								Desktop.getDesktop().open(destFile);
							} catch (Exception ex) {
								ThunderaLog.error(ex.getMessage(), ex);
							}
						}
					};
					jLabelMeusLogotipo.addMouseListener(logotipoMouseListener);
				}
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes every file in dest whose lower-cased name starts with tipo, so "Holter.JPG" and
	 * "holter.png" both go.
	 */
	private void removeArquivoConflito(File dest, final String tipo) {

		try {
			final FileFilter fileFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// This is a prefix test rather than an exact name match, so any file name
					// beginning with tipo is removed too.
					return pathname.getName().toLowerCase().startsWith(tipo);
				}
			};

			File[] logos = dest.listFiles(fileFilter);
			// listFiles returns null when dest is not a readable directory; the resulting
			// exception falls to the catch below and is only logged.
			for (File f : logos) {
				// deleteQuietly swallows failures, so a locked old logo can remain next to the new
				// copy.
				FileUtils.deleteQuietly(f);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Exibe a opção oculta de resetar o último acesso
	 */
	private void recursosShiftF11(boolean status) {
		// Called only with true from the key dispatcher; once shown, the checkbox stays visible
		// for the life of the panel.
		jCheckBoxResetaUltimoAcesso.setVisible(status);
	}
}
