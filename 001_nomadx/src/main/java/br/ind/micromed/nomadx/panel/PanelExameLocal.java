package br.ind.micromed.nomadx.panel;

import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.table.DefaultTableCellRendererExame;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Lists loaded exams in a read-only table. Column 0 holds the exam id, which is the key used to
 * find the row's exam in the exames map.
 */
public class PanelExameLocal extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = -8124132920334516509L;
	
	/**
	 * Componentes da tela
	 */
	private JTable jTable;
	
	/**
	 * Exames carregados
	 */
	private Map<Long,Exame> exames;


	
	/**
	 * Create the panel.
	 */
	public PanelExameLocal() {
		
		setBorder(new TitledBorder(null, "Exames", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane.setBorder(new LineBorder(Color.GRAY));
		// Scrolls 60 pixels per wheel notch or arrow click instead of the small default step.
		jScrollPane.getVerticalScrollBar().setUnitIncrement(60);
		
		jTable = new JTable();
		jTable.setModel(getModelTable());
		// Assumes the model from getModelTable has exactly 10 columns; getColumn throws for any
		// index past the last one.
		for (int x = 0; x < 10; x++) {
			jTable.getColumnModel().getColumn(x).setResizable(true);
		}
		// Nome and Médico get the widest preferred width, 250 pixels.
		jTable.getColumnModel().getColumn(1).setPreferredWidth(250);
		jTable.getColumnModel().getColumn(4).setPreferredWidth(250);
		jScrollPane.setViewportView(jTable);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(jScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 877, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 593, Short.MAX_VALUE)
		);
		
		setLayout(groupLayout);
		
		// método que configura os eventos
		events();
		
		// método que configura os valores iniciais
		applyValues();

	}

	@Override
	public void events() {
		
		jTable.addMouseListener(new MousePopupListener());
		jTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2){
					visualizarLaudo();
				}
	        }
		});

	}

	@Override
	public void applyValues() {
		
		// Column 0 is hidden by zeroing its width but stays in the model, since its id is read
		// back when opening or removing an exam. Min and max are both 0, so the user cannot drag
		// it open.
		jTable.getColumnModel().getColumn(0).setMinWidth(0);
		jTable.getColumnModel().getColumn(0).setMaxWidth(0);
		jTable.getColumnModel().getColumn(0).setWidth(0);
		
	}
	
	/**
	 * Atualiza a tabela com dados informados
	 * @param exames
	 */
	public void atualizaTabela(Map<Long,Exame> exames){
		try {
			
			// modelo deve estar sempre atualizado
			this.exames = exames;
			
			// renderer
			jTable.setDefaultRenderer(Object.class, new DefaultTableCellRendererExame(exames));
			
			// modelo
			DefaultTableModel modelo = (DefaultTableModel)jTable.getModel();
			
			// truncando a tabela
			modelo.setNumRows(0);
			
			// percorre os estudos para add na tabela
			for (Entry<Long,Exame> item : exames.entrySet()) {
				
				// exame
				Exame exame = item.getValue();
				
				// add na tabela
				modelo.addRow(new Object[]{
					exame.getId(),
					WordUtils.capitalizeFully(exame.getPaciente()),
					exame.getSexo(),
					exame.getDataNascimento(),
					WordUtils.capitalizeFully(exame.getMedico()),
					WordUtils.capitalizeFully(exame.getConvenio()),
					exame.getDataExame(),
					exame.isTemLaudo() ? "Sim" : "Não",
					exame.isFinalizado() ? "Sim" : "Não",
					exame.getNsEquipamento()
				});
				
			}
			
		} catch (Exception ex) {
			// A failure is only logged, and rows added before it remain in the table.
			ThunderaLog.error(ex.getMessage(),ex);
		}
	}
	
	/**
	 * Visualizar laudo
	 */
	private void visualizarLaudo(){
		try {
			
			// verifico a linha selecionada
			if(jTable.getSelectedRow() < 0){
				return;
			}
			
			//modelo com dados da tabela
			DefaultTableModel modelo = (DefaultTableModel)jTable.getModel();
			
			// linha selecionada
			int linhaSelecionada = jTable.convertRowIndexToModel(jTable.getSelectedRow());
			
			//recupero o exame selecionado
			Exame exame = exames.get( ((Long)modelo.getValueAt(linhaSelecionada,0)) );
			if(exame != null){
				
				// verifico se possui laudo
				if(exame.isTemLaudo()){
					
					// nomadx
			    	NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);
			    	NomadX nomadX = nomadXRepositorio.buscaNomadX();
			    	nomadX.apply();
			    	
			    	// caminho do laudo(pdf)
			    	String laudo = FilenameUtils.getBaseName(exame.getArquivo())+".PDF";
			    	File pdf = new File(nomadX.getNomadxPdf(), laudo);
			    	
			    	// verifico se o arquivo ainda está disponível
			    	if(pdf.exists()){
				    	try {
							// Visualiza o arquivo PDF
							Desktop.getDesktop().open(pdf);
							ThunderaLog.info("O laudo "+pdf.getName()+" foi aberto para visualização.");
							
							// define o exame como finalizado
							exame.setFinalizado(true);
							exame.setTemLaudo(true); // redundância
							exame.setViuLaudo(true);
							
							// exame repositorio
							ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
							exameRepositorio.salvarOuAtualizar(exame);
				    	} catch (Exception ex) {
							ThunderaLog.error(ex.getMessage(),ex);
							JOptionPane.showMessageDialog(null,"Não foi possível visualizar o laudo(pdf): "+pdf.getAbsolutePath(),"Micromed",JOptionPane.ERROR_MESSAGE);
						}
			    	}else{
			    		JOptionPane.showMessageDialog(null,"O laudo(pdf) não está mais disponível em: "+pdf.getAbsolutePath());
			    	}
				}
				
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(),ex);
		}
	}
	

	/**
	 * Modelo da tabela
	 * @return
	 */
	private DefaultTableModel getModelTable(){
		return new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				"Id", "Nome", "Sexo", "Data Nasc.", "Médico", "Convênio", "Data Exame", "Tem Laudo", "Finalizado" ,"Número de Série"
			}
		){
			
			//esses valores são utilizados para desabilitar edição de todas as colundas da table
			boolean[] columnEditables = new boolean[] {
				false,  false, false , false, false, false, false, false, false, false
			};
			// Every entry is false, so no cell can be edited. The array length must stay equal to
			// the column count.
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		};
	}
	
	/**
	 * Com o pop-up menu sendo mostrado em eventos mousePressed(MouseEvent) 
	 * e mouseReleased(MouseEvent) do MouseListener, podemos criar uma solução 
	 * independente de plataforma! Para detalhes teóricos, note que 
	 * um pop-up menu é mostrado de acordo com a plataforma 
	 * através da seguinte condição: 
	 * MouseEvent.isPopupTrigger() == true. 
	 */
	class MousePopupListener extends MouseAdapter {
	    private JPopupMenu jPopupMenu;

	    public MousePopupListener() {
	    	jPopupMenu = new JPopupMenu();
	    	
	    	// remover
	    	JMenuItem jMenuItemRemover = new JMenuItem("Remover");
	    	jMenuItemRemover.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					
					// verifico a linha selecionada
					if(jTable.getSelectedRow() < 0){
						return;
					}
					
					//modelo com dados da tabela
					DefaultTableModel modelo = (DefaultTableModel)jTable.getModel();
					
					// linha selecionada
					int linhaSelecionada = jTable.convertRowIndexToModel(jTable.getSelectedRow());
					
					// exame selecionado
					Exame exame = exames.get( ((Long)modelo.getValueAt(linhaSelecionada,0)) );
					
					// removo o exame da tabela
					int continuar = JOptionPane.showConfirmDialog(null,"Deseja realmente remover este registro?","Micromed",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
					// Deletes only when the user answers Yes. No, or closing the dialog, leaves
					// both the database and the table unchanged.
					if(continuar == JOptionPane.YES_OPTION){

						// removo do banco e tabela
						ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
						exameRepositorio.remover(exame.getId());
						
						// removendo a linha
						modelo.removeRow(linhaSelecionada);
						
						// mensagem final
						JOptionPane.showMessageDialog(null,"Exame removido com sucesso.","Micromed",JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
	    	jPopupMenu.add(jMenuItemRemover);

	    }
	    
	    public void mouseClicked(MouseEvent e) {
	        popup(e);
	    }

	    public void mousePressed(MouseEvent e) {
	        popup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
	        popup(e);
	    }

	    private void popup(MouseEvent e) {
	        if (e.isPopupTrigger()) {
	            jPopupMenu.show(jTable, e.getX(), e.getY());
	        }
	    }
	}
}
