/*
 * Modal dialog that lists received exams of one kind in a read-only, sortable table and narrows
 * the list by text or by date range. When the window opens, it loads every received exam for the
 * extension given at construction from ExameRepositorio. The date button opens IntervaloDataGUI,
 * then reloads the table from the repository either for the chosen range and location or in full.
 * Each load clears the model, refills it row by row and updates the total and emergency counters.
 * The text filter and the date search share one TableRowSorter, and a popup menu opens the
 * selected exam's processing folder.
 */
package br.ind.micromed.thundera.central.exame.busca;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.util.gui.SortDateComparator;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ExamesRecebidosGUI extends JDialog implements OperacaoGUI {

    private static final long serialVersionUID = 7960884254663096021L;

    /**
     * Passed to every repository query, so it decides which received exams appear, and it stays
     * fixed for the life of the dialog.
     */
    private String extensao;

    private JTextField txtFiltro;
    private JButton btnData;
    private JScrollPane scrollPane;
    private JTable tableExames;

    /**
     * Counter labels that are rewritten after every load: the number of rows loaded and how many
     * of them are emergencies.
     */
    private JLabel txtTotal;
    private JLabel txtEmergencia;

    private JPopupMenu popupMenu;
    private JMenuItem itemAbrirPasta;

    /**
     * Builds the layout first, then the table and its sorter, then registers the listeners and the
     * popup menu. No data is loaded here; the load happens when the window first opens. The tipo
     * text is used only in the title.
     */
    public ExamesRecebidosGUI(String tipo, String extensao) {
        this.extensao = extensao;
        setTitle(String.format("Exames Recebidos - %s", tipo));
        // 1024 - 10 and 768 - 10 give a fixed 1014 x 758 window, and with resizing off the layout
        // never has to stretch past it.
        setSize(1024 - 10, 768 - 10);
        setResizable(false);
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel rootContainer = new JPanel();
        rootContainer.setBackground(Color.DARK_GRAY);
        rootContainer.setBounds(0, 0, 1024 - 16, 768 - 38);
        getContentPane().add(rootContainer);

        JLabel labelLogo = new JLabel("");
        labelLogo.setIcon(new ImageIcon(ExamesRecebidosGUI.class.getResource("/icon/micromed.png")));

        JLabel labelFiltro = new JLabel("Filtro:");
        labelFiltro.setForeground(Color.WHITE);

        txtFiltro = new JTextField();
        txtFiltro.setColumns(10);

        scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        btnData = new JButton("Busca p/ Data");
        btnData.setFocusable(false);
        btnData.setIcon(new ImageIcon(ExamesRecebidosGUI.class.getResource("/icon/calendar.png")));

        JLabel labelTotal = new JLabel("Total:");
        labelTotal.setForeground(Color.WHITE);

        txtTotal = new JLabel("0");
        txtTotal.setForeground(Color.WHITE);

        JLabel labelEmergencia = new JLabel("Emergência:");
        labelEmergencia.setForeground(Color.WHITE);

        txtEmergencia = new JLabel("0");
        txtEmergencia.setForeground(Color.WHITE);

        GroupLayout groupLayout = new GroupLayout(rootContainer);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(labelFiltro)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtFiltro, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnData))
                        .addComponent(labelLogo)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(labelTotal)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtTotal)
                            .addGap(18)
                            .addComponent(labelEmergencia)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtEmergencia)))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(labelLogo)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelFiltro)
                        .addComponent(txtFiltro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnData))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 637, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelTotal)
                        .addComponent(txtTotal)
                        .addComponent(labelEmergencia)
                        .addComponent(txtEmergencia))
                    .addContainerGap())
        );

        tableExames = new JTable();
        // The model starts empty with seven headers. This column order is the order in which both
        // load loops fill each row, and abrirPastaExame reads cells back by these indexes (0
        // patient, 1 doctor, 3 exam date).
        tableExames.setModel(new DefaultTableModel(
            new Object[][] {
            },
            new String[] {
                "Paciente", "Médico", "Ponto Remoto", "Data Exame", "Processado Em", "Emergência", "Finalizado"
            }
        ) {
            // One flag per column, all false, so isCellEditable makes the whole table read-only.
            // The array length must match the seven headers, or a higher column index would throw.
            boolean[] columnEditables = new boolean[] {
                false, false, false, false, false, false, false
            };
            @Override
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        });
        // The bound of 7 matches the header count, so adding a column means raising it along with
        // the editable array.
        for (int x = 0; x < 7; x++) {
            tableExames.getColumnModel().getColumn(x).setResizable(false);
        }
        tableExames.getColumnModel().getColumn(0).setPreferredWidth(150);
        tableExames.getColumnModel().getColumn(1).setPreferredWidth(150);
        tableExames.getColumnModel().getColumn(2).setPreferredWidth(100);
        tableExames.getColumnModel().getColumn(3).setPreferredWidth(25);
        tableExames.getColumnModel().getColumn(4).setPreferredWidth(25);
        tableExames.getColumnModel().getColumn(5).setPreferredWidth(5);
        tableExames.getColumnModel().getColumn(6).setPreferredWidth(5);

        // Cria um ordenador dinamico
        TableRowSorter<TableModel> rowSorter = new TableRowSorter<TableModel>(tableExames.getModel());
        // Only column 3 gets the date comparator. Every other column, including the formatted
        // Processado Em text, uses the sorter's default comparison of its values.
        rowSorter.setComparator(3, SortDateComparator.comparator());
        // The sorter must be installed here, because the key listener and the date search cast
        // getRowSorter() to TableRowSorter, and abrirPastaExame converts view rows through it.
        tableExames.setRowSorter(rowSorter);

        scrollPane.setViewportView(tableExames);
        rootContainer.setLayout(groupLayout);

        // Centraliza a janela no vídeo
        WindowUtil windowUtil = new WindowUtil();
        windowUtil.centralize(this).setIconImage(this, "central.png");

        // events() needs txtFiltro and btnData to exist, and criarPopupMenu() needs tableExames,
        // so both calls come after the components are built.
        events();

        criarPopupMenu();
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
            public void windowOpened(WindowEvent e) {
                // Loading on windowOpened fills the table when the dialog is first shown, so
                // constructing the dialog alone makes no repository call.
                carregaDados();
            }
        });

        // The filter reads the field text at key release. An empty field plus Enter removes the
        // filter. Backspace and Enter never apply one. Any other key with non-empty text applies
        // the text as a case-insensitive regular expression, matched as a substring against every
        // column. Text that is not a valid expression is matched literally.
        txtFiltro.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                int keyCode = e.getKeyCode();
                String filtro = txtFiltro.getText();
                // The cast depends on the constructor having installed a TableRowSorter.
                TableRowSorter<TableModel> rowSorter = (TableRowSorter<TableModel>) tableExames.getRowSorter();

                if (filtro.isEmpty() && keyCode == KeyEvent.VK_ENTER) {
                    rowSorter.setRowFilter(null);
                    return;
                }
                if (!filtro.isEmpty() && keyCode != KeyEvent.VK_BACK_SPACE && keyCode != KeyEvent.VK_ENTER) {
                    try {
                        rowSorter.setRowFilter(RowFilter.regexFilter(String.format("(?i)%s", filtro)));
                    } catch (PatternSyntaxException ex) {
                        rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(filtro)));
                    }
                }
            }
        });

        btnData.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The distinct exam locations are fetched first and become the choices in
                // IntervaloDataGUI's combo box.
                ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
                List<String> localidades = repositorio.buscaLocalidadeDosExames();
                IntervaloDataGUI gui = new IntervaloDataGUI(localidades);
                // start() shows the interval dialog. The loop after it keeps this handler from
                // reading the dates until that dialog is no longer showing.
                gui.start();
                while (gui.isShowing()) ;
                // A range search runs only when both dates are non-empty. If either is blank (the
                // mask left untouched), the full list is reloaded through carregaDados instead.
                if (!gui.getDataInicial().isEmpty() && !gui.getDataFinal().isEmpty()) {
                    try {
                        TableRowSorter<TableModel> rowSorter = (TableRowSorter<TableModel>) tableExames.getRowSorter();
                        // Clearing the text filter first keeps rows of the new result from being
                        // hidden by a filter typed earlier; the text in the filter field itself is
                        // left as it was.
                        rowSorter.setRowFilter(null);
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        List<Exame> exames = repositorio.examesRecebidosPorData(extensao, df.parse(gui.getDataInicial()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").parse(gui.getDataFinal() + " 23:59:59.999"), gui.getLocalidade());
                        DefaultTableModel tableModel = (DefaultTableModel) tableExames.getModel();
                        // Dropping every old row before the refill means repeated searches never
                        // pile up rows.
                        tableModel.setNumRows(0);
                        int emergencia = 0;

                        df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        for (Exame ex : exames) {
                            // Cells follow the header order. The processed time becomes dd/MM/yyyy
                            // HH:mm text, and the two flags become Sim or Não.
                            Object[] row = new Object[] {ex.getPaciente(), ex.getMedico(), ex.getLocalidade(), ex.getDataExame(), df.format(ex.getProcessado()), ex.isEmergencia() ? "Sim" : "Não", ex.isFinalizado() ? "Sim" : "Não"};
                            tableModel.addRow(row);
                            if (ex.isEmergencia()) {
                                emergencia++;
                            }
                        }
                        // The total is the size of the returned list. For example, 12 exams with 3
                        // emergencies show Total 12 and Emergência 3, and a text filter applied
                        // later does not change these numbers.
                        txtTotal.setText(String.format("%d", exames.size()));
                        txtEmergencia.setText(String.format("%d", emergencia));
                    } catch (Exception ex) {
                        ThunderaLog.error(ex.getMessage(), ex);
                    }
                } else {
                    carregaDados();
                }
            }
        });
    }

    /**
     * Builds a one-item menu whose Abrir Pasta action works on the table's current selection.
     */
    private void criarPopupMenu() {
        popupMenu = new JPopupMenu();

        itemAbrirPasta = new JMenuItem("Abrir Pasta");
        itemAbrirPasta.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                abrirPastaExame();
            }
        });

        // The popup check runs on press, release and click because platforms differ in which of
        // these events reports isPopupTrigger. The menu opens at the mouse position, but Abrir
        // Pasta uses the selected row, not the row under the cursor.
        tableExames.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                popup(e);
            }
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
            private void popup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popupMenu.show(tableExames, e.getX(), e.getY());
                }
            }
        });

        popupMenu.add(itemAbrirPasta);
    }

    /**
     * Does the same fill as the date search, but with no date range or location. If the query
     * fails, the old rows remain. If a failure happens inside the loop, the rows added so far
     * remain. In both cases the counters keep their old values and the error is only logged.
     */
    private void carregaDados() {
        try {
            ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
            List<Exame> exames = repositorio.examesRecebidos(getExtensao());
            DefaultTableModel tableModel = (DefaultTableModel) tableExames.getModel();
            tableModel.setNumRows(0);
            int emergencia = 0;

            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            for (Exame ex : exames) {
                Object[] row = new Object[] {ex.getPaciente(), ex.getMedico(), ex.getLocalidade(), ex.getDataExame(), df.format(ex.getProcessado()), ex.isEmergencia() ? "Sim" : "Não", ex.isFinalizado() ? "Sim" : "Não"};
                tableModel.addRow(row);
                if (ex.isEmergencia()) {
                    emergencia++;
                }
            }
            txtTotal.setText(String.format("%d", exames.size()));
            txtEmergencia.setText(String.format("%d", emergencia));
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    public String getExtensao() {
        return extensao;
    }

    private void abrirPastaExame() {
        try {
            DefaultTableModel model = (DefaultTableModel) tableExames.getModel();
            int row = tableExames.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, and then the action does
            // nothing.
            if (row > -1) {
                // View and model indexes differ once the table is sorted or filtered. Without this
                // conversion, the values of a different exam would be read.
                int modelRow = tableExames.convertRowIndexToModel(row);
                // The patient, doctor and exam-date cells are cast to String. A cell that is not a
                // String throws ClassCastException, which the catch logs.
                String paciente = (String) model.getValueAt(modelRow, 0);
                String medico = (String) model.getValueAt(modelRow, 1);
                String dataExame = (String) model.getValueAt(modelRow, 3);
                ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
                // The exam is looked up again by these three displayed values. A null result means
                // no match, and nothing is opened.
                Exame exame = exameRepositorio.buscaExameReenvio(paciente, medico, dataExame);
                if (exame != null) {
                    CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
                    Central central = centralRepositorio.buscaCentral();
                    central.apply();
                    // The folder is the exam's uuid inside the central's processing directory,
                    // read after apply() has been called on the loaded central.
                    File processando = new File(central.getThunderaProcessando(), exame.getUuid());
                    // The folder is opened only when the platform supports Desktop and the folder
                    // exists; otherwise the action ends silently.
                    if (Desktop.isDesktopSupported() && processando.exists()) {
                        Desktop.getDesktop().open(processando);
                    }
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }
}
