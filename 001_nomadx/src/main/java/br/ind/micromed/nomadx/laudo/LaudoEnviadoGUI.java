/*
 * Shows a modal dialog that lists finalized exams with their DICOM worklist data, filtered by the
 * search text, and lets the user resend the selected row's report to PACS. applyValues runs once
 * at construction and again on every key release in the search field. It queries the finalized
 * exams and hands them to atualizaTabela, which rebuilds both the table rows and the worklists map
 * keyed by Study Instance UID. The send button finds the selected row's UID in that map, so the
 * rows and the map must always be rebuilt together. Sending runs on a SwingWorker while a loading
 * modal blocks the dialog.
 */
package br.ind.micromed.nomadx.laudo;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.util.EnviaLaudoPacs;
import br.ind.micromed.nomadx.util.ModalLoading;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.text.WordUtils;

public class LaudoEnviadoGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 7577017950357770288L;

	private JTextField jTextFieldPesquisa;
	private JTable jTable;
	private JButton jButtonEnviarLaudo;

	/**
	 * Model column holding the Study Instance UID. It must match both the header order below and
	 * the order of the row array built in atualizaTabela.
	 */
	private static final int INDEX_STUDY_INSTANCE = 1;

	/**
	 * Maps Study Instance UID to the worklist shown in the table. If two exams share a UID, the
	 * table shows two rows but the map keeps only the last one put.
	 */
	private Map<String, WorklistDicom> worklists = new HashMap<String, WorklistDicom>();

	public LaudoEnviadoGUI() {

		setTitle("Laudo - Enviado PACS");
		setSize(new Dimension(1015, 758));
		setMinimumSize(getSize());
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);

		getContentPane().add(rootContainer);

		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane.setBorder(new LineBorder(Color.GRAY));
		jScrollPane.getVerticalScrollBar().setUnitIncrement(60);

		jButtonEnviarLaudo = new JButton("Enviar Laudo");
		jButtonEnviarLaudo.setIcon(new ImageIcon(getClass().getResource("/icon/send.png")));

		JLabel jLabelPesquisa = new JLabel("Pesquisa:");
		jLabelPesquisa.setForeground(Color.WHITE);

		jTextFieldPesquisa = new JTextField();
		jTextFieldPesquisa.setColumns(10);
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE).addComponent(jButtonEnviarLaudo).addGroup(groupLayout.createSequentialGroup().addComponent(jLabelPesquisa).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jTextFieldPesquisa, GroupLayout.PREFERRED_SIZE, 478, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelPesquisa).addComponent(jTextFieldPesquisa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 512, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonEnviarLaudo).addContainerGap()));
		rootContainer.setLayout(groupLayout);

		jTable = new JTable();
		// All seven columns are read-only, so the table is only used for display and selection.
		jTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Nome", "Study Instance UID", "Reg. Clínico", "Modality", "Start Date", "Start Time", "Accession Number" }) {
			boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false };

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return super.getColumnClass(columnIndex);
			}
		});

		// The bound of 7 matches the seven header names given to the model above.
		for (int x = 0; x < 7; x++) {
			jTable.getColumnModel().getColumn(x).setResizable(true);
		}

		jTable.getColumnModel().getColumn(0).setPreferredWidth(230);
		jTable.getColumnModel().getColumn(1).setPreferredWidth(200);

		jScrollPane.setViewportView(jTable);

		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "micromed.png");

		// events is wired before the first load, which passes the still-empty search text to the
		// repository.
		events();
		applyValues();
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

		jTextFieldPesquisa.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Every key release re-queries the repository, including keys that do not change
				// the text, such as the arrow keys.
				applyValues();
			}
		});

		jButtonEnviarLaudo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				DefaultTableModel model = (DefaultTableModel) jTable.getModel();
				// No row sorter is installed, so convertRowIndexToModel returns the view index
				// unchanged. With no selection, the -1 therefore reaches the check below.
				int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
				if (row == -1) {
					return;
				}

				// Column INDEX_STUDY_INSTANCE holds the UID, which is the key atualizaTabela used
				// when it filled the worklists map.
				final WorklistDicom worklistDicom = worklists.get((String) model.getValueAt(row, INDEX_STUDY_INSTANCE));
				if (worklistDicom == null) {
					JOptionPane.showMessageDialog(null, "Selecione ao menos 1 laudo para enviar para o PACS.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}

				String mensagem = "Deseja realmente enviar o(s) laudo(s) novamente para o PACS?";
				int status = JOptionPane.showConfirmDialog(null, mensagem, "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (status != JOptionPane.YES_OPTION) {
					return;
				}

				final ModalLoading modalLoading = new ModalLoading();

				SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {

						// Only one worklist is sent per click, so count ends as 1 when
						// enviarLaudoPacs returns true and 0 otherwise. For example, a failed send
						// shows "0 laudo(s) enviado(s)".
						int count = 0;

						EnviaLaudoPacs laudoPacs = new EnviaLaudoPacs();
						boolean enviado = laudoPacs.enviarLaudoPacs(worklistDicom);

						count = enviado ? (count + 1) : count;

						JOptionPane.showMessageDialog(null, count + " laudo(s) enviado(s) para o PACS.");

						return null;
					}

					@Override
					protected void done() {
						// done runs on the event thread after doInBackground ends, even if it
						// threw. Hiding the modal here is what releases the blocking call below.
						modalLoading.setVisible(false);
					}
				};

				swingWorker.execute();

				// The worker is started first because showing this modal blocks the listener here
				// until done hides it.
				modalLoading.setVisible(true);
			}
		});
	}

	private void applyValues() {
		try {
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			List<Exame> exames = exameRepositorio.buscaTodosFinalizado(jTextFieldPesquisa.getText());
			atualizaTabela(exames);
		} catch (Exception ex) {
			// On failure the error is only logged and the table keeps whatever rows it already
			// had.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private void atualizaTabela(List<Exame> exames) {
		try {

			WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);

			DefaultTableModel model = (DefaultTableModel) jTable.getModel();
			// Clearing the rows and the map together keeps every table row backed by a map entry.
			model.setNumRows(0);
			worklists.clear();

			for (Exame exame : exames) {
				// Each exam costs one more repository lookup to load its full worklist by id.
				WorklistDicom worklistDicom = worklistDicomRepositorio.buscaWorklist(exame.getWorklistDicom().getId());
				worklists.put(worklistDicom.getStudyInstance(), worklistDicom);

				// The values follow the column headers in order. formatDate receives the source
				// and target patterns for the stored date and time text.
				Object[] row = new Object[] {
					WordUtils.capitalizeFully(worklistDicom.rawName()),
					worklistDicom.getStudyInstance(),
					worklistDicom.getClinicalRecord(),
					worklistDicom.getModality(),
					worklistDicom.formatDate(worklistDicom.getStartDate(), "yyyyMMdd", "dd/MM/yyyy"),
					worklistDicom.formatDate(worklistDicom.getStartTime(), "HHmmss", "HH:mm:ss"),
					worklistDicom.getAccessionNumber()
				};

				model.addRow(row);
			}

		} catch (Exception ex) {
			// An exception partway through leaves the rows and map entries that were added before
			// it.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
