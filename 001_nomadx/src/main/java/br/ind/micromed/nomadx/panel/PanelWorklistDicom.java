/*
 * Shows DICOM worklist entries in a read-only, sortable table with a server status light and a
 * filter panel that shares the table's row sorter. atualizaTabela stores the map it receives
 * (keyed by Study Instance UID) and notes when the query happened. It then rebuilds every row and
 * takes each entry's status from the matching exam in ExameRepositorio. A click looks the selected
 * row up in that same map and hands the entry to associacao. A double click opens
 * ProgramarExameGUI, but only if the last query is under five minutes old. The cell renderers are
 * given the same map, so they are rebuilt whenever it is replaced.
 */
package br.ind.micromed.nomadx.panel;

import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.exame.ProgramarExameGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.FiltroModel;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.table.DefaultTableCellRendererDicom;
import br.ind.micromed.nomadx.util.AssociacaoWorklist;
import br.ind.micromed.nomadx.util.ComparatorUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.text.WordUtils;

public class PanelWorklistDicom extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = 973852782766628296L;
	private JLabel jLabelStatus;
	private JPanel jPanelStatus;
	private JTable jTable;

	/**
	 * Model column holding the Study Instance UID, which is the key into worklists; it must stay
	 * in step with the column order of the table model below.
	 */
	private static final int INDEX_STUDY_INSTANCE = 4;
	/**
	 * Time of the last non-null atualizaTabela call; it stays null until the first query, and a
	 * null value lets double clicks through without the expiry check.
	 */
	private Date ultimaConsulta;
	private Map<String, WorklistDicom> worklists = new HashMap<String, WorklistDicom>();
	private AssociacaoWorklist associacao;
	
	/**
	 * Runs events() and applyValues() last because both act on jTable and its column model, which
	 * must already exist.
	 */
	public PanelWorklistDicom(FiltroModel filtroModel, AssociacaoWorklist associacao) {
		this.associacao = associacao;
		setBorder(new TitledBorder(null, "Worklist", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane.setBorder(new LineBorder(Color.GRAY));
		jScrollPane.getVerticalScrollBar().setUnitIncrement(60);
		
		jLabelStatus = new JLabel("Status do Servidor");
		jPanelStatus = new JPanel();
		jPanelStatus.setBackground(Color.RED);

		JLabel jLabelPesquisa = new JLabel("Procure pacientes na worklist utilizando os filtros abaixo.");
		
		jTable = new JTable();
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.setModel(new DefaultTableModel(
			new Object[][] {},
			new String[] { "", "Nome", "Sexo", "Data Nasc.", "Study Instance UID", "Reg. Clínico", "Modality", "Start Date", "Start Time", "Accession Number", "Status" }) {
			
			// One flag per column, eleven in all, every one false, so no cell can be edited in
			// place.
			boolean[] columnEditables = new boolean[] { 
				false, false, false, false, false, false, false, false, false, false, false
			};

			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		jScrollPane.setViewportView(jTable);
		
		// Each pair is {model column index, preferred width}; for example {4, 200} widens the
		// Study Instance UID column.
		int[][] widths = { 
					{ 1, 230 }, 
					{ 2, 10 }, 
					{ 4, 200 }, 
					{ 10, 150 }
				};
		
		for (int[] w : widths) {
			jTable.getColumnModel().getColumn(w[0]).setPreferredWidth(w[1]);
		}
		
		// The bound 11 matches the eleven column headers; adding a column without raising it
		// leaves that column out of this loop.
		for (int x = 0; x < 11; x++) {
			jTable.getColumnModel().getColumn(x).setResizable(true);
		}
		
		// Formatted text would sort wrongly as plain strings, so dates, times and the accession
		// number get their own comparators.
		TableRowSorter<TableModel> tableRowSorter = new TableRowSorter<TableModel>(jTable.getModel());
		// The patterns must match the strings atualizaTabela writes, e.g. birthday "19800131"
		// becomes "31/01/1980" and is parsed back with dd/MM/yyyy.
		tableRowSorter.setComparator(3, ComparatorUtil.compareDateTime("dd/MM/yyyy"));
		tableRowSorter.setComparator(7, ComparatorUtil.compareDateTime("dd/MM/yyyy"));
		tableRowSorter.setComparator(8, ComparatorUtil.compareDateTime("HH:mm:ss"));
		tableRowSorter.setComparator(9, ComparatorUtil.compareInt());
		jTable.setRowSorter(tableRowSorter);
		
		// The filter panel gets the same sorter, so its filters and the column sorting act on one
		// row view.
		PanelFiltro jPanelFiltro = new PanelFiltro(filtroModel, tableRowSorter);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(888, Short.MAX_VALUE)
					.addComponent(jLabelStatus)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPanelStatus, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
				.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 996, Short.MAX_VALUE)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(jPanelFiltro, GroupLayout.PREFERRED_SIZE, 853, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED))
				.addComponent(jLabelPesquisa, GroupLayout.DEFAULT_SIZE, 137, GroupLayout.PREFERRED_SIZE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(jPanelStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jLabelStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jLabelPesquisa, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jPanelFiltro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		setLayout(groupLayout);

		events();
		applyValues();
	}
	
	@Override
	public void events() {
		jTable.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (jTable.getSelectedRow() < 0) {
					return;
				}
				
				DefaultTableModel model = (DefaultTableModel) jTable.getModel();
				// The selected row is a view index, and sorting or filtering can reorder rows, so
				// it is mapped back to the model before reading the UID.
				int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
				WorklistDicom worklistDicom = worklists.get((String) model.getValueAt(row, INDEX_STUDY_INSTANCE));
				// Even a single click updates the association, and a UID missing from the map
				// passes null.
				associacao.setWorklistDicom(worklistDicom);
				
				if (e.getClickCount() == 2) {
					Calendar limiteExpiracao = Calendar.getInstance();
					limiteExpiracao.add(Calendar.MINUTE, -5);
					
					// Example: query at 10:00 and double click at 10:06 gives a limit of 10:01,
					// 10:00 is before it, so the warning is shown and no exam opens.
					if ((ultimaConsulta != null) && (ultimaConsulta.before(limiteExpiracao.getTime()))) {
						JOptionPane.showMessageDialog(null, "Worklist expirado, clique em pesquisar para atualizar o worklist.", "Micromed", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					// When associacao reports exameJaIniciado, the double click does nothing.
					if (associacao.exameJaIniciado()) {
						return;
					}
					
					ProgramarExameGUI gui = new ProgramarExameGUI();
					gui.pacienteWorklist(worklistDicom);
					gui.start();
					
					while(gui.isShowing()) { }
					return;
				}
				
			}
			
		});
	}
	
	@Override
	public void applyValues() {
		// Min, max and current width all set to 0 hide column 0, which only ever holds an empty
		// string.
		jTable.getColumnModel().getColumn(0).setMinWidth(0);
		jTable.getColumnModel().getColumn(0).setMaxWidth(0);
		jTable.getColumnModel().getColumn(0).setWidth(0);
	}

	public void online(boolean status) {
		// Green when status is true, red otherwise, matching the red set in the constructor.
		jPanelStatus.setBackground(status ? Color.GREEN : Color.RED);
	}
	
	public void atualizaTabela(Map<String, WorklistDicom> worklists) {
		try {
			// A null map keeps the previous entries and query time, but the rows are still rebuilt
			// and every status is looked up again.
			if (worklists != null) {
				this.worklists = worklists;
				this.ultimaConsulta = new Date();
			}
			
			// New renderers are built here because each one holds the map; column 0 is hidden, so
			// it is skipped.
			for (int x = 1; x < jTable.getColumnCount(); x++) {
				jTable.getColumnModel().getColumn(x).setCellRenderer(new DefaultTableCellRendererDicom(this.worklists));
			}
			
			DefaultTableModel model = (DefaultTableModel) jTable.getModel();
			// Rows are dropped and sort keys cleared before refilling, so old rows are never mixed
			// with new ones.
			model.setNumRows(0);
			jTable.getRowSorter().setSortKeys(null);
	
			// REPOSITORIOS
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			
			for (Map.Entry<String, WorklistDicom> item : this.worklists.entrySet()) {
				WorklistDicom worklist = item.getValue();
				// Each entry starts as A_FAZER and keeps that status unless a matching exam is
				// found.
				worklist.setStatusExame(StatusExame.A_FAZER);
				
				Exame exame = exameRepositorio.buscaExamePorWorklist(worklist.getStudyInstance());
				
				if (exame != null) {
					// An entry whose exam reports isEnviadoPacs24Hs is left out of the table
					// altogether, though it stays in the map.
					if (exame.isEnviadoPacs24Hs()) {
						continue;
					} else {
						worklist.setStatusExame(exame.getStatusExame());
					}
				}
				
				// The element order must match the header order, because INDEX_STUDY_INSTANCE and
				// the sorter comparators use these positions.
				Object[] row = { 
					"",
					WordUtils.capitalizeFully(worklist.rawName()), 
					worklist.getPatientSex(), 
					worklist.formatDate(worklist.getPatientBirthday(), "yyyyMMdd", "dd/MM/yyyy"),
					worklist.getStudyInstance(),
					worklist.getClinicalRecord(),
					worklist.getModality(),
					worklist.formatDate(worklist.getStartDate(), "yyyyMMdd", "dd/MM/yyyy"),
					worklist.formatDate(worklist.getStartTime(), "HHmmss", "HH:mm:ss"),
					worklist.getAccessionNumber(),
					worklist.getStatusExame().getLabel()
				};
				model.addRow(row);
			}
			model.fireTableDataChanged();
		} catch (Exception e) {
			// If an exception is thrown partway through, the rows added before it stay in the
			// table and the error is only logged.
			ThunderaLog.error(e.getMessage(), e);
		}
	}
}
