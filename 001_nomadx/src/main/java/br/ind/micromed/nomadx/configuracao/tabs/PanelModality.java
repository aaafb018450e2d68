/*
 * Swing tab for maintaining DICOM modality records: a form bound to one ModalityDicomModel edits
 * the name and the default flag, and a read-only table lists every record fetched from
 * ModalityDicomRepositorio. That single bean is the hub: Novo resets it, Salvar validates and
 * persists it and then reloads the table, and any mouse press, release or click while a row is
 * selected copies that row into it, which is also the record the Remover popup entry deletes. The
 * constructor builds both layouts before calling events() and then applyValues(), which fills the
 * table and hides its id column.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.ModalityDicom;
import br.ind.micromed.nomadx.model.ModalityDicomModel;
import br.ind.micromed.nomadx.repositorio.ModalityDicomRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class PanelModality extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = 5770780286355059605L;

	/**
	 * Owning dialog; Sair casts it to OperacaoGUI, so it must implement that interface.
	 */
	private JDialog jDialog;

	private JTextField jTextFieldNome;

	private JCheckBox jCheckBoxPadrao;

	private JButton jButtonNovo;

	private JButton jButtonSalvar;

	private JButton jButtonSair;

	private JTable jTable;

	/**
	 * Single bean shared by the form, table clicks and removal; it starts as a fresh
	 * ModalityDicomModel, so the form opens blank.
	 */
	private BeanAdapter<ModalityDicomModel> beanAdapter;

	public PanelModality(JDialog jDialog) {
		this.jDialog = jDialog;

		beanAdapter = new BeanAdapter<ModalityDicomModel>(new ModalityDicomModel(), true);

		JPanel jPanelForm = new JPanel();
		jPanelForm.setBorder(new TitledBorder(null, "Modality", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane.setBorder(new LineBorder(Color.GRAY));
		// Each arrow click or wheel step moves the list by 60 pixels.
		jScrollPane.getVerticalScrollBar().setUnitIncrement(60);

		jButtonSair = new JButton("Sair");
		jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout
				.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
								.addComponent(jPanelForm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(jButtonSair))
						.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
						.addContainerGap().addComponent(jPanelForm, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE).addGap(8)
						.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 411, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(jButtonSair).addContainerGap()));
		setLayout(groupLayout);

		JLabel jLabelNome = new JLabel("Nome: *");

		// Commits on every keystroke (false means not on focus loss), so Salvar always sees the
		// current text.
		this.jTextFieldNome = BasicComponentFactory
				.createTextField(beanAdapter.getValueModel("nome"), false);

		// The checkbox writes padrao into the bean as soon as it is toggled.
		this.jCheckBoxPadrao = BasicComponentFactory
				.createCheckBox(beanAdapter.getValueModel("padrao"), "Modality padrão?");

		this.jButtonNovo = new JButton("Novo");
		this.jButtonNovo.setIcon(new ImageIcon(getClass().getResource("/icon/add.png")));

		this.jButtonSalvar = new JButton("Salvar");
		this.jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));

		this.jTable = new JTable();
		// Column 0 holds the record id, column 1 the name and column 2 the flag as "Sim" or "Não";
		// the popup listener reads these positions back, so their order must match
		// carregaModalityDisponivel.
		jTable.setModel(new DefaultTableModel(
				new Object[][] {
				},
				new String[] {
						"#", "Nome", "Padrão"
				}
				) {

			// Every cell is read-only; edits happen only through the bound form above the table.
			boolean[] columnEditables = new boolean[] {
					false, false, false
			};

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		// 3 is the column count declared above; a new column added without raising it would stay
		// resizable.
		for(int x = 0; x < 3; x++) {
			jTable.getColumnModel().getColumn(x).setResizable(false);
		}
		jScrollPane.setViewportView(jTable);

		GroupLayout groupLayoutPanelForm = new GroupLayout(jPanelForm);
		groupLayoutPanelForm.setHorizontalGroup(
				groupLayoutPanelForm
				.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutPanelForm.createSequentialGroup()
						.addGroup(groupLayoutPanelForm.createParallelGroup(Alignment.LEADING)
								.addComponent(jLabelNome)
								.addGroup(groupLayoutPanelForm.createSequentialGroup()
										.addComponent(this.jButtonNovo)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(this.jButtonSalvar))
								.addGroup(Alignment.TRAILING, groupLayoutPanelForm.createSequentialGroup()
										.addComponent(this.jTextFieldNome, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
										.addPreferredGap(ComponentPlacement.UNRELATED)
										.addComponent(this.jCheckBoxPadrao)))
						.addContainerGap()));
		groupLayoutPanelForm.setVerticalGroup(
				groupLayoutPanelForm
				.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayoutPanelForm.createSequentialGroup()
						.addComponent(jLabelNome)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayoutPanelForm.createParallelGroup(Alignment.BASELINE)
								.addComponent(this.jTextFieldNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(this.jCheckBoxPadrao, GroupLayout.PREFERRED_SIZE, 20,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(groupLayoutPanelForm.createParallelGroup(Alignment.BASELINE)
								.addComponent(this.jButtonNovo)
								.addComponent(this.jButtonSalvar))));
		jPanelForm.setLayout(groupLayoutPanelForm);

		events();

		applyValues();
	}

	@Override
	public void events() {
		// Besides offering Remover, this listener loads the clicked row into the bean, so
		// selecting a row also puts that record into the form for editing.
		jTable.addMouseListener(new MousePopupListener());

		this.jButtonNovo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An id of -1 falls on the "adicionada" side of the id > 0 test in Salvar; padrao
				// is not reset, so the checkbox keeps its previous state.
				beanAdapter.getBean().setId(-1L);
				beanAdapter.getBean().setNome("");
			}
		});

		this.jButtonSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Failed validation shows the required-fields warning and nothing is saved.
				if(beanAdapter.getBean().valido()) {
					if(beanAdapter.getBean().salvar()) {

						// The table is reloaded before the form is reset so the list already shows
						// the saved record.
						carregaModalityDisponivel();

						// Read before the Novo click below sets the id to -1; the word follows the
						// id held after salvar(), e.g. 7 gives "atualizada" and -1 gives
						// "adicionada".
						String msg = beanAdapter.getBean().getId() > 0 ? "atualizada" : "adicionada";

						// doClick runs the Novo listener synchronously, clearing id and name for
						// the next entry.
						jButtonNovo.doClick();

						JOptionPane.showMessageDialog(null, "Modality "+msg+" com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Erro ao adicionar a modality.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
				}
			}
		});

		jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((OperacaoGUI) PanelModality.this.jDialog).stop();
			}
		});
	}

	/**
	 * Fills the table first, then collapses column 0 so the id stays in the model for the popup
	 * listener but is never shown.
	 */
	@Override
	public void applyValues() {

		carregaModalityDisponivel();

		// hide the id column
		jTable.getColumnModel().getColumn(0).setMinWidth(0);
		// setWidth is clamped to the column's min and max widths, so both bounds must already be
		// zero for the width to reach zero.
		jTable.getColumnModel().getColumn(0).setMaxWidth(0);
		jTable.getColumnModel().getColumn(0).setWidth(0);
	}

	/**
	 * Clears the table before querying, so a failure during loading leaves it empty or partly
	 * filled, and the exception is only logged. Each ModalityDicom becomes one row, with its
	 * boolean flag turned into "Sim" or "Não".
	 */
	private void carregaModalityDisponivel() {
		try {
			DefaultTableModel model = (DefaultTableModel) this.jTable.getModel();
			model.setNumRows(0);

			ModalityDicomRepositorio modalityDicomRepositorio = SpringIoC.inject(ModalityDicomRepositorio.class);
			List<ModalityDicom> modalities = modalityDicomRepositorio.buscaTodas();

			for(ModalityDicom modality : modalities) {
				Object[] row = {
						modality.getId(),
						modality.getNome(),
						modality.getPadrao() ? "Sim" : "Não"
				};
				model.addRow(row);
			}
		} catch (Exception e) {
			ThunderaLog.error(e.getMessage(), e);
		}
	}

	/**
	 * Reacts to press, release and click because Swing reports the popup trigger on press on some
	 * platforms and on release on others; every event with a selected row also reloads the bean.
	 */
	class MousePopupListener extends MouseAdapter {

		private JPopupMenu jPopupMenu;

		public MousePopupListener() {
			this.jPopupMenu = new JPopupMenu();

			JMenuItem jMenuItemRemover = new JMenuItem("Remover");
			jMenuItemRemover.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// With no selected row there is nothing to remove.
					if (jTable.getSelectedRow() < 0) {
						return;
					}
					// Converts the view index to the model index, which is what removeRow expects.
					int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());

					int continuar = JOptionPane.showConfirmDialog(null,
							"Deseja realmente remover este registro?",
							"Micromed",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);

					// 0 is JOptionPane.YES_OPTION; any other answer or closing the dialog leaves
					// the record in place.
					if (continuar == 0) {

						// remover() acts on the bean, which already holds the selected row because
						// popup() copied it in before the menu was shown.
						if (beanAdapter.getBean().remover()) {
							((DefaultTableModel) jTable.getModel()).removeRow(row);

							JOptionPane.showMessageDialog(null, "Modality removida com sucesso."
									, "Micromed", JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(null, "Erro ao remover a modality."
									, "Micromed", JOptionPane.WARNING_MESSAGE);
						}
					}
					
				}
			});
			this.jPopupMenu.add(jMenuItemRemover);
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

		@SuppressWarnings("unchecked")
		private void popup(MouseEvent e) {
			// Without a selected row the bean is left untouched and no menu appears.
			if (jTable.getSelectedRow() < 0) {
				return;
			}

			int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
			// DefaultTableModel stores each row as a Vector, hence the unchecked cast.
			Vector<Object> values = (Vector<Object>) ((DefaultTableModel) jTable.getModel()).getDataVector().get(row);

			// Example: a row [5, "CT", "Sim"] sets id 5, nome "CT" and padrao true; the Long cast
			// requires column 0 to hold Long values.
			beanAdapter.getBean().setId((Long) values.get(0));
			beanAdapter.getBean().setNome((String) values.get(1));
			beanAdapter.getBean().setPadrao(values.get(2).equals("Sim"));

			// The bean is updated on every mouse event, but the menu opens only on the platform's
			// popup trigger, placed at the cursor.
			if (e.isPopupTrigger()) {
				jPopupMenu.show(jTable, e.getX(), e.getY());
			}
		}

	}
}
