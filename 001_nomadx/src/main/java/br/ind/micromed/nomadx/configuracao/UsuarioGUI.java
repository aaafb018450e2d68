/*
 * Manages login users in a modal dialog: a form bound through a JGoodies BeanAdapter to one
 * CredencialModel, and a table listing the credentials from CredencialRepositorio. Selecting a
 * table row copies its id, name and remove permission into that shared bean, which Salvar
 * validates and saves and the popup Remover deletes. Novo resets the bean to a blank record with
 * id -1. The table is refilled from the repository when the window opens and after each successful
 * save.
 */
package br.ind.micromed.nomadx.configuracao;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.CredencialModel;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class UsuarioGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -5624602644888030727L;

	private JTextField jTextFieldNome;
	private JPasswordField jPasswordFieldSenha;

	private JCheckBox jCheckBoxPodeRemover;

	private JButton jButtonNovo;
	private JButton jButtonSalvar;
	private JButton jButtonSair;

	private JTable jTable;

	/**
	 * One bean is shared by the form fields, buttons and popup; the true argument makes the
	 * adapter observe bean property changes, so setter calls from Novo and the popup update the
	 * bound fields.
	 */
	private BeanAdapter<CredencialModel> beanAdapter = new BeanAdapter<CredencialModel>(new CredencialModel(), true);

	public UsuarioGUI() {

		setTitle("Configuração - Usuários");
		setSize(600, 400);
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// INITS
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);

		getContentPane().add(rootContainer);

		// FORM
		JPanel jPanelForm = new JPanel();
		jPanelForm.setBorder(new TitledBorder(null, "Usuário OK", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		// TABELAS
		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane.setBorder(new LineBorder(Color.WHITE));
		// One scroll step moves the view 60 pixels.
		jScrollPane.getVerticalScrollBar().setUnitIncrement(60);

		// BUTTONS
		jButtonSair = new JButton("Sair OK");
		jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));

		// LAYOUT
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(GroupLayout.Alignment.LEADING, groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 774, Short.MAX_VALUE).addComponent(jButtonSair).addComponent(jPanelForm, GroupLayout.DEFAULT_SIZE, 774, Short.MAX_VALUE)).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(jPanelForm, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonSair).addContainerGap()));

		// FORM CONTROLS
		JLabel jLabelNome = new JLabel("Nome: *");

		// The false argument commits text to the bean on each keystroke rather than on focus loss,
		// so Salvar sees what was typed even while the field has focus.
		jTextFieldNome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("usuario"), false);

		JLabel jLabelSenha = new JLabel("Senha: *");

		// Same keystroke commit for the password.
		jPasswordFieldSenha = BasicComponentFactory.createPasswordField(beanAdapter.getValueModel("senha"), false);

		jCheckBoxPodeRemover = BasicComponentFactory.createCheckBox(beanAdapter.getValueModel("podeRemover"), "Pode apagar exames?");

		jButtonNovo = new JButton("Novo");
		jButtonNovo.setIcon(new ImageIcon(getClass().getResource("/icon/add.png")));

		jButtonSalvar = new JButton("Salvar");
		jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));

		// TABELAS
		jTable = new JTable();
		jTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "#", "Nome", "Pode Remover?" }) {

			// All three columns are read-only, so changes happen only through the form.
			boolean[] columnEditables = new boolean[] { false, false, false };

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnEditables[columnIndex];
			}
		});

		// COLUMN
		for (int x = 0; x < 3; x++) {
			jTable.getColumnModel().getColumn(x).setResizable(false);
		}

		jScrollPane.setViewportView(jTable);

		// FORM
		GroupLayout groupLayoutPanelForm = new GroupLayout(jPanelForm);
		groupLayoutPanelForm.setHorizontalGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayoutPanelForm.createSequentialGroup().addGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayoutPanelForm.createSequentialGroup().addGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addComponent(jLabelNome)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelSenha).addGroup(groupLayoutPanelForm.createSequentialGroup().addComponent(jPasswordFieldSenha, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jCheckBoxPodeRemover)))).addGroup(groupLayoutPanelForm.createSequentialGroup().addComponent(jButtonNovo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonSalvar))).addContainerGap(593, Short.MAX_VALUE)));
		groupLayoutPanelForm.setVerticalGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayoutPanelForm.createSequentialGroup().addGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelNome).addComponent(jLabelSenha)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(jPasswordFieldSenha, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(jCheckBoxPodeRemover)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayoutPanelForm.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonNovo).addComponent(jButtonSalvar)).addContainerGap(29, Short.MAX_VALUE)));

		jPanelForm.setLayout(groupLayoutPanelForm);
		rootContainer.setLayout(groupLayout);

		// UTILS
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this) //
				.setIconImage(this, "micromed.png");

		// events dereferences jTable and the buttons, so it must run after they are created here,
		// or it would throw NullPointerException.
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

		jTable.addMouseListener(new MousePopupListener());

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				applyValues();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		jButtonNovo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Because the adapter observes the bean, these setters also clear the bound text
				// fields and the check box.
				beanAdapter.getBean().setId(-1L);
				beanAdapter.getBean().setUsuario("");
				beanAdapter.getBean().setSenha("");
				beanAdapter.getBean().setPodeRemover(false);
			}
		});

		jButtonSalvar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (beanAdapter.getBean().valido()) {

					if (beanAdapter.getBean().salvar()) {

						// Reloading the table makes it show the saved row.
						carregaUsuarioDisponivel();

						// The label is taken before the Novo click below, which resets the id to
						// -1. An id above 0 here, such as 7 from a selected row, gives "Usuário
						// atualizado com sucesso"; anything else gives adicionado.
						String msg = beanAdapter.getBean().getId() > 0 ? "atualizado" : "adicionado";

						jButtonNovo.doClick();
						JOptionPane.showMessageDialog(null, "Usuário " + msg + " com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {

						JOptionPane.showMessageDialog(null, "Erro ao adicionar a usuário.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				} else {

					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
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

	private void applyValues() {

		carregaUsuarioDisponivel();

		// Column 0 holds the credential id; setting its minimum, maximum and current width to 0
		// hides it while keeping the id in the model for popup to read.
		jTable.getColumnModel().getColumn(0).setMinWidth(0);
		jTable.getColumnModel().getColumn(0).setMaxWidth(0);
		jTable.getColumnModel().getColumn(0).setWidth(0);
	}

	private void carregaUsuarioDisponivel() {

		try {
			DefaultTableModel model = (DefaultTableModel) jTable.getModel();
			// Clearing rows first makes repeated calls replace the list instead of appending to
			// it.
			model.setNumRows(0);

			CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);
			List<Credencial> credenciais = credencialRepositorio.buscaTodas(false);

			for (Credencial credencial : credenciais) {
				// Row layout must match the columns: the id as a Long in column 0 and Sim or Não
				// in column 2, both parsed back by popup.
				Object[] row = new Object[] { credencial.getId(), //
						credencial.getUsuario(), //
						credencial.isPodeRemover() ? "Sim" : "Não" };

				model.addRow(row);
			}
		} catch (Exception ex) {
			// Rows were cleared before the lookup, so after a failure the table may be empty or
			// partly filled.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Keeps the shared bean in step with the selected row and shows the one-item Remover menu on a
	 * popup trigger.
	 */
	class MousePopupListener extends MouseAdapter {

		private JPopupMenu jPopupMenu = new JPopupMenu();

		public MousePopupListener() {

			JMenuItem jMenuItemRemover = new JMenuItem("Remover");
			jMenuItemRemover.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					if (jTable.getSelectedRow() < 0) {
						return;
					}

					// The view row is converted to the model index that removeRow uses; with no
					// sorter attached the two are equal.
					int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());

					int opc = JOptionPane.showConfirmDialog(null, "Deseja realmente remover este registro?", "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (opc == JOptionPane.YES_OPTION) {

						// remover acts on the shared bean, which popup filled from this selected
						// row when the click that opened the menu arrived.
						if (beanAdapter.getBean().remover()) {
							((DefaultTableModel) jTable.getModel()).removeRow(row);
							JOptionPane.showMessageDialog(null, "Usuário removido com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(null, "Erro ao remover o gravador.", "Micromed", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			});

			jPopupMenu.add(jMenuItemRemover);
		}

		/**
		 * Depending on the platform, the popup trigger comes on press or on release, so all three
		 * mouse events route to popup, and each also refreshes the bean from the selection.
		 */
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

			if (jTable.getSelectedRow() < 0) {
				return;
			}

			int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
			// getDataVector returns the model rows as Vectors, read here by model index.
			Vector values = (Vector) ((DefaultTableModel) jTable.getModel()).getDataVector().get(row);

			// The cast holds only because carregaUsuarioDisponivel stores the id as a Long in
			// column 0.
			beanAdapter.getBean().setId((Long) values.get(0));
			beanAdapter.getBean().setUsuario((String) values.get(1));
			// Only the exact text Sim maps to true, matching the label written when the table is
			// filled.
			beanAdapter.getBean().setPodeRemover(values.get(2).equals("Sim"));

			// The bean is updated before this check, so even a plain left click loads the record
			// that Salvar will then update.
			if (e.isPopupTrigger()) {
				jPopupMenu.show(jTable, e.getX(), e.getY());
			}
		}
	}
}
