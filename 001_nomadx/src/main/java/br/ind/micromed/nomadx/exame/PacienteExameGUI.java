/*
 * Dialog that adds one patient to the exam file given to the constructor, either by picking a
 * patient read from the files in the NomadX data folder or by typing one in. The shared state is a
 * single PacienteBinModel held by beanAdapter. Most text fields are bound to its properties, while
 * the date choosers, combos and spinners copy their values into it through listeners or when the
 * add button is pressed. When the window opens, carregaExamesProgramados fills the patient combo
 * and two maps keyed by the displayed name, and choosing an entry swaps the bean and refreshes the
 * unbound controls. The add button validates the bean, then either passes the adapter to
 * BittiumService.gerarJson or writes the bean to the card through
 * ProgramacaoExameUtil.adicionaPacienteBin, deleting the chosen patient's file once that write
 * returns 0.
 */
package br.ind.micromed.nomadx.exame;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.Medico;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.PacienteBinModel;
import br.ind.micromed.nomadx.repositorio.MedicoRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.nomadx.util.TrataStrings;
import br.ind.micromed.thundera.holter.DLLNomadException;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.enums.MensagemErroDll;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.io.DetectaUSB;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.toedter.calendar.JDateChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * <p>GUI para adicionar novos pacientes para um exame programado.</p>
 * 
 *
 */
public class PacienteExameGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -5132049048126009593L;
	/**
	 * Text fields and text areas are bound to bean properties through beanAdapter value models.
	 * The two date choosers and the sexo, marcapasso and histerese combos are not bound and push
	 * into the bean from their own listeners. The three spinners are copied into the bean only
	 * when the add button is pressed, and are written back from a bean only when a patient is
	 * picked in the combo.
	 */
	private JComboBox<String> jComboBoxPaciente;
	private JDateChooser jDateChooserDataRealizacao;
	private JFormattedTextField jFormattedTextFieldHoraInicio;
	private JTextArea jTextAreaIndicacaoClinica;
	private JTextArea jTextAreaMedicamentos;
	private JTextField jTextFieldNome;
	private JTextField jTextFieldSobrenome;
	private JDateChooser jDateChooserDataNascimento;
	private JTextField jTextFieldTipoDocumento;
	private JTextField jTextFieldNumeroDocumento;
	private JFormattedTextField jFormattedTextFieldPeso;
	private JFormattedTextField jFormattedTextFieldAltura;
	private JComboBox<String> jComboBoxSexo;
	private JComboBox<String> jComboBoxMarcapasso;
	private JSpinner jSpinnerFCMinima;
	private JSpinner jSpinnerFCMaxima;
	private JComboBox<String> jComboBoxHisterese;
	private JSpinner jSpinnerPorcentagemFC;
	private JTextField jTextFieldNomeSolicitante;
	private JTextField jTextFieldSobrenomeSolicitante;
	private JTextField jTextFieldClinica;
	private JTextField jTextFieldConvenio;
	private JTextField jTextFieldRegistroClinico;
	private JButton jButtonProgramar;
	private JButton jButtonSair;
	
	/**
	 * Target file handed unchanged to ProgramacaoExameUtil.adicionaPacienteBin when the patient is
	 * written to the card.
	 */
	private File data;
	/**
	 * Holds the bean being edited. Its second argument is true, so the adapter observes property
	 * changes on the bean. setBean swaps the whole model when a listed patient is picked or the
	 * form is reset, and the bound fields follow the new bean through the same value models.
	 */
	private BeanAdapter<PacienteBinModel> beanAdapter;
	/**
	 * Maps each combo label ("nome sobrenome") to the file it was read from. It shares its keys
	 * with arquivosData, and the two maps are always cleared together.
	 */
	private Map<String,File> arquivosBkp = new HashMap<String,File>();
	/**
	 * Maps each combo label to the deserialized model from that file. The combo listener loads
	 * this model into the form when an entry is chosen.
	 */
	private Map<String,PacienteBinModel> arquivosData = new HashMap<String,PacienteBinModel>();

	/**
	 * <p>Cria uma nova instância desta GUI.</p>
	 * 
	 * @param data arquivo ao qual o paciente é adicionado.
	 */
	public PacienteExameGUI(File data) {
		this.data = data;
		// The adapter must exist before any control is built, because every BasicComponentFactory
		// call below asks it for a value model. If carregaPacienteBin fails, the adapter starts
		// with a null bean.
		this.beanAdapter = new BeanAdapter<PacienteBinModel>(carregaPacienteBin(), true);
		
		this.setTitle("Exame - Adicionar Paciente"); //$NON-NLS-1$
		// The size is fixed: the minimum equals this size and resizing is turned off, so the
		// absolute GroupLayout widths below (959, 335, and so on) always fit.
		this.setSize(new Dimension(1015, 758));
		this.setMinimumSize(this.getSize());
		this.setResizable(false);
		// Application-modal, so the setVisible(true) in start() blocks the caller until the dialog
		// is disposed.
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);
		getContentPane().add(rootContainer);
		
		JPanel panelRoot = new JPanel();
		
		LayoutManager groupLayout = new GroupLayout(rootContainer);
		((GroupLayout)groupLayout).setHorizontalGroup(
				((GroupLayout)groupLayout).createParallelGroup(Alignment.LEADING).addGroup(((GroupLayout)groupLayout).createSequentialGroup()
					    .addContainerGap()
					    .addComponent(panelRoot, GroupLayout.PREFERRED_SIZE, 979, Short.MAX_VALUE)
					    .addContainerGap())
			);
			((GroupLayout)groupLayout).setVerticalGroup(
				((GroupLayout)groupLayout).createParallelGroup(Alignment.LEADING).addGroup(((GroupLayout)groupLayout).createSequentialGroup()
						.addContainerGap()
					.addComponent(panelRoot, GroupLayout.DEFAULT_SIZE, 697, Short.MAX_VALUE)
					.addContainerGap())
			);
		rootContainer.setLayout(groupLayout);
		
		JPanel panelAddPaciente = new JPanel();
		panelAddPaciente.setBorder(new LineBorder(Color.LIGHT_GRAY));
		
		JLabel jLabelPergunta = new JLabel("De quem é este Exame ?"); //$NON-NLS-1$
		jLabelPergunta.setFont(new Font("Arial", Font.BOLD, 20)); //$NON-NLS-1$
		
		// Starts with no items. carregaExamesProgramados fills it only when the window opens and
		// at least one matching file exists.
		jComboBoxPaciente = new JComboBox<String>();
		
		GroupLayout gl_panelAddPaciente = new GroupLayout(panelAddPaciente);
		gl_panelAddPaciente.setHorizontalGroup(
			gl_panelAddPaciente.createParallelGroup(Alignment.LEADING).addGroup(gl_panelAddPaciente.createSequentialGroup().addContainerGap()
					.addComponent(jLabelPergunta).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jComboBoxPaciente, 0, 713, Short.MAX_VALUE).addContainerGap())
		);
		gl_panelAddPaciente.setVerticalGroup(
			gl_panelAddPaciente.createParallelGroup(Alignment.LEADING).addGroup(gl_panelAddPaciente.createSequentialGroup().addContainerGap()
					.addGroup(gl_panelAddPaciente.createParallelGroup(Alignment.LEADING).addComponent(jComboBoxPaciente, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE).addComponent(jLabelPergunta))
					.addContainerGap(18, Short.MAX_VALUE))
		);
		panelAddPaciente.setLayout(gl_panelAddPaciente);
		
		JPanel panelExame = new JPanel();
		panelExame.setBorder(new TitledBorder(null, "Exame", TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
		
		JLabel jlLabelDataRealizacao = new JLabel("Data de Realização: *"); //$NON-NLS-1$
		
		// The pattern dd/MM/yyyy pairs with the mask ##/##/####, with '_' filling untyped
		// positions. For example, the 5th of March of a year shows as 05/03/ followed by the
		// four-digit year.
		jDateChooserDataRealizacao = new JDateChooser("dd/MM/yyyy", "##/##/####", '_'); //$NON-NLS-1$ //$NON-NLS-2$
		// This default is set before the listener below is attached, so this call does not reach
		// the bean. The bean keeps whatever date its constructor gave it until the chooser changes
		// again.
		jDateChooserDataRealizacao.setDate(new Date());
		// Typing in the date editor is disabled, so the exam date is changed only through the
		// chooser's calendar button or by code.
		jDateChooserDataRealizacao.getDateEditor().setEnabled(false);
		// The listener reacts to every property change on the chooser, not only the date, and each
		// time copies getDate() into the current bean. A later setBean therefore needs a setDate
		// call so the new bean gets the shown value.
		jDateChooserDataRealizacao.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				beanAdapter.getBean().setDataRealizacao(jDateChooserDataRealizacao.getDate());
			}
		});
		
		JLabel jLabelHoraInicio = new JLabel("Hora de Início: *"); //$NON-NLS-1$
		
		// Bound to horaInicio with the mask ##:##, so a time such as 08:30 is the expected form.
		// resetaValores and the patient combo set this text directly.
		jFormattedTextFieldHoraInicio = BasicComponentFactory.createFormattedTextField(beanAdapter.getValueModel("horaInicio"), "##:##"); //$NON-NLS-1$ //$NON-NLS-2$
		
		JLabel jLabelIndicacaoClinica = new JLabel("Indicação Clínica(máximo 200 caracteres)"); //$NON-NLS-1$
		
		JScrollPane jScrollPaneIndicacaoClinica = new JScrollPane();
		jScrollPaneIndicacaoClinica.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		// The false argument commits the text to the bean on each edit rather than on focus loss.
		// The Tab handling in events() stores a trimmed copy.
		jTextAreaIndicacaoClinica = BasicComponentFactory.createTextArea(beanAdapter.getValueModel("indicacaoClinica"), false); //$NON-NLS-1$
		jTextAreaIndicacaoClinica.setLineWrap(true);
		jTextAreaIndicacaoClinica.setWrapStyleWord(true);
		jScrollPaneIndicacaoClinica.setViewportView(jTextAreaIndicacaoClinica);
		
		JLabel jLabelMedicamentos = new JLabel("Medicamentos(máximo 200 caracteres)"); //$NON-NLS-1$
		
		JScrollPane jScrollPaneMedicamentos = new JScrollPane();
		jScrollPaneMedicamentos.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		jTextAreaMedicamentos = BasicComponentFactory.createTextArea(beanAdapter.getValueModel("medicamentos"), false); //$NON-NLS-1$
		jTextAreaMedicamentos.setLineWrap(true);
		jTextAreaMedicamentos.setWrapStyleWord(true);
		jScrollPaneMedicamentos.setViewportView(jTextAreaMedicamentos);
		
		GroupLayout gl_panelExame = new GroupLayout(panelExame);
		gl_panelExame.setHorizontalGroup(
			gl_panelExame.createParallelGroup(Alignment.LEADING).addGroup(gl_panelExame.createSequentialGroup().addContainerGap()
					.addGroup(gl_panelExame.createParallelGroup(Alignment.LEADING).addGroup(gl_panelExame.createParallelGroup(Alignment.TRAILING, false).addComponent(jFormattedTextFieldHoraInicio, Alignment.LEADING).addComponent(jDateChooserDataRealizacao, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(jLabelHoraInicio).addComponent(jlLabelDataRealizacao))
					.addPreferredGap(ComponentPlacement.RELATED, 260, Short.MAX_VALUE)
					.addGroup(gl_panelExame.createParallelGroup(Alignment.LEADING, false).addGroup(gl_panelExame.createSequentialGroup().addComponent(jLabelIndicacaoClinica).addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jLabelMedicamentos).addGap(123)).addGroup(gl_panelExame.createSequentialGroup().addComponent(jScrollPaneIndicacaoClinica, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jScrollPaneMedicamentos, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE).addContainerGap())))
		);
		gl_panelExame.setVerticalGroup(
			gl_panelExame.createParallelGroup(Alignment.LEADING).addGroup(gl_panelExame.createSequentialGroup()
					.addGroup(gl_panelExame.createParallelGroup(Alignment.BASELINE).addComponent(jlLabelDataRealizacao).addComponent(jLabelMedicamentos).addComponent(jLabelIndicacaoClinica))
					.addGroup(gl_panelExame.createParallelGroup(Alignment.TRAILING).addGroup(gl_panelExame.createSequentialGroup().addPreferredGap(ComponentPlacement.RELATED).addComponent(jDateChooserDataRealizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jLabelHoraInicio).addPreferredGap(ComponentPlacement.RELATED).addComponent(jFormattedTextFieldHoraInicio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addGroup(gl_panelExame.createSequentialGroup().addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_panelExame.createParallelGroup(Alignment.LEADING).addComponent(jScrollPaneIndicacaoClinica, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE).addComponent(jScrollPaneMedicamentos, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)).addContainerGap())))
		);
		panelExame.setLayout(gl_panelExame);
		
		JPanel panelPaciente = new JPanel();
		panelPaciente.setBorder(new TitledBorder(null, "Paciente", TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
		
		JLabel jLabelNome = new JLabel("Nome: *"); //$NON-NLS-1$
		
		// Commits every keystroke to nomePaciente. The focus listener below then replaces the
		// stored value with the TrataStrings.limpaString form of the text.
		jTextFieldNome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("nomePaciente"),false); //$NON-NLS-1$
		jTextFieldNome.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				// Writes through beanAdapter.setValue, so the change goes to whatever bean is
				// current when focus leaves, not to the bean that existed at construction.
				beanAdapter.setValue("nomePaciente", TrataStrings.limpaString(PacienteExameGUI.this.jTextFieldNome.getText()));   //$NON-NLS-1$
			}
		});
		
		JLabel jLabelSobrenome = new JLabel("Sobrenome:"); //$NON-NLS-1$
		
		jTextFieldSobrenome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("sobrenomePaciente"),false); //$NON-NLS-1$
		jTextFieldSobrenome.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				beanAdapter.setValue("sobrenomePaciente", TrataStrings.limpaString(PacienteExameGUI.this.jTextFieldSobrenome.getText()));   //$NON-NLS-1$
			}
		});
		
		JLabel jLabelDataNascimento = new JLabel("Data de Nascimento: *"); //$NON-NLS-1$
		jDateChooserDataNascimento = new JDateChooser("dd/MM/yyyy", "##/##/####", '_'); //$NON-NLS-1$ //$NON-NLS-2$
		
		// DateUtils.parseDate throws a checked ParseException, hence the try block. The listener
		// registration sits inside the same block, so it is skipped if the parse throws, and the
		// birth date would then never reach the bean.
		try {
			// Dates before 31/12/1899 cannot be picked in the calendar. The add button also calls
			// dataNascimentoValida as a separate check.
			jDateChooserDataNascimento.setMinSelectableDate(DateUtils.parseDate("31/12/1899",new String[]{"dd/MM/yyyy"})); //$NON-NLS-1$ //$NON-NLS-2$
			jDateChooserDataNascimento.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent e) {
					beanAdapter.getBean().setDataNascimento(jDateChooserDataNascimento.getDate());
				}
			});
		} catch (Exception e) {}
				
		JLabel jLabelTipoDocumento = new JLabel("Tipo de Documento:"); //$NON-NLS-1$
		jTextFieldTipoDocumento = BasicComponentFactory.createTextField(beanAdapter.getValueModel("tipoDocumento"),false); //$NON-NLS-1$
		
		JLabel jLabelNumeroDocumento = new JLabel("Número do Documento:"); //$NON-NLS-1$
		jTextFieldNumeroDocumento = BasicComponentFactory.createTextField(beanAdapter.getValueModel("numeroDocumento"),false); //$NON-NLS-1$
		
		JLabel jLabelPeso = new JLabel("Peso(kg):"); //$NON-NLS-1$
		// Integer field bound to peso, formatted with ### so no grouping separator or decimals are
		// shown.
		jFormattedTextFieldPeso = BasicComponentFactory.createIntegerField(beanAdapter.getValueModel("peso"), new DecimalFormat("###")); //$NON-NLS-1$ //$NON-NLS-2$
		// Limits the weight to three characters. For example, typing 1234 is cut back to 123 when
		// the last key is released.
		setMaxDigits(jFormattedTextFieldPeso, 3);
		
		JLabel jLabelAltura = new JLabel("Altura(cm):"); //$NON-NLS-1$
		jFormattedTextFieldAltura = BasicComponentFactory.createIntegerField(beanAdapter.getValueModel("altura"), new DecimalFormat("###")); //$NON-NLS-1$ //$NON-NLS-2$
		// Same three-character limit for height in centimetres, so 1800 becomes 180.
		setMaxDigits(jFormattedTextFieldAltura, 3);
		
		JLabel jLabelSexo = new JLabel("Sexo: *"); //$NON-NLS-1$
		// Index 0 is the placeholder. The list is wrapped in a SelectionInList only to build the
		// combo, so the selection is not bound to the bean and is copied by the listener below.
		jComboBoxSexo = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("-- selecione --","Feminino","Masculino"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		jComboBoxSexo.setSelectedIndex(0);
		jComboBoxSexo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stores the selected text as is, including the placeholder when index 0 is
				// chosen. The required-field check is left to valido() at submit time.
				beanAdapter.getBean().setSexo(jComboBoxSexo.getSelectedItem().toString());
			}
		});
		
		GroupLayout gl_panelPaciente = new GroupLayout(panelPaciente);
		gl_panelPaciente.setHorizontalGroup(
			gl_panelPaciente.createParallelGroup(Alignment.LEADING).addGroup(gl_panelPaciente.createSequentialGroup().addContainerGap().addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addGroup(gl_panelPaciente.createSequentialGroup().addComponent(jLabelNome).addGap(313).addComponent(jLabelSobrenome)).addGroup(gl_panelPaciente.createSequentialGroup().addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addGroup(gl_panelPaciente.createSequentialGroup().addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addComponent(jLabelTipoDocumento).addComponent(jTextFieldTipoDocumento, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)).addGap(18).addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addComponent(jTextFieldNumeroDocumento, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE).addComponent(jLabelNumeroDocumento))).addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE)).addGap(18).addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addComponent(jTextFieldSobrenome, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE).addGroup(gl_panelPaciente.createSequentialGroup().addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addComponent(jFormattedTextFieldPeso, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE).addComponent(jLabelPeso)).addGap(18).addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addComponent(jLabelAltura).addComponent(jFormattedTextFieldAltura, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))))).addGap(18).addGroup(gl_panelPaciente.createParallelGroup(Alignment.LEADING).addComponent(jLabelDataNascimento).addComponent(jLabelSexo).addGroup(gl_panelPaciente.createParallelGroup(Alignment.TRAILING, false).addComponent(jComboBoxSexo, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jDateChooserDataNascimento, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addGap(161))
		);
		gl_panelPaciente.setVerticalGroup(
			gl_panelPaciente.createParallelGroup(Alignment.LEADING).addGroup(gl_panelPaciente.createSequentialGroup().addGroup(gl_panelPaciente.createParallelGroup(Alignment.BASELINE).addComponent(jLabelNome).addComponent(jLabelSobrenome).addComponent(jLabelDataNascimento)).addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_panelPaciente.createParallelGroup(Alignment.BASELINE).addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jTextFieldSobrenome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jDateChooserDataNascimento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_panelPaciente.createParallelGroup(Alignment.BASELINE).addComponent(jLabelTipoDocumento).addComponent(jLabelNumeroDocumento).addComponent(jLabelPeso).addComponent(jLabelAltura).addComponent(jLabelSexo)).addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_panelPaciente.createParallelGroup(Alignment.BASELINE).addComponent(jTextFieldTipoDocumento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jTextFieldNumeroDocumento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jFormattedTextFieldPeso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jFormattedTextFieldAltura, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jComboBoxSexo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		panelPaciente.setLayout(gl_panelPaciente);
		
		JPanel panelMarcapasso = new JPanel();
		panelMarcapasso.setBorder(new TitledBorder(null, "Marcapasso", TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
		
		// Index 0, "Não", means no pacemaker. The other entries are pacemaker modes, and the
		// marcapasso listener in events() compares against them to enable or disable fields.
		jComboBoxMarcapasso = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("Não","Sim (tipo desconhecido)","AOO","AAI","AAT","AAIR","VOO","VVI","VVT","VVIR","VDD","VDDR","DDI","DDD","DDDR"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
		jComboBoxMarcapasso.setSelectedIndex(0);
		jComboBoxMarcapasso.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the mode into the bean. A second listener added in events() enables or
				// disables the rate and hysteresis controls for the same selection.
				beanAdapter.getBean().setMarcapasso(jComboBoxMarcapasso.getSelectedItem().toString());
			}
		});
		
		JLabel jLabelFCMinima = new JLabel("FC mínima:"); //$NON-NLS-1$
		jSpinnerFCMinima = new JSpinner();
		// Minimum rate in bpm: starts at 20, range 20 to 250, step 1. resetaValores sets it back
		// to 20.
		jSpinnerFCMinima.setModel(new SpinnerNumberModel(20, 20, 250, 1));
		JLabel jLabelFCMinimaBpm = new JLabel("[bpm]"); //$NON-NLS-1$
		
		JLabel jLabelFCMaxima = new JLabel("FC máxima:"); //$NON-NLS-1$
		jSpinnerFCMaxima = new JSpinner();
		// Maximum rate uses the same 20 to 250 range and the same start of 20. Nothing here
		// compares it with the minimum; the values only go into the bean on submit.
		jSpinnerFCMaxima.setModel(new SpinnerNumberModel(20, 20, 250, 1));
		JLabel lblbpm = new JLabel("[bpm]"); //$NON-NLS-1$
		
		JLabel jLabelHisterese = new JLabel("Histerese:"); //$NON-NLS-1$
		jComboBoxHisterese = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("Não","Sim"))); //$NON-NLS-1$ //$NON-NLS-2$
		jComboBoxHisterese.setSelectedIndex(0);
		jComboBoxHisterese.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stores "Não" or "Sim" in the bean. ativaCampoHisterese controls whether the
				// combo can be changed.
				beanAdapter.getBean().setHisterese(jComboBoxHisterese.getSelectedItem().toString());
			}
		});
		
		jSpinnerPorcentagemFC = new JSpinner();
		// Percentage of the minimum rate, from 0 to 100 with a start of 0. It is enabled and
		// disabled together with the hysteresis combo.
		jSpinnerPorcentagemFC.setModel(new SpinnerNumberModel(0, 0, 100, 1));
		JLabel jLabelPorcentagemFC = new JLabel("% da FC mínima"); //$NON-NLS-1$
		
		GroupLayout gl_panelMarcapasso = new GroupLayout(panelMarcapasso);
		gl_panelMarcapasso.setHorizontalGroup(
			gl_panelMarcapasso.createParallelGroup(Alignment.LEADING).addGroup(gl_panelMarcapasso.createSequentialGroup().addContainerGap().addComponent(jComboBoxMarcapasso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18).addGroup(gl_panelMarcapasso.createParallelGroup(Alignment.LEADING).addGroup(gl_panelMarcapasso.createSequentialGroup().addComponent(jSpinnerFCMinima, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jLabelFCMinimaBpm)).addComponent(jLabelFCMinima)).addGap(18).addGroup(gl_panelMarcapasso.createParallelGroup(Alignment.LEADING).addComponent(jSpinnerFCMaxima, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addComponent(jLabelFCMaxima)).addPreferredGap(ComponentPlacement.RELATED).addComponent(lblbpm).addGap(18).addGroup(gl_panelMarcapasso.createParallelGroup(Alignment.LEADING).addGroup(gl_panelMarcapasso.createSequentialGroup().addComponent(jComboBoxHisterese, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addGap(18).addComponent(jSpinnerPorcentagemFC, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jLabelPorcentagemFC)).addComponent(jLabelHisterese)).addContainerGap(392, Short.MAX_VALUE))
		);
		gl_panelMarcapasso.setVerticalGroup(
			gl_panelMarcapasso.createParallelGroup(Alignment.LEADING).addGroup(gl_panelMarcapasso.createSequentialGroup().addGroup(gl_panelMarcapasso.createParallelGroup(Alignment.BASELINE).addComponent(jComboBoxMarcapasso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabelFCMinima).addComponent(jLabelFCMaxima).addComponent(jLabelHisterese)).addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_panelMarcapasso.createParallelGroup(Alignment.BASELINE).addComponent(jSpinnerFCMinima, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabelFCMinimaBpm).addComponent(jSpinnerFCMaxima, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblbpm).addComponent(jComboBoxHisterese, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jSpinnerPorcentagemFC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabelPorcentagemFC)).addContainerGap(55, Short.MAX_VALUE))
		);
		panelMarcapasso.setLayout(gl_panelMarcapasso);
		
		JPanel panelMedico = new JPanel();
		panelMedico.setBorder(new TitledBorder(null, "Médico", TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
		
		JLabel jLabelNomeSolicitante = new JLabel("Nome Médico Solicitante:"); //$NON-NLS-1$
		jTextFieldNomeSolicitante = BasicComponentFactory.createTextField(beanAdapter.getValueModel("nomeSolicitante"),false); //$NON-NLS-1$
		jTextFieldNomeSolicitante.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				// Same clean-up on focus loss as the patient name. The value goes through
				// TrataStrings.limpaString before it is stored in the bean.
				beanAdapter.setValue("nomeSolicitante", TrataStrings.limpaString(PacienteExameGUI.this.jTextFieldNomeSolicitante.getText()));   //$NON-NLS-1$
			}
		});
		
		JLabel jLabelSobrenomeSolicitante = new JLabel("Sobrenome Médico Solicitante:"); //$NON-NLS-1$
		jTextFieldSobrenomeSolicitante = BasicComponentFactory.createTextField(beanAdapter.getValueModel("sobrenomeSolicitante"),false); //$NON-NLS-1$
		jTextFieldSobrenomeSolicitante.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				beanAdapter.setValue("sobrenomeSolicitante", TrataStrings.limpaString(PacienteExameGUI.this.jTextFieldSobrenomeSolicitante.getText()));   //$NON-NLS-1$
			}
		});
		
		JLabel jLabelClinica = new JLabel("Clínica:"); //$NON-NLS-1$
		// Clinic, convênio and clinical record are bound per keystroke with no focus-loss
		// clean-up, unlike the name fields.
		jTextFieldClinica = BasicComponentFactory.createTextField(beanAdapter.getValueModel("clinica"),false); //$NON-NLS-1$
		
		JLabel jLabelConvenio = new JLabel("Convênio:"); //$NON-NLS-1$
		jTextFieldConvenio = BasicComponentFactory.createTextField(beanAdapter.getValueModel("convenio"),false); //$NON-NLS-1$
		
		JLabel jLabelRegistroClinico = new JLabel("Registro Clínico:"); //$NON-NLS-1$
		jTextFieldRegistroClinico = BasicComponentFactory.createTextField(beanAdapter.getValueModel("registroClinico"),false); //$NON-NLS-1$
		
		GroupLayout groupLayout_1 = new GroupLayout(panelMedico);
		groupLayout_1.setHorizontalGroup(
			groupLayout_1.createParallelGroup(Alignment.LEADING).addGroup(groupLayout_1.createSequentialGroup().addContainerGap().addGroup(groupLayout_1.createParallelGroup(Alignment.LEADING).addGroup(groupLayout_1.createSequentialGroup().addGroup(groupLayout_1.createParallelGroup(Alignment.LEADING).addComponent(jTextFieldNomeSolicitante, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE).addComponent(jLabelNomeSolicitante)).addGap(18).addGroup(groupLayout_1.createParallelGroup(Alignment.LEADING).addComponent(jLabelSobrenomeSolicitante).addComponent(jTextFieldSobrenomeSolicitante, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE))).addGroup(groupLayout_1.createSequentialGroup().addGroup(groupLayout_1.createParallelGroup(Alignment.LEADING).addComponent(jTextFieldClinica, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE).addComponent(jLabelClinica)).addGap(18).addGroup(groupLayout_1.createParallelGroup(Alignment.LEADING).addComponent(jTextFieldConvenio, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE).addComponent(jLabelConvenio)).addGap(18).addGroup(groupLayout_1.createParallelGroup(Alignment.LEADING).addComponent(jLabelRegistroClinico).addComponent(jTextFieldRegistroClinico, GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)))).addGap(268))
		);
		groupLayout_1.setVerticalGroup(
			groupLayout_1.createParallelGroup(Alignment.LEADING).addGroup(groupLayout_1.createSequentialGroup().addGroup(groupLayout_1.createParallelGroup(Alignment.BASELINE).addComponent(jLabelNomeSolicitante).addComponent(jLabelSobrenomeSolicitante)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout_1.createParallelGroup(Alignment.BASELINE).addComponent(jTextFieldNomeSolicitante, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jTextFieldSobrenomeSolicitante, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout_1.createParallelGroup(Alignment.BASELINE).addComponent(jLabelClinica).addComponent(jLabelConvenio).addComponent(jLabelRegistroClinico)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout_1.createParallelGroup(Alignment.BASELINE).addComponent(jTextFieldClinica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jTextFieldConvenio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jTextFieldRegistroClinico, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(178, Short.MAX_VALUE))
		);
		panelMedico.setLayout(groupLayout_1);
		
		// The button's action is attached in events(), which the constructor calls after every
		// control is built.
		jButtonProgramar = new JButton("Adicionar Paciente"); //$NON-NLS-1$
		jButtonProgramar.setIcon(new ImageIcon(this.getClass().getResource("/icon/disk.png"))); //$NON-NLS-1$
		
		jButtonSair = new JButton("Sair"); //$NON-NLS-1$
		jButtonSair.setIcon(new ImageIcon(this.getClass().getResource("/icon/cancel.png"))); //$NON-NLS-1$
		
		GroupLayout gl_panelRoot = new GroupLayout(panelRoot);
		gl_panelRoot.setHorizontalGroup(
			gl_panelRoot.createParallelGroup(Alignment.TRAILING).addGroup(gl_panelRoot.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(gl_panelRoot.createParallelGroup(Alignment.LEADING).addGroup(gl_panelRoot.createSequentialGroup().addComponent(panelExame, GroupLayout.PREFERRED_SIZE, 959, GroupLayout.PREFERRED_SIZE).addContainerGap()).addGroup(Alignment.TRAILING, gl_panelRoot.createParallelGroup(Alignment.LEADING).addGroup(gl_panelRoot.createSequentialGroup().addComponent(panelAddPaciente, GroupLayout.PREFERRED_SIZE, 959, GroupLayout.PREFERRED_SIZE).addContainerGap()).addGroup(Alignment.TRAILING, gl_panelRoot.createSequentialGroup().addComponent(panelMedico, GroupLayout.PREFERRED_SIZE, 959, GroupLayout.PREFERRED_SIZE).addContainerGap()).addGroup(Alignment.TRAILING, gl_panelRoot.createSequentialGroup().addComponent(panelPaciente, GroupLayout.PREFERRED_SIZE, 959, GroupLayout.PREFERRED_SIZE).addContainerGap()).addGroup(Alignment.TRAILING, gl_panelRoot.createSequentialGroup().addComponent(panelMarcapasso, GroupLayout.PREFERRED_SIZE, 959, GroupLayout.PREFERRED_SIZE).addContainerGap()).addGroup(Alignment.TRAILING, gl_panelRoot.createSequentialGroup().addComponent(jButtonProgramar).addPreferredGap(ComponentPlacement.RELATED).addComponent(jButtonSair).addGap(751)))))
		);
		// Panels stack top to bottom in this order: patient choice, exam, patient, pacemaker,
		// physician, then the two buttons. A stretchable gap of at least 152 sits above the
		// buttons.
		gl_panelRoot.setVerticalGroup(
			gl_panelRoot.createParallelGroup(Alignment.TRAILING).addGroup(gl_panelRoot.createSequentialGroup().addContainerGap().addComponent(panelAddPaciente, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(panelExame, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(panelPaciente, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(panelMarcapasso, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(panelMedico, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED, 152, Short.MAX_VALUE).addGroup(gl_panelRoot.createParallelGroup(Alignment.BASELINE).addComponent(jButtonProgramar).addComponent(jButtonSair)).addContainerGap())
		);
		panelRoot.setLayout(gl_panelRoot);
		
		WindowUtil windowUtil = new WindowUtil();
	    windowUtil.centralize(this)
	              .setIconImage(this, "micromed.png"); //$NON-NLS-1$
	    
	    // Must run last, because the listeners it registers reference every control field, and
	    // those fields are still null before this point.
	    events();
	}
	
	@Override
	public void start() {
		// On this modal dialog, the call returns only after stop() or the window close disposes
		// it.
		this.setVisible(true);
	}

	@Override
	public void stop() {
		// dispose releases the window, which ends the blocking setVisible(true) in start(). It
		// does not clear arquivosBkp or arquivosData; only windowClosing does.
		this.dispose();
		this.setVisible(false);
	}

	@Override
	public void events() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The patient list is loaded on open rather than in the constructor, so each
				// showing rereads the data folder.
				carregaExamesProgramados();
			}
			@Override
			public void windowClosing(WindowEvent e) {
				// Runs only when the window's close control is used. The maps are emptied before
				// disposal so the patient models read from disk are not held by this dialog.
				arquivosBkp.clear();
				arquivosData.clear();
				PacienteExameGUI.this.dispose();
			}
		});
		
		jTextAreaIndicacaoClinica.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// A text area keeps the Tab key as typed text, so the handler acts on release.
				// trimToEmpty drops leading and trailing whitespace, such as a tab typed at the
				// end, from the value stored in the bean, and focus is then moved by hand to the
				// next area.
				if(e.getKeyCode() == KeyEvent.VK_TAB) {
					beanAdapter.getBean().setIndicacaoClinica(StringUtils.trimToEmpty(PacienteExameGUI.this.jTextAreaIndicacaoClinica.getText()));
					jTextAreaMedicamentos.requestFocus();
				}
			}
		});
		
		jTextAreaMedicamentos.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_TAB) {
					beanAdapter.getBean().setMedicamentos(StringUtils.trimToEmpty(PacienteExameGUI.this.jTextAreaMedicamentos.getText()));
					// Focus goes to the name field when it is enabled and to the document-type
					// field when it is not, which keeps Tab moving forward through the patient
					// panel.
					if(jTextFieldNome.isEnabled()) {
						jTextFieldNome.requestFocus();
					} else {
						jTextFieldTipoDocumento.requestFocus();
					}
				}
			}
		});
		
		jComboBoxPaciente.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The label is the key into arquivosData. The placeholder "-- selecione --" is not
				// a key, so the lookup returns null and the form is left as it is.
				PacienteBinModel pacienteBin = arquivosData.get(jComboBoxPaciente.getSelectedItem().toString());
				if(pacienteBin != null) {
					// The bean is swapped first, because the setDate and setSelectedItem calls
					// below fire listeners that write into beanAdapter.getBean(). In the reverse
					// order, the previous bean would receive the chosen patient's values.
					beanAdapter.setBean(pacienteBin);
					jDateChooserDataRealizacao.setDate(pacienteBin.getDataRealizacao());
					// The hour field is bound, but its text is set directly so the mask shows the
					// stored value, for example 08:30.
					jFormattedTextFieldHoraInicio.setText(pacienteBin.getHoraInicio());
					jDateChooserDataNascimento.setDate(pacienteBin.getDataNascimento());
					// Selecting the stored value fires the combo's listener, which writes the same
					// text back into the bean that was just installed.
					jComboBoxSexo.setSelectedItem(pacienteBin.getSexo());
					jComboBoxMarcapasso.setSelectedItem(pacienteBin.getMarcapasso());
					// The spinners are not bound, so the stored rates and percentage are pushed
					// into them here. They are read back into the bean only on submit.
					jSpinnerFCMinima.setValue(pacienteBin.getFcMinima());
					jSpinnerFCMaxima.setValue(pacienteBin.getFcMaxima());
					jComboBoxHisterese.setSelectedItem(pacienteBin.getHisterese());
					jSpinnerPorcentagemFC.setValue(pacienteBin.getPorcentagemFC());
				}
			}
		});
		
		jComboBoxMarcapasso.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With "Não" all four pacemaker controls are disabled. With any other entry the
				// rate spinners are enabled, and hysteresis is enabled only for the dual-chamber
				// tracking modes.
				String tipo = (String)jComboBoxMarcapasso.getSelectedItem();
				if(tipo.equals("Não")) { //$NON-NLS-1$
					ativaCampoHisterese(false);
					ativaCampoMarcapasso(false);
				} else {
					// This must come before the hysteresis decision, because
					// ativaCampoMarcapasso(true) also enables the hysteresis controls. In the
					// reverse order they would end up enabled for every mode.
					ativaCampoMarcapasso(true);
					// This is a substring test on the joined string. For the modes in this combo,
					// only VDD, VDDR, DDI, DDD and DDDR match; AAI, VVI, VVIR and the others do
					// not.
					if("VDD|VDDR|DDI|DDD|DDDR".contains(tipo)) { //$NON-NLS-1$
						ativaCampoHisterese(true);
					} else {
						ativaCampoHisterese(false);
					}
				}
			}
		});
		
		jButtonProgramar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The spinner values are not bound, so they are copied in here before validation.
				// The casts hold because each SpinnerNumberModel was built with int values.
				beanAdapter.getBean().setFcMinima((Integer)jSpinnerFCMinima.getValue());
				beanAdapter.getBean().setFcMaxima((Integer)jSpinnerFCMaxima.getValue());
				beanAdapter.getBean().setPorcentagemFC((Integer)jSpinnerPorcentagemFC.getValue());
				try {
					// valido() decides the required fields marked with *. When it is false, only
					// the warning at the end is shown and nothing is written.
					if(beanAdapter.getBean().valido()) {
						// A separate birth-date rule is checked after the required fields pass. On
						// failure the method returns and the dialog stays open.
						if(!beanAdapter.getBean().dataNascimentoValida()) {
							JOptionPane.showMessageDialog(null, "Data de Nascimento inválida.\nA data não pode ser menor que 01/01/1900.", "Micromed", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							return;
						}
						// The NomadX configuration is fetched and applied on each click, so the
						// drive path below reflects the current settings.
						NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
						NomadX nomadX = nomadXRepositorio.buscaNomadX();
						nomadX.apply();
						File sdcard = new File(nomadX.getUnidadeUsb());
						// Either a passed read/write test on the card or
						// BittiumService.getNoPatient() lets the flow continue. Otherwise the
						// card-lock error is shown.
						if(DetectaUSB.testaPermissaoLeituraEscritaCartao(sdcard) || BittiumService.getNoPatient()) {
							// In this path nothing is written to the card, the patient's file is
							// not deleted and the form is not reset. The adapter is handed to
							// gerarJson and the dialog closes.
							if(BittiumService.getNoPatient()) {
								BittiumService.gerarJson(beanAdapter);
								JOptionPane.showMessageDialog(null, "Paciente adicionado com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
								stop();
							} else {
								// The drive is checked again for existence, read and write access
								// before anything is written to it.
								if(sdcard.exists() && sdcard.canRead() && sdcard.canWrite()) {
									TDataEnBinTarjeta binTarjeta = beanAdapter.getBean().binTarjeta();
									// A return value of 0 means success. Any other value is an
									// error code that MensagemErroDll.msg turns into text.
									int status = ProgramacaoExameUtil.adicionaPacienteBin(data, binTarjeta);
									if(status == 0) {
										try {
											// The backup file of the chosen patient is removed
											// only after the card write returned 0, and deletion
											// is retried once if it fails. When the combo
											// box shows the placeholder, the lookup returns null
											// and the resulting exception is swallowed. The
											// patient is still reported as added.
											File bkp = arquivosBkp.get(jComboBoxPaciente.getSelectedItem().toString());
											if(!bkp.delete()) {
												bkp.delete();
											}
										} catch(Exception exception) {}

										// The form is reset before the dialog closes: a fresh bean
										// is installed, the controls are set back to their
										// defaults and the combo goes back to its first entry.
										resetaValores();
										JOptionPane.showMessageDialog(null, "Paciente adicionado com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
										stop();
									} else {
										// After the error message, the DLLNomadException thrown
										// here is caught by the outer catch of this same handler
										// and only logged. The dialog stays open so the user can
										// try again.
										JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status),null,JOptionPane.ERROR_MESSAGE);
										throw new DLLNomadException(status);
									}
								} else {
									// Shown when the card passed the first test but fails the
									// exists, read or write check.
									JOptionPane.showMessageDialog(null, "O drive USB não pode ser localizado.", "Micromed", JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						} else {
							JOptionPane.showMessageDialog(null, "Erro ao criar o arquivo!\n* Verifique a trava de LOCK do cartão.", "Micromed", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}else {
						JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (Exception ex) {
					// Any exception in the flow, including a failed repository lookup or the DLL
					// error thrown above, is logged and not shown to the user.
					ThunderaLog.error(ex.getMessage(), ex);
				}
			}
		});
		
		jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes without saving and without clearing the two maps.
				stop();
			}
		});
	}
	
	/**
	 * Builds a new model seeded with the Medico returned by MedicoRepositorio.buscaMedico. On any
	 * exception it logs the error and returns null, and both the constructor and resetaValores
	 * pass that null to the adapter.
	 */
	private PacienteBinModel carregaPacienteBin() {
		try {
			MedicoRepositorio medicoRepositorio = SpringIoC.inject(MedicoRepositorio.class);
			Medico medico = medicoRepositorio.buscaMedico();
			return new PacienteBinModel(medico);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * Rebuilds the patient list from the NomadX data folder. Each readable file becomes one combo
	 * label plus one entry in each map, all under the same label.
	 */
	private void carregaExamesProgramados() {
		try {
			NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
			NomadX nomadX = nomadXRepositorio.buscaNomadX();
			nomadX.apply();
			
			// Both maps are emptied first, so files that are no longer on disk do not keep stale
			// labels when the window opens again.
			arquivosBkp.clear();
			arquivosData.clear();
			
			File path = new File(nomadX.getNomadxData());
			// The name is lowercased before the suffix test, so names ending in data, DATA or Data
			// are all accepted.
			File[] files = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith("data"); //$NON-NLS-1$
				}
			});
			// listFiles returns null when the path is not a readable directory. In that case, or
			// when no file matches, the combo keeps its previous model, which starts empty.
			if(files!=null && files.length>0) {
				// There is one extra slot for the placeholder at index 0. Three files give up to
				// four entries, with each file that is read following in order.
				String[] pacientes = new String[files.length+1];
				pacientes[0] = "-- selecione --"; //$NON-NLS-1$
				int n = 1;
				for(int x=0;x<files.length;x++) {
					File file = files[x];
					// A file that fails to deserialize gives null (the error is logged) and is
					// skipped; the other files are still listed.
					PacienteBinModel pacienteBin = ProgramacaoExameUtil.deserializaObjeto(file);
					if(pacienteBin == null) {
						continue;
					}
					// The label joins name and surname with one space, for example "Ana Souza". A
					// null part is printed by String.format as the text "null".
					pacientes[n] = String.format("%s %s", pacienteBin.getNomePaciente(), pacienteBin.getSobrenomePaciente()); //$NON-NLS-1$
					// Two files with the same name and surname give the same label. The later put
					// replaces the earlier one in both maps, so both combo entries resolve to the
					// later file.
					this.arquivosBkp.put(pacientes[n], file);
					this.arquivosData.put(pacientes[n], pacienteBin);
					n++;
				}
				// Cuts off the unused slots left by skipped files. For example, three files with
				// one failure give n = 3: the placeholder and two names. If every file fails, only
				// the placeholder remains.
				jComboBoxPaciente.setModel(new DefaultComboBoxModel<String>(Arrays.copyOf(pacientes, n)));
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Toggles only the hysteresis combo and its percentage spinner. The marcapasso listener uses
	 * it to narrow what ativaCampoMarcapasso enabled.
	 */
	private void ativaCampoHisterese(boolean status) {
		jComboBoxHisterese.setEnabled(status);
		jSpinnerPorcentagemFC.setEnabled(status);
	}
	
	/**
	 * Toggles all four pacemaker controls, including the two hysteresis ones, so callers enabling
	 * it must decide hysteresis afterwards.
	 */
	private void ativaCampoMarcapasso(boolean status) {
		jSpinnerFCMinima.setEnabled(status);
		jSpinnerFCMaxima.setEnabled(status);
		jComboBoxHisterese.setEnabled(status);
		jSpinnerPorcentagemFC.setEnabled(status);
	}
	
	/**
	 * Truncation happens on key release, after the character is already in the field. An empty
	 * field is left alone, and longer text is cut to its first max characters whatever those
	 * characters are.
	 */
	private void setMaxDigits(final JFormattedTextField field, final int max) {
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if(!StringUtils.isEmpty(field.getText())) {
					if(field.getText().length() > max) {
						field.setText(field.getText().substring(0,max));
					}
				}
			}
		});
	}
	
	private void resetaValores() {
		// The fresh bean is installed before the controls are set, so their listeners write the
		// default values into it and not into the patient just saved.
		this.beanAdapter.setBean(carregaPacienteBin());
		// The combo may be empty when no files were found. Index 0 is the placeholder, which the
		// combo listener ignores.
		if(this.jComboBoxPaciente.getItemCount() > 0) {
			this.jComboBoxPaciente.setSelectedIndex(0);
		}
		this.jDateChooserDataRealizacao.setDate(new Date());
		// The hour defaults to the current time in HH:mm, for example 14:05, and the exam date
		// defaults to today.
		this.jFormattedTextFieldHoraInicio.setText(DateFormatUtils.format(new Date(), "HH:mm")); //$NON-NLS-1$
		// A null birth date clears the chooser. Its listener copies that null into the new bean.
		this.jDateChooserDataNascimento.setDate(null);
		this.jComboBoxSexo.setSelectedIndex(0);
		this.jComboBoxMarcapasso.setSelectedIndex(0);
		this.jSpinnerFCMinima.setValue(20);
		this.jSpinnerFCMaxima.setValue(20);
		this.jComboBoxHisterese.setSelectedIndex(0);
		this.jSpinnerPorcentagemFC.setValue(0);
	}
}
