/*
 * Shows a modal, non-resizable window listing stored phrases in a read-only two-column table (ID,
 * Frase), where the user can add or delete phrases. Rows are fetched from BancoDeFrasesRepositorio
 * when the window opens. Nova collects text through a FraseGUI dialog, saves it and appends a row.
 * Excluir deletes the selected row's id and removes that row. The table model is the only local
 * copy of the data, changed only after a repository call reports success.
 */
package br.ind.micromed.thundera.central.exame.repetir;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.model.BancoDeFrase;
import br.ind.micromed.thundera.central.repositorio.BancoDeFrasesRepositorio;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.WordUtils;

public class BancoDeFrasesGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 872181286808705236L;
	
	//components
	private JButton btnNova;
	private JButton btnExcluir;
	private JButton btnSair;
	private JTable tableFrases;
	
	public BancoDeFrasesGUI() {
		//dialog
		setTitle("Banco de Frases");
		setSize(1014, 758);
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		//container
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.DARK_GRAY);
		rootContainer.setBounds(0, 0, 1018, 740);
		getContentPane().add(rootContainer);
		
		//panel layout
		JLabel labelLogo = new JLabel("");
		labelLogo.setIcon(new ImageIcon(BancoDeFrasesGUI.class.getResource("/icon/micromed.png")));
		
		JScrollPane scrollPaneFrases = new JScrollPane();
		
		btnNova = new JButton("Nova");
		btnNova.setFocusable(false);
		btnNova.setIcon(new ImageIcon(BancoDeFrasesGUI.class.getResource("/icon/add.png")));
		
		btnExcluir = new JButton("Excluir");
		btnExcluir.setFocusable(false);
		btnExcluir.setIcon(new ImageIcon(BancoDeFrasesGUI.class.getResource("/icon/trash.png")));
		
		btnSair = new JButton("Sair");
		btnSair.setFocusable(false);
		btnSair.setIcon(new ImageIcon(BancoDeFrasesGUI.class.getResource("/icon/cancel.png")));
		//end layout
		
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPaneFrases, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE)
						.addComponent(labelLogo)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnNova)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnExcluir)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnSair)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelLogo)
					.addGap(14)
					.addComponent(scrollPaneFrases, GroupLayout.DEFAULT_SIZE, 649, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnNova)
						.addComponent(btnExcluir)
						.addComponent(btnSair))
					.addContainerGap())
		);
		
		tableFrases = new JTable();
		tableFrases.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Both flags are false, so neither column can be edited in place; changes reach the data
		// only through the Nova and Excluir buttons.
		tableFrases.setModel(new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				"ID", "Frase"
			}
		) {
			boolean[] columnEditables = new boolean[] {
				false, false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		// Column 0 holds the id that Excluir reads back, so its index must stay in step with the
		// row arrays built in carregaDados and in the Nova handler.
		tableFrases.getColumnModel().getColumn(0).setResizable(false);
		tableFrases.getColumnModel().getColumn(0).setPreferredWidth(20);
		tableFrases.getColumnModel().getColumn(1).setPreferredWidth(700);
		scrollPaneFrases.setViewportView(tableFrases);
		rootContainer.setLayout(groupLayout);
		
		//icon
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "central.png");
		
		//actions
		events();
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
			public void windowClosing(WindowEvent e) {
				dispose();
			}
			
			@Override
			public void windowOpened(WindowEvent e) {
				// Loading on windowOpened rather than in the constructor means the repository is
				// queried when the window is first shown, not when it is merely created.
				carregaDados();
			}
		});
		
		btnNova.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing false hides the phrase combo, so the dialog acts as a plain text entry.
				// Because FraseGUI is modal, start() returns only after it closes, so getFrase()
				// reads the final value.
				FraseGUI gui = new FraseGUI(false, "Motivo da repetição do Exame");
				gui.start();
				
				String text = gui.getFrase();
				// getFrase() is null when the user left without pressing Salvar, and empty when
				// Salvar was pressed with no text. Both cases stop here without touching the
				// repository.
				if(text == null || text.isEmpty()) return;
				
				// capitalizeFully lowercases everything and then uppercases the first letter of
				// each word, so "motivo DA repetição" is saved as "Motivo Da Repetição".
				text = WordUtils.capitalizeFully(text);
				
				BancoDeFrase frase = new BancoDeFrase();
				frase.setFrase(text);
				BancoDeFrasesRepositorio repositorio = SpringIoC.inject(BancoDeFrasesRepositorio.class);
				boolean status = repositorio.salvarOuAtualizar(frase);
				
				// The row is added only when the save reports success, using the id read from the
				// entity after the save call; on false the table is left unchanged.
				if(status) {
					DefaultTableModel model = (DefaultTableModel) tableFrases.getModel();
					model.addRow(new Object[]{ frase.getId(), frase.getFrase() });
				}
			}
		});
		
		btnExcluir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel) tableFrases.getModel();
				int row = tableFrases.getSelectedRow();
				// getSelectedRow() returns -1 when nothing is selected, so the handler does
				// nothing.
				if(row < 0) return;
				// Casting the cell to long requires column 0 to hold Long values; any other type
				// would throw ClassCastException here.
				long id = (long) model.getValueAt(row, 0);
				
				BancoDeFrasesRepositorio repositorio = SpringIoC.inject(BancoDeFrasesRepositorio.class);
				boolean status = repositorio.delete(id);
				
				// The row is removed only after a successful delete and after the message dialog
				// is dismissed, so a failed delete leaves the table as it was.
				if(status) {
					JOptionPane.showMessageDialog(null, "Frase removida com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					model.removeRow(row);
				}
			}
		});
		
		btnSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});
	}
	
	/**
	 * Replaces the table contents with the repository's current list. setNumRows(0) runs only
	 * after buscaTodas returns, so if the lookup or the query throws, the old rows stay and the
	 * exception is only logged.
	 */
	private void carregaDados() {
		try {
			BancoDeFrasesRepositorio repositorio = SpringIoC.inject(BancoDeFrasesRepositorio.class);
			List<BancoDeFrase> frases = repositorio.buscaTodas();
			
			DefaultTableModel model = (DefaultTableModel) tableFrases.getModel();
			model.setNumRows(0);
			
			for (BancoDeFrase frase : frases) {
				model.addRow(new Object[] { frase.getId(), frase.getFrase() });
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
