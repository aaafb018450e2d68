/*
 * Builds and runs a Swing panel that shows and edits local settings. It shows a Thundera record
 * (UUID, name, enabled status), the three directories and audio-alert flag of the Central record,
 * and a read-only table of Extensao exam types. The constructor lays out the components, wires the
 * listeners in events() and fills the fields through applyValues(). Saving copies the fields back
 * through updateDataInModel() and persists through the repositories, which are obtained from
 * SpringIoC on each use rather than held in fields. A hidden double-click target sends this
 * machine's MAC addresses, together with the Thundera UUID and the session URL, through
 * AtualizaMacCentralHttpRequest.
 */
package br.ind.micromed.thundera.central.configuracao.gui;

import br.ind.micromed.thundera.central.gui.api.OperacaoPanel;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.AtualizaMacCentralHttpRequest;
import br.ind.micromed.thundera.http.request.AtualizaMacCentralHttpRequest.KeyParam;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.net.RecuperaMacAddress;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Serves as the OperacaoPanel for a settings dialog; all repository access happens in event
 * handlers or in applyValues(), so the panel holds no model objects between calls.
 */
public class ConfiguracaoThundera extends JPanel implements OperacaoPanel
{
	private static final long serialVersionUID = 749315124820860909L;

	/**
	 * Owning dialog, used only by the Sair button, which casts it to ConfiguracaoGUI to call
	 * stop(); any other JDialog here makes that click throw ClassCastException.
	 */
	private JDialog dialog;

	/**
	 * All three start non-editable; only txtUUID can become editable, through btnUUID, so name and
	 * status are display-only values loaded by applyValues().
	 */
	private JTextField txtUUID;
	private JTextField txtNome;
	private JTextField txtStatus;

	private JButton btnUUID;

	private JPanel rootContainerDiretorio;
	private JPanel rootContainerTipoExame;

	/**
	 * These directory fields are non-editable, so the folder buttons, through createJFileChooser,
	 * are the only way the user can change their text.
	 */
	private JTextField txtDiretorioTelemedicina;
	private JButton btnTelemedicina;

	private JTextField txtDiretorioThundera;
	private JButton btnThundera;

	private JTextField txtDiretorioNomad;
	private JButton btnNomad;

	/**
	 * txtAvisoSonoro is written back to Central on save; txtRevisorEHE is disabled and only
	 * mirrors the session's reviewer credential, so it is never saved.
	 */
	private JCheckBox txtAvisoSonoro;
	private JCheckBox txtRevisorEHE;

	private JButton btnSalvar;
	private JButton btnSair;

	/**
	 * Empty panel with no visible content; its only role is the double-click listener in events()
	 * that triggers the MAC update request.
	 */
	private JPanel panelUpdateMac;
	
	private JTable tabelaTiposExame;



	/**
	 * Order matters here: every component and layout must exist before events() adds listeners,
	 * and the table model must be set before applyValues() casts it to DefaultTableModel and fills
	 * rows.
	 */
	public ConfiguracaoThundera(JDialog dialog)
	{
		this.dialog = dialog;

		JLabel labelUUID = new JLabel("UUID: *");

		this.txtUUID = new JTextField();
		this.txtUUID.setEditable(false);
		this.txtUUID.setColumns(10);

		JLabel labelNome = new JLabel("Nome:");

		this.txtNome = new JTextField();
		this.txtNome.setEditable(false);
		this.txtNome.setColumns(10);

		JLabel labelStatus = new JLabel("Status:");

		this.txtStatus = new JTextField();
		this.txtStatus.setEditable(false);
		this.txtStatus.setColumns(10);

		this.btnUUID = new JButton("");
		this.btnUUID.setFocusable(false);
		this.btnUUID.setIcon(new ImageIcon(ConfiguracaoThundera.class.getResource("/icon/application_edit.png")));

		this.rootContainerDiretorio = new JPanel();
		this.rootContainerDiretorio.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		this.rootContainerTipoExame = new JPanel();
		this.rootContainerTipoExame.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		this.btnSalvar = new JButton("Salvar");
		this.btnSalvar.setFocusable(false);
		this.btnSalvar.setIcon(new ImageIcon(ConfiguracaoThundera.class.getResource("/icon/disk.png")));

		this.btnSair = new JButton("Sair");
		this.btnSair.setFocusable(false);
		this.btnSair.setIcon(new ImageIcon(ConfiguracaoThundera.class.getResource("/icon/cancel.png")));
		
		this.panelUpdateMac = new JPanel();
		
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally the two bordered containers stretch to full width, and the gap of at least
		// 817 with no maximum pushes the 33-pixel panelUpdateMac to the right edge of the
		// Salvar/Sair row.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addComponent(rootContainerTipoExame, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 1010, Short.MAX_VALUE).addComponent(rootContainerDiretorio, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 1010, Short.MAX_VALUE).addGroup(Alignment.LEADING, groupLayout.createSequentialGroup().addComponent(btnSalvar).addPreferredGap(ComponentPlacement.RELATED).addComponent(btnSair).addPreferredGap(ComponentPlacement.RELATED, 817, Short.MAX_VALUE).addComponent(panelUpdateMac, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)).addGroup(Alignment.LEADING, groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(labelUUID).addComponent(txtUUID, GroupLayout.PREFERRED_SIZE, 333, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addComponent(btnUUID).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(txtNome, GroupLayout.PREFERRED_SIZE, 322, GroupLayout.PREFERRED_SIZE).addComponent(labelNome)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(labelStatus).addComponent(txtStatus, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE)))).addContainerGap()));
		// Vertically only rootContainerTipoExame absorbs extra height (preferred 436, no maximum);
		// the final parallel group is non-resizable (false), so panelUpdateMac and both buttons
		// are stretched to one common height.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addComponent(labelUUID).addGap(3).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(txtUUID, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(btnUUID, Alignment.TRAILING))).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(labelNome).addGroup(groupLayout.createSequentialGroup().addGap(19).addComponent(txtNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addGroup(groupLayout.createSequentialGroup().addComponent(labelStatus).addGap(3).addComponent(txtStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addGap(18).addComponent(rootContainerDiretorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(rootContainerTipoExame, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false).addComponent(panelUpdateMac, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(btnSalvar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(btnSair, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));

		JLabel labelDiretorioTelemedicina = new JLabel("Diretório Telemedicina:");

		this.txtDiretorioTelemedicina = new JTextField();
		this.txtDiretorioTelemedicina.setEditable(false);
		this.txtDiretorioTelemedicina.setColumns(10);

		this.btnTelemedicina = new JButton("");
		this.btnTelemedicina.setFocusable(false);
		this.btnTelemedicina.setIcon(new ImageIcon(ConfiguracaoThundera.class.getResource("/icon/folder_explore.png")));

		JLabel labelDiretorioThundera = new JLabel("Diretório Thundera:");

		this.txtDiretorioThundera = new JTextField();
		this.txtDiretorioThundera.setEditable(false);
		this.txtDiretorioThundera.setColumns(10);

		this.btnThundera = new JButton("");
		this.btnThundera.setFocusable(false);
		this.btnThundera.setIcon(new ImageIcon(ConfiguracaoThundera.class.getResource("/icon/folder_explore.png")));

		JLabel labelDiretorioNomad = new JLabel("Diretório Nomad:");

		this.txtDiretorioNomad = new JTextField();
		this.txtDiretorioNomad.setEditable(false);
		this.txtDiretorioNomad.setColumns(10);

		this.btnNomad = new JButton("");
		this.btnNomad.setFocusable(false);
		this.btnNomad.setIcon(new ImageIcon(ConfiguracaoThundera.class.getResource("/icon/folder_explore.png")));

		GroupLayout groupLayoutDiretorio = new GroupLayout(this.rootContainerDiretorio);
		groupLayoutDiretorio.setHorizontalGroup(groupLayoutDiretorio.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutDiretorio.createSequentialGroup().addGap(6).addGroup(groupLayoutDiretorio.createParallelGroup(Alignment.LEADING).addComponent(txtDiretorioNomad, GroupLayout.PREFERRED_SIZE, 373, GroupLayout.PREFERRED_SIZE).addComponent(labelDiretorioNomad).addComponent(txtDiretorioThundera, GroupLayout.PREFERRED_SIZE, 373, GroupLayout.PREFERRED_SIZE).addComponent(labelDiretorioThundera).addComponent(txtDiretorioTelemedicina, GroupLayout.PREFERRED_SIZE, 373, GroupLayout.PREFERRED_SIZE).addComponent(labelDiretorioTelemedicina)).addGap(6).addGroup(groupLayoutDiretorio.createParallelGroup(Alignment.LEADING).addComponent(btnTelemedicina).addComponent(btnThundera).addComponent(btnNomad)).addContainerGap(493, Short.MAX_VALUE)));
		groupLayoutDiretorio.setVerticalGroup(groupLayoutDiretorio.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutDiretorio.createSequentialGroup().addGap(6).addGroup(groupLayoutDiretorio.createParallelGroup(Alignment.TRAILING).addGroup(groupLayoutDiretorio.createSequentialGroup().addComponent(labelDiretorioTelemedicina).addGap(4).addComponent(txtDiretorioTelemedicina, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(btnTelemedicina)).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelDiretorioThundera).addGap(4).addGroup(groupLayoutDiretorio.createParallelGroup(Alignment.TRAILING).addComponent(btnThundera).addComponent(txtDiretorioThundera, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelDiretorioNomad).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayoutDiretorio.createParallelGroup(Alignment.LEADING).addComponent(txtDiretorioNomad, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(btnNomad, Alignment.TRAILING)).addContainerGap(12, Short.MAX_VALUE)));
		// Linking sizes makes the three folder buttons share one width and the three directory
		// fields share the widest of their 373-pixel widths, keeping the rows aligned.
		groupLayoutDiretorio.linkSize(SwingConstants.HORIZONTAL, new Component[] { btnTelemedicina, btnThundera, btnNomad });
		groupLayoutDiretorio.linkSize(SwingConstants.HORIZONTAL, new Component[] { txtDiretorioTelemedicina, txtDiretorioThundera, txtDiretorioNomad });
		this.rootContainerDiretorio.setLayout(groupLayoutDiretorio);

		JLabel labelTipoExame = new JLabel("Tipos de Exames:");

		this.txtAvisoSonoro = new JCheckBox("Ativar aviso sonoro quando um novo exame estiver disponível para laudo.");

		this.txtRevisorEHE = new JCheckBox("Seu usuário está configurado para trabalhar como revisor de exame em triangulação.");
		// Disabled so the user cannot toggle it; its state comes only from Session in
		// applyValues().
		this.txtRevisorEHE.setEnabled(false);

		JScrollPane rootContainerTipoExame2 = new JScrollPane();

		GroupLayout groupLayoutTipoExame = new GroupLayout(this.rootContainerTipoExame);
		groupLayoutTipoExame.setHorizontalGroup(groupLayoutTipoExame.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutTipoExame.createSequentialGroup().addContainerGap().addGroup(groupLayoutTipoExame.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutTipoExame.createSequentialGroup().addComponent(txtRevisorEHE).addContainerGap()).addGroup(groupLayoutTipoExame.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutTipoExame.createSequentialGroup().addComponent(txtAvisoSonoro).addContainerGap()).addGroup(groupLayoutTipoExame.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutTipoExame.createSequentialGroup().addComponent(rootContainerTipoExame2, GroupLayout.DEFAULT_SIZE, 986, Short.MAX_VALUE).addContainerGap()).addGroup(groupLayoutTipoExame.createSequentialGroup().addComponent(labelTipoExame).addContainerGap(686, Short.MAX_VALUE)))))));
		groupLayoutTipoExame.setVerticalGroup(groupLayoutTipoExame.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutTipoExame.createSequentialGroup().addContainerGap().addComponent(labelTipoExame).addPreferredGap(ComponentPlacement.RELATED).addComponent(rootContainerTipoExame2, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(txtAvisoSonoro).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(txtRevisorEHE).addContainerGap(213, Short.MAX_VALUE)));

		this.tabelaTiposExame = new JTable();
		// Columns follow the order applyValues() adds values in: description, type, and a
		// "Sim"/"Não" string for automatic download.
		this.tabelaTiposExame.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Descrição", "Tipo", "Download Automático" })
		{
			private static final long serialVersionUID = 6957231159379950236L;

			boolean[] columnEditables = new boolean[]
			{ false, false, false };

			@Override
			public boolean isCellEditable(int row, int column)
			{
				// Every entry in columnEditables is false, so no cell can be edited; the column
				// index runs 0 to 2, matching the array's three entries.
				return columnEditables[column] == true;
			}
		});
		// Column 2 is "Download Automático", given a wider preferred width than the default.
		this.tabelaTiposExame.getColumnModel().getColumn(2).setPreferredWidth(120);
		rootContainerTipoExame2.setViewportView(this.tabelaTiposExame);
		this.rootContainerTipoExame.setLayout(groupLayoutTipoExame);
		this.setLayout(groupLayout);

		// Iniciando eventos na tela...
		this.events();

		// Transferindo dados do banco de dados para os campos...
		this.applyValues();
	}

	/**
	 * Registers every listener once; it is called from the constructor, so calling it again would
	 * attach duplicate handlers to each component.
	 */
	@Override
	public void events()
	{
		this.txtUUID.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Locks the UUID field again when focus leaves, but only if text is present; an
				// empty field stays editable so the required value can still be typed.
				if (!ConfiguracaoThundera.this.txtUUID.getText().isEmpty())
				{
					ConfiguracaoThundera.this.txtUUID.setEditable(false);
				}
			}
		});

		this.btnUUID.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Unlocks the UUID for typing and moves focus into it, so the focusLost rule above
				// runs once the user leaves the field.
				ConfiguracaoThundera.this.txtUUID.setEditable(true);
				ConfiguracaoThundera.this.txtUUID.requestFocus();
			}
		});

		this.btnTelemedicina.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Each folder button passes its own field to createJFileChooser, which both seeds
				// the chooser's start directory from the field and writes the choice back into it.
				ConfiguracaoThundera.this.createJFileChooser(ConfiguracaoThundera.this.txtDiretorioTelemedicina);
			}
		});

		this.btnThundera.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ConfiguracaoThundera.this.createJFileChooser(ConfiguracaoThundera.this.txtDiretorioThundera);
			}
		});

		this.btnNomad.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ConfiguracaoThundera.this.createJFileChooser(ConfiguracaoThundera.this.txtDiretorioNomad);
			}
		});

		this.btnSalvar.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Validando campos que são de preenchimento obrigatório...
				if (ConfiguracaoThundera.this.validateEmpty() == false)
				{
					// Stops the save before any repository access when validateEmpty() finds a
					// required field empty; nothing is changed in that case.
					JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
					return;
				}

				// Any exception from building or saving the models ends in the same error message
				// as a false status, after it is written to ThunderaLog.
				try
				{
					// Atualizando dados nos modelos...
					Central central = ConfiguracaoThundera.this.updateDataInModel();

					// Salvando dados no banco de dados...
					boolean status = SpringIoC.<CentralRepositorio> inject(CentralRepositorio.class).salvarOuAtualizar(central);

					// status is the boolean returned by salvarOuAtualizar for the Central; the
					// Thundera save and the reload run only when it is true.
					if (status == true)
					{
						ThunderaRepositorio thunderaRepositorio = SpringIoC.<ThunderaRepositorio> inject(ThunderaRepositorio.class);

						// Thundera is fetched again here and saved as returned by buscaThundera;
						// this handler does not hold the Thundera instance that
						// updateDataInModel() changed.
						Thundera thundera = thunderaRepositorio.buscaThundera();
						thunderaRepositorio.salvarOuAtualizar(thundera);

						JOptionPane.showMessageDialog(null, "Modificações salvas com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						// Reloads every field and rebuilds the table from the repositories, so the
						// screen shows what was stored rather than what was typed.
						ConfiguracaoThundera.this.applyValues();
					}
					else
					{
						JOptionPane.showMessageDialog(null, "Não foi possível salvar as modificações.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				}
				catch (Exception ex)
				{
					ThunderaLog.error(ex.getMessage(), ex);
					JOptionPane.showMessageDialog(null, "Não foi possível salvar as modificações.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// The Sair handler depends on dialog being a ConfiguracaoGUI, since it casts the field and
		// calls stop() on it.
		this.btnSair.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				((ConfiguracaoGUI) ConfiguracaoThundera.this.dialog).stop();
			}
		});
		
		this.panelUpdateMac.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click sends the request; single clicks on the hidden panel are
				// ignored.
				if (e.getClickCount() == 2)
				{
					// Collects this machine's MAC addresses as one text value, sent below as MACS
					// next to the single Session.mac value sent as MAC.
					String macs = new RecuperaMacAddress().macsAddress().text();
					
					Thundera thundera = SpringIoC.<ThunderaRepositorio> inject(ThunderaRepositorio.class).buscaThundera();
					
					Session session = Session.getInstance();
					
					// Parameters are keyed by the request's own KeyParam enum; URL and MAC come
					// from the session, UUID from the stored Thundera and MACS from the lookup
					// above.
					Map<KeyParam, Object> param = new HashMap<>();
					param.put(AtualizaMacCentralHttpRequest.KeyParam.URL, session.getUrl());
					param.put(AtualizaMacCentralHttpRequest.KeyParam.UUID, thundera.getUuid());
					param.put(AtualizaMacCentralHttpRequest.KeyParam.MAC, Session.mac);
					param.put(AtualizaMacCentralHttpRequest.KeyParam.MACS, macs);
					
                    AtualizaMacCentralHttpRequest request = SpringIoC.<AtualizaMacCentralHttpRequest>inject(AtualizaMacCentralHttpRequest.class);
                    // Runs on the event thread with no try/catch, so any exception thrown by the
                    // lookup or the request leaves this handler uncaught.
                    request.doRequest(param);
				}
			}
		});
	}

	/**
	 * Loads Thundera, Central, the Extensao list and the Session state, then copies them into the
	 * fields; any exception is only logged, and the fields keep whatever values they had before.
	 */
	@Override
	public void applyValues()
	{
		try
		{
			Session session = Session.getInstance();
			Thundera thundera = SpringIoC.<ThunderaRepositorio> inject(ThunderaRepositorio.class).buscaThundera();
			Central central = SpringIoC.<CentralRepositorio> inject(CentralRepositorio.class).buscaCentral();
			List<Extensao> extensoes = SpringIoC.<ExtensaoRepositorio> inject(ExtensaoRepositorio.class).buscaTodas();
			
			this.txtUUID.setText(thundera.getUuid());
			this.txtNome.setText(thundera.getNome());
			// Status is shown as the text "Habilitado" or "Desabilitado"; updateDataInModel()
			// turns it back into a boolean by comparing with "Habilitado".
			this.txtStatus.setText((thundera.isHabilitado() == true ? "Habilitado" : "Desabilitado"));

			this.txtDiretorioTelemedicina.setText(central.getTelemedicina());
			this.txtDiretorioThundera.setText(central.getThundera());
			this.txtDiretorioNomad.setText(central.getNomad());

			// Settando lista de exames...
			DefaultTableModel tableModel = (DefaultTableModel) tabelaTiposExame.getModel();
			// Clearing the rows first keeps a reload after save from appending duplicates; for
			// example, three extensions give exactly three rows on every call, not six on the
			// second.
			tableModel.setNumRows(0);

			for (Extensao ext : extensoes)
			{
				// The boolean isAutomatico is rendered as the string "Sim" or "Não", so the third
				// column holds text rather than a Boolean.
				tableModel.addRow(new Object[] { ext.getDescricao(), ext.getTipo(), ext.isAutomatico() == true ? "Sim" : "Não" });
			}

			this.txtAvisoSonoro.setSelected(central.isAvisoSonoro());
			// The reviewer checkbox reflects the session credential, not any stored setting, and
			// updateDataInModel() never reads it back.
			this.txtRevisorEHE.setSelected(session.isCredencialRevisora());
		}
		catch (Exception ex)
		{
			// The user gets no dialog on a load failure; the error appears only in ThunderaLog.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Opens a directory-only, single-selection chooser that starts at the path in field and writes
	 * the chosen folder's absolute path back into it; cancelling or closing leaves field
	 * unchanged.
	 */
	private void createJFileChooser(JTextField field)
	{
		try
		{
			File path = new File(field.getText());

			// The path from the field is created on disk if it is missing, so opening the chooser
			// can create directories; the boolean result of mkdirs is not checked.
			if (path.exists() == false)
			{
				path.mkdirs();
			}

			JFileChooser chooser = new JFileChooser(path);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);

			// The chooser is shown modal with no parent, and "Selecionar" replaces the approve
			// button's text.
			int status = chooser.showDialog(null, "Selecionar");

			// Only APPROVE_OPTION updates the field; CANCEL_OPTION and ERROR_OPTION both leave it
			// as it was.
			if (status == JFileChooser.APPROVE_OPTION)
			{
				path = chooser.getSelectedFile();
				field.setText(path.getAbsolutePath());
			}
		}
		catch (Exception ex)
		{
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Fetches fresh Thundera and Central objects and copies the screen values onto them, but
	 * returns only the Central for the caller to save.
	 */
	private Central updateDataInModel()
	{
		Thundera thundera = SpringIoC.<ThunderaRepositorio> inject(ThunderaRepositorio.class).buscaThundera();
		Central central = SpringIoC.<CentralRepositorio> inject(CentralRepositorio.class).buscaCentral();

		thundera.setUuid(this.txtUUID.getText());
		thundera.setNome(this.txtNome.getText());
		// The boolean is true only for the exact text "Habilitado", the value applyValues() writes
		// for an enabled record; any other text gives false.
		thundera.setHabilitado(this.txtStatus.getText().equals("Habilitado"));

		central.setTelemedicina(this.txtDiretorioTelemedicina.getText());
		central.setThundera(this.txtDiretorioThundera.getText());
		central.setNomad(this.txtDiretorioNomad.getText());
		central.setAvisoSonoro(this.txtAvisoSonoro.isSelected());

		return central;
	}

	/**
	 * Returns false if any of the UUID or the three directory fields is empty; name, status, the
	 * checkboxes and the table are not checked.
	 */
	private boolean validateEmpty()
	{
		if (this.txtUUID.getText().isEmpty() || this.txtDiretorioTelemedicina.getText().isEmpty() || this.txtDiretorioThundera.getText().isEmpty() || this.txtDiretorioNomad.getText().isEmpty())
		{
			return false;
		}

		return true;
	}
}
