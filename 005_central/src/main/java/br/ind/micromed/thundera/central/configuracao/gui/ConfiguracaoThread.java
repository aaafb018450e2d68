/*
 * Builds a Swing panel with four sliders that set intervals, in seconds, kept in a TempoThread
 * record, each paired with a label that echoes its value. The constructor lays out the components,
 * registers listeners through events() and then loads the stored record through applyValues().
 * Salvar fetches the stored record again in updateDataInModel(), copies the four slider values
 * onto it and passes it to TempoThreadRepositorio.salvarOuAtualizar; on success the panel reloads
 * from the repository. Sair casts the owning dialog to ConfiguracaoGUI and calls its stop().
 */
package br.ind.micromed.thundera.central.configuracao.gui;

import br.ind.micromed.thundera.central.gui.api.OperacaoPanel;
import br.ind.micromed.thundera.central.model.TempoThread;
import br.ind.micromed.thundera.central.repositorio.TempoThreadRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfiguracaoThread extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = 749315124820860909L;
	/**
	 * Format shared by all four echo labels and by applyValues; a value of 15 yields "15
	 * segundos(s)".
	 */
	final String second = "%d segundos(s)";
	/**
	 * Owning dialog, used only by the Sair handler, which needs it to be a ConfiguracaoGUI.
	 */
	private JDialog dialog;
	
	/**
	 * Interval sliders; their values are what updateDataInModel writes into the record, so each
	 * slider's range bounds what can be saved.
	 */
	private JSlider txtStatusCentral;
	private JSlider txtExameBaixado;
	private JSlider txtExameDisponivel;
	private JSlider txtLaudoDisponivel;
	/**
	 * Echo labels, rewritten by each slider's change listener and by applyValues.
	 */
	private JLabel txtStatusCentralSegundos;
	private JLabel txtExameBaixadoSegundos;
	private JLabel txtExameDisponivelSegundos;
	private JLabel txtLaudoDisponivelSegundos;
	private JButton btnSalvar;
	private JButton btnSair;
	
	public ConfiguracaoThread(JDialog dialog) {
		this.dialog = dialog;
		
		JLabel labelStatusCentral = new JLabel("Thread Status Remoto");
		
		// end JLabel - labelStatusCentral
		
		txtStatusCentral = new JSlider(10, 30, 30);
		
		// The slider just above spans 10 to 30 and starts at 30, the default this note states.
		JLabel lblObsStatusCentral = new JLabel("Obs: Tempo em que o Thundera Central dever\u00E1 consultar seu status(ativo/inativo) junto ao Servi\u00E7o contratado. Default: 30 segundo(s)");
		// end JLabel - lblObsStatusCentral
		
		JLabel lblThreadExamesBaixados = new JLabel("Thread Exames Baixados");
		// end JLabel - lblThreadExamesBaixados
		
		txtExameBaixado = new JSlider(3, 240, 3);
		
		// The slider above spans 3 to 240 and starts at 3, matching the stated default.
		JLabel lblObsExameBaixado = new JLabel("Obs: Tempo em que o Thundera Central ir\u00E1 verificar dentre os exames baixados quais exames j\u00E1 foram laudados. Default: 3 segundo(s)");
		
		// end JLabel - lblObsExameBaixado
		
		JLabel lblThreadExamesDisponveis = new JLabel("Thread Exames Dispon\u00EDveis");
		// end JLabel - lblThreadExamesDisponveis
		
		txtExameDisponivel = new JSlider(5, 30, 10);
		 
		// The slider above spans 5 to 30 and starts at 10.
		JLabel lblObsExameDisponivel = new JLabel("Obs: Tempo em que o Thundera Central ir\u00E1 consultar ao Servi\u00E7o os exames dispon\u00EDveis para baixar(download). Default: 10 segundo(s)");
		
		// Placeholder texts; applyValues replaces them, so they stay visible only if loading the
		// record throws and no slider has moved yet.
		txtExameDisponivelSegundos = new JLabel("0 segundo(s)");
		txtExameBaixadoSegundos = new JLabel("0 minuto(s)");
		txtStatusCentralSegundos = new JLabel("0 minuto(s)");
		
		// end JLabel - lblObsExameDisponivel
		
		JLabel lblThreadLaudosDisponveis = new JLabel("Thread Laudos Dispon\u00EDveis");
		// end JLabel - lblThreadLaudosDisponveis
		
		txtLaudoDisponivel = new JSlider(3, 240, 3);
		
		// The slider above spans 3 to 240 and starts at 3, the same range as the exames baixados
		// slider.
		JLabel lblObsLaudoDisponivel = new JLabel("Obs: Tempo em que o Thundera Central ir\u00E1 verificar os exames com laudo dispon\u00EDvel para envio. Default: 3 segundo(s)");
		
		txtLaudoDisponivelSegundos = new JLabel("0 segundo(s)");
		
		btnSalvar = new JButton("Salvar");
		btnSalvar.setFocusable(false);
		// Icons are loaded from the classpath root; if a file is absent getResource returns null
		// and the ImageIcon constructor throws, so the panel cannot be built.
		btnSalvar.setIcon(new ImageIcon(ConfiguracaoThread.class.getResource("/icon/disk.png")));
		
		btnSair = new JButton("Sair");
		btnSair.setFocusable(false);
		btnSair.setIcon(new ImageIcon(ConfiguracaoThread.class.getResource("/icon/cancel.png")));
		
		// Each slider gets a fixed preferred width of 304 (306 for the last) with its echo label
		// to its right; the trailing gap of at least 270 stretches to absorb extra width.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(labelStatusCentral)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtStatusCentral, GroupLayout.PREFERRED_SIZE, 304, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtStatusCentralSegundos))
						.addComponent(lblObsStatusCentral)
						.addComponent(lblThreadExamesBaixados)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtExameBaixado, GroupLayout.PREFERRED_SIZE, 304, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtExameBaixadoSegundos))
						.addComponent(lblObsExameBaixado)
						.addComponent(lblThreadExamesDisponveis)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtExameDisponivel, GroupLayout.PREFERRED_SIZE, 304, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtExameDisponivelSegundos))
						.addComponent(lblObsExameDisponivel)
						.addComponent(lblThreadLaudosDisponveis)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtLaudoDisponivel, GroupLayout.PREFERRED_SIZE, 306, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtLaudoDisponivelSegundos))
						.addComponent(lblObsLaudoDisponivel)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnSalvar)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnSair)))
					.addContainerGap(270, Short.MAX_VALUE))
		);
		// The 5-pixel gap under each echo label lifts it off the slider's bottom edge, and the
		// stretchable gap of at least 203 before the buttons pushes them to the bottom of the
		// panel.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(labelStatusCentral)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
						.addComponent(txtStatusCentral, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtStatusCentralSegundos)
							.addGap(5)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblObsStatusCentral)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblThreadExamesBaixados)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
						.addComponent(txtExameBaixado, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtExameBaixadoSegundos)
							.addGap(5)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblObsExameBaixado)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblThreadExamesDisponveis)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
						.addComponent(txtExameDisponivel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtExameDisponivelSegundos)
							.addGap(5)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblObsExameDisponivel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblThreadLaudosDisponveis)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
						.addComponent(txtLaudoDisponivel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtLaudoDisponivelSegundos)
							.addGap(5)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblObsLaudoDisponivel)
					.addPreferredGap(ComponentPlacement.RELATED, 203, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSalvar)
						.addComponent(btnSair))
					.addContainerGap())
		);
		setLayout(groupLayout);	
		// Listeners are registered before values are loaded, so the setValue calls in applyValues
		// fire them too; applyValues then sets the label texts explicitly anyway.
		events();
		applyValues();
	}
	
	@Override
	public void events() {
		txtStatusCentral.addChangeListener(new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Fires on every change, including while the thumb is dragged, so the label tracks
				// the slider live.
				txtStatusCentralSegundos.setText(String.format(second, txtStatusCentral.getValue()));
				
			}
		});
		
		txtExameBaixado.addChangeListener(new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {				
				txtExameBaixadoSegundos.setText(String.format(second, txtExameBaixado.getValue()));				
			}
		});
		
		txtExameDisponivel.addChangeListener(new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {
				txtExameDisponivelSegundos.setText(String.format(second, txtExameDisponivel.getValue()));				
			}
		});
		
		txtLaudoDisponivel.addChangeListener(new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {
				txtLaudoDisponivelSegundos.setText(String.format(second, txtLaudoDisponivel.getValue()));				
			}
		});
		
		btnSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any exception from building the record or from the save is only logged, and
					// no dialog is shown to the user.
					TempoThread tempoThread = updateDataInModel();
					TempoThreadRepositorio tempoThreadRepositorio = SpringIoC.inject(TempoThreadRepositorio.class);
					// A false result leaves the user's slider positions on screen, unsaved.
					boolean status = tempoThreadRepositorio.salvarOuAtualizar(tempoThread);
					if(status){
						JOptionPane.showMessageDialog(null, "Modifica\u00e7\u00f5es salvas com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						// Reloading from the repository makes the sliders and labels show what was
						// stored.
						applyValues();
					}else{
						JOptionPane.showMessageDialog(null, "N\u00e3o foi poss\u00edvel salvar as modifica\u00e7\u00f5es.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}				
			}
		});
		
		// Closing goes through ConfiguracaoGUI.stop(); if the constructor received any other
		// JDialog, the cast throws ClassCastException when the button is pressed.
		this.btnSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((ConfiguracaoGUI) dialog).stop();
			}
		});
	}

	/**
	 * Reads the stored record and pushes each interval into its slider and echo label. A null
	 * record or a repository failure throws inside the try and is only logged, leaving the
	 * previous slider positions and texts in place.
	 */
	@Override
	public void applyValues() {		
		try {
			TempoThreadRepositorio tempoThreadRepositorio = SpringIoC.inject(TempoThreadRepositorio.class);
			TempoThread tempoThread = tempoThreadRepositorio.buscaTempoThread();
					
			// setValue clamps to the slider's range while the next line prints the stored number
			// as is, so a stored status of 60 shows the slider at 30 beside "60 segundos(s)", and
			// a later save writes 30.
			txtStatusCentral.setValue(tempoThread.getStatus());
			txtStatusCentralSegundos.setText(String.format(second, tempoThread.getStatus()));
			
			txtExameBaixado.setValue(tempoThread.getExamesBaixados());
			txtExameBaixadoSegundos.setText(String.format(second, tempoThread.getExamesBaixados()));
			
			txtExameDisponivel.setValue(tempoThread.getExamesDisponiveis());
			txtExameDisponivelSegundos.setText(String.format(second, tempoThread.getExamesDisponiveis()));
			
			txtLaudoDisponivel.setValue(tempoThread.getLaudosDisponiveis());
			txtLaudoDisponivelSegundos.setText(String.format(second, tempoThread.getLaudosDisponiveis()));
				
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Starts from the record currently stored rather than a new TempoThread and overwrites only
	 * its four interval fields with the slider values; the caller persists the result, and lookup
	 * errors propagate to the Salvar handler's catch.
	 */
	private TempoThread updateDataInModel(){
		TempoThreadRepositorio tempoThreadRepositorio = SpringIoC.inject(TempoThreadRepositorio.class);
		TempoThread tempoThread = tempoThreadRepositorio.buscaTempoThread();
		
		tempoThread.setStatus(txtStatusCentral.getValue());
		tempoThread.setExamesBaixados(txtExameBaixado.getValue());
		tempoThread.setExamesDisponiveis(txtExameDisponivel.getValue());
		tempoThread.setLaudosDisponiveis(txtLaudoDisponivel.getValue());		
		return tempoThread;
	}
}
