/*
 * A modal dialog that lists sent reports for one file extension and lets the user filter them,
 * narrow them by date range and locality, and act on a single row. Rows load once the window
 * opens, through carregaDados, and the date button replaces them with a date-bounded query. A
 * right-click menu on the table calls abrirPastaExame, abrirLaudo or reenviarLaudo. Each of these
 * maps the selected row back to the model, reads the patient, doctor and exam-date columns, and
 * finds the exam with buscaExameReenvio. Repositories are fetched from SpringIoC on every call
 * rather than kept in fields.
 */
package br.ind.micromed.thundera.central.exame.busca;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Laudo;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.painel.PainelExame.Key;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.util.gui.SortDateComparator;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * start shows the dialog and stop disposes it. The constructor builds every component before it
 * wires listeners, because events and criarPopupMenu attach handlers to txtFiltro, btnData and
 * tableLaudos.
 */
public class LaudosEnviadosGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 7960884254663096021L;

	/**
	 * Passed unchanged to both repository queries to choose which sent reports are listed. It may
	 * be null.
	 */
	private String extensao;
	private JTextField txtFiltro;
	private JButton btnData;
	private JScrollPane scrollPane;
	private JTable tableLaudos;
	private JLabel txtTotal;
	private JLabel txtEmergencia;
	private JPopupMenu popupMenu;
	private JMenuItem itemAbrirPasta;
	private JMenuItem itemAbrirLaudo;
	private JMenuItem itemReenviarLaudo;

	/**
	 * tipo is used only in the window title. extensao drives every query the dialog makes.
	 */
	public LaudosEnviadosGUI(String tipo, String extensao) {
		this.extensao = extensao;

		setTitle(String.format("Laudos Enviados - %s", tipo));
		setSize(1014, 758);
		setResizable(false);
		// Because the dialog is application-modal, setVisible(true) in start blocks the caller
		// until the dialog is closed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 1008, 730);
		getContentPane().add(rootContainer);

		JLabel labelLogo = new JLabel("");
		labelLogo.setIcon(new ImageIcon(LaudosEnviadosGUI.class.getResource("/icon/micromed.png")));

		JLabel labelFiltro = new JLabel("Filtro:");
		labelFiltro.setForeground(Color.WHITE);

		txtFiltro = new JTextField();
		txtFiltro.setColumns(10);

		scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		btnData = new JButton("Busca p/ Data");
		btnData.setFocusable(false);
		btnData.setIcon(new ImageIcon(LaudosEnviadosGUI.class.getResource("/icon/calendar.png")));

		JLabel labelTotal = new JLabel("Total:");
		labelTotal.setForeground(Color.WHITE);

		txtTotal = new JLabel("0");
		txtTotal.setForeground(Color.WHITE);

		JLabel labelEmergencia = new JLabel("Emergência:");
		labelEmergencia.setForeground(Color.WHITE);

		txtEmergencia = new JLabel("0");
		txtEmergencia.setForeground(Color.WHITE);
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup().addComponent(labelFiltro)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(txtFiltro, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnData))
						.addComponent(labelLogo)
						.addGroup(groupLayout.createSequentialGroup().addComponent(labelTotal)
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(txtTotal).addGap(18)
								.addComponent(labelEmergencia).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(txtEmergencia)))
				.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayout.createSequentialGroup().addContainerGap().addComponent(labelLogo)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelFiltro)
										.addComponent(txtFiltro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnData))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 637, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelTotal)
										.addComponent(txtTotal).addComponent(labelEmergencia).addComponent(txtEmergencia))
								.addContainerGap()));

		tableLaudos = new JTable();
		// isCellEditable returns false for every column index, so the table is read-only and
		// double-clicks never open an editor.
		tableLaudos.setModel(new DefaultTableModel(new Object[][] {},
				new String[] { "Paciente", "Médico", "Ponto Remoto", "Data Exame", "Processado Em", "Emergência",
						"Finalizado" }) {

			boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false, false };

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});

		// 7 is the number of column headers declared above. All of them keep the widths set below.
		for (int x = 0; x < 7; x++) {
			tableLaudos.getColumnModel().getColumn(x).setResizable(false);
		}
		tableLaudos.getColumnModel().getColumn(0).setPreferredWidth(150);
		tableLaudos.getColumnModel().getColumn(1).setPreferredWidth(150);
		tableLaudos.getColumnModel().getColumn(2).setPreferredWidth(100);
		tableLaudos.getColumnModel().getColumn(3).setPreferredWidth(25);
		tableLaudos.getColumnModel().getColumn(4).setPreferredWidth(25);
		tableLaudos.getColumnModel().getColumn(5).setPreferredWidth(5);
		tableLaudos.getColumnModel().getColumn(6).setPreferredWidth(5);
		// The sorter wraps the model, so view row order can differ from model order. That is why
		// each popup action converts the selected index with convertRowIndexToModel before it
		// reads cells.
		TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(tableLaudos.getModel());
		// Columns 3 and 4 hold dates as text, so they need a date comparator to sort by date rather
		// than by characters.
		rowSorter.setComparator(3, SortDateComparator.comparator());
		rowSorter.setComparator(4, SortDateComparator.comparator());

		tableLaudos.setRowSorter(rowSorter);
		scrollPane.setViewportView(tableLaudos);
		rootContainer.setLayout(groupLayout);

		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "central.png");

		// Listeners are attached only after tableLaudos, txtFiltro and btnData exist, because both
		// methods dereference them.
		events();
		criarPopupMenu();
	}

	@Override
	public void start() {
		setVisible(true);
	}

	@Override
	public void stop() {
		// dispose releases the window's native resources. The dialog is not used again after stop.
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		// Loading waits for the first windowOpened event, so the repository query runs after the
		// dialog is shown, not during construction.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				carregaDados();
			}

		});

		txtFiltro.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// The filter is recomputed on key release, so getText already includes the
				// character just typed.
				int keyCode = e.getKeyCode();
				String filtro = txtFiltro.getText();
				TableRowSorter<TableModel> rowSorter = (TableRowSorter<TableModel>) tableLaudos.getRowSorter();

				// Enter on an empty box is the only key action that removes the text filter.
				// Emptying the box with Backspace leaves the last filter active.
				if (filtro.isEmpty() && keyCode == KeyEvent.VK_ENTER) {
					rowSorter.setRowFilter(null);
					return;
				}

				// Backspace and Enter never refilter. The text is used as a case-insensitive
				// regular expression, so characters like ( or * keep their regex meaning; text
				// that is not a valid expression is matched literally.
				if (!filtro.isEmpty() && keyCode != KeyEvent.VK_BACK_SPACE && keyCode != KeyEvent.VK_ENTER) {
					try {
						// regexFilter with no column indices tests every column and keeps a row if
						// any cell contains a match. For example, typing "sim" keeps rows whose
						// Emergência or Finalizado column is "Sim".
						rowSorter.setRowFilter(RowFilter.regexFilter(String.format("(?i)%s", filtro)));
					} catch (PatternSyntaxException ex) {
						// Pattern.quote turns the whole text into a literal. For example, a lone
						// "(" fails to compile as a regex, so it then matches only cells that
						// contain a "(" character.
						rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(filtro)));
					}
				}
			}

		});

		btnData.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The distinct exam localities fill the date dialog's locality choice, which
				// gui.getLocalidade returns and the date query uses.
				ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
				List<String> localidades = repositorio.buscaLocalidadeDosExames();
				IntervaloDataGUI gui = new IntervaloDataGUI(localidades);
				gui.start();

				// wait until the date range dialog is closed
				while (gui.isShowing())
					continue;

				// Both dates must be filled. If either is empty, the full list is reloaded
				// instead, and any text filter stays in place.
				if (!gui.getDataInicial().isEmpty() && !gui.getDataFinal().isEmpty()) {

					try {
						TableRowSorter<TableModel> rowSorter = (TableRowSorter<TableModel>) tableLaudos
								.getRowSorter();
						// The text filter is removed so every row returned by the date query is
						// visible.
						rowSorter.setRowFilter(null);
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
						LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
						// The start date is parsed at midnight, and the end date is extended to
						// 23:59:59.999 of the same day. An end date D therefore includes
						// everything processed on D. A malformed date throws ParseException, which
						// the catch below logs.
						List<Exame> exames = laudoRepositorio.laudosEnviadosPorData(getExtensao(),
								df.parse(gui.getDataInicial()), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").parse(gui.getDataFinal() + " 23:59:59.999"), gui.getLocalidade());
						DefaultTableModel model = (DefaultTableModel) tableLaudos.getModel();
						// Old rows are cleared before the refill. If an exception occurs after
						// this point, the table keeps only the rows added before the failure, and
						// the totals are not updated.
						model.setNumRows(0);

						int emergencia = 0;
						// The processed timestamp is formatted to the minute. The exam date is
						// inserted as it is, and the popup actions later read it back as a String.
						df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

						for (Exame ex : exames) {
							Object[] row = { ex.getPaciente(), ex.getMedico(), ex.getLocalidade(), ex.getDataExame(),
									df.format(ex.getProcessado()), ex.isEmergencia() ? "Sim" : "Não",
									ex.isFinalizado() ? "Sim" : "Não" };
							model.addRow(row);

							if (ex.isEmergencia())
								emergencia++;
						}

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
	 * Builds the context menu: folder and report viewers, a separator, then resend.
	 */
	private void criarPopupMenu() {
		popupMenu = new JPopupMenu();
		itemAbrirPasta = new JMenuItem("Abrir Pasta");
		itemAbrirLaudo = new JMenuItem("Abrir Laudo");
		itemReenviarLaudo = new JMenuItem("Reenviar Laudo");

		itemAbrirPasta.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				abrirPastaExame();
			}

		});

		itemAbrirLaudo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				abrirLaudo();
			}

		});

		itemReenviarLaudo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				reenviarLaudo();

			}

		});

		// isPopupTrigger is checked on press, release and click because platforms differ in which
		// mouse event is the trigger. The menu acts on the current selection, not on the row under
		// the cursor.
		tableLaudos.addMouseListener(new MouseAdapter() {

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
				if (e.isPopupTrigger())
					popupMenu.show(tableLaudos, e.getX(), e.getY());
			}

		});

		popupMenu.add(itemAbrirPasta);
		popupMenu.add(itemAbrirLaudo);
		popupMenu.add(new JSeparator());
		popupMenu.add(itemReenviarLaudo);
	}

	/**
	 * Reloads every sent report for extensao, rebuilds all rows, and recounts total and emergency
	 * rows. It does not reset the text filter, so an active filter still hides rows after a
	 * reload.
	 */
	private void carregaDados() {
		try {
			LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
			List<Exame> exames = laudoRepositorio.laudosEnviados(getExtensao());
			DefaultTableModel model = (DefaultTableModel) tableLaudos.getModel();
			model.setNumRows(0);
			int emergencia = 0;

			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

			for (Exame ex : exames) {
				// Column order must match the header. abrirPastaExame, abrirLaudo and
				// reenviarLaudo read columns 0, 1 and 3 by index.
				Object[] row = { ex.getPaciente(), ex.getMedico(), ex.getLocalidade(), ex.getDataExame(),
						df.format(ex.getProcessado()), (ex.isEmergencia() ? "Sim" : "Não"),
						(ex.isFinalizado() ? "Sim" : "Não") };
				model.addRow(row);

				if (ex.isEmergencia())
					emergencia++;
			}

			txtTotal.setText(String.format("%d", exames.size()));
			txtEmergencia.setText(String.format("%d", emergencia));
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns extensao unchanged, including null.
	 */
	public String getExtensao() {
		return (extensao != null ? extensao : null);
	}

	/**
	 * Opens the exam's folder, named by its uuid, inside the central's processing directory. If
	 * nothing is selected, no exam matches, the desktop is unsupported, or the folder does not
	 * exist, nothing happens.
	 */
	private void abrirPastaExame() {
		try {
			DefaultTableModel model = (DefaultTableModel) tableLaudos.getModel();
			int row = tableLaudos.getSelectedRow();

			if (row > -1) {
				// The view index must be converted because sorting or filtering reorders rows
				// relative to the model.
				int modelRow = tableLaudos.convertRowIndexToModel(row);
				String paciente = (String) model.getValueAt(modelRow, 0);
				String medico = (String) model.getValueAt(modelRow, 1);
				String dataExame = (String) model.getValueAt(modelRow, 3);
				File processando;

				ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
				// The exam is found by the patient, doctor and exam-date texts shown in the row. A
				// null result means no match, and the action does nothing.
				Exame exame = exameRepositorio.buscaExameReenvio(paciente, medico, dataExame);

				if (exame != null) {
					CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
					Central central = centralRepositorio.buscaCentral();
					central.apply();

					processando = new File(central.getThunderaProcessando(), exame.getUuid());

					if (Desktop.isDesktopSupported() && processando.exists())
						Desktop.getDesktop().open(processando);
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Opens the report file stored in the exam's uuid folder within the processing directory. Any
	 * failure along the way is logged, not shown to the user.
	 */
	private void abrirLaudo() {
		try {
			DefaultTableModel model = (DefaultTableModel) tableLaudos.getModel();
			int row = tableLaudos.getSelectedRow();

			if (row > -1) {
				int modelRow = tableLaudos.convertRowIndexToModel(row);
				String paciente = (String) model.getValueAt(modelRow, 0);
				String medico = (String) model.getValueAt(modelRow, 1);
				String dataExame = (String) model.getValueAt(modelRow, 3);
				File processando;

				ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
				Exame exame = exameRepositorio.buscaExameReenvio(paciente, medico, dataExame);

				if (exame != null) {
					CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
					Central central = centralRepositorio.buscaCentral();
					central.apply();

					Laudo laudo = SpringIoC.inject(LaudoRepositorio.class).buscaLaudoPorExame(exame);

					processando = new File(central.getThunderaProcessando(), exame.getUuid());
					processando = new File(processando, laudo.getArquivo());

					// LWC reports are opened from a temporary copy, not from the processing
					// folder. The copy's prefix is the exam file's base name, its suffix is
					// ".LWC", and it is deleted when the JVM exits. For exam file "abc.BINC", the
					// copy is "abc<random>.LWC". createTempFile rejects prefixes shorter than
					// three characters, and that exception is logged.
					if (FilenameUtils.getExtension(laudo.getArquivo()).equalsIgnoreCase("LWC")) {
						File temp = File.createTempFile(FilenameUtils.getBaseName(exame.getArquivo()), ".LWC");
						temp.deleteOnExit();
						FileUtils.writeByteArrayToFile(temp, FileUtils.readFileToByteArray(processando));

						processando = temp;
					}

					if (Desktop.isDesktopSupported() && processando.exists())
						Desktop.getDesktop().open(processando);
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Resends only when the exam has a report and that report has a non-null upload. The method
	 * deletes the report, returns the exam to EXAME_EM_ANALISE, saves the status, and adds a panel
	 * for the exam to the main window. The delete runs before the status update, so a failure
	 * between them leaves the report deleted and the status unchanged.
	 */
	private void reenviarLaudo() {
		try {
			DefaultTableModel model = (DefaultTableModel) tableLaudos.getModel();
			int row = tableLaudos.getSelectedRow();

			if (row > -1) {
				int modelRow = tableLaudos.convertRowIndexToModel(row);
				String paciente = (String) model.getValueAt(modelRow, 0);
				String medico = (String) model.getValueAt(modelRow, 1);
				String dataExame = (String) model.getValueAt(modelRow, 3);
				ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
				LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
				Exame exame = exameRepositorio.buscaExameReenvio(paciente, medico, dataExame);

				if (exame != null) {
					Laudo laudo = laudoRepositorio.buscaLaudoPorExame(exame);

					if (laudo != null && laudo.getUpload() != null) {
						laudoRepositorio.delete(laudo.getId());
						exame.setStatus(StatusExame.EXAME_EM_ANALISE.name());

						exameRepositorio.updateStatus(exame.getId(), exame.getStatus());

						// The panel is built from this key map. The type gets a suffix for
						// emergency exams, so "X" becomes "X - Emergência". Progress is always
						// "100%".
						Map<PainelExame.Key, Object> map = new HashMap<PainelExame.Key, Object>();
						map.put(Key.PACIENTE, exame.getPaciente());
						String tipo = (exame.isEmergencia() ? String.format("%s - %s", exame.getTipoExame(), "Emergência")
								: exame.getTipoExame());
						map.put(Key.TIPO, tipo);
						map.put(Key.REMOTO, exame.getLocalidade());
						map.put(Key.DATA, exame.getDataExame());
						map.put(Key.PROGRESSO, "100%");
						map.put(Key.EMERGENCIA, exame.isEmergencia());
						map.put(Key.CLINICA_LOCAL, exame.isClinicaLocal());

						PainelExame painel = new PainelExame(map);
						painel.setKey(exame.getId());
						// A null uuid is passed to the panel as an empty string.
						painel.setUuid(exame.getUuid() != null ? exame.getUuid() : "");
						painel.setArquivo(exame.getArquivo());
						// The status was set just above, so this always resolves to
						// EXAME_EM_ANALISE.
						painel.updateState(StatusExame.valueOf(exame.getStatus()));
						painel.isEnableIcon(false);
						painel.removeListener();

						// The diary icon appears only when the extension is exactly "BINC", a
						// case-sensitive comparison unlike the LWC check, and the diary text
						// contains "<data>". A null diary would throw, and the catch below logs
						// it.
						if (FilenameUtils.getExtension(exame.getArquivo()).equals("BINC")
								&& exame.getDiario().contains("<data>")) {
							painel.isVisibleIcon(true);
							painel.isDiario(true);
						}

						// The panel is registered with the application's single main window, keyed
						// by the exam id.
						ThunderaGUI gui = ThunderaGUI.getInstance();
						gui.addPainel(painel, exame.getId());

					}
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

	}
}
