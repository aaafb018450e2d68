/*
 * Builds a Swing panel for registering recorders: a form bound through a JGoodies BeanAdapter to
 * one GravadorModel, and a read-only table listing every Gravador that GravadorRepositorio
 * returns. The constructor lays out the components, then calls events() to wire the listeners and
 * applyValues() to fill the table. The bean is the shared state: typing, the Novo button and
 * clicks on table rows all write into it, and Salvar and the popup's Remover act on whatever it
 * holds at that moment. Autorizar Gravadores requests a licence for each serial number over HTTP,
 * stores the outcome per recorder and reloads the table.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.http.AutorizadorRequestHttp;
import br.ind.micromed.nomadx.licenca.LicencaHolter;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.model.GravadorModel;
import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.common.base.Strings;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Panel hosted by a dialog that must also implement OperacaoGUI, since the Sair button casts it to
 * that type.
 */
public class PanelGravador extends javax.swing.JPanel implements OperacaoPanel {

	private static final long serialVersionUID = -1292062116071467342L;
	
	/**
	 * Kept only so the Sair button can cast it to OperacaoGUI and call stop().
	 */
	private javax.swing.JDialog jDialog;
	
    private javax.swing.JTextField jTextFieldNome;
    private javax.swing.JTextField jTextFieldNumeroSerie;
    private javax.swing.JButton jButtonNovo;
    private javax.swing.JButton jButtonSalvar;
    private javax.swing.JButton jButtonAutorizarGravador;
    private javax.swing.JButton jButtonSair;
    private javax.swing.JTable jTable;

    /**
     * Holds the single GravadorModel that the form edits; every handler reads and writes this same
     * instance rather than a copy.
     */
    private BeanAdapter<GravadorModel> beanAdapter;
    
    private Pattern patternNS = Pattern.compile("([A-Z1-9]{2}-[0-9]{3,6})(^-([0-9]{2})$)?", Pattern.CASE_INSENSITIVE);
    
    @SuppressWarnings("unchecked")
	public PanelGravador(final javax.swing.JDialog jDialog) {
    	
    	this.jDialog = jDialog;

    	// The true flag makes the adapter observe the bean, so setter calls from Novo or the row
    	// popup reach the text fields when the bean fires property changes.
    	beanAdapter = new BeanAdapter<>(new GravadorModel(), true);
    	
        javax.swing.JPanel jPanelForm = new javax.swing.JPanel();
        jPanelForm.setBorder(new TitledBorder(null, "Gravador", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        
        javax.swing.JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane.setBorder(new LineBorder(Color.GRAY));
        jScrollPane.getVerticalScrollBar().setUnitIncrement(60);

        jButtonSair = new javax.swing.JButton("Sair");
        jButtonSair.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icon/cancel.png")));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(jScrollPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                        .addComponent(jPanelForm, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSair, javax.swing.GroupLayout.Alignment.LEADING))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanelForm, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonSair)
                    .addContainerGap())
        );
        
        javax.swing.JLabel jLabelNome = new javax.swing.JLabel("Nome: *");
        // With commitOnFocusLost false, each edit is written straight into the bean's nome, so
        // Salvar sees the current text without the field having to lose focus.
        jTextFieldNome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("nome"), false);

        javax.swing.JLabel jLabelPin = new javax.swing.JLabel("Número de Série: *");
        jTextFieldNumeroSerie = BasicComponentFactory.createTextField(beanAdapter.getValueModel("numeroSerie"), false);
        
        jButtonNovo = new javax.swing.JButton("Novo");
        jButtonNovo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icon/add.png")));

        jButtonSalvar = new javax.swing.JButton("Salvar");
        jButtonSalvar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icon/disk.png")));

        jTable = new javax.swing.JTable();
        // Eight columns; column 0 carries the recorder id, which stays in the model but is hidden
        // later so the popup can read it back.
        jTable.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {}, new String[] { "#", "Nome", "Número de Série", "Autorizado", "Data Início", "Próxima Data", "Data Vencimento", "Data Bloqueio" }) {
			boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false, false };

            // Every entry is false, so no cell is edited in place and all changes go through the
            // form.
            public boolean isCellEditable(int row, int column) { return columnEditables[column]; }});
        
        // The bound 8 must match the header count: a ninth header would stay resizable, and fewer
        // headers would make getColumn throw.
        for (int x = 0; x < 8; x++) {
			jTable.getColumnModel().getColumn(x).setResizable(false);
		}

        jScrollPane.setViewportView(jTable);
        
        jButtonAutorizarGravador = new javax.swing.JButton("Autorizar Gravadores");
        jButtonAutorizarGravador.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icon/key.png")));


        javax.swing.GroupLayout groupLayoutPanelForm = new javax.swing.GroupLayout(jPanelForm);
        groupLayoutPanelForm.setHorizontalGroup(
            groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(groupLayoutPanelForm.createSequentialGroup()
                    .addGroup(groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayoutPanelForm.createSequentialGroup()
                            .addGroup(groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jTextFieldNome, javax.swing.GroupLayout.PREFERRED_SIZE, 180, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelNome))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jLabelPin)
                                .addComponent(jTextFieldNumeroSerie, javax.swing.GroupLayout.PREFERRED_SIZE, 157, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGroup(groupLayoutPanelForm.createSequentialGroup()
                            .addComponent(jButtonNovo)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jButtonSalvar)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 668, Short.MAX_VALUE)
                            .addComponent(jButtonAutorizarGravador)))
                    .addContainerGap())
        );
        groupLayoutPanelForm.setVerticalGroup(
            groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(groupLayoutPanelForm.createSequentialGroup()
                    .addGroup(groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelNome)
                        .addComponent(jLabelPin))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jTextFieldNome, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jTextFieldNumeroSerie, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayoutPanelForm.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonNovo)
                        .addComponent(jButtonSalvar)
                        .addComponent(jButtonAutorizarGravador))
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelForm.setLayout(groupLayoutPanelForm);
        
        // Both calls use jTable and the buttons, so they run only after every component above has
        // been created.
        events();
        applyValues();

    }
    
	@Override
	public void events() {
		
		jTable.addMouseListener(new MousePopupListener());
		
        // An id of -1 marks the bean as a new record; the bound fields clear because the adapter
        // observes the bean.
        jButtonNovo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	beanAdapter.getBean().setId(-1l);
            	beanAdapter.getBean().setNome("");
            	beanAdapter.getBean().setNumeroSerie("");
            }
        });
        
        jButtonSalvar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	
            	// valido() decides the required-field check; the test below still rejects a null
            	// or empty serial number with its own message.
            	if(beanAdapter.getBean().valido()) {
            		if(!Strings.isNotEmpty(beanAdapter.getBean().getNumeroSerie())) {
                		JOptionPane.showMessageDialog(null, "Número de Série inválido.", "Micromed", JOptionPane.WARNING_MESSAGE);
                		return;
                	}
            		
            		beanAdapter.getBean().getNumeroSerie();
            		
                	// salvar() reports success as a boolean; on success the table is reloaded from
                	// the repository so it shows the stored state.
                	if(beanAdapter.getBean().salvar()) {
                		carregaGravadorDisponivel();
                		// The word is picked before Novo resets the id to -1: an id of 12 gives
                		// "atualizado", while an id of -1 or 0 gives "adicionado".
                		String msg = beanAdapter.getBean().getId() > 0 ? "atualizado" : "adicionado";
                		// doClick runs the Novo listener synchronously, clearing the form for the
                		// next entry before the success dialog appears.
                		jButtonNovo.doClick();
                		JOptionPane.showMessageDialog(null, "Gravador "+msg+" com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
                	} else {
                		JOptionPane.showMessageDialog(null, "Erro ao adicionar a gravador.", "Micromed", JOptionPane.ERROR_MESSAGE);
                	}
                	
            	} else {
            		JOptionPane.showMessageDialog(null, "Campos (*) são obrigatórios.", "Micromed", JOptionPane.WARNING_MESSAGE);
            	}
            	
            }
        });
        
        jButtonAutorizarGravador.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	autorizaGravadores();
            }
        });
        
        // Clicking throws ClassCastException if the dialog given to the constructor is not an
        // OperacaoGUI.
        jButtonSair.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	((OperacaoGUI) jDialog).stop();
            }
        });
		
	}

	@Override
	public void applyValues() {
		// Called from the constructor after events(), so the table is filled once when the panel
		// is built.
		carregaGravadorDisponivel();
		// Hide the id column
		jTable.getColumnModel().getColumn(0).setMinWidth(0);
		jTable.getColumnModel().getColumn(0).setMaxWidth(0);
		// Min and max are pinned to 0 along with the width so the layout cannot widen the column
		// again; the ids remain in the model for the popup.
		jTable.getColumnModel().getColumn(0).setWidth(0);
	}
	
	@SuppressWarnings({ "unchecked" })
	private void carregaGravadorDisponivel() {
		try {
			
			DefaultTableModel model = (DefaultTableModel) jTable.getModel();
			// Emptying the model first keeps the reloads after a save or an authorization run from
			// duplicating rows.
			model.setNumRows(0);
			
			// The repository is fetched from the Spring container on every call rather than held
			// in a field.
			GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);

			List<Gravador> gravadores = gravadorRepositorio.buscaTodos();
			for (Gravador gravador : gravadores) {
				// Values follow the header order; a null date becomes an empty string, and other
				// dates are shown as day/month/year.
				Object[] row = new Object[] {
					gravador.getId(),
					gravador.getNome(),
					gravador.getNumeroSerie(),
					gravador.isAtivado() ? "Sim" : "Não",
					gravador.getInicio() != null ? DateFormatUtils.format(gravador.getInicio(), "dd/MM/yyyy") : "",
					gravador.getProxima() != null ? DateFormatUtils.format(gravador.getProxima(), "dd/MM/yyyy") : "",
					gravador.getVencimento() != null ? DateFormatUtils.format(gravador.getVencimento(), "dd/MM/yyyy") : "",
					gravador.getBloqueio() != null ? DateFormatUtils.format(gravador.getBloqueio(), "dd/MM/yyyy") : ""
				};
				model.addRow(row);
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(null, "Erro ao carregar os gravadores.", "Micromed", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * For each stored recorder, asks AutorizadorRequestHttp for the licence of its serial number,
	 * copies validity, dates and base64 from a LicencaHolter into the entity and saves them with
	 * atualizaLicenca. It then reloads the table and shows the totals.
	 */
	private void autorizaGravadores() {
		try {
			
			GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);

			List<Gravador> gravadores = gravadorRepositorio.buscaTodos();
			// Index 0 counts valid licences and index 1 invalid ones; with three recorders of
			// which two come back valid, the dialog reads "2 - Gravador(es) autorizado" and "1 -
			// Gravador(es) não autorizado".
			final int[] resultado = { 0, 0 };
			
			for (Gravador gravador : gravadores) {
				// The HTTP client is looked up again for each recorder inside the loop.
				AutorizadorRequestHttp autorizadorRequestHttp = SpringIoC.inject(AutorizadorRequestHttp.class);
				String[] licenca = autorizadorRequestHttp.request(gravador.getNumeroSerie());
				LicencaHolter licencaHolter = new LicencaHolter(licenca);
				gravador.setAtivado(licencaHolter.isValida());
				gravador.setInicio(licencaHolter.getInicio());
				gravador.setProxima(licencaHolter.getProxima());
				gravador.setVencimento(licencaHolter.getVencimento());
				gravador.setBloqueio(licencaHolter.getBloqueio());
				gravador.setBase64(licencaHolter.getBase64());
				
				if(licencaHolter.isValida()) {
					resultado[0]++;
				} else {
					resultado[1]++;
				}
				
				// Each recorder is written as soon as it is processed, so if a later request
				// throws, the earlier ones have already been passed to atualizaLicenca.
				gravadorRepositorio.atualizaLicenca(gravador);
			}
			
			carregaGravadorDisponivel();
			
			StringBuilder msg = new StringBuilder();
			msg.append("Autorização finalizada.\n");
			msg.append(resultado[0]).append(" - Gravador(es) autorizado\n");
			msg.append(resultado[1]).append(" - Gravador(es) não autorizado\n");			
			JOptionPane.showMessageDialog(null, msg.toString(), "Micromed", JOptionPane.INFORMATION_MESSAGE);
			
		} catch (Exception ex) {
			// Errors are only logged here: no dialog appears and the table is not reloaded, so it
			// can lag behind the stored licences.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Mouse listener on the table: each click, press or release loads the selected row into the
	 * shared bean, and on the platform's popup trigger it shows a menu holding Remover.
	 */
	class MousePopupListener extends MouseAdapter {
		  private JPopupMenu jPopupMenu = new JPopupMenu();
		  
		  public MousePopupListener() {
			  JMenuItem jMenuItemRemover = new javax.swing.JMenuItem("Remover");
			  jMenuItemRemover.addActionListener(new java.awt.event.ActionListener() {
		            public void actionPerformed(java.awt.event.ActionEvent evt) {
		            	// Remover works on the selected row; with no row selected it does nothing.
		            	if(jTable.getSelectedRow() < 0) {
		            		return;
		            	}
		            	
		            	// Converts the view index to the model index so the correct model row is
		            	// removed even when the view order differs.
		            	int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());		            	
		            	int continuar = JOptionPane.showConfirmDialog(null, "Deseja realmente remover este registro?", "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		            	
		            	// 0 is JOptionPane.YES_OPTION; choosing No or closing the dialog skips
		            	// removal.
		            	if(continuar == 0) {
		            		// remover() acts on the bean, which popup() filled from the selected
		            		// row when the menu was opened; the table row is removed only when
		            		// remover() returns true.
		            		if(beanAdapter.getBean().remover()) {
		            			((DefaultTableModel) jTable.getModel()).removeRow(row);
		            			JOptionPane.showMessageDialog(null, "Gravador removido com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
		            		} else {
		            			JOptionPane.showMessageDialog(null, "Erro ao remover o gravador.", "Micromed", JOptionPane.WARNING_MESSAGE);
		            		}
		            	}
		            }
		        });
			  jPopupMenu.add(jMenuItemRemover);
		  }
		  /**
		   * All three handlers delegate to popup() because platforms differ in whether the popup
		   * trigger arrives on the press or on the release.
		   */
		  @Override
		  public void mouseClicked(MouseEvent e) { popup(e); }
		  @Override
		  public void mousePressed(MouseEvent e) { popup(e); }
		  @Override
		  public void mouseReleased(MouseEvent e) { popup(e); }
		  // Loads the selected row into the bean and shows the menu on a popup trigger
		  private void popup(MouseEvent e) {
			  if(jTable.getSelectedRow() < 0) {
				  return;
			  }
			  
			  int row = jTable.convertRowIndexToModel(jTable.getSelectedRow());
			  // Reads the raw row vector; the casts below rely on column 0 holding the Long id and
			  // columns 1 and 2 holding Strings, as carregaGravadorDisponivel builds them.
			  Vector<Object> values = (Vector<Object>) ((DefaultTableModel) jTable.getModel()).getDataVector().get(row);
			  beanAdapter.getBean().setId((Long) values.get(0));
			  beanAdapter.getBean().setNome((String) values.get(1));
			  beanAdapter.getBean().setNumeroSerie((String) values.get(2));
			  
			  // The bean is loaded even on plain left clicks, so selecting a row also puts its
			  // name and serial number into the form, where Salvar then saves them under that
			  // row's id.
			  if (e.isPopupTrigger()) {
				  jPopupMenu.show(jTable, e.getX(), e.getY());
			  }
		  } 
	} 
	
}
