/*
 * Collects patient, exam, pacemaker and referring-physician data for a Holter recording in a modal
 * Swing dialog, then writes it either to a Nomad SD card or to a connected Bittium Faros 360,
 * records an Exame row and closes. Text fields, text areas and the recorder radio buttons are
 * bound to a PacienteBinModel through a JGoodies BeanAdapter. Date choosers, combo boxes and the
 * switch copy their values into the same bean through listeners, and the spinners are read only
 * when the program button is pressed. The constructor builds the panels and then calls events(),
 * which wires the window-open handling, the focus moves and the programming flow. pacienteWorklist
 * must be called before start(), because start() blocks on this application-modal dialog and
 * pacienteWorklist both prefills the bean and stores the worklist entry that criaExameDB persists
 * and links.
 */
package br.ind.micromed.nomadx.exame;

import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.Medico;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.PacienteBinModel;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.MedicoRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.swing.EventSwitchSelected;
import br.ind.micromed.nomadx.swing.SwitchButton;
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
import com.jgoodies.common.base.Strings;
import com.toedter.calendar.JDateChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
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
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Tela para Programar um novo Exame.
 */
public class ProgramarExameGUI extends JDialog implements OperacaoGUI {

    private static final long serialVersionUID = -5132049048126009593L;
    //PACIENTE
    private JDateChooser jDateChooserDataRealizacao;
    /**
     * Uses the "##:##" mask, so an untouched field reads as two spaces, a colon and two spaces.
     * That exact text is what windowOpened tests before filling in the current time, and the field
     * text is copied into the bean again when the program button is pressed.
     */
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
    /**
     * The selected item text itself ("Feminino", "Masculino" or the "-- selecione --" placeholder
     * at index 0) is what the listener stores as the bean's sexo, and pacienteWorklist selects it
     * by that same text.
     */
    private JComboBox<String> jComboBoxSexo;
    //MARCAPASSO
    private JComboBox<String> jComboBoxMarcapasso;
    /**
     * Not bound to the bean. The two rate spinners and the percentage spinner reach the bean only
     * through the copies made at the start of the program button handler.
     */
    private JSpinner jSpinnerFCMinima;
    private JSpinner jSpinnerFCMaxima;
    private JComboBox<String> jComboBoxHisterese;
    /**
     * Percentage of the minimum rate, 0 to 100. The marcapasso listener in events() enables it
     * only for the modes listed there.
     */
    private JSpinner jSpinnerPorcentagemFC;
    //MEDICO
    private JTextField jTextFieldNomeSolicitante;
    private JTextField jTextFieldSobrenomeSolicitante;
    private JTextField jTextFieldClinica;
    private JTextField jTextFieldConvenio;
    private JTextField jTextFieldRegistroClinico;
    //BOTAO
    private JButton jButtonProgramar;
    //TIPO GRAVADOR
    private JRadioButton jRadioButton1;
    /**
     * Bittium choice. Its action listener shows the automatic-start switch, the duration combo and
     * the battery label, which the Nomad choice hides again.
     */
    private JRadioButton jRadioButton2;
    private JButton jButtonSair;

    /**
     * Built in the field initializer, so carregaPacienteBin runs (and queries the physician
     * repository) before the constructor body binds any widget to the adapter. The second argument
     * makes the adapter observe the bean, so bound widgets follow values set directly on the bean,
     * for example by pacienteWorklist.
     */
    private BeanAdapter<PacienteBinModel> beanAdapter = new BeanAdapter<PacienteBinModel>(carregaPacienteBin(), true);
    /**
     * Set only by pacienteWorklist. criaExameDB replaces it with the instance read back from the
     * worklist repository, and a null value means the exam is not linked to any worklist entry.
     */
    private WorklistDicom worklistDicom;
    /**
     * Its labels map to bean durations 1, 2 and 3 (24, 48 and 72 hours). checkBattery and
     * batteryMessage rely on those same three values.
     */
    private JComboBox<String> jComboBoxDuracaoExame;
    private JComboBox<String> jComboBoxDiscoBittium;
    /**
     * A field rather than a local because the program button handler rewrites its text with a
     * fresh battery reading just before the battery check.
     */
    private JLabel jLabelBatteryLevel;

    /**
     * Builds five titled panels (recorder type, patient, physician, exam, pacemaker) plus the two
     * buttons inside a white root panel. It finishes by calling events(), which has to come last
     * because its listeners refer to widget fields created here.
     */
    public ProgramarExameGUI() {
        setTitle("Exame - Programar Exame");
        // The fixed size is also set as the minimum size, and resizing is turned off, so the
        // hard-coded widths in the layouts below always fit.
        setSize(new Dimension(1015, 758));
        setMinimumSize(getSize());
        setResizable(false);
        // Application-modal: start() calls setVisible(true), which blocks the caller until stop()
        // or the close button disposes the dialog.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JPanel rootContainer = new JPanel();
        rootContainer.setBackground(Color.WHITE);
        getContentPane().add(rootContainer);

        JPanel panelRoot = new JPanel();
        GroupLayout groupLayout = new GroupLayout(rootContainer);
        // The root panel stretches from a preferred width of 988 and height of 707 with container
        // gaps on every side.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(panelRoot, GroupLayout.PREFERRED_SIZE, 988, Short.MAX_VALUE)
                        .addContainerGap())
        );
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(panelRoot, GroupLayout.DEFAULT_SIZE, 707, Short.MAX_VALUE)
                        .addContainerGap())
        );
        rootContainer.setLayout(groupLayout);

        JPanel panelTipoGravador = new JPanel();
        panelTipoGravador.setBorder(new TitledBorder(null, "Tipo de Gravador", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        JLabel jLabelGravador = new JLabel("Escolha qual gravador irá utilizar (obrigatório) *");
        JLabel jComecarAutomaticamente = new JLabel("Começar automaticamente");
        SwitchButton jComecarAutomaticamenteButton = new SwitchButton();
        // Runs the external battery tool once while the dialog is being built, so construction
        // waits for that process to exit before the label text is known.
        jLabelBatteryLevel = new JLabel(informBatteryLevel());

        JLabel jLabelDuracaoExame = new JLabel("Escolha a duração do exame (obrigatório)");
        jComboBoxDuracaoExame = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("24 Horas (Padrão)", "48 Horas", "72 Horas")));
        jComboBoxDuracaoExame.setSelectedIndex(0);
        // Translates the visible label into the bean's numeric duration each time the selection
        // changes. Until the first change, the bean keeps whatever duration PacienteBinModel
        // starts with.
        jComboBoxDuracaoExame.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Matches items by label text rather than index: selecting "48 Horas" stores 2.
                // Renaming a label in the list above without changing it here leaves the bean's
                // duration unchanged.
                if ("24 Horas (Padrão)".equals(jComboBoxDuracaoExame.getSelectedItem().toString())) {
                    beanAdapter.getBean().setDuracaoExame(1);
                } else if ("48 Horas".equals(jComboBoxDuracaoExame.getSelectedItem().toString())) {
                    beanAdapter.getBean().setDuracaoExame(2);
                } else if ("72 Horas".equals(jComboBoxDuracaoExame.getSelectedItem().toString())) {
                    beanAdapter.getBean().setDuracaoExame(3);
                }
            }
        });

        // The radio button writes "Nomad" into the bean's tipoGravador through the adapter's value
        // model when selected. The action listener below also sets it directly and hides the
        // Bittium-only widgets.
        jRadioButton1 = BasicComponentFactory.createRadioButton(beanAdapter.getValueModel("tipoGravador"), "Nomad", "Nomad");
        jRadioButton1.setBounds(120, 30, 120, 50);
        jRadioButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides every widget that only applies to the Bittium recorder: the
                // automatic-start switch and its label, the duration label and combo, and the
                // battery label.
                jComecarAutomaticamente.setVisible(false);
                jComecarAutomaticamenteButton.setVisible(false);
                jLabelDuracaoExame.setVisible(false);
                jLabelBatteryLevel.setVisible(false);
                jComboBoxDuracaoExame.setVisible(false);
                beanAdapter.getBean().setTipoGravador("Nomad");
            }
        });

        // Bound to the same tipoGravador value model as the Nomad button, with "Bittium" as its
        // choice value, so selecting one deselects the other through the shared model.
        jRadioButton2 = BasicComponentFactory.createRadioButton(beanAdapter.getValueModel("tipoGravador"), "Bittium", "Bittium Faros 360 (Micro Holter)");
        jRadioButton2.setBounds(250, 30, 80, 50);
        jRadioButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jComecarAutomaticamente.setVisible(true);
                jComecarAutomaticamenteButton.setVisible(true);
                jLabelDuracaoExame.setVisible(true);
                jLabelBatteryLevel.setVisible(true);
                jComboBoxDuracaoExame.setVisible(true);
                beanAdapter.getBean().setTipoGravador("Bittium");
            }
        });

        // Sets the initial visibility from the bean's current recorder type. Any value other than
        // exactly "Bittium", including null, starts with the Bittium-only widgets hidden.
        if (!"Bittium".equals(beanAdapter.getBean().getTipoGravador())) {
            jComecarAutomaticamente.setVisible(false);
            jComecarAutomaticamenteButton.setVisible(false);
            jLabelDuracaoExame.setVisible(false);
            jLabelBatteryLevel.setVisible(false);
            jComboBoxDuracaoExame.setVisible(false);
        }

        // Copies the switch state into the bean's comecarAutomaticamente flag on every toggle. The
        // flag is not read in this dialog and reaches the device only through what
        // BittiumService.gerarJson builds from the bean.
        jComecarAutomaticamenteButton.addEventSelected(new EventSwitchSelected() {
            @Override
            public void onSelected(boolean selected) {
                if (selected) {
                    beanAdapter.getBean().setComecarAutomaticamente(true);
                } else {
                    beanAdapter.getBean().setComecarAutomaticamente(false);
                }
            }
        });

        // The disk label and disk combo are created hidden, and no code in this dialog makes them
        // visible again.
        JLabel jLabelUnidadeDisco = new JLabel("Escolha a unidade de disco do Bittium Faros 360(obrigatório)");
        jLabelUnidadeDisco.setVisible(false);
        // Builds and wires a sex combo here; the field is assigned again in the patient panel
        // below, and only that second combo is placed in a layout.
        jComboBoxSexo = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("-- selecione --", "Feminino", "Masculino")));
        jComboBoxSexo.setSelectedIndex(0);
        jComboBoxSexo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                beanAdapter.getBean().setSexo(jComboBoxSexo.getSelectedItem().toString());
            }
        });
        // A one-item list whose listener sends the item text to the bean's diskDrive. Because the
        // item is preselected before the listener is added, the listener only runs if the
        // selection event fires again later.
        jComboBoxDiscoBittium = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("FAROS_DATA")));
        jComboBoxDiscoBittium.setSelectedIndex(0);
        jComboBoxDiscoBittium.setVisible(false);
        jComboBoxDiscoBittium.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                beanAdapter.getBean().setDiskDrive(jComboBoxDiscoBittium.getSelectedItem().toString());
            }
        });

        GroupLayout groupLayoutTipoGravador = new GroupLayout(panelTipoGravador);
        // Lays the recorder controls out in one row: the radio buttons under their label, then the
        // duration combo, the battery label and the hidden disk combo, with the automatic-start
        // switch on a row of its own beneath.
        groupLayoutTipoGravador.setHorizontalGroup(
                groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutTipoGravador.createSequentialGroup()
                        .addGap(22)
                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutTipoGravador.createSequentialGroup()
                                        .addComponent(jComecarAutomaticamente)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(jComecarAutomaticamenteButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap(500, Short.MAX_VALUE))
                                .addGroup(groupLayoutTipoGravador.createSequentialGroup()
                                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING, false)
                                                .addGroup(groupLayoutTipoGravador.createSequentialGroup()
                                                        .addComponent(jRadioButton1)
                                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                                        .addComponent(jRadioButton2))
                                                .addComponent(jLabelGravador, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGap(32)
                                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING)
                                                .addGroup(groupLayoutTipoGravador.createSequentialGroup()
                                                        .addComponent(jComboBoxDuracaoExame, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(0, 0, Short.MAX_VALUE))
                                                .addComponent(jLabelDuracaoExame, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE))
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jLabelBatteryLevel, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE))
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jComboBoxDiscoBittium, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelUnidadeDisco))
                                        .addGap(130))
                        ))
        );
        // Vertically, the labels share one baseline row and the radio buttons and combos share the
        // next, followed by the switch row.
        groupLayoutTipoGravador.setVerticalGroup(
                groupLayoutTipoGravador.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutTipoGravador.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabelGravador)
                                .addComponent(jLabelDuracaoExame)
                                .addComponent(jLabelBatteryLevel)
                                .addComponent(jLabelUnidadeDisco))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jRadioButton1)
                                .addComponent(jRadioButton2)
                                .addComponent(jComboBoxDuracaoExame, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBoxDiscoBittium, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                        .addGap(17)
                        .addGroup(groupLayoutTipoGravador.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jComecarAutomaticamente)
                                .addComponent(jComecarAutomaticamenteButton))
                        .addContainerGap(89, Short.MAX_VALUE))
        );
        panelTipoGravador.setLayout(groupLayoutTipoGravador);

        JPanel panelExame = new JPanel();
        panelExame.setBorder(new TitledBorder(null, "Exame", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        JLabel jlLabelDataRealizacao = new JLabel("Data de Realização: *");
        // Arguments are the display pattern, the input mask and the mask placeholder. The chooser
        // starts at today, and the bean only receives it when the property listener below fires or
        // pacienteWorklist sets it.
        jDateChooserDataRealizacao = new JDateChooser("dd/MM/yyyy", "##/##/####", '_');
        jDateChooserDataRealizacao.setDate(new Date());
        // Disables the typed editor, so the exam date can only be changed through the calendar
        // popup.
        jDateChooserDataRealizacao.getDateEditor().setEnabled(false);
        // Fires for any property change on the chooser, not just the date, and each time recopies
        // getDate() into the bean's dataRealizacao.
        jDateChooserDataRealizacao.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                beanAdapter.getBean().setDataRealizacao(jDateChooserDataRealizacao.getDate());
            }
        });
        JLabel jLabelHoraInicio = new JLabel("Hora de Início: *");
        // Bound to horaInicio with the "##:##" mask. The program button handler reads the text
        // again, so the bean always receives what the field shows at that moment.
        jFormattedTextFieldHoraInicio = BasicComponentFactory.createFormattedTextField(beanAdapter.getValueModel("horaInicio"), "##:##");
        JLabel jLabelIndicacaoClinica = new JLabel("Indicação Clínica(máximo 200 caracteres)");
        JScrollPane jScrollPaneIndicacaoClinica = new JScrollPane();
        jScrollPaneIndicacaoClinica.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Passing false means the value model is updated on every edit instead of on focus loss.
        // The Tab handler in events() additionally stores a trimmed copy.
        jTextAreaIndicacaoClinica = BasicComponentFactory.createTextArea(beanAdapter.getValueModel("indicacaoClinica"), false);
        jTextAreaIndicacaoClinica.setLineWrap(true);
        jTextAreaIndicacaoClinica.setWrapStyleWord(true);
        jScrollPaneIndicacaoClinica.setViewportView(jTextAreaIndicacaoClinica);
        JLabel jLabelMedicamentos = new JLabel("Medicamentos(máximo 200 caracteres)");
        JScrollPane jScrollPaneMedicamentos = new JScrollPane();
        jScrollPaneMedicamentos.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jTextAreaMedicamentos = BasicComponentFactory.createTextArea(beanAdapter.getValueModel("medicamentos"), false);
        jTextAreaMedicamentos.setLineWrap(true);
        jTextAreaMedicamentos.setWrapStyleWord(true);
        jScrollPaneMedicamentos.setViewportView(jTextAreaMedicamentos);
        GroupLayout groupLayoutPanelExame = new GroupLayout(panelExame);
        // Places the date and start time in a left column and the two 300-pixel-wide text areas
        // side by side on the right.
        groupLayoutPanelExame.setHorizontalGroup(
                groupLayoutPanelExame.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelExame.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayoutPanelExame.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutPanelExame.createParallelGroup(Alignment.TRAILING, false)
                                        .addComponent(jFormattedTextFieldHoraInicio, Alignment.LEADING)
                                        .addComponent(jDateChooserDataRealizacao, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addComponent(jLabelHoraInicio)
                                .addComponent(jlLabelDataRealizacao))
                        .addPreferredGap(ComponentPlacement.RELATED, 260, Short.MAX_VALUE)
                        .addGroup(groupLayoutPanelExame.createParallelGroup(Alignment.LEADING, false)
                                .addGroup(groupLayoutPanelExame.createSequentialGroup()
                                        .addComponent(jLabelIndicacaoClinica)
                                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jLabelMedicamentos)
                                        .addGap(123))
                                .addGroup(groupLayoutPanelExame.createSequentialGroup()
                                        .addComponent(jScrollPaneIndicacaoClinica, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(jScrollPaneMedicamentos, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap()))
        ));
        // Aligns the date label with the two text-area labels; the date and time widgets stack
        // under it while both scroll panes sit at a fixed height of 66.
        groupLayoutPanelExame.setVerticalGroup(
                groupLayoutPanelExame.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelExame.createSequentialGroup()
                        .addGroup(groupLayoutPanelExame.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jlLabelDataRealizacao)
                                .addComponent(jLabelMedicamentos)
                                .addComponent(jLabelIndicacaoClinica))
                        .addGroup(groupLayoutPanelExame.createParallelGroup(Alignment.TRAILING)
                                .addGroup(groupLayoutPanelExame.createSequentialGroup()
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jDateChooserDataRealizacao, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jLabelHoraInicio)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jFormattedTextFieldHoraInicio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGroup(groupLayoutPanelExame.createSequentialGroup()
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(groupLayoutPanelExame.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jScrollPaneIndicacaoClinica, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jScrollPaneMedicamentos, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE))
                                        .addContainerGap()))
        ));
        panelExame.setLayout(groupLayoutPanelExame);
        JPanel panelPaciente = new JPanel();
        panelPaciente.setBorder(new TitledBorder(null, "Paciente", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        JLabel jLabelNome = new JLabel("Nome: *");
        // Bound with per-edit commits. On focus loss the field is written back through the adapter
        // as TrataStrings.limpaString applied to the typed text, so the bean holds the cleaned
        // form.
        jTextFieldNome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("nomePaciente"), false);
        jTextFieldNome.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                beanAdapter.setValue("nomePaciente", TrataStrings.limpaString(jTextFieldNome.getText()));
            }
        });

        JLabel jLabelSobrenome = new JLabel("Sobrenome:");
        jTextFieldSobrenome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("sobrenomePaciente"), false);
        jTextFieldSobrenome.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                beanAdapter.setValue("sobrenomePaciente", TrataStrings.limpaString(jTextFieldSobrenome.getText()));
            }
        });

        JLabel jLabelDataNascimento = new JLabel("Data de Nascimento: *");
        // Same pattern and mask as the exam date. Its editor stays enabled, so the birth date can
        // be typed as well as picked.
        jDateChooserDataNascimento = new JDateChooser("dd/MM/yyyy", "##/##/####", '_');
        try {
            // Stops the calendar from selecting anything earlier than the last day of 1899. The
            // listener that copies the chosen date into the bean is registered inside the same try
            // block as this parse.
            jDateChooserDataNascimento.setMinSelectableDate(DateUtils.parseDate("31/12/1899", new String[]{"dd/MM/yyyy"}));
            jDateChooserDataNascimento.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    beanAdapter.getBean().setDataNascimento(jDateChooserDataNascimento.getDate());
                }
            });
        } catch (Exception e) {
        }

        JLabel jLabelTipoDocumento = new JLabel("Tipo de Documento:");
        jTextFieldTipoDocumento = BasicComponentFactory.createTextField(beanAdapter.getValueModel("tipoDocumento"), false);

        JLabel jLabelNumeroDocumento = new JLabel("Número do Documento:");
        jTextFieldNumeroDocumento = BasicComponentFactory.createTextField(beanAdapter.getValueModel("numeroDocumento"), false);

        JLabel jLabelPeso = new JLabel("Peso(kg):");
        // Integer field formatted with "###" and limited by setMaxDigits to three characters, so
        // the largest weight that can be typed is 999.
        jFormattedTextFieldPeso = BasicComponentFactory.createIntegerField(beanAdapter.getValueModel("peso"), new DecimalFormat("###"));
        setMaxDigits(jFormattedTextFieldPeso, 3);

        JLabel jLabelAltura = new JLabel("Altura(cm):");
        jFormattedTextFieldAltura = BasicComponentFactory.createIntegerField(beanAdapter.getValueModel("altura"), new DecimalFormat("###"));
        setMaxDigits(jFormattedTextFieldAltura, 3);

        JLabel jLabelSexo = new JLabel("Sexo: *");
        // The sex combo that is actually laid out in the patient panel; this assignment replaces
        // the one made earlier and is the instance pacienteWorklist and resetaValores drive.
        jComboBoxSexo = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("-- selecione --", "Feminino", "Masculino")));
        jComboBoxSexo.setSelectedIndex(0);
        jComboBoxSexo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                beanAdapter.getBean().setSexo(jComboBoxSexo.getSelectedItem().toString());
            }
        });

        GroupLayout groupLayoutPanelPaciente = new GroupLayout(panelPaciente);
        // Arranges name and surname on the first row, document type, document number, weight and
        // height on the second, and a right-hand column with the birth date above the sex combo.
        groupLayoutPanelPaciente.setHorizontalGroup(
                groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelPaciente.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutPanelPaciente.createSequentialGroup()
                                        .addComponent(jLabelNome)
                                        .addGap(313)
                                        .addComponent(jLabelSobrenome))
                                .addGroup(groupLayoutPanelPaciente.createSequentialGroup()
                                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                                .addGroup(groupLayoutPanelPaciente.createSequentialGroup()
                                                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                                                .addComponent(jLabelTipoDocumento)
                                                                .addComponent(jTextFieldTipoDocumento, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE))
                                                        .addGap(18)
                                                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                                                .addComponent(jTextFieldNumeroDocumento, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                                                                .addComponent(jLabelNumeroDocumento)))
                                                .addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE))
                                        .addGap(18)
                                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jTextFieldSobrenome, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(groupLayoutPanelPaciente.createSequentialGroup()
                                                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                                                .addComponent(jFormattedTextFieldPeso, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabelPeso))
                                                        .addGap(18)
                                                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                                                .addComponent(jLabelAltura)
                                                                .addComponent(jFormattedTextFieldAltura, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))))))
                        .addGap(18)
                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabelDataNascimento)
                                .addComponent(jLabelSexo)
                                .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.TRAILING, false)
                                        .addComponent(jComboBoxSexo, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jDateChooserDataNascimento, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addGap(161))
        );
        groupLayoutPanelPaciente.setVerticalGroup(
                groupLayoutPanelPaciente.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelPaciente.createSequentialGroup()
                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabelNome)
                                .addComponent(jLabelSobrenome)
                                .addComponent(jLabelDataNascimento))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextFieldSobrenome, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jDateChooserDataNascimento, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabelTipoDocumento)
                                .addComponent(jLabelNumeroDocumento)
                                .addComponent(jLabelPeso)
                                .addComponent(jLabelAltura)
                                .addComponent(jLabelSexo))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelPaciente.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jTextFieldTipoDocumento, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextFieldNumeroDocumento, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jFormattedTextFieldPeso, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jFormattedTextFieldAltura, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBoxSexo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelPaciente.setLayout(groupLayoutPanelPaciente);

        JPanel panelMarcapasso = new JPanel();
        panelMarcapasso.setBorder(new TitledBorder(null, "Marcapasso", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        // The list is the "Não" option, an unknown-type "Sim" option and thirteen pacing mode
        // codes. events() decides which rate fields are enabled from the selected text.
        jComboBoxMarcapasso = BasicComponentFactory.createComboBox(
                new SelectionInList<String>(
                        Arrays.asList("Não", "Sim (tipo desconhecido)", "AOO", "AAI", "AAT", "AAIR", "VOO", "VVI",
                                "VVT", "VVIR", "VDD", "VDDR", "DDI", "DDD", "DDDR")
                )
        );
        jComboBoxMarcapasso.setSelectedIndex(0);
        // Stores both the text and the index of the selection. A second listener on this combo,
        // added in events(), enables or disables the rate fields.
        jComboBoxMarcapasso.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                beanAdapter.getBean().setMarcapasso(jComboBoxMarcapasso.getSelectedItem().toString());
                beanAdapter.getBean().setIdMarcapasso(jComboBoxMarcapasso.getSelectedIndex());
            }
        });
        JLabel jLabelFCMinima = new JLabel("FC mínima:");
        jSpinnerFCMinima = new JSpinner();
        // Minimum rate spinner: starts at 20, ranges 20 to 250 bpm in steps of 1. The maximum rate
        // spinner uses the same model and resetaValores sets both back to 20.
        jSpinnerFCMinima.setModel(new SpinnerNumberModel(20, 20, 250, 1));
        JLabel jLabelFCMinimaBpm = new JLabel("[bpm]");
        JLabel jLabelFCMaxima = new JLabel("FC máxima:");
        jSpinnerFCMaxima = new JSpinner();
        jSpinnerFCMaxima.setModel(new SpinnerNumberModel(20, 20, 250, 1));
        JLabel lblbpm = new JLabel("[bpm]");
        JLabel jLabelHisterese = new JLabel("Histerese:");
        // Stores "Não" or "Sim" in the bean on change. resetaValores returns it to index 0.
        jComboBoxHisterese = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("Não", "Sim")));
        jComboBoxHisterese.setSelectedIndex(0);
        jComboBoxHisterese.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                beanAdapter.getBean().setHisterese(jComboBoxHisterese.getSelectedItem().toString());
            }
        });
        jSpinnerPorcentagemFC = new JSpinner();
        jSpinnerPorcentagemFC.setModel(new SpinnerNumberModel(0, 0, 100, 1));
        JLabel jLabelPorcentagemFC = new JLabel("% da FC mínima");
        GroupLayout groupLayoutPanelMarcapasso = new GroupLayout(panelMarcapasso);
        // Puts the pacemaker combo, both rate spinners with their unit labels, and the hysteresis
        // combo with its percentage spinner in one row.
        groupLayoutPanelMarcapasso.setHorizontalGroup(
                groupLayoutPanelMarcapasso.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelMarcapasso.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jComboBoxMarcapasso, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addGap(18)
                        .addGroup(groupLayoutPanelMarcapasso.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutPanelMarcapasso.createSequentialGroup()
                                        .addComponent(jSpinnerFCMinima, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jLabelFCMinimaBpm))
                                .addComponent(jLabelFCMinima))
                        .addGap(18)
                        .addGroup(groupLayoutPanelMarcapasso.createParallelGroup(Alignment.LEADING)
                                .addComponent(jSpinnerFCMaxima, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelFCMaxima))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(lblbpm)
                        .addGap(18)
                        .addGroup(groupLayoutPanelMarcapasso.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutPanelMarcapasso.createSequentialGroup()
                                        .addComponent(jComboBoxHisterese, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18)
                                        .addComponent(jSpinnerPorcentagemFC, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jLabelPorcentagemFC))
                                .addComponent(jLabelHisterese))
                        .addContainerGap(392, Short.MAX_VALUE))
        );
        groupLayoutPanelMarcapasso.setVerticalGroup(
                groupLayoutPanelMarcapasso.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelMarcapasso.createSequentialGroup()
                        .addGroup(groupLayoutPanelMarcapasso.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jComboBoxMarcapasso, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelFCMinima)
                                .addComponent(jLabelFCMaxima)
                                .addComponent(jLabelHisterese))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelMarcapasso.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jSpinnerFCMinima, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelFCMinimaBpm)
                                .addComponent(jSpinnerFCMaxima, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblbpm)
                                .addComponent(jComboBoxHisterese, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerPorcentagemFC, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelPorcentagemFC))
                        .addContainerGap(55, Short.MAX_VALUE))
        );
        panelMarcapasso.setLayout(groupLayoutPanelMarcapasso);

        JPanel panelMedico = new JPanel();
        panelMedico.setBorder(new TitledBorder(null, "Médico", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        JLabel jLabelNomeSolicitante = new JLabel("Nome Médico Solicitante:");
        // Requesting physician name field, bound per edit and rewritten on focus loss with the
        // TrataStrings.limpaString result, the same as the patient name fields.
        jTextFieldNomeSolicitante = BasicComponentFactory.createTextField(beanAdapter.getValueModel("nomeSolicitante"), false);
        jTextFieldNomeSolicitante.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                beanAdapter.setValue("nomeSolicitante", TrataStrings.limpaString(jTextFieldNomeSolicitante.getText()));
            }
        });

        JLabel jLabelSobrenomeSolicitante = new JLabel("Sobrenome Médico Solicitante:");
        jTextFieldSobrenomeSolicitante = BasicComponentFactory.createTextField(beanAdapter.getValueModel("sobrenomeSolicitante"), false);
        jTextFieldSobrenomeSolicitante.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                beanAdapter.setValue("sobrenomeSolicitante", TrataStrings.limpaString(jTextFieldSobrenomeSolicitante.getText()));
            }
        });

        JLabel jLabelClinica = new JLabel("Clínica:");
        // Clinic, health plan and clinical record fields are bound directly with no extra
        // cleaning; criaExameDB copies only the health plan into the exam record.
        jTextFieldClinica = BasicComponentFactory.createTextField(beanAdapter.getValueModel("clinica"), false);

        JLabel jLabelConvenio = new JLabel("Convênio:");
        jTextFieldConvenio = BasicComponentFactory.createTextField(beanAdapter.getValueModel("convenio"), false);

        JLabel jLabelRegistroClinico = new JLabel("Registro Clínico:");
        jTextFieldRegistroClinico = BasicComponentFactory.createTextField(beanAdapter.getValueModel("registroClinico"), false);

        GroupLayout groupLayoutPanelMedico = new GroupLayout(panelMedico);
        // Physician names occupy the first row at 335 pixels each; clinic, health plan and
        // clinical record share the second row.
        groupLayoutPanelMedico.setHorizontalGroup(
                groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelMedico.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutPanelMedico.createSequentialGroup()
                                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jTextFieldNomeSolicitante, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelNomeSolicitante))
                                        .addGap(18)
                                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jLabelSobrenomeSolicitante)
                                                .addComponent(jTextFieldSobrenomeSolicitante, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE)))
                                .addGroup(groupLayoutPanelMedico.createSequentialGroup()
                                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jTextFieldClinica, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelClinica))
                                        .addGap(18)
                                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jTextFieldConvenio, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelConvenio))
                                        .addGap(18)
                                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jLabelRegistroClinico)
                                                .addComponent(jTextFieldRegistroClinico, GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE))))
                        .addGap(268))
        );
        groupLayoutPanelMedico.setVerticalGroup(
                groupLayoutPanelMedico.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelMedico.createSequentialGroup()
                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabelNomeSolicitante)
                                .addComponent(jLabelSobrenomeSolicitante))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jTextFieldNomeSolicitante, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextFieldSobrenomeSolicitante, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabelClinica)
                                .addComponent(jLabelConvenio)
                                .addComponent(jLabelRegistroClinico))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayoutPanelMedico.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jTextFieldClinica, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextFieldConvenio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextFieldRegistroClinico, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(178, Short.MAX_VALUE))
        );
        panelMedico.setLayout(groupLayoutPanelMedico);

        // botões
        jButtonProgramar = new JButton("Programar Exame");
        // Both button icons are loaded from the classpath root folder /icon; getResource returns
        // null if the file is absent, which the ImageIcon constructor would not accept.
        jButtonProgramar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));

        jButtonSair = new JButton("Sair");
        jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

        GroupLayout groupLayoutPanelRoot = new GroupLayout(panelRoot);
        // Every panel is given the same preferred width of 968, with the two buttons pushed left
        // by the trailing 798-pixel gap.
        groupLayoutPanelRoot.setHorizontalGroup(
                groupLayoutPanelRoot.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayoutPanelRoot.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(groupLayoutPanelRoot.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayoutPanelRoot.createSequentialGroup()
                                        .addComponent(panelTipoGravador, GroupLayout.PREFERRED_SIZE, 968, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap())
                                .addGroup(groupLayoutPanelRoot.createSequentialGroup()
                                        .addComponent(panelExame, GroupLayout.PREFERRED_SIZE, 968, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap())
                                .addGroup(Alignment.TRAILING, groupLayoutPanelRoot.createParallelGroup(Alignment.LEADING)
                                        .addGroup(groupLayoutPanelRoot.createSequentialGroup()
                                                .addComponent(panelPaciente, GroupLayout.PREFERRED_SIZE, 968, GroupLayout.PREFERRED_SIZE)
                                                .addContainerGap())
                                        .addGroup(Alignment.TRAILING, groupLayoutPanelRoot.createParallelGroup(Alignment.LEADING)
                                                .addGroup(groupLayoutPanelRoot.createSequentialGroup()
                                                        .addComponent(panelMarcapasso, GroupLayout.PREFERRED_SIZE, 968, GroupLayout.PREFERRED_SIZE)
                                                        .addContainerGap())
                                                .addGroup(Alignment.TRAILING, groupLayoutPanelRoot.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(groupLayoutPanelRoot.createSequentialGroup()
                                                                .addComponent(panelMedico, GroupLayout.PREFERRED_SIZE, 968, GroupLayout.PREFERRED_SIZE)
                                                                .addContainerGap())
                                                        .addGroup(Alignment.TRAILING, groupLayoutPanelRoot.createSequentialGroup()
                                                                .addComponent(jButtonProgramar)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(jButtonSair)
                                                                .addGap(798)))))))
        );
        // The vertical sequence fixes the on-screen order: recorder type, patient, physician,
        // exam, pacemaker, then the buttons at the bottom. No gap is placed between the recorder
        // and patient panels.
        groupLayoutPanelRoot.setVerticalGroup(
                groupLayoutPanelRoot.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelRoot.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(panelTipoGravador, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
                        .addComponent(panelPaciente, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(panelMedico, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(panelExame, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(panelMarcapasso, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED, 223, Short.MAX_VALUE)
                        .addGroup(groupLayoutPanelRoot.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jButtonProgramar)
                                .addComponent(jButtonSair))
                        .addContainerGap())
        );
        panelRoot.setLayout(groupLayoutPanelRoot);

        WindowUtil windowUtil = new WindowUtil();
        // centralize returns the WindowUtil, so the icon is set on the same call chain after the
        // dialog has been centred.
        windowUtil.centralize(this).setIconImage(this, "micromed.png");
        // Registers all behaviour after the widgets exist, since every listener in events()
        // dereferences the widget fields.
        events();
    }

    @Override
    public void start() {
        // Because the dialog is application-modal, this call does not return until the dialog is
        // disposed.
        setVisible(true);
    }

    @Override
    public void stop() {
        // Disposes first and then hides. Either the Sair button, a successful programming run or a
        // cancelled association reaches this.
        dispose();
        setVisible(false);
    }

    @Override
    public void events() {
        // Window open is where the dialog decides between programming a new exam and associating a
        // patient with an exam already recorded, since by then pacienteWorklist has had a chance
        // to fill the bean.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Fills the start time only when the masked field is still blank, so a time set by
                // pacienteWorklist before opening is kept.
                if (jFormattedTextFieldHoraInicio.getText().equals("  :  ")) {
                    beanAdapter.getBean().setHoraInicio(DateFormatUtils.format(new Date(), "HH:mm"));
                }

                // Loads the stored configuration and calls apply() on it before the working mode
                // is read from its type.
                NomadX nomadX = SpringIoC.inject(NomadXRepositorio.class).buscaNomadX();
                nomadX.apply();

                ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
                // Association mode needs a DICOM working mode plus either an existing DATA.BIN on
                // the configured USB drive or the Bittium no-patient flag. Without both, the
                // dialog opens for ordinary programming.
                if (modoTrabalho.isDicom() && (dataBinExiste() || BittiumService.getNoPatient())) {
                    // The confirmation names the patient currently held in the bean, so the name
                    // shown is whatever pacienteWorklist (or the initial bean) provided.
                    int resposta = JOptionPane.showConfirmDialog(null, "Você está associando o último exame feito ao paciente\n"
                            + beanAdapter.getBean().getNomePaciente() + " " + beanAdapter.getBean().getSobrenomePaciente() + ".",
                            "NomadNet", JOptionPane.OK_CANCEL_OPTION);
                    // Anything other than OK, including closing the confirmation, disposes this
                    // dialog and skips the remaining setup.
                    if (resposta != JOptionPane.OK_OPTION) {
                        stop();
                        return;
                    }

                    // Preselects the recorder that matches the association mode reported by
                    // BittiumService, and relabels the window and the program button for
                    // association. A mode matching neither device leaves title, label and
                    // selection unchanged.
                    if (BittiumService.getAssociationMode() == BittiumService.device.NOMAD.typeDevice) {
                        setTitle("Exame - Associar Paciente ao Exame");
                        jButtonProgramar.setText("Associar Paciente");
                        jRadioButton1.setSelected(true);
                        jRadioButton2.setSelected(false);
                    } else if (BittiumService.getAssociationMode() == BittiumService.device.BITTIUM.typeDevice) {
                        setTitle("Exame - Associar Paciente ao Exame");
                        jButtonProgramar.setText("Associar Paciente");
                        jRadioButton1.setSelected(false);
                        jRadioButton2.setSelected(true);
                    }

                    // Both recorder buttons are locked in association mode whichever branch ran
                    // above, so the recorder type cannot be switched after confirmation.
                    jRadioButton1.setEnabled(false);
                    jRadioButton2.setEnabled(false);
                }
            }

            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        // Tab in a JTextArea is first inserted as a character; on key release the handler stores
        // the trimmed text, which drops that tab, and moves focus to the medication area instead
        // of leaving it in place.
        jTextAreaIndicacaoClinica.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    beanAdapter.getBean().setIndicacaoClinica(StringUtils.trimToEmpty(jTextAreaIndicacaoClinica.getText()));
                    jTextAreaMedicamentos.requestFocus();
                }
            }
        });
        jTextAreaMedicamentos.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Same Tab handling as the indication area. Focus then goes to the patient name,
                // or to the document type when pacienteWorklist has disabled the name field.
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    beanAdapter.getBean().setMedicamentos(StringUtils.trimToEmpty(jTextAreaMedicamentos.getText()));
                    if (jTextFieldNome.isEnabled()) {
                        jTextFieldNome.requestFocus();
                    } else {
                        jTextFieldTipoDocumento.requestFocus();
                    }
                }
            }
        });
        // Second listener on the pacemaker combo, controlling which rate fields can be edited. It
        // only runs on later selection changes, not for the initial "Não" set in the constructor.
        jComboBoxMarcapasso.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String tipo = (String) jComboBoxMarcapasso.getSelectedItem();
                // "Não" disables the rate spinners, the hysteresis combo and the percentage
                // spinner.
                if (tipo.equals("Não")) {
                    ativaCampoHisterese(false);
                    ativaCampoMarcapasso(false);
                } else {
                    // ativaCampoMarcapasso(true) also enables the hysteresis fields, so the
                    // following call decides their final state; reversing the two calls would
                    // leave hysteresis enabled for every mode.
                    ativaCampoMarcapasso(true);
                    // A substring test on the literal list. "DDDR" and "VDD" match and enable
                    // hysteresis, while "VVIR" and "Sim (tipo desconhecido)" do not and leave it
                    // disabled.
                    if ("VDD|VDDR|DDI|DDD|DDDR".contains(tipo)) {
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
                // Copies the values not bound through value models into the bean before
                // validation: the start time text and the three spinners, whose models always hold
                // Integer values.
                beanAdapter.getBean().setHoraInicio(jFormattedTextFieldHoraInicio.getText());
                beanAdapter.getBean().setFcMinima((Integer) jSpinnerFCMinima.getValue());
                beanAdapter.getBean().setFcMaxima((Integer) jSpinnerFCMaxima.getValue());
                beanAdapter.getBean().setPorcentagemFC((Integer) jSpinnerPorcentagemFC.getValue());

                try {
                    // valido() decides whether the required fields are filled; a false result only
                    // shows the required-fields warning at the end of this handler.
                    if (beanAdapter.getBean().valido()) {
                        // The birth date must pass the bean's own check and be strictly before
                        // now. comparaDatas returns false for an equal timestamp and is reached
                        // only if dataNascimentoValida passed.
                        if (!beanAdapter.getBean().dataNascimentoValida() || !comparaDatas(beanAdapter.getBean().getDataNascimento(), new Date())) {
                            JOptionPane.showMessageDialog(null, "Data de Nascimento inválida.\nA data não pode ser menor que 01/01/1900 ou maior que data atual.", "Micromed", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        // Stops before any device or file work when no recorder type has been
                        // chosen.
                        if (Strings.isEmpty(beanAdapter.getBean().getTipoGravador())) {
                            JOptionPane.showMessageDialog(null, "Selecione o Tipo Gravador.", "Micromed", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        // Configuration is reloaded on every press, so the USB drive, data folder
                        // and diary setting used below are current.
                        NomadX nomadX = SpringIoC.inject(NomadXRepositorio.class).buscaNomadX();
                        nomadX.apply();

                        // Bittium branch: the device must be detected, be the only one connected,
                        // have enough battery for the chosen duration, and then the exam is
                        // recorded, serialised, exported and announced.
                        if ("Bittium".equals(beanAdapter.getBean().getTipoGravador())) {
                            // BittiumService.isBittium() returning an empty or null string sends
                            // the flow to the "FAROS_DATA not found" error at the end of this
                            // branch.
                            if (Strings.isNotEmpty(BittiumService.isBittium())) {

                                int quantidadeBittium = BittiumService.quantidadeBittium();
                                // With two or more devices connected the handler shows an HTML
                                // warning and returns without writing anything.
                                if (quantidadeBittium > 1) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("<html>");
                                    builder.append("<b>Não foi possível programar!</b><br>");
                                    builder.append("Há mais de um Micro Holter conectado ao computador. Para programar um exame, <b> mantenha apenas um <br>");
                                    builder.append("gravador conectado.</b>");
                                    builder.append("</html>");
                                    JOptionPane.showMessageDialog(null, builder, "Micromed", JOptionPane.WARNING_MESSAGE);
                                    return;
                                }

                                // The battery is queried here for the label and again inside
                                // checkBattery, so the external tool runs twice per press.
                                jLabelBatteryLevel.setText(informBatteryLevel());
                                // Uses the duration chosen in the combo (1, 2 or 3); an
                                // insufficient level shows its own message and nothing is
                                // recorded.
                                if (!checkBattery(beanAdapter.getBean().getDuracaoExame())) {
                                    return;
                                }

                                // A clock update that fails only produces an error dialog;
                                // programming continues with the exam record and export.
                                int rT = setBittiumTime();
                                if (rT < 1) {
                                    JOptionPane.showMessageDialog(null, "Não foi possível atualizar a data e hora do Faros", "Micromed", JOptionPane.ERROR_MESSAGE);
                                }

                                // Builds the card data structure from the bean; in this branch it
                                // is only passed to criaExameDB.
                                TDataEnBinTarjeta binTarjeta = beanAdapter.getBean().binTarjeta();
                                // The exam row is saved before any file is written, so a failed
                                // save returns with nothing serialised or exported.
                                if (!criaExameDB(binTarjeta)) {
                                    return;
                                }
                                // Serialises the bean into the configured data folder under a name
                                // made of the current epoch milliseconds plus ".data". This must
                                // happen before resetaValores replaces the bean.
                                ProgramacaoExameUtil.serializaObjeto(new File(nomadX.getNomadxData(), System.currentTimeMillis() + ".data"), beanAdapter.getBean());

                                // Receives the whole adapter rather than the bean, so it reads the
                                // bean as it stands at this point.
                                BittiumService.gerarJson(beanAdapter);

                                // The API post, the diary print and the success message are
                                // skipped when BittiumService reports the no-patient flag.
                                if (!BittiumService.getNoPatient()) {
                                    // API Automatica Bittium
                                    BittiumService.postApiBittimFaros(beanAdapter);

                                    if (nomadX.isDiarioExame()) {
                                        ProgramacaoExameUtil.imprimiDiario(beanAdapter.getBean());
                                    }

                                    StringBuilder builder = new StringBuilder();
                                    builder.append("<html>");
                                    builder.append("<strong style=\"color: black;\">Bittium Faros 360 (Micro Holter) configurado com<br> sucesso!</strong><br>");
                                    builder.append("<br>Para iniciar o exame, lembre-se de: <br>");
                                    builder.append("- Fixe os eletrodos nos locais corretos. <br>");
                                    builder.append("- Se não estiver no modo 'Começar automaticamente' <br>");
                                    builder.append("pressione o botão apenas uma vez para iniciar.<br></strong>");
                                    builder.append("</html>");
                                    JOptionPane.showMessageDialog(null, builder.toString(), "NomadNet", JOptionPane.INFORMATION_MESSAGE);
                                }

                                // The no-patient flag is cleared after every Bittium programming
                                // run, whichever branch above ran.
                                BittiumService.setNoPatient(false);

                                // Resets the bean and the unbound widgets before disposing, so the
                                // bean no longer holds this patient afterwards.
                                resetaValores();
                                stop();
                            } else {
                                JOptionPane.showMessageDialog(null, "Erro ao criar o arquivo!\n* Unidade (Bittium) FAROS_DATA não encontrada", "Micromed", JOptionPane.ERROR_MESSAGE);
                                return;
                            }

                        } else {
                            // Nomad branch: the configured USB unit path is treated as the SD card
                            // root.
                            File sdcard = new File(nomadX.getUnidadeUsb());
                            // The lock-switch test runs first, so a write-protected card gets the
                            // LOCK message rather than the generic drive message below.
                            if (!DetectaUSB.testaPermissaoLeituraEscritaCartao(sdcard)) {
                                JOptionPane.showMessageDialog(null, "Erro ao criar o arquivo!\n* Verifique a trava de LOCK do cartão.", "Micromed", JOptionPane.ERROR_MESSAGE);
                                return;
                            }

                            // Requires the card path to exist and be both readable and writable
                            // before anything is written to it.
                            if (!sdcard.exists() || !sdcard.canRead() || !sdcard.canWrite()) {
                                JOptionPane.showMessageDialog(null, "O drive USB não pode ser localizado.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
                                return;
                            }

                            TDataEnBinTarjeta binTarjeta = beanAdapter.getBean().binTarjeta();
                            ModoTrabalho modoTrabalho = ModoTrabalho.get(nomadX.getTipo());
                            // DICOM mode with DATA.BIN already on the card means the recording
                            // exists, so the patient is merged into that file instead of creating
                            // a new one.
                            if (modoTrabalho.isDicom() && dataBinExiste()) {
                                int status = ProgramacaoExameUtil.associaPacienteWorklistAoExame(new File(sdcard, "DATA.BIN"), binTarjeta);

                                // Only status 0 records the exam, confirms, removes the
                                // ./database/sdcard marker left by an earlier programming run and
                                // closes; other statuses leave the dialog open without a message.
                                if (status == 0) {
                                    if (!criaExameDB(binTarjeta)) {
                                        return;
                                    }

                                    JOptionPane.showMessageDialog(null, "O paciente foi associado ao exame com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
                                    FileUtils.deleteQuietly(new File("./database/sdcard"));

                                    stop();
                                }
                            } else {
                                // Creates the patient file on the card from the card data
                                // structure. A non-zero status is shown with the matching DLL
                                // error text and then thrown as DLLNomadException, which the catch
                                // at the end of this handler logs.
                                int status = ProgramacaoExameUtil.criaPacienteBin(sdcard, binTarjeta);
                                if (status != 0) {
                                    JOptionPane.showMessageDialog(null, MensagemErroDll.msg(status), null, JOptionPane.ERROR_MESSAGE);
                                    throw new DLLNomadException(status);
                                }

                                // The exam row is saved only after the card write succeeded.
                                if (!criaExameDB(binTarjeta)) {
                                    return;
                                }

                                // Serializa os dados do paciente programado
                                ProgramacaoExameUtil.serializaObjeto(new File(nomadX.getNomadxData(), System.currentTimeMillis() + ".data"), beanAdapter.getBean());

                                // The diary is printed from the bean before resetaValores replaces
                                // it.
                                if (nomadX.isDiarioExame()) {
                                    ProgramacaoExameUtil.imprimiDiario(beanAdapter.getBean());
                                }

                                // In this branch the reset comes before the success message,
                                // unlike the Bittium branch, but still after everything that reads
                                // the bean.
                                resetaValores();
                                StringBuilder builder = new StringBuilder();
                                builder.append("<html>");
                                builder.append("Cartão programado com sucesso!<br>");
                                builder.append("Para iniciar o exame, insira o cartão no gravador, insira a pilha, <br>");
                                builder.append("verifique o sinal utilizando o cabo USB, se o sinal estiver bom, <br>");
                                builder.append("desconecte o cabo USB do gravador e <strong>pressione o botão no meio do <br>");
                                builder.append("gravador para iniciar o exame</strong>.");
                                builder.append("</html>");
                                JOptionPane.showMessageDialog(null, builder.toString(), "Micromed", JOptionPane.INFORMATION_MESSAGE);
                                // Creates the ./database/sdcard marker after a card is programmed;
                                // the association branch above deletes it. createNewFile simply
                                // returns false if the marker already exists.
                                new File("./database/sdcard").createNewFile();

                                stop();
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
                    }
                } catch (Exception ex) {
                    // Every exception in the handler, including DLLNomadException, ends here and
                    // is only logged, leaving the dialog open.
                    ThunderaLog.error(ex.getMessage(), ex);
                }
            }
        });

        jButtonSair.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stop();
            }
        });
    }

    /**
     * Returns true only when the second date is strictly later than the first, for example a birth
     * date yesterday against now. It is static and throws no ParseException in practice despite
     * declaring it.
     */
    public static boolean comparaDatas(Date psDate1, Date psDate2) throws ParseException {
        if (psDate2.after(psDate1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the bean seeded with the physician returned by the repository. Any exception is
     * logged and null is returned; it is called both from the field initializer and from
     * resetaValores.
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
     * Prefills the bean and widgets from a DICOM worklist entry and locks the prefilled fields.
     * Must run before start(), since the dialog is modal and windowOpened reads the names this
     * sets.
     */
    public void pacienteWorklist(WorklistDicom worklistDicom) {
        try {
            this.worklistDicom = worklistDicom;

            String[] tokenNome = worklistDicom.splitName();
            // Name and surname come from the first two elements of splitName(); a shorter array
            // throws here and the outer catch skips everything below.
            beanAdapter.getBean().setNomePaciente(tokenNome[0]);
            beanAdapter.getBean().setSobrenomePaciente(tokenNome[1]);
            beanAdapter.getBean().setHoraInicio(DateFormatUtils.format(new Date(), "HH:mm"));
            beanAdapter.getBean().setRegistroClinico(worklistDicom.getClinicalRecord());

            // PACIENTE
            beanAdapter.getBean().setAltura(0);
            beanAdapter.getBean().setPeso(0);
            try {
                if (!StringUtils.isEmpty(worklistDicom.getPatientWeight())) {
                    jFormattedTextFieldPeso.setEnabled(false);
                    // Accepts a comma or a dot as decimal separator and truncates toward zero:
                    // "72,5" becomes 72.5 and is stored as 72.
                    int peso = (int) Float.parseFloat(worklistDicom.getPatientWeight().replace(",", "."));
                    beanAdapter.getBean().setPeso(peso);
                }
            } catch (Exception ex) {
            }
            try {
                if (!StringUtils.isEmpty(worklistDicom.getPatientSize())) {
                    jFormattedTextFieldAltura.setEnabled(false);
                    // Removes both separators and parses what remains as centimetres: "1.75" and
                    // "1,75" both become 175.
                    String altura = worklistDicom.getPatientSize().replace(".", "").replace(",", "");
                    beanAdapter.getBean().setAltura(Integer.parseInt(altura));
                }
            } catch (Exception ex) {
            }

            // Worklist dates are eight-digit year-month-day strings. A parse failure here or for
            // the birthday jumps to the outer catch, so the widget updates and field locking at
            // the end are skipped.
            beanAdapter.getBean().setDataRealizacao(DateUtils.parseDate(worklistDicom.getStartDate(), new String[]{"yyyyMMdd"}));
            beanAdapter.getBean().setDataNascimento(DateUtils.parseDate(worklistDicom.getPatientBirthday(), new String[]{"yyyyMMdd"}));
            // Only "M" or "m" maps to Masculino; any other value, including an empty string, maps
            // to Feminino. A null sex throws and skips the rest.
            beanAdapter.getBean().setSexo(worklistDicom.getPatientSex().equalsIgnoreCase("M") ? "Masculino" : "Feminino");

            // MÉDICO
            try {
                // The physician fields are locked whenever a referring physician name is present,
                // whatever its length.
                if (!StringUtils.isEmpty(worklistDicom.getReferringPhysicianName())) {
                    String[] tokens = worklistDicom.getReferringPhysicianName().split(" ");

                    // With more than two space-separated tokens the first two become the name and
                    // the rest the surname: "A B C D" gives name "A B" and surname "C D".
                    if (tokens.length > 2) {
                        jTextFieldNomeSolicitante.setEnabled(false);
                        jTextFieldSobrenomeSolicitante.setEnabled(false);
                        beanAdapter.getBean().setNomeSolicitante(StringUtils.join(Arrays.copyOfRange(tokens, 0, 2), " "));
                        beanAdapter.getBean().setSobrenomeSolicitante(StringUtils.join(Arrays.copyOfRange(tokens, 2, tokens.length), " "));
                    } else {
                        jTextFieldNomeSolicitante.setEnabled(false);
                        jTextFieldSobrenomeSolicitante.setEnabled(false);
                        // With one or two tokens the whole name goes into the name field and the
                        // surname keeps whatever the bean already held.
                        beanAdapter.getBean().setNomeSolicitante(StringUtils.join(tokens, " "));
                    }
                }
            } catch (Exception ex) {
            }

            // The date choosers and the sex combo are not bound to the adapter, so the bean values
            // have to be pushed into them explicitly before they are locked.
            jDateChooserDataRealizacao.setDate(beanAdapter.getBean().getDataRealizacao());
            jDateChooserDataNascimento.setDate(beanAdapter.getBean().getDataNascimento());
            jComboBoxSexo.setSelectedItem(beanAdapter.getBean().getSexo());
            jDateChooserDataRealizacao.setEnabled(false);
            jTextFieldNome.setEnabled(false);
            jTextFieldSobrenome.setEnabled(false);
            jDateChooserDataNascimento.setEnabled(false);
            jComboBoxSexo.setEnabled(false);
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * Saves an Exame row built from the current bean and returns the repository's result; any
     * exception is logged and turned into false, which callers treat as a reason to stop.
     */
    public boolean criaExameDB(TDataEnBinTarjeta binTarjeta) {
        try {
            Exame exame = new Exame();
            // An id of -1 is passed to salvarOuAtualizar together with a fresh UUID; how the
            // repository treats that id is decided there.
            exame.setId(-1L);

            StatusExame statusExame = StatusExame.EM_ANDAMENTO;
            // When the dialog was filled from a worklist, the entry is marked in progress, saved
            // if no stored entry has the same study instance and start date, and then read back.
            if (worklistDicom != null) {
                worklistDicom.setStatusExame(statusExame);
                WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);
                if (worklistDicomRepositorio.buscaWorklist(worklistDicom.getStudyInstance(), worklistDicom.getStartDate()) == null) {
                    worklistDicomRepositorio.salvarOuAtualizar(worklistDicom);
                }

                // The read-back replaces the field, so the exam links to the stored instance
                // rather than to the object passed to pacienteWorklist.
                worklistDicom = worklistDicomRepositorio.buscaWorklist(worklistDicom.getStudyInstance(), worklistDicom.getStartDate());
                exame.setWorklistDicom(worklistDicom);
            }

            exame.setUuid(UUID.randomUUID().toString());
            exame.setArquivo("");
            // Patient and physician are stored as name and surname joined by one space; a missing
            // surname gives a trailing space or the text "null", since plain concatenation is
            // used.
            exame.setPaciente(beanAdapter.getBean().getNomePaciente() + " " + beanAdapter.getBean().getSobrenomePaciente());
            exame.setSexo(beanAdapter.getBean().getSexo());
            // Birth date defaults to an empty string and is formatted day/month/year only when the
            // bean has one.
            exame.setDataNascimento("");
            if (beanAdapter.getBean().getDataNascimento() != null) {
                exame.setDataNascimento(DateFormatUtils.format(beanAdapter.getBean().getDataNascimento(), "dd/MM/yyyy"));
            }
            exame.setCpf("");
            exame.setRg("");
            exame.setMedico(beanAdapter.getBean().getNomeSolicitante() + " " + beanAdapter.getBean().getSobrenomeSolicitante());
            exame.setConvenio(beanAdapter.getBean().getConvenio());
            // The exam timestamp is the chosen exam date formatted with time; the chooser date
            // keeps the time of day from when it was set.
            exame.setDataExame(DateFormatUtils.format(beanAdapter.getBean().getDataRealizacao(), "dd/MM/yyyy HH:mm:ss"));
            exame.setProcessado(null);
            exame.setTipoExame("Holter");
            exame.setEquipamento("Holter");
            exame.setClinicaLocal(false);
            exame.setTamanhoExame(0l);
            exame.setNsEquipamento("");
            // The exam and its worklist entry share the same in-progress status object set above.
            exame.setStatusExame(statusExame);

            ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
            return exameRepositorio.salvarOuAtualizar(exame);
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Enables or disables only the hysteresis combo and the percentage spinner.
     */
    private void ativaCampoHisterese(boolean status) {
        jComboBoxHisterese.setEnabled(status);
        jSpinnerPorcentagemFC.setEnabled(status);
    }

    /**
     * Toggles both rate spinners and also the hysteresis pair, which is why events() calls
     * ativaCampoHisterese afterwards to settle those two.
     */
    private void ativaCampoMarcapasso(boolean status) {
        jSpinnerFCMinima.setEnabled(status);
        jSpinnerFCMaxima.setEnabled(status);
        jComboBoxHisterese.setEnabled(status);
        jSpinnerPorcentagemFC.setEnabled(status);
    }

    /**
     * Truncates the field after each key release rather than blocking the keystroke: typing "1234"
     * briefly shows four digits and then becomes "123".
     */
    private void setMaxDigits(final JFormattedTextField field, final int max) {
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (!StringUtils.isEmpty(field.getText()) && field.getText().length() > max) {
                    field.setText(field.getText().substring(0, max));
                }
            }
        });
    }

    /**
     * Replaces the bean with a fresh one from carregaPacienteBin; bound fields follow the new
     * bean, while the unbound date choosers, combos and spinners are reset explicitly to today,
     * the first item and their starting values.
     */
    private void resetaValores() {
        beanAdapter.setBean(carregaPacienteBin());
        jDateChooserDataRealizacao.setDate(new Date());
        // The start time is written into the field directly with the current hour and minute.
        jFormattedTextFieldHoraInicio.setText(DateFormatUtils.format(new Date(), "HH:mm"));
        jDateChooserDataNascimento.setDate(null);
        jComboBoxSexo.setSelectedIndex(0);
        jComboBoxMarcapasso.setSelectedIndex(0);
        jSpinnerFCMinima.setValue(20);
        jSpinnerFCMaxima.setValue(20);
        jComboBoxHisterese.setSelectedIndex(0);
        jSpinnerPorcentagemFC.setValue(0);
    }

    /**
     * Reloads the configuration on every call and checks for DATA.BIN in the root of the
     * configured USB unit; used both when the window opens and when the program button is pressed.
     */
    private boolean dataBinExiste() {
        NomadX nomadX = SpringIoC.inject(NomadXRepositorio.class).buscaNomadX();
        nomadX.apply();
        return new File(nomadX.getUnidadeUsb(), "DATA.BIN").exists();
    }

    /**
     * Runs the external HID tool with "-b" and uses its exit status as the battery percentage. Any
     * exception is logged and reported as -2, which callers treat as "unknown".
     */
    private int verifyBattery() {
        try {
            // waitFor blocks the calling thread, here the Swing event thread, until the tool
            // exits.
            Process exec = Runtime.getRuntime().exec("./bin/bittium-hid-messages -b");
            int batteryLevel = exec.waitFor();
            return batteryLevel;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return -2;
    }

    /**
     * Shows either the unknown-battery message (negative level) or the insufficient-battery
     * message with the percentage and the duration text; durations 1, 2 and 3 map to 24, 48 and 72
     * hours.
     */
    private void batteryMessage(int battery, int duration) {
        StringBuilder builder = new StringBuilder();
        String sBattery = Integer.toString(battery);
        String sDuration = null;

        if (duration == 1) {
            sDuration = "24 horas";
        } else if (duration == 2) {
            sDuration = "48 horas";
        } else if (duration == 3) {
            sDuration = "72 horas";
        }

        if (battery < 0) {
            builder.append("<html><center>");
            builder.append("<font size=\"5\"><strong style=\"color: red;\">Não foi possível receber informação de bateria do Micro Holter!</strong></font><br>");
            builder.append("</center></html>");
        } else {
            builder.append("<html><center>");
            builder.append("<font size=\"5\"><strong style=\"color: black;\">Nível de bateria insuficiente!</strong></font><br><br>");
            builder.append("<font size=\"10\"><strong style=\"color: red;\">" + sBattery + "%</strong></font><br><br>");
            builder.append("<font size=\"4\">Este nível de bateria não é capaz de realizar exames de " + sDuration + ". "
                    + "Por favor recarregar Micro Holter para prosseguir.</font><br><br>");
            builder.append("</center></html>");
        }
        JOptionPane.showMessageDialog(null, builder.toString(), "NomadNet", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Returns true when the level is enough for the duration. Worked cases: -2 or 20 fail for any
     * duration; 30 passes for 24 hours but fails for 48; 60 passes for 48 hours but fails for 72;
     * 80 passes for all three.
     */
    private boolean checkBattery(int examDuration) {
        int batteryLevel = verifyBattery();

        // Nivel de bateria abaixo de 25%
        if (batteryLevel < 25) {
            // Below 25 percent fails regardless of duration, which also covers the -2 returned
            // when the tool could not run; below 50 fails from 48 hours up, below 75 only for 72
            // hours.
            batteryMessage(batteryLevel, examDuration);
        } else if (batteryLevel < 50 && examDuration > 1) {
            batteryMessage(batteryLevel, examDuration);
        } else if (batteryLevel < 75 && examDuration > 2) {
            batteryMessage(batteryLevel, examDuration);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Turns one battery reading into the label text: a negative value gives the could-not-verify
     * message, otherwise "Nível de bateria em N%".
     */
    private String informBatteryLevel() {
        String sBatteryLevel;
        int batteryReturn = verifyBattery();
        if (batteryReturn < 0) {
            sBatteryLevel = ("Não foi possivel verificar bateria de Micro Holter");
        } else {
            sBatteryLevel = ("Nível de bateria em " + Integer.toString(batteryReturn) + "%");
        }
        return sBatteryLevel;
    }

    /**
     * Sets the device time zone and then its timestamp through the external tool, returning the
     * last exit status, or -2 after logging an exception.
     */
    private int setBittiumTime() {

        try {
            Process exec = Runtime.getRuntime().exec("./bin/bittium-hid-messages --set_current_timezone");
            int setTime = exec.waitFor();

            // Here a positive exit status counts as success: the timestamp command runs only when
            // the time-zone command returned more than 0. A 0 skips it and is returned as is,
            // which the caller reports as a failed clock update.
            if (setTime > 0) {
                exec = Runtime.getRuntime().exec("./bin/bittium-hid-messages --set_current_timestamp");
                setTime = exec.waitFor();
            }
            return setTime;
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return -2;
    }

}
