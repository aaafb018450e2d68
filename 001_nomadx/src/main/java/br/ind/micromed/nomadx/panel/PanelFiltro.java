/*
 * Builds a search-filter bar whose inputs are bound through a JGoodies BeanAdapter to the
 * FiltroModel passed in, so editing a field, ticking the date box, picking a date or a modality
 * updates that shared model. The name, clinical record and Study Instance UID fields also narrow
 * the caller's TableRowSorter on each key release through regexFilterTable. Accession number,
 * modality and start date only feed the model. The modality list comes from
 * ModalityDicomRepositorio through getModalityDisponivel, both at construction and on refresh.
 * Pesquisar runs NomadXDicomGUI's carregaWorklist on a SwingWorker while a loading modal is shown.
 */
package br.ind.micromed.nomadx.panel;

import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.nomadx.model.FiltroModel;
import br.ind.micromed.nomadx.model.ModalityDicom;
import br.ind.micromed.nomadx.repositorio.ModalityDicomRepositorio;
import br.ind.micromed.nomadx.util.ModalLoading;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.toedter.calendar.JDateChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class PanelFiltro extends JPanel {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = -591043524328787721L;
	
	/**
	 * Componentes
	 */
	private JTextField 			jTextFieldNome;
	private JTextField 			jTextFieldRegClinico;
	private JTextField 			jTextFieldStudyInstance;
	private JComboBox<String> 	jComboBoxModality;
	private JButton 			jButtonRefreshModality;
	/**
	 * Its value is bound to the model's filterStartDate property, and its action listener also
	 * switches the date chooser on or off.
	 */
	private JCheckBox 			jCheckBoxFilterDate;
	private JDateChooser 		jDateChooserStartDate;
	private JTextField 			jTextFieldAccessionNumber;
	private JButton 			jButtonPesquisar;

	
	/**
	 * Model do Formulario
	 */
	private 	BeanAdapter<FiltroModel> 		beanAdapter;
	
	/**
	 * Construtor
	 */
	public PanelFiltro(final FiltroModel filtroModel, final TableRowSorter<TableModel> tableRowSorter) {
		
		// With observeChanges set to true the adapter listens to the bean, so values set on the
		// model are pushed back into the bound fields; every value model below comes from this one
		// adapter.
		this.beanAdapter = new BeanAdapter<FiltroModel>(filtroModel,true);
		
		setBorder(new TitledBorder(null, "Filtro", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JLabel jLabelNome = new JLabel("Nome");
		JLabel jLabelRegClinico = new JLabel("Reg. Clínico");
		JLabel jLabelStudyInstance = new JLabel("Study Instance UID");
		JLabel jLabelModality = new JLabel("Modality");
		JLabel jLabelStartDate = new JLabel("Start Date");
		JLabel jLabelAccessionNumber = new JLabel("Accession Number");

		// nome
		jTextFieldNome = BasicComponentFactory.createTextField(beanAdapter.getValueModel("name"),false);
		// Passing false to createTextField commits to the model on each edit rather than on focus
		// loss, so by keyReleased the bean already holds the typed text read here.
		jTextFieldNome.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				regexFilterTable(tableRowSorter,1,beanAdapter.getBean().getName());	
			}
		});

		// registro clinico
		jTextFieldRegClinico = BasicComponentFactory.createTextField(beanAdapter.getValueModel("clinicalRecord"),false);
		jTextFieldRegClinico.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Filters column 5; each field's filter replaces the one set by whichever field
				// was typed in last, so only one text criterion narrows the table at a time.
				regexFilterTable(tableRowSorter,5,beanAdapter.getBean().getClinicalRecord());	
			}
		});

		// study instance uid
		jTextFieldStudyInstance = BasicComponentFactory.createTextField(beanAdapter.getValueModel("studyInstance"),false);
		jTextFieldStudyInstance.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				regexFilterTable(tableRowSorter,4,beanAdapter.getBean().getStudyInstance());	
			}
		});

		// modality
		final SelectionInList<String> selectionInList = new SelectionInList<String>(getModalityDisponivel());
		// Index 0 holds the default modality when the repository marks one. The list is never
		// empty: it ends with an empty string, or is just "--" after a load failure.
		jComboBoxModality = BasicComponentFactory.createComboBox(selectionInList);
		jComboBoxModality.setSelectedIndex(0);
		// The bean is set here only for a non-blank first entry; with no modalities at all the
		// list is just the empty string and the bean keeps its earlier modality, while after a
		// failure "--" becomes the bean's modality.
		if(jComboBoxModality.getSelectedItem() != null && StringUtils.isNotBlank(jComboBoxModality.getSelectedItem().toString())){
			beanAdapter.getBean().setModality((jComboBoxModality.getSelectedItem().toString()));
		}
		jComboBoxModality.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Choosing the trailing empty entry writes an empty string into the model's
				// modality.
				beanAdapter.getBean().setModality(jComboBoxModality.getSelectedItem().toString());
			}
		});

		// refresh modality
		jButtonRefreshModality = new JButton("");
		jButtonRefreshModality.setIcon(new ImageIcon(getClass().getResource("/icon/arrow_refresh.png")));
		jButtonRefreshModality.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloads from the repository; getModalityDisponivel also resets the model's
				// modality when a default exists.
				selectionInList.setList(getModalityDisponivel());
			}
		});

		// start date
		jDateChooserStartDate = new JDateChooser("dd/MM/yyyy","##/##/####",'_');
		// This runs before the property listener below is registered, so it does not by itself
		// copy today's date into the model.
		jDateChooserStartDate.setDate(new Date());
		// With the text editor disabled, a date can only come from the calendar popup.
		jDateChooserStartDate.getDateEditor().setEnabled(false);
		try {
			// If parseDate throws, the empty catch skips both this lower bound and the listener
			// registration that follows in the same try.
			jDateChooserStartDate.setMinSelectableDate( DateUtils.parseDate("31/12/1899",new String[]{"dd/MM/yyyy"}));
			jDateChooserStartDate.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent e) {
					// Fires on any bound property change of the chooser, not only its date, and
					// copies the current date into the model each time.
					beanAdapter.getBean().setStartDate(jDateChooserStartDate.getDate());				
				}
			});
		} catch (Exception e1) {
			
		}

		// filtrar start date
		jCheckBoxFilterDate = BasicComponentFactory.createCheckBox(beanAdapter.getValueModel("filterStartDate"),"");
		jCheckBoxFilterDate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!jCheckBoxFilterDate.isSelected()){
					jDateChooserStartDate.setEnabled(false);
				}else {
					jDateChooserStartDate.setEnabled(true);
				}
				// Changing the chooser's enabled state also changes its editor's, so the editor is
				// disabled again to keep entry limited to the popup.
				jDateChooserStartDate.getDateEditor().setEnabled(false);
			}
		});

		// accession number
		jTextFieldAccessionNumber = BasicComponentFactory.createTextField(beanAdapter.getValueModel("accessionNumber"),false);

		// botão pesquisar
		jButtonPesquisar = new JButton("Pesquisar");
		jButtonPesquisar.setIcon(new ImageIcon(getClass().getResource("/icon/find.png")));
		jButtonPesquisar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
                // modal pop-up durante carregamento da tabela
				final ModalLoading modalLoading = new ModalLoading();
		        // The worklist load runs off the event thread so that thread stays free while it
		        // runs.
		        SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
		        	@Override
		            protected Void doInBackground() throws Exception {
		               
		                // atualiza a tabela
		                NomadXDicomGUI.getInstance().carregaWorklist();
		                
		                return null;
		            }

		        	@Override
		            protected void done() {
		                // fecha o modal
		                modalLoading.setVisible(false);
		                // get() rethrows any exception from doInBackground wrapped in an
		                // ExecutionException, which is only logged; the modal is hidden first, so
		                // it closes on failure too.
		                try {
		                	get();
		                } catch (Exception ex) {
		                	ThunderaLog.error(ex.getMessage(), ex);
		                }
		            }
		        };
		        // executando...
		        swingWorker.execute();
		        // The worker is started before the dialog is shown; done() runs on the event thread,
		        // so it hides the dialog only after this call has shown it, and blocks until then.
		        modalLoading.setVisible(true);
			}
		});
		
		// Horizontally one row of columns, each a label over its input, at fixed widths such as
		// 115 for the text fields and 80 plus 35 for the modality box and refresh button; the
		// trailing gap grows to absorb extra width.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelNome))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jTextFieldRegClinico, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelRegClinico))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jTextFieldStudyInstance, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelStudyInstance))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jComboBoxModality, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonRefreshModality, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
						.addComponent(jLabelModality))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jCheckBoxFilterDate)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jDateChooserStartDate, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelStartDate))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jTextFieldAccessionNumber, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonPesquisar, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE))
						.addComponent(jLabelAccessionNumber))
					.addContainerGap(116, Short.MAX_VALUE))
		);
		// Vertically a baseline-aligned row of labels sits above the row of inputs, with both icon
		// buttons held at 21 pixels high.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jLabelNome)
						.addComponent(jLabelRegClinico)
						.addComponent(jLabelStudyInstance)
						.addComponent(jLabelModality)
						.addComponent(jLabelStartDate)
						.addComponent(jLabelAccessionNumber))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jCheckBoxFilterDate)
						.addComponent(jButtonRefreshModality, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
						.addComponent(jTextFieldNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jTextFieldRegClinico, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jTextFieldStudyInstance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jComboBoxModality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(jTextFieldAccessionNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jButtonPesquisar, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
						.addComponent(jDateChooserStartDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(18, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}
	
	/**
	 * Método que Filtra a tabela de acordo com a coluna informada e com texto informado
	 * @param tableRowSorter
	 * @param index
	 * @param text
	 */
	private void regexFilterTable(TableRowSorter<TableModel> tableRowSorter,int index,String text){
		// (?i) makes the match case-insensitive, and since RowFilter.regexFilter uses find, the
		// quoted text matches anywhere in the cell. For the text ana the pattern becomes
		// (?i)(.?)\Qana\E(.?), which keeps both Mariana and ANA.
		String regex = "(?i)(.?)%s(.?)";
		// Clearing first means a null or empty text leaves the table unfiltered, and a non-empty
		// text replaces rather than combines with the previous filter.
		tableRowSorter.setRowFilter(null);
		if(!StringUtils.isEmpty(text)){
			// o texto digitado é tratado como literal
			tableRowSorter.setRowFilter(RowFilter.regexFilter(String.format(regex,Pattern.quote(text)), index));
		}
	}
	
	/**
	 * Lista de modality
	 */
	private List<String> getModalityDisponivel(){
		try {
			
			List<String> disponiveis = new ArrayList<String>();
			
    		// modality
    		ModalityDicomRepositorio modalityDicomRepositorio = SpringIoC.inject(ModalityDicomRepositorio.class);
    		List<ModalityDicom> modalities = modalityDicomRepositorio.buscaTodas();
    		for(ModalityDicom modality : modalities){
    			// A default modality is inserted at index 0 and written to the model; if several
    			// are marked, the last one read ends up first and in the model. For CT (default),
    			// MR and US the list becomes CT, MR, US and an empty entry.
    			if(modality.getPadrao()){
    				beanAdapter.getBean().setModality(modality.getNome());
    				disponiveis.add(0,modality.getNome());
    			}else{
        			disponiveis.add(modality.getNome());
    			}
    		}

    		// adiciona valor vazio
    		disponiveis.add("");
    		
    		return disponiveis;
    		
		}catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(),ex);
			// The failure case still returns a single selectable entry, in a fixed-size list from
			// Arrays.asList.
			return Arrays.asList("--");
		}
	}
}
