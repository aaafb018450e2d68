/*
 * A modal dialog edits the diary of one exam: a three-column table of events (date, time, phrase)
 * and a free-text observation area. The constructor builds the layout and the cell editors, then
 * calls events() to attach the button listeners. getDiario() rebuilds the shared Diario field from
 * the table and the text area on every call. Salvar serializes that diary to XML and stores it for
 * the exam id through ExameRepositorio. Visualizar hands the events to RelatorioDiarioUtil to
 * build and show a report.
 */
package br.ind.micromed.nomadx.diario;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.jasper.Diario;
import br.ind.micromed.thundera.util.jasper.DiarioEvento;
import br.ind.micromed.thundera.util.jasper.DiarioJasper;
import br.ind.micromed.thundera.util.jasper.RelatorioDiarioUtil;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.xml.DiarioXml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.apache.commons.io.IOUtils;

/**
 * Implements the OperacaoGUI lifecycle: the constructor prepares everything, start() shows the
 * dialog and stop() disposes it.
 */
public class DiarioExameGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = -1651298833978859002L;
	
	private JButton jButtonNovoEvento;

	private JButton jButtonExcluirEvento;

	private JTable jTable;

	private JTextArea jTextAreaObservacao;
	
	private JButton jButtonSalvar;
	
	private JButton jButtonOk;
	
	private JButton jButtonVisualizar;
	
	/**
	 * Created lazily by getDiario() and then reused; its event list is cleared and refilled on
	 * each call, so a previously returned Diario changes with later calls.
	 */
	private Diario diario;
	
	private Exame exame;
	
	/**
	 * When true, the next Novo Evento click installs a fresh plain-text editor on the phrase
	 * column and resets the flag to false.
	 */
	private boolean novaFrase = false;
	
	/**
	 * exame may be null: Salvar then does nothing, and in Visualizar the resulting exception is
	 * caught and only logged.
	 */
	public DiarioExameGUI(Exame exame){
		this.exame = exame;
		this.setTitle("Diário do Exame");
		this.setSize(new Dimension(1015, 758));
		this.setMinimumSize(this.getSize());
		this.setResizable(false);
		// A modal dialog blocks input to other windows, and setVisible(true) in start() does not
		// return until the dialog is hidden or disposed.
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);		
		{
			final JPanel rootContainer = new JPanel();
			rootContainer.setBackground(Color.WHITE);
			rootContainer.setBounds(0, 0, 1018, 740);
			getContentPane().add(rootContainer);
			{
				JScrollPane jScrollPaneTable = new JScrollPane();
				jScrollPaneTable.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				jScrollPaneTable.setBorder(new LineBorder(Color.GRAY));
				// Each scroll-arrow step moves 60 pixels.
				jScrollPaneTable.getVerticalScrollBar().setUnitIncrement(60);
				
				jButtonNovoEvento = new JButton("Novo Evento");
				jButtonNovoEvento.setIcon(new ImageIcon(DiarioExameGUI.class.getResource("/icon/book_add.png")));
		
				jButtonOk = new JButton("Ok");
				jButtonOk.setIcon(new ImageIcon(DiarioExameGUI.class.getResource("/icon/accept.png")));
				
				JLabel labelObservacoes = new JLabel("Observações:");
				labelObservacoes.setForeground(Color.WHITE);
				
				jButtonExcluirEvento = new JButton("Excluir Evento");
				jButtonExcluirEvento.setIcon(new ImageIcon(DiarioExameGUI.class.getResource("/icon/trash.png")));
				
				JScrollPane jScrollPaneObservacao = new JScrollPane();
				jScrollPaneObservacao.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				jScrollPaneObservacao.setBorder(new LineBorder(Color.GRAY));
				jScrollPaneObservacao.getVerticalScrollBar().setUnitIncrement(60);
				
				jButtonSalvar = new JButton("Salvar");
				jButtonSalvar.setIcon(new ImageIcon(DiarioExameGUI.class.getResource("/icon/disk.png")));

				jButtonVisualizar = new JButton("Visualizar");
				jButtonVisualizar.setIcon(new ImageIcon(DiarioExameGUI.class.getResource("/icon/report2.png")));
				
				// Horizontally, both scroll panes stretch with the dialog from a preferred width
				// of 998. Vertically, the table pane is fixed at 459 pixels and the observation
				// pane takes the remaining height.
				GroupLayout groupLayout = new GroupLayout(rootContainer);
				groupLayout.setHorizontalGroup(
					groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addContainerGap()
							.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(jScrollPaneTable, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE)
								.addComponent(jScrollPaneObservacao, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 998, Short.MAX_VALUE)
								.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
									.addComponent(jButtonSalvar)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(jButtonOk)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(jButtonVisualizar))
								.addComponent(labelObservacoes, Alignment.LEADING)
								.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
									.addComponent(jButtonNovoEvento)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(jButtonExcluirEvento)))
							.addContainerGap())
				);
				groupLayout.setVerticalGroup(
					groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addContainerGap()
							.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jButtonNovoEvento)
								.addComponent(jButtonExcluirEvento))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jScrollPaneTable, GroupLayout.PREFERRED_SIZE, 459, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(labelObservacoes)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jScrollPaneObservacao, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jButtonSalvar)
								.addComponent(jButtonOk)
								.addComponent(jButtonVisualizar))
							.addContainerGap())
				);
				{
					jTextAreaObservacao = new JTextArea();
					jScrollPaneObservacao.setViewportView(jTextAreaObservacao);
					jTextAreaObservacao.setWrapStyleWord(true);
					jTextAreaObservacao.setLineWrap(true);
				}
				{
					jTable = new JTable();
					jTable.setRowHeight(22);
					jTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
					jTable.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Data", "Hora", "Frase"}){
						// Indexed by model column; every column is editable.
						boolean[] columnEditables = new boolean[] {true, true, true};
						public boolean isCellEditable(final int row, final int column) { return columnEditables[column]; }
					});					
					
					jTable.getColumnModel().getColumn(0).setResizable(false);
					jTable.getColumnModel().getColumn(0).setPreferredWidth(20);
					// The mask lets only digits into the # slots, so a date is typed as eight
					// digits around fixed slashes. No date or time validation happens beyond this.
					JFormattedTextField jFormattedTextFieldData = formattedTextField("##/##/####");					
					jTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(jFormattedTextFieldData));
					jTable.getColumnModel().getColumn(0).setCellRenderer(formattedCellRenderer());
										
					jTable.getColumnModel().getColumn(1).setResizable(false);
					jTable.getColumnModel().getColumn(1).setPreferredWidth(20);
					JFormattedTextField jFormattedTextFieldHora  = formattedTextField("##:##");
					jTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(jFormattedTextFieldHora));
					jTable.getColumnModel().getColumn(1).setCellRenderer(formattedCellRenderer());

					jTable.getColumnModel().getColumn(2).setResizable(false);
					jTable.getColumnModel().getColumn(2).setPreferredWidth(700);
					jTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JTextField()));
					// All three columns share this renderer type, so each cell is drawn as its raw
					// String with no formatting.
					jTable.getColumnModel().getColumn(2).setCellRenderer(formattedCellRenderer());
					
					jScrollPaneTable.setViewportView(jTable);
					
				}
				rootContainer.setLayout(groupLayout);
			};
		};
		
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "micromed.png");
		
		// Must run after every button has been created, because events() adds listeners to those
		// fields and would fail on a null button.
		events();
	}
	
	@Override
	public void start() {
		this.setVisible(true);	
	}
	
	@Override
	public void stop() {
		// Disposing releases the dialog's native resources and ends the modal block started in
		// start().
		this.dispose();
		this.setVisible(false);
	}
	
	@Override
	public void events() {
		
		// Disposes on close as well, matching DISPOSE_ON_CLOSE; unsaved table edits are not stored
		// unless Salvar was pressed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) { dispose(); }
		});

		jButtonNovoEvento.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel)jTable.getModel();
				// The placeholder values are overwritten with null just below, so a new row holds
				// null in all three cells. The renderer shows these as empty text, and getDiario()
				// passes them to DiarioEvento as null strings.
				Object[] param = {"  /  /    ", "  :  ", "--"}; model.addRow(param);
				// addRow has just run, so the count is at least 1 and this is the last index. With
				// three existing rows, the new row is index 3.
				int row = model.getRowCount()>0?model.getRowCount()-1:0;
				model.setValueAt(null, row, 0); model.setValueAt(null, row, 1); model.setValueAt(null, row, 2);
				// Selects the new row and the date column, but does not open an editor.
				jTable.setRowSelectionInterval(row, row); jTable.setColumnSelectionInterval(0, 0);
				if(novaFrase) {
					jTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JTextField()));
					novaFrase = false;
				}					
			}
		});
		
		jButtonExcluirEvento.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel)jTable.getModel();
				int row = jTable.getSelectedRow();
				// With nothing selected, the last row is deleted. With an empty table, row becomes
				// -1 and nothing is removed.
				if(row==-1) row = model.getRowCount()-1;				
				if(row>-1) {
					// Both editors installed on column 2 in this class are DefaultCellEditor
					// instances, so the cast holds. When the editor is a combo box, its current
					// selection is set again before the row is removed.
					DefaultCellEditor box = (DefaultCellEditor) jTable.getColumnModel().getColumn(2).getCellEditor();
					if(box.getComponent() instanceof JComboBox) {
						@SuppressWarnings("unchecked")
						JComboBox<String> combo = (JComboBox<String>)box.getComponent();
						combo.setSelectedIndex(combo.getSelectedIndex());
					}
					model.removeRow(row);
				}				
			}
		});
		
		jButtonSalvar.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// With no exam, the click does nothing and shows no message.
				if(exame != null) {
					try {
						ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
						DiarioXml diarioXml = SpringIoC.inject(DiarioXml.class);
						// The XML is written to memory and decoded as UTF-8 into the String that
						// updateDiario stores.
						diarioXml.gerador(getDiario(), byteArrayOutput);
						String diario = new String(byteArrayOutput.toByteArray(), "UTF-8");
						IOUtils.closeQuietly(byteArrayOutput);
						ExameRepositorio exameRepositorio = 
								SpringIoC.inject(ExameRepositorio.class);
						// A false result shows an error dialog. An exception is logged and also
						// shows an error dialog.
						boolean status = exameRepositorio.updateDiario(exame.getId(), diario);
						if(status) {
							JOptionPane.showMessageDialog(null, "Diário salvo com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						}else {
							JOptionPane.showMessageDialog(null, "Problemas ao salvar o diário", "Micromed", JOptionPane.ERROR_MESSAGE);
						}
					} catch (Exception ex) {
						ThunderaLog.error(ex.getMessage(), ex);
						JOptionPane.showMessageDialog(null, "Problemas ao salvar o diário", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		
		jButtonOk.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Only closes the dialog; nothing is saved here.
				stop();
			}
		});
		
		jButtonVisualizar.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					// Uses the current table state through getDiario(). Any failure, including a
					// null exame, is only logged and shows no dialog.
					DiarioJasper diarioJasper = new DiarioJasper(exame.getPaciente(), 
							exame.getDataExame(), jTextAreaObservacao.getText());
					RelatorioDiarioUtil diarioUtil = SpringIoC.inject(RelatorioDiarioUtil.class);
					diarioUtil.geraRelatorio(diarioJasper, getDiario().getEventos());
					diarioUtil.show();
				} catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}				
			}
		});		
	}

	/**
	 * Returns the shared Diario, built from the model values committed so far. Text still open in
	 * a cell editor is not yet in the model, so it is left out. An exception is logged and the
	 * Diario is returned as far as it was filled.
	 */
	public Diario getDiario(){
		try {
			if ( diario == null ) {
				diario = new Diario();
				diario.setEventos(new ArrayList<DiarioEvento>());
			}
			diario.setObservacao(jTextAreaObservacao.getText());			
			DefaultTableModel model = (DefaultTableModel)jTable.getModel();
			// The view row count is used as a model index; no sorter or filter is installed, so
			// view and model rows match.
			int rows = jTable.getRowCount();
			// The event list is rebuilt from the table on every call, so it is empty with zero rows.
			diario.getEventos().clear();
			if(rows>0) {
				for(int x = 0; x<rows; x++) {
					// Each cell is cast to String; the editors and new rows only produce Strings
					// or null.
					DiarioEvento evento = new DiarioEvento((String) model.getValueAt(x, 0), 
							(String) model.getValueAt(x, 1), 
							(String) model.getValueAt(x, 2));
					diario.getEventos().add(evento);
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} 
		return diario;
	}
	
	/**
	 * Builds an editor field restricted by the given mask. If the mask cannot be parsed, the error
	 * is logged and a field without a mask is returned.
	 */
	private JFormattedTextField formattedTextField(String mask) {
		JFormattedTextField textField = new JFormattedTextField();
		try {
			textField.setFormatterFactory( new DefaultFormatterFactory(
					new MaskFormatter(mask) ) );
			// While the field holds no characters yet, keep the caret at the start of the mask
			textField.addCaretListener(new CaretListener() {				
				@Override
				public void caretUpdate(CaretEvent e) {
					JFormattedTextField cp = (JFormattedTextField)e.getSource();
					// \w matches a letter, digit or underscore; the mask's '/', ':' and
					// placeholder spaces do not. Example: clicking at offset 5 in an empty date
					// field "  /  /    " finds no match, so the caret jumps to 0. Once a "1" is
					// typed, the match succeeds and the caret stays where it is.
					Pattern p = Pattern.compile("\\w");
					if (!p.matcher(cp.getText()).find() && e.getDot()>0)
						cp.setCaretPosition(0);
				}				
			});
		} catch (ParseException ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return textField;	
	}
	
	/**
	 * Each call returns a new renderer that sets the value directly as label text. null shows as
	 * empty, and a non-String value would raise ClassCastException.
	 */
	private DefaultTableCellRenderer formattedCellRenderer() {	
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
			@Override
            protected void setValue(Object value) {
                setText((String)value);
            }
        };
        return renderer;
	}
}
