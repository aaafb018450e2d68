/*
 * Shows DICOM worklist entries in a sortable table with a checkbox column, and runs the user's
 * actions on those rows. atualizaTabela fills the table from a map keyed by study instance UID and
 * keeps that map in worklists; each row action reads the UID from the model and looks it up there.
 * Double-click opens the exam's PDF report, "Associa Worklist" links a checked exam row to the
 * worklist held in the shared AssociacaoWorklist, and "Enviar Exames" sends the checked rows to
 * the PACS on a SwingWorker. A toggle button checks or unchecks rows with the LAUDADO status, and
 * a right-click menu removes a record from the repositories.
 */
package br.ind.micromed.nomadx.panel;

import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.table.DefaultTableCellRendererDicom;
import br.ind.micromed.nomadx.util.AssociacaoWorklist;
import br.ind.micromed.nomadx.util.ComparatorUtil;
import br.ind.micromed.nomadx.util.EnviaLaudoPacs;
import br.ind.micromed.nomadx.util.ModalLoading;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class PanelExameDicom extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = -2055467445324499316L;

	private JLabel jLabelStatus;
	private JPanel jPanelStatus;
	private JTable jTable;
	private JButton jButtonEnviarExames;
	private JButton jButtonAssociaWorklist;
	private JButton jButtonSelecionaLaudados;
	/**
	 * Model column that holds the study instance UID, which is the key into worklists for every
	 * row action.
	 */
	private static final int INDEX_STUDY_INSTANCE = 4;
	/**
	 * Replaced on each atualizaTabela call, even when the rebuild is skipped because a row is
	 * checked, so the rows on screen may come from an earlier map. The cell renderers get the same
	 * map.
	 */
	private Map<String,WorklistDicom> worklists;
	private AssociacaoWorklist associacao;
	
	/**
	 * State of the mark/unmark toggle. It starts false, so the first press checks rows, and it
	 * flips on each press.
	 */
	private boolean marcaExames = false;
	
	/**
	 * Builds the table, sorter, buttons and layout, then attaches listeners and fixes the checkbox
	 * column width. associacao supplies the worklist chosen elsewhere and whether an exam is
	 * already under way.
	 */
	public PanelExameDicom(AssociacaoWorklist associacao) {
		
		this.associacao = associacao;
		
		setBorder(new TitledBorder(null, "Exames em Andamento", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane.setBorder(new LineBorder(Color.GRAY));
		jScrollPane.getVerticalScrollBar().setUnitIncrement(60);
		
		jLabelStatus = new JLabel("Status do Servidor");
		jPanelStatus = new JPanel();
		jPanelStatus.setBackground(Color.RED);
		
		jTable = new JTable();
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.setModel(
			new DefaultTableModel(new Object[][]{},
				new String[]{
					"",
					"Nome",
					"Sexo",
					"Data Nasc.",
					"Study Instance UID", 
					"Reg. Clínico", 
					"Modality",
					"Start Date",
					"Start Time",
					"Accession Number",
					"Status"
				}
			) {
				// Only column 0, the selection checkbox, is editable. Every data column is
				// read-only.
				boolean[] columnEditables = new boolean[]{
					true, false, false, false, false, false, false, false, false, false, false
				};
				public boolean isCellEditable(int row, int column) {
					return columnEditables[column];
				}
				// Declaring Boolean makes JTable draw and edit column 0 as a checkbox. The other
				// columns keep the default class.
				public Class<?> getColumnClass(int columnIndex) {
					if (columnIndex == 0) return Boolean.class;
					return super.getColumnClass(columnIndex);
				}
			}
		);
		jScrollPane.setViewportView(jTable);
		
		// Pairs of {column index, preferred width}. For example, {1,230} gives the Nome column 230
		// pixels.
		int[][]preferredWidth = {{1,230},{2,10},{4,200},{10,150}};
		for(int[]size:preferredWidth){
			jTable.getColumnModel().getColumn(size[0]).setPreferredWidth(size[1]);	
		}
		// 11 is the number of columns declared in the model above.
		for(int x=0; x<11;x++){
			jTable.getColumnModel().getColumn(x).setResizable(true);
		}

		
		// The date, time and accession columns hold text. These comparators come from
		// ComparatorUtil and are built for each column's text pattern: columns 3 and 7 use
		// dd/MM/yyyy, column 8 uses HH:mm:ss and column 9 uses an integer comparison.
		TableRowSorter<TableModel> tableRowSorter = new TableRowSorter<TableModel>(jTable.getModel());
		tableRowSorter.setComparator(3, ComparatorUtil.compareDateTime("dd/MM/yyyy"));
		tableRowSorter.setComparator(7, ComparatorUtil.compareDateTime("dd/MM/yyyy"));
		tableRowSorter.setComparator(8, ComparatorUtil.compareDateTime("HH:mm:ss"));
		tableRowSorter.setComparator(9, ComparatorUtil.compareInt());
		// Once a sorter is set, view row order can differ from model order. This is why the row
		// actions convert indexes with convertRowIndexToModel before reading the model.
		jTable.setRowSorter(tableRowSorter);
		
		jButtonAssociaWorklist = new JButton("Associa Worklist");
		jButtonAssociaWorklist.setIcon(new ImageIcon(this.getClass().getResource("/icon/arrow_switch.png")));
		
		jButtonEnviarExames = new JButton("Enviar Exames");
		jButtonEnviarExames.setIcon(new ImageIcon(this.getClass().getResource("/icon/send.png")));
		
		jButtonSelecionaLaudados = new JButton("Marcar exames com Laudo");
		jButtonSelecionaLaudados.setIcon(new ImageIcon(this.getClass().getResource("/icon/accept.png")));
		
		// Puts the status label and indicator at the top right and lets the table take the spare
		// height. The mark button sits bottom left, with associate and send at bottom right.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(838, Short.MAX_VALUE)
					.addComponent(jLabelStatus)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPanelStatus, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(jButtonSelecionaLaudados)
					.addPreferredGap(ComponentPlacement.RELATED, 599, Short.MAX_VALUE)
					.addComponent(jButtonAssociaWorklist)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jButtonEnviarExames))
				.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 946, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(jPanelStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jLabelStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 681, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jButtonEnviarExames)
						.addComponent(jButtonAssociaWorklist)
						.addComponent(jButtonSelecionaLaudados)))
		);
		setLayout(groupLayout);
		
		// events() wires the listeners. applyValues() then locks column 0 at 25 pixels.
		events();
		applyValues();
	}

	@Override
	public void events() {
		// Two listeners share the table: one opens the removal popup, and the other opens the
		// report on a double-click.
		jTable.addMouseListener(new MousePopupListener());
		jTable.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getClickCount() == 2) {
					visualizarLaudo();
				}
			}
		});
		jButtonAssociaWorklist.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				associaExameWorklist();
			}
		});
		jButtonEnviarExames.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enviaExameParaPACS();
			}
		});
		jButtonSelecionaLaudados.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				marcaExamesLaudados();
			}
		});
	}

	@Override
	public void applyValues() {
		// Setting the minimum and maximum to the same 25 pixels keeps the checkbox column from
		// being resized despite setResizable(true).
		jTable.getColumnModel().getColumn(0).setMinWidth(25);
		jTable.getColumnModel().getColumn(0).setMaxWidth(25);
		jTable.getColumnModel().getColumn(0).setWidth(25);
	}

	/**
	 * Paints the server indicator green when true and red when false. It is red until the first
	 * call.
	 */
	public void online(boolean status) {
		jPanelStatus.setBackground(status ? Color.GREEN : Color.RED);
	}

	/**
	 * Installs a renderer built on the new map on columns 1 to 10. If any row is still checked, it
	 * returns without rebuilding, so the user's selection survives a refresh. Otherwise it clears
	 * the rows, drops the sort keys and adds one row per map entry in map iteration order. Any
	 * exception is logged, and the table keeps whatever state it reached.
	 */
	public void atualizaTabela(Map<String,WorklistDicom> dicoms) {
		try {
			
			worklists = dicoms;
			
			for (int x = 1; x < jTable.getColumnCount(); x++) {
				jTable.getColumnModel().getColumn(x).setCellRenderer(new DefaultTableCellRendererDicom(worklists));
			}
			
			DefaultTableModel model = (DefaultTableModel)jTable.getModel();
		
			//se há alguma linha marcada não atualiza a tabela
			for(int x=0;x<model.getRowCount();x++){
				// The sorter's mapping is a permutation, so looping over every view index still
				// visits every model row once.
				int row = jTable.convertRowIndexToModel(x);
				// The cast holds because column 0 only ever receives booleans: false when added,
				// and booleans from the checkbox editor and the set calls below.
				if((Boolean)model.getValueAt(row,0)){
					return;
				}
			}
			
			model.setNumRows(0);
			// Clearing the sort keys makes the new rows show in insertion order until the user
			// sorts again.
			jTable.getRowSorter().setSortKeys(null);

			for (Entry<String, WorklistDicom> item : worklists.entrySet()) {
				WorklistDicom worklistDicom = item.getValue();
				// The value order must match the column headers. Raw values are reformatted for
				// display; for example, a start time of "093000" with pattern HHmmss becomes
				// "09:30:00".
				Object[] row = new Object[] { 
						false,
						WordUtils.capitalizeFully(worklistDicom.rawName()),
						worklistDicom.getPatientSex(), 
						worklistDicom.formatDate(worklistDicom.getPatientBirthday(), "yyyyMMdd", "dd/MM/yyyy"), 
						worklistDicom.getStudyInstance(),
						worklistDicom.getClinicalRecord(),
						worklistDicom.getModality(),
						worklistDicom.formatDate(worklistDicom.getStartDate(), "yyyyMMdd", "dd/MM/yyyy"), 
						worklistDicom.formatDate(worklistDicom.getStartTime(), "HHmmss", "HH:mm:ss"),
						worklistDicom.getAccessionNumber(),
						worklistDicom.getStatusExame().getLabel() 
				};
				model.addRow(row);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Maps the selected row to its WorklistDicom through the UID. A UID containing "worklist"
	 * means the entry's id is used as an exam id. Any other UID makes the exam be looked up by its
	 * linked worklist id. The report path is the exam file's base name plus ".PDF" inside the
	 * NomadX PDF folder, so "ABC123.dat" becomes "ABC123.PDF".
	 */
	private void visualizarLaudo(){
		try {
			
			if(jTable.getSelectedRow() < 0) return;
			
			DefaultTableModel model = (DefaultTableModel)jTable.getModel();
			// The selected index refers to the sorted view. It must be converted before reading
			// the model, or a sorted table would open another patient's report.
			int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
			
			Exame exame = null;
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			
			String studyInstance = (String)model.getValueAt(row, INDEX_STUDY_INSTANCE);
			WorklistDicom worklistDicom = worklists.get(studyInstance);
			
			//Buscando o Exame (Dados do Nomad X)
			if (studyInstance.contains("worklist")) {
				exame = exameRepositorio.buscaExamePorID(worklistDicom.getId());
			} else {
				exame = exameRepositorio.buscaExamePorWorklist(worklistDicom.getId());
			}

			// If no exam is found, the method returns without any message.
			if(exame==null) return;
			
			NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
			
			//Carregando as configurações do Nomad X
			NomadX nomadX = nomadXRepositorio.buscaNomadX();
			nomadX.apply();
			
			//Montando Caminho do PDF
			String laudo = FilenameUtils.getBaseName(exame.getArquivo()) + ".PDF";
			File pdf = new File(nomadX.getNomadxPdf(), laudo);
			
			//Verifica a existencia do caminho
			if(pdf.exists()){
				try {
					// The exam is marked finalized, with report and report viewed, only after
					// open() returns. If opening throws, nothing is saved and an error dialog
					// names the path.
					Desktop.getDesktop().open(pdf);
					ThunderaLog.info("O laudo " + pdf.getName() + " foi aberto para visualização.");
					
					// Marcando como Finalizado, com Laudo e Laudo visualizado
					exame.setFinalizado(true);
					exame.setTemLaudo(true);
					exame.setViuLaudo(true);
					
					exameRepositorio.salvarOuAtualizar(exame);
					
				} catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
					JOptionPane.showMessageDialog(null, "Não foi possível visualizar o laudo(pdf): " + pdf.getAbsolutePath(), "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			} else{
				// A missing file only shows a message; the exam record is not changed.
				JOptionPane.showMessageDialog(null, "O laudo(pdf) não está mais disponível em: " + pdf.getAbsolutePath());
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns silently if associacao reports an exam already under way. Otherwise it takes the
	 * first checked row whose UID contains "sem" (any case) as the exam to relink. It then
	 * confirms with the user and, on Yes, saves the rebuilt exam and its worklist link. The row is
	 * removed and the shared selection cleared only when both saves return true.
	 */
	private void associaExameWorklist() {
		try {

			if(associacao.exameJaIniciado()) return;
			
			WorklistDicom semWorklist = null;
			WorklistDicom selecionado = associacao.getWorklistDicom();
			// After the break, row holds the model index of the matched row, and the removal below
			// uses it. If nothing matched, validation returns before row is used.
			int row = -1;
			
			DefaultTableModel model = (DefaultTableModel)jTable.getModel();
			
			for(int x=0;x<model.getRowCount();x++){
				row = jTable.convertRowIndexToModel(x);
				if((Boolean)model.getValueAt(row,0)){
					WorklistDicom wld = worklists.get((String)model.getValueAt(row, INDEX_STUDY_INSTANCE));
					if(wld.getStudyInstance().toLowerCase().indexOf("sem")>-1){
						semWorklist = wld;
						break;
					}
				}
			}
			
			//Validação
			List<Object[]> objects = new ArrayList<Object[]>();
			objects.add(new Object[]{selecionado,"Selecione ao menos 1 worklist para associar."});
			objects.add(new Object[]{semWorklist,"Selecione ao menos 1 exame para associar."});
			
			for(Object[] object: objects){
				if(object[0] == null){
					JOptionPane.showMessageDialog(null, object[1], "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append("<html>");
			builder.append("Associação Worklist<br>");
			builder.append("Worklist: ").append("<strong>").append(WordUtils.capitalizeFully(selecionado.rawName())).append(" / ").append(selecionado.getStudyInstance()).append("</strong><br>");
			builder.append("Exame: ").append("<strong>").append(WordUtils.capitalizeFully(semWorklist.getPatientName())).append(" / ").append(semWorklist.getStudyInstance()).append("</strong><br>");
			builder.append("</html>");
			int status = JOptionPane.showConfirmDialog(null, builder.toString(), "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			
			// 0 is JOptionPane.YES_OPTION. No, or closing the dialog, does nothing.
			if(status == 0){
			
				ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
				Exame exame = atualizaExameSemWorklist(semWorklist.getId(),selecionado);
				if(exame == null){
					JOptionPane.showMessageDialog(null, "Não foi possível associar o exame ao worklist.", "Micromed", JOptionPane.ERROR_MESSAGE);
					return;
				}
				boolean bSalva = exameRepositorio.salvarOuAtualizar(exame);
				boolean bUpdate = exameRepositorio.updateWorklist(exame.getId(), exame.getWorklistDicom().getId());

				if(bSalva && bUpdate){
					JOptionPane.showMessageDialog(null, "Associação realizada com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					//removendo o worklist da tabela de worklist
					model.removeRow(row);
					associacao.setWorklistDicom(null);
				} else{
					JOptionPane.showMessageDialog(null, "Não foi possível associar o exame ao worklist.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
				
		}catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Collects the WorklistDicom of every checked row and warns if there are none. It then sends
	 * them on a background worker while a loading window shows. done() runs on the event thread:
	 * it hides the window, reports how many sends succeeded and unchecks the rows.
	 */
	private void enviaExameParaPACS(){
		try{
			
			// Declared final so the anonymous worker can read the list.
			final List<WorklistDicom> worklistsDicom = new ArrayList<WorklistDicom>();
			
			DefaultTableModel model = (DefaultTableModel)jTable.getModel();
			
			for(int x=0;x<model.getRowCount();x++){
				int row = jTable.convertRowIndexToModel(x);
				if((Boolean)model.getValueAt(row,0)){
					WorklistDicom worklistDicom = worklists.get((String)model.getValueAt(row, INDEX_STUDY_INSTANCE));
					worklistsDicom.add(worklistDicom);
				}
			}
			
			if(worklistsDicom.size() == 0){
				JOptionPane.showMessageDialog(null, "Selecione ao menos 1 laudo para enviar para o PACS.", "Micromed", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			final ModalLoading modalLoading = new ModalLoading();
			SwingWorker<Integer, Void> swingWorker = new SwingWorker<Integer, Void>() {
				@Override
				protected Integer doInBackground() throws Exception {
					int count = 0;
					
					EnviaLaudoPacs laudoPacs = new EnviaLaudoPacs();
					
					for(WorklistDicom worklistDicom : worklistsDicom){
						boolean enviado = laudoPacs.enviarLaudoPacs(worklistDicom);
						// Counts only successful sends. Three rows returning true, false, true
						// report 2.
						count = enviado ? ++count:count;
					}
					return count;
				}

				@Override
				protected void done() {
					modalLoading.setVisible(false);
					try {
						// get() rethrows a failure from doInBackground. In that case it is logged,
						// no count is shown and the rows stay checked.
						Integer count = get();
						JOptionPane.showMessageDialog(null, count + " laudo(s) enviado(s) para o PACS.");
						
						for(int x=0;x<model.getRowCount();x++){
							int row = jTable.convertRowIndexToModel(x);
							// Every row is set to false, so all checks are cleared whatever the
							// index mapping.
							jTable.setValueAt(false,row,0);
						}
					} catch (Exception ex) {
						ThunderaLog.error(ex.getMessage(), ex);
					}
				}
			};
			// The worker is started before the loading window is shown, and done() is what hides
			// it.
			swingWorker.execute();
			modalLoading.setVisible(true);

		}catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Flips marcaExames and writes it into the checkbox of every row whose status column equals
	 * the LAUDADO label. Other rows are left as they are. It works on model indexes directly, so
	 * sorting does not matter. The button's text and icon then show the opposite action.
	 */
	private void marcaExamesLaudados(){
		try {

			marcaExames = !marcaExames;
			
			for(int x=0;x<jTable.getModel().getRowCount();x++){
				String status = (String)jTable.getModel().getValueAt(x,10);
				if(StatusExame.LAUDADO.getLabel().equals(status)){
					jTable.getModel().setValueAt(marcaExames,x,0);
				}
			}
			
			if(marcaExames){
				jButtonSelecionaLaudados.setText("Desmarcar exames com Laudo");
				jButtonSelecionaLaudados.setIcon(new ImageIcon(this.getClass().getResource("/icon/cancel.png")));
			}else{
				jButtonSelecionaLaudados.setText("Marcar exames com Laudo");
				jButtonSelecionaLaudados.setIcon(new ImageIcon(this.getClass().getResource("/icon/accept.png")));
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Loads the exam by id, then looks up a stored worklist by study instance and start date. If
	 * none is found, it saves the selected one as finalized and not sent to the PACS. It copies
	 * the patient's name, birth date, exam date and sex onto the exam and links it. Any exception,
	 * including a bad date or a null sex, is logged and yields null, which the caller reports as a
	 * failed association.
	 */
	private Exame atualizaExameSemWorklist(Long id, WorklistDicom selecionado) {
		try {
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);

			Exame exame = exameRepositorio.buscaExamePorID(id);

			// Procura o Worklist já gravado no Nomad
			WorklistDicom worklistDicom = worklistDicomRepositorio.buscaWorklist(selecionado.getStudyInstance(),selecionado.getStartDate());

			if (worklistDicom == null) {
				// Grava o Worklist no Nomad como finalizado e sem envio ao PACS
				selecionado.setFinalized(true);
				selecionado.setSendPacs(false);
				worklistDicomRepositorio.salvarOuAtualizar(selecionado);
			}

			// Recarrega o Worklist gravado no Nomad
			selecionado = worklistDicomRepositorio.buscaWorklist(selecionado.getStudyInstance(),selecionado.getStartDate());

			try {
				Date dataNascimento = DateUtils.parseDate(selecionado.getPatientBirthday(),new String[] { "yyyyMMdd" });
				// Start date and time are joined before parsing. A date in yyyyMMdd followed by
				// "093000" parses as yyyyMMddHHmmss and is shown with the time as "09:30".
				Date dataExame = DateUtils.parseDate(selecionado.getStartDate() + selecionado.getStartTime(),new String[] { "yyyyMMddHHmmss" });

				// Atualizando Campos do Exame
				exame.setPaciente(WordUtils.capitalizeFully(selecionado.rawName()));
				exame.setDataNascimento(DateFormatUtils.format(dataNascimento,"dd/MM/yyyy"));
				exame.setDataExame(DateFormatUtils.format(dataExame, "dd/MM/yyyy HH:mm"));
				// Only "F" maps to Feminino. Any other code becomes Masculino.
				exame.setSexo(selecionado.getPatientSex().equals("F") ? "Feminino" : "Masculino");

				// Amarrar o Worklist ao Exame
				exame.setWorklistDicom(selecionado);

				return exame;
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return null;
	}
	
	/**
	 * Context menu with a single "Remover" item. It listens on click, press and release because
	 * isPopupTrigger reports the trigger on different events depending on the platform.
	 */
	class MousePopupListener extends MouseAdapter {

		private JPopupMenu jPopupMenu = new JPopupMenu();

		public MousePopupListener() {

			JMenuItem jMenuItemRemover = new JMenuItem("Remover");
			jMenuItemRemover.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// A UID containing "worklist" removes the exam through the entry's id. Any
					// other UID removes the linked exam, if one exists, and then the worklist
					// record. In that branch the result reflects only the worklist removal.
					if(jTable.getSelectedRow() < 0) return;
					
					DefaultTableModel model = (DefaultTableModel)jTable.getModel();
					int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
					
					int continuar = JOptionPane.showConfirmDialog(null,"Deseja realmente remover este registro?", "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (continuar == 0) {
						
						boolean deletado = false;
						String studyInstance = (String) model.getValueAt(row, INDEX_STUDY_INSTANCE);
						
						ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
						WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);
						
						if (studyInstance.contains("worklist")){
							WorklistDicom worklistDicom = worklists.get(studyInstance);
							deletado = exameRepositorio.remover(worklistDicom.getId());
						}else{
							Exame exame = exameRepositorio.buscaExamePorWorklist(studyInstance);
							if(exame != null) {
								exameRepositorio.remover(exame.getId());
							}
							deletado = worklistDicomRepositorio.remover(studyInstance);
						}
						
						// The row leaves the table only after the repository reports success. On
						// failure it stays and an error is shown.
						if (deletado) {
							((DefaultTableModel)jTable.getModel()).removeRow(row);
							JOptionPane.showMessageDialog(null,"Worklist removido com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(null,"Erro ao remover o worklist.", "Micromed", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			});
			
			jPopupMenu.add(jMenuItemRemover);
		}
		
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

		/**
		 * The menu opens at the mouse position only when the event is the platform's popup
		 * trigger.
		 */
		private void popup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				jPopupMenu.show(jTable,e.getX(),e.getY());
			}
		}
	}
}
