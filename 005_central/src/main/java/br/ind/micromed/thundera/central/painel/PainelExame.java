/*
 * Shows one exam as a dark row of white labels (patient, exam type, remote point, date, progress,
 * status, message) plus an action icon, all filled from a map keyed by Key. updateState sets the
 * background colour, the status text and which popup menu items are enabled. Only one click
 * behaviour is active at a time: isDownload, isOpen, isDiario, isAutomatic and repetirLaudo each
 * call removeListener before adding their own handler, while the MousePopupListener added at
 * construction survives. The popup actions read the central's processing folder and injected
 * repositories, send HTTP requests, and remove or re-add this panel in ThunderaGUI under its key.
 * Downloads run as a DownloadExameTask on ThunderaAsync, which receives the panel itself.
 */
package br.ind.micromed.thundera.central.painel;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.exame.repetir.FraseGUI;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.painel.task.DownloadExameTask;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameTriangulacaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.central.repositorio.PacoteRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.triangulacao.ProcessaArquivoEHE;
import br.ind.micromed.thundera.central.util.DisponibilizandoExame;
import br.ind.micromed.thundera.central.xml.EnvelopeXml;
import br.ind.micromed.thundera.http.request.ExameDeletadoCentralHttpRequest;
import br.ind.micromed.thundera.http.request.RepetirExameHttpRequest;
import br.ind.micromed.thundera.util.async.DownloadCount;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.jasper.Diario;
import br.ind.micromed.thundera.util.jasper.DiarioJasper;
import br.ind.micromed.thundera.util.jasper.RelatorioDiarioUtil;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.xml.DiarioXml;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The exam's identity (key, uuid, arquivo) and its current status live beside the Swing widgets,
 * so the menu actions and tasks can reach everything through this one object.
 */
public class PainelExame extends JPanel {

	private static final long serialVersionUID = -7019758516061667781L;

	/**
	 * Keys read from the constructor map: string values default to a single space and boolean
	 * values default to false when absent; REMOTO is read twice, once into localidade and once
	 * into the label.
	 */
	public static enum Key {PACIENTE, TIPO, REMOTO, DATA, PROGRESSO, EMERGENCIA, CLINICA_LOCAL}
	
	/**
	 * Database id used by repository lookups and as this panel's key in ThunderaGUI;
	 * actionBaixarNovamente replaces it with the id held by the re-saved exam.
	 */
	private Long key;
	/**
	 * Names the exam's subfolder inside the central's processing directory and identifies the exam
	 * in the delete and repeat requests.
	 */
	private String uuid;
	/**
	 * Path of the exam file: isOpen opens it, isPreferencial checks its extension, and
	 * actionRefazerLaudo resolves its name inside the processing subfolder.
	 */
	private String arquivo;
	private String tipo;
	/**
	 * Null until the first updateState call; the download double-click only fires while this
	 * equals EXAME_PARA_BAIXAR.
	 */
	private StatusExame status; 
	private boolean automatico = false;
	private String localidade;
	private boolean emergencia = false;
	private boolean clinicaLocal = false;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int qtdRedisponibilizado = 0;
	
	private JLabel labelPaciente; 
	private JLabel txtPaciente; 
	private JLabel labelTipo; 
	private JLabel txtTipo; 
	private JLabel labelRemoto; 
	private JLabel txtRemoto;
	private JLabel labelData; 
	private JLabel txtData; 
	private JLabel labelProgresso;
	private JLabel txtProgresso;
	private JLabel txtMensagem;
	private JLabel txtStatus;
	private JLabel labelIcon;	
	
	private JPopupMenu popupMenu;
	private JMenuItem itemRepetirExame;
	private JMenuItem itemRemoverExame;
	private JMenuItem itemBaixarNovamente;
	private JMenuItem itemDevolverExameTriangulacao;
	private JMenuItem itemRefazerLaudo;
	
	/**
	 * Reads every value from the map up front; a null or empty map throws RuntimeException before
	 * any widget exists.
	 */
	public PainelExame(Map<Key, Object> map) {
		super();
		setBackground(Color.DARK_GRAY);
		
		if(map == null || map.isEmpty()) {
			throw new RuntimeException();
		}
		
		this.localidade = MapUtils.getString(map, Key.REMOTO, " ");
		this.emergencia = MapUtils.getBoolean(map, Key.EMERGENCIA, false);
		this.clinicaLocal = MapUtils.getBoolean(map, Key.CLINICA_LOCAL, false);
		// tipo must be set before configuracaoMenuPopup runs at the end of the constructor,
		// because it decides which triangulation items are added to the menu.
		this.tipo = MapUtils.getString(map, Key.TIPO, " ");
		
		// A 3-pixel black bottom border separates stacked exam rows.
		setBorder(new MatteBorder(0, 0, 3, 0, (Color) new Color(0, 0, 0)));
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		labelPaciente = new JLabel("Paciente:");
		labelPaciente.setForeground(Color.WHITE);
		txtPaciente = new JLabel(MapUtils.getString(map, Key.PACIENTE, " "));
		txtPaciente.setForeground(Color.WHITE);
		labelTipo = new JLabel("Tipo de Exame:");
		labelTipo.setForeground(Color.WHITE);
		txtTipo = new JLabel(this.tipo);
		txtTipo.setForeground(Color.WHITE);
		labelRemoto = new JLabel("Ponto Remoto:");
		labelRemoto.setForeground(Color.WHITE);
		txtRemoto = new JLabel(MapUtils.getString(map, Key.REMOTO, " "));
		txtRemoto.setForeground(Color.WHITE);
		labelData = new JLabel("Data Exame:");
		labelData.setForeground(Color.WHITE);
		txtData = new JLabel(MapUtils.getString(map, Key.DATA, " "));
		txtData.setForeground(Color.WHITE);
		labelProgresso = new JLabel("Progresso:");
		labelProgresso.setForeground(Color.WHITE);
		txtProgresso = new JLabel(MapUtils.getString(map, Key.PROGRESSO, " "));
		txtProgresso.setForeground(Color.WHITE);
		// The icon starts hidden; one of the isDownload, isOpen, isDiario or repetirLaudo calls
		// shows it and picks its image.
		labelIcon = new JLabel("");
		labelIcon.setVisible(false);
		labelIcon.setIcon(new ImageIcon(PainelExame.class.getResource("/icon/download.png")));
		txtStatus = new JLabel("");
		txtStatus.setForeground(Color.WHITE);
		txtStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		
		txtMensagem = new JLabel("");
		txtMensagem.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMensagem.setForeground(Color.WHITE);
		// Horizontal layout: a patient/type column (patient fixed at 250 px), an 18 px gap, a
		// remote/date/progress column (remote fixed at 180 px), a stretching gap, then status and
		// message right-aligned at 244 px, and the icon at the far right.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(labelTipo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtTipo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(labelPaciente)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtPaciente, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(labelRemoto)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtRemoto, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(labelData)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtData)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(labelProgresso)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtProgresso)))
					.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(txtStatus, GroupLayout.PREFERRED_SIZE, 244, GroupLayout.PREFERRED_SIZE)						
						.addComponent(txtMensagem, GroupLayout.PREFERRED_SIZE, 244, GroupLayout.PREFERRED_SIZE))
					.addGap(7)
					.addComponent(labelIcon)
					.addContainerGap())
		);
		// Vertical layout: two baseline rows of text beside the icon, with 5 px above, 5 px
		// between the rows and 8 px below.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(5)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    		.addComponent(labelIcon)
                    		.addGroup(groupLayout.createSequentialGroup()
                    			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                    				.addComponent(labelPaciente)
                    				.addComponent(txtPaciente)
                    				.addComponent(labelRemoto)
                    				.addComponent(txtRemoto)
                    				.addComponent(txtStatus))
                    			.addGap(5)
                    			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                    				.addComponent(labelTipo)
                    				.addComponent(txtTipo)
                    				.addComponent(labelData)
                    				.addComponent(txtData)
                    				.addComponent(labelProgresso)
                    				.addComponent(txtProgresso)
                    				.addComponent(txtMensagem))))
					.addGap(8))
		);
		// Must run before any updateState call, because updateState enables and disables the menu
		// items created here.
		configuracaoMenuPopup();
		setLayout(groupLayout);
	}
	
	public Long getKey() {
		return key;
	}

	public void setKey(Long key) {
		this.key = key;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getArquivo() {
		return arquivo;
	}

	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}

	public String getTipo() {
		return tipo;
	}
	
	public StatusExame getStatus() {
		return status;
	}
	
	public boolean isAutomatico() {
		return automatico;
	}

	public void setAutomatico(boolean automatico) {
		this.automatico = automatico;
	}

	public String getLocalidade() {
		return localidade;
	}
	
	public boolean isEmergencia() {
		return emergencia;
	}

	public boolean isClinicaLocal() {
		return clinicaLocal;
	}
	
	public int getQtdRedisponibilizado() {
		return qtdRedisponibilizado;
	}
	
	public void setQtdRedisponibilizado(int qtdRedisponibilizado) {
		this.qtdRedisponibilizado = qtdRedisponibilizado;
	}

	/**
	 * True disables the icon, shows the automatic-download message and removes the double-click
	 * handler, so the user cannot start a second manual download. False only re-enables the icon
	 * and clears the flag; it installs no listener.
	 */
	public void isAutomatic(boolean status) {
		labelIcon.setEnabled(!status);
		this.automatico = status;
		if(status) {
			updateMensagem("Download Automático.");
			removeListener();
		}
	}
	
	public void isEnableIcon(boolean status) {
		labelIcon.setEnabled(status);
	}
	
	public void isVisibleIcon(boolean status) {
		labelIcon.setVisible(status);
	}
	
	/**
	 * Returns true only when arquivo's extension equals WXML ignoring case: "exame.wxml" gives
	 * true and "exame.zip" gives false. A null arquivo makes getExtension return null, so the
	 * comparison throws and the catch returns false.
	 */
	private boolean isPreferencial() {
		try {
			String ext = FilenameUtils.getExtension(getArquivo());
			if(!ext.equalsIgnoreCase("WXML")) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	/**
	 * Shows or hides the download icon; true also installs a double-click handler that starts a
	 * DownloadExameTask for this panel.
	 */
	public void isDownload(boolean status) {
		labelIcon.setVisible(status);
		removeListener();
		if(status) {
			updateMensagem(" ");
			labelIcon.setIcon(new ImageIcon(PainelExame.class.getResource("/icon/download.png")));
			
			final PainelExame painel = this;
			// One-element array so the anonymous listener can change the flag. Only the branch
			// that got a DownloadCount slot sets it; the WXML branch relies on the status change
			// to block repeat clicks.
			final boolean[] downloadIniciado = new boolean[] {false};
			
			addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent e) {
	                
	            	int count = e.getClickCount(); 
	            	// A download starts only on a double-click, before this listener has started
	            	// one, and only while the status is still EXAME_PARA_BAIXAR.
	            	if(count == 2 && !downloadIniciado[0] && getStatus() == StatusExame.EXAME_PARA_BAIXAR) {
	            		DownloadCount download = DownloadCount.getInstance();
	            		// When allocate grants a slot the download starts normally; when it
	            		// refuses, only WXML exams go ahead, and any other file gets a warning
	            		// dialog and does not start.
	            		if(download.allocate()) {
		            		// The status is changed before the task is queued, so a second
		            		// double-click fails the EXAME_PARA_BAIXAR test at once.
		            		updateState(StatusExame.RECEBENDO_EXAME);
		            		isEnableIcon(false);
		            		downloadIniciado[0] = true;
		            		ThunderaAsync.getInstance().execute(new DownloadExameTask(painel));
	            		} else {
	            			// Arquivos WXML ignoram o limite de downloads simultâneos.
	            			if(isPreferencial()) {
	            				updateState(StatusExame.RECEBENDO_EXAME);
			            		isEnableIcon(false);
			            		ThunderaAsync.getInstance().execute(new DownloadExameTask(painel));
	            			} else {
	            				JOptionPane.showMessageDialog(null, "O limite de downloads simultâneos é de 3 exames.! Aguarde...", "Vitalis", JOptionPane.WARNING_MESSAGE);
	            			}
	            		}
	            	}
	            }
	        });
		}
	}
	
	/**
	 * Shows or hides the open icon; true installs a double-click handler that opens the exam file
	 * with the desktop's default application on a new thread.
	 */
	public void isOpen(boolean status) {
		labelIcon.setVisible(status);
		removeListener();
		if(status) {			
			updateMensagem(" ");
			labelIcon.setIcon(new ImageIcon(PainelExame.class.getResource("/icon/open.png")));
			
			addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent e) {
	                
	            	int count = e.getClickCount();
	            	// Keeps a reference to this listener so the background thread can remove it
	            	// after the exam moves to analysis.
	            	final MouseListener listener = this;
	            	if(count == 2) {
	            		
	            		Thread t = new Thread() {
	            			@Override
	            			public void run() {
	            				
	            				// If the file is missing, it tries to restore it from the backup
	            				// copy. For arquivo "/laudos/x.pdf" it looks for
	            				// <processing>/<uuid>/x.pdf and copies it into /laudos; a copy
	            				// failure is logged and the check below reports the exam as
	            				// missing.
	            				File arquivoLaudo = new File(getArquivo());
			            		if(!arquivoLaudo.exists()) {
			            			CentralRepositorio repositorio = SpringIoC.inject(CentralRepositorio.class);
			            			Central central = repositorio.buscaCentral();
			            			// apply is called on the loaded Central before its processing
			            			// path is read, as in every other method here that uses that
			            			// path.
			            			central.apply();
			            			
			            			File backup = new File(central.getThunderaProcessando(), getUuid());
			            			if(backup.exists()) {
			            				try {
											FileUtils.copyFileToDirectory(new File(backup, arquivoLaudo.getName()), arquivoLaudo.getParentFile());
										} catch (IOException ex) {
											ThunderaLog.error(ex.getMessage(), ex);
										}
			            			}
			            		}
			            		
			            		// Checked again after the restore attempt, so the message appears
			            		// only when the backup did not supply the file.
			            		if(!arquivoLaudo.exists()) {
			            			JOptionPane.showMessageDialog(null, "O Exame não existe!", "Vitalis", JOptionPane.INFORMATION_MESSAGE);
			            		} else {	    
						            try {					                
						                // When the desktop API is unsupported, nothing is opened
						                // and no message is shown.
						                if(Desktop.isDesktopSupported()) {
						                    Desktop desktop = Desktop.getDesktop();
						                    desktop.open(arquivoLaudo);
						                    
						                    ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
						                    Exame exame = repositorio.buscaExamePorUuid(getUuid());
						                    
						                    // The status moves to EXAME_EM_ANALISE in both the
						                    // panel and the database only when an exam row exists
						                    // for this uuid; the handler then removes itself, so
						                    // later double-clicks do nothing.
						                    if(exame != null) {
						                    	updateState(StatusExame.EXAME_EM_ANALISE);
						                    	labelIcon.setVisible(false);
						                    	repositorio.updateStatus(exame.getId(), StatusExame.EXAME_EM_ANALISE.name());
						                    	removeMouseListener(listener);
						                    }					                    
						                }				              
						            } catch (Exception ex) {
						                ThunderaLog.error(ex.getMessage());						                
						                JOptionPane.showMessageDialog(null, ex.getMessage(), "Vitalis", JOptionPane.ERROR_MESSAGE);						                
						            }
			            		}				            		
	            			}
	            		};
	            		t.start();
	            	}
	            }
	        });
		}
	}
	
	/**
	 * Shows or hides the diary icon; true installs a double-click handler that builds and shows a
	 * diary report on a new thread.
	 */
	public void isDiario(boolean status) {
		labelIcon.setVisible(status);
		removeListener();
		if(status) {			
			updateMensagem(" ");
			labelIcon.setIcon(new ImageIcon(PainelExame.class.getResource("/icon/document.png")));
			
			addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent e) {
	                
	            	int count = e.getClickCount();
	            	if(count == 2) {
	            		Thread t = new Thread() {
	            			@Override
	            			public void run() {
	            				ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
	            				// This lookup sits outside the try, so its exceptions are not
	            				// logged here; a null result fails at getBytes inside the try and
	            				// is logged.
	            				String xml = repositorio.buscaDiarioPorId(getKey());
	            				try {
	            					DiarioXml diarioXml = SpringIoC.inject(DiarioXml.class);
	            					// getBytes uses the platform default charset to turn the
	            					// stored XML back into bytes for the parser.
	            					Diario diario = diarioXml.ler(xml.getBytes());
	            					
	            					DiarioJasper diarioJasper = new DiarioJasper();
	            					// Patient and date come from the label text, not from the
	            					// database, so the report shows what the row displays.
	            					diarioJasper.setPaciente(txtPaciente.getText());
	            					diarioJasper.setDataexame(txtData.getText());
	            					diarioJasper.setObservacoes(diario.getObservacao());
	            					
	            					RelatorioDiarioUtil diarioUtil = SpringIoC.inject(RelatorioDiarioUtil.class);
	            					diarioUtil.geraRelatorio(diarioJasper, diario.getEventos());
	            					diarioUtil.show();
	            				} catch(Exception ex) {
	            					ThunderaLog.error(ex.getMessage(), ex);
	            				}
	            			}
	            		};
	            		t.start();	            		
	            	}
	            }
	        });
		}
	}
	
	/**
	 * Single point for status changes: it sets the colours and status text, then decides which
	 * menu items may be used in the new state.
	 */
	public void updateState(StatusExame status) {		
		this.status = status;
		
		// Labels are reset to white first, because EXAME_REDISPONIBILIZADO switches them to black
		// and that would otherwise stay after the status changes.
		foregroundLabel(Color.WHITE);
		setBackground(status.cor());
		txtStatus.setText(status.frase());
		
		// Emergency exams get the emergency background for every status except
		// EXAME_REDISPONIBILIZADO, which keeps its own colour.
		if(isEmergencia() && status != StatusExame.EXAME_REDISPONIBILIZADO) {
			setBackground(StatusExame.ECG_EMERGENCIA.cor());
		}
		
		// Disabled by default; only EXAME_EM_ANALISE, EXAME_TRIANGULACAO and ERRO turn it back on.
		itemBaixarNovamente.setEnabled(false);
		
		// An item that a case does not mention keeps its previous enabled state; for example,
		// moving from EXAME_EM_ANALISE to RECEBENDO_EXAME leaves itemRepetirExame enabled. The two
		// triangulation items exist even when they were not added to the menu, so setting them
		// here has no visible effect for other exam types.
		switch(status) {			
			case EXAME_PARA_BAIXAR:
				itemRemoverExame.setEnabled(false);
				break;
			case RECEBENDO_EXAME:
				itemRemoverExame.setEnabled(false);
				break;			
			case SOLICITANDO_ENVIO:
				itemRemoverExame.setEnabled(false);
				break;
			case EXAME_EM_ANALISE:
				itemRemoverExame.setEnabled(true);
				itemRepetirExame.setEnabled(true);
				itemBaixarNovamente.setEnabled(true);
				itemRefazerLaudo.setEnabled(false);
				itemDevolverExameTriangulacao.setEnabled(true);
				break;
			case LAUDO_AGUARDANDO_LIBERACAO:
				itemRemoverExame.setEnabled(false);
				itemRepetirExame.setEnabled(false);
				itemBaixarNovamente.setEnabled(false);
				itemRefazerLaudo.setEnabled(false);
				itemDevolverExameTriangulacao.setEnabled(false);
				break;
			case ENVIANDO_LAUDO:
				itemRemoverExame.setEnabled(false);
				break;
			case EXAME_REDISPONIBILIZADO:
				foregroundLabel(Color.BLACK);
				itemRemoverExame.setEnabled(true);
				itemRepetirExame.setEnabled(false);
				itemBaixarNovamente.setEnabled(false);
				itemRefazerLaudo.setEnabled(false);
				itemDevolverExameTriangulacao.setEnabled(false);
				break;
			case EXAME_TRIANGULACAO:
				itemRemoverExame.setEnabled(true);
				itemRepetirExame.setEnabled(true);
				itemBaixarNovamente.setEnabled(true);
				itemRefazerLaudo.setEnabled(false);
				itemDevolverExameTriangulacao.setEnabled(false);
				break;
			case DISPONIBILIZANDO_EXAME:
				itemRemoverExame.setEnabled(false);
				break;
			case ERRO:
				itemRemoverExame.setEnabled(true);
				itemRepetirExame.setEnabled(true);
				itemBaixarNovamente.setEnabled(true);
				break;
			case REFAZER_LAUDO:
				itemRemoverExame.setEnabled(false);
				itemRepetirExame.setEnabled(false);
				itemBaixarNovamente.setEnabled(false);
				itemRefazerLaudo.setEnabled(true);
				itemDevolverExameTriangulacao.setEnabled(false);
				break;
			// Any status without its own case only enables removal.
			default:
				itemRemoverExame.setEnabled(true);
				break;				
		}		
	}
	
	/**
	 * Recolours the twelve text labels; the icon label is left alone.
	 */
	private void foregroundLabel(Color color) {
		labelPaciente.setForeground(color);
		txtPaciente.setForeground(color);
		labelTipo.setForeground(color);
		txtTipo.setForeground(color);
		labelRemoto.setForeground(color);
		txtRemoto.setForeground(color);
		labelData.setForeground(color);
		txtData.setForeground(color);
		labelProgresso.setForeground(color);
		txtProgresso.setForeground(color);
		txtStatus.setForeground(color);
		txtMensagem.setForeground(color);
	}
	
	public void updateMensagem(String mensagem) {
		txtMensagem.setText(mensagem);
	}
	
	public void updatePorcentagem(String porcentagem) {		
		txtProgresso.setText(porcentagem);
	}
	
	/**
	 * Removes every mouse listener on the panel except MousePopupListener instances, so the
	 * context menu survives each handler swap. The loop walks the array returned by
	 * getMouseListeners, so removing listeners inside it does not disturb the iteration.
	 */
	public void removeListener() {
		for (MouseListener ml : getMouseListeners()) {
            if (!(ml instanceof MousePopupListener)) {
            	removeMouseListener(ml);
            }
        }
	}
	
	/**
	 * Puts the row in redo-report mode: it clears the click handler without installing a new one,
	 * shows the report icon, and enables the menu item. For justificativa "ruído" the message
	 * reads "Motivo: ruído"; the work itself starts from the popup menu.
	 */
	public void repetirLaudo(String justificativa) {	
		removeListener();
		itemRefazerLaudo.setEnabled(true);
		updateMensagem("Motivo: "+justificativa);		
		isEnableIcon(true);
		isVisibleIcon(true);		
		labelIcon.setIcon(new ImageIcon(PainelExame.class.getResource("/icon/report.png")));
	}
	
	/**
	 * After confirmation, removal depends on permission: a redistributed exam is removed locally
	 * without asking the server, and any other exam needs the server's approval for its uuid.
	 */
	private void actionRemoverExame() {						            						    	
		String mensagem = "O exame será removido de forma definitiva é não poderá ser mais recuperado.\nDeseja continuar?";
		int result = JOptionPane.showConfirmDialog(null, mensagem, "Vitalis", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if(result == JOptionPane.YES_OPTION) {			
			Map<ExameDeletadoCentralHttpRequest.KeyResponse, Object> response = new HashMap<>();			
			
			if(getStatus() != StatusExame.EXAME_REDISPONIBILIZADO) {
			
				Session session = Session.getInstance();			
				
				Map<ExameDeletadoCentralHttpRequest.KeyParam, Object> param = new HashMap<>();
				param.put(ExameDeletadoCentralHttpRequest.KeyParam.URL, session.getUrl());
				param.put(ExameDeletadoCentralHttpRequest.KeyParam.UUID, getUuid());
				
				ExameDeletadoCentralHttpRequest request = SpringIoC.inject(ExameDeletadoCentralHttpRequest.class);
				response = request.doRequest(param);
			} else {
				response.put(ExameDeletadoCentralHttpRequest.KeyResponse.HABILITADO, true);
			}
			
			// An empty response, meaning the request returned nothing, ends the action with no
			// dialog.
			if(!response.isEmpty()) {
				// The cast unboxes the value, so a non-empty response must contain HABILITADO.
				boolean habilitado = (Boolean) response.get(ExameDeletadoCentralHttpRequest.KeyResponse.HABILITADO);
		    	if(habilitado) {
		    		ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
		    		// The panel leaves the GUI only when the repository reports the row was
		    		// deleted.
		    		boolean isDeleted = repositorio.delete(getKey());
		    		if(isDeleted) {
		    			ThunderaGUI.getInstance().delPainel(getKey());
		    		}
		    	} else {
		    		JOptionPane.showMessageDialog(null, "Não foi possível remover o exame.", "Vitalis", JOptionPane.ERROR_MESSAGE);
		    	}		    	
			}
			
		}		
	}
	
	/**
	 * Rebuilds the exam from its checklist file and downloads it again. For uuid "abc" the file is
	 * <processing>/abc/abc.xml; when it is absent the user is warned and this menu item is
	 * disabled.
	 */
	private void actionBaixarNovamente() {						            						    	
		try {
			CentralRepositorio repositorio = SpringIoC.inject(CentralRepositorio.class);
			Central central = repositorio.buscaCentral();
			central.apply();			
			
			File processando = new File(central.getThunderaProcessando(), getUuid());
			if(!processando.exists()) {
				processando.mkdirs();
			}
			
			processando = new File(processando, String.format("%s.xml", getUuid()));
			if(processando.exists()) {
			
				Session session = Session.getInstance();	
				byte[] xml = FileUtils.readFileToByteArray(processando);			
				
				EnvelopeXml envelope = SpringIoC.inject(EnvelopeXml.class);
				// The envelope gives the exam data and packages; the fields set below reset it to
				// a fresh, unfinished download at 0% for the current user.
				Exame exame = envelope.ler(xml);
				
				exame.setUuid(getUuid());
				exame.setStatus(StatusExame.EXAME_PARA_BAIXAR.name());
				exame.setUsuario(session.getCredencial().getUsuario());
				exame.setExtensao(FilenameUtils.getExtension(exame.getArquivo()));
				exame.setFinalizado(false);
				exame.setPorcentagem("0%");
				exame.setLocalidade(getLocalidade());
									
				ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);				
				PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);
				
				//Remove para salvar novamente.
				exameRepositorio.delete(this.getKey());
				// The old row and panel are removed first, and the panel is re-added under the new
				// key further down.
				ThunderaGUI.getInstance().delPainel(this.getKey());
				
				exameRepositorio.salvar(exame);
				
				// After salvar, the panel adopts the exam's id and the file name taken from the
				// envelope, so later repository calls and the download task see the new record.
				this.setKey(exame.getId());
				this.setArquivo(exame.getArquivo());
				
				// Each package gets its back-reference to the exam before the packages are saved.
				for(Pacote pacote : exame.getPacotes()) {
					pacote.setExame(exame);
				}
				
				pacoteRepositorio.salvar(exame.getPacotes());
				
				// The packages are reloaded from the repository and attached to the exam.
				List<Pacote> list = pacoteRepositorio.buscaPacotePorExame(exame);
				exame.setPacotes(list);
				
				txtProgresso.setText("0%");
					
				// The same panel object is registered under its new key before the task is
				// submitted, so the task reports progress on the visible row.
				ThunderaGUI.getInstance().addPainel(this, this.getKey());						
				DownloadExameTask task = new DownloadExameTask(this);
				ThunderaAsync.getInstance().submit(task);				
			} else {
				JOptionPane.showMessageDialog(null, "O exame não pode ser baixado novamente porque o checklist foi removido.", "Vitalis", 
						JOptionPane.WARNING_MESSAGE);
				itemBaixarNovamente.setEnabled(false);
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Asks the remote point to redo the exam. A confirmation comes first, then a reason typed in
	 * FraseGUI, then a request; on approval, the local row and panel are removed just as in a
	 * deletion.
	 */
	private void actionRepetirExame() {		
		try {
			String mensagem = "Tem certeza que deseja pedir ao Ponto Remoto para repetir este Exame?";
			int result = JOptionPane.showConfirmDialog(null, mensagem, "Vitalis", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(result == JOptionPane.YES_OPTION) {						
				Session session = Session.getInstance();			
				
				FraseGUI gui = new FraseGUI(true, "Motivo da repetição do Exame");
				gui.start();
				
				// Aguarda o fechamento da janela do motivo.
				while(gui.isShowing()) {}
				
				String text = gui.getFrase();			
				// The reason is cut to at most 500 characters: a 620-character text sends only its
				// first 500.
				text = text.length() > 500 ? text.substring(0, 500) : text;
				
				Map<RepetirExameHttpRequest.KeyParam, Object> param = new HashMap<>();
				param.put(RepetirExameHttpRequest.KeyParam.URL, session.getUrl());
				param.put(RepetirExameHttpRequest.KeyParam.UUID, getUuid());
				param.put(RepetirExameHttpRequest.KeyParam.MENSAGEM, text);
				param.put(RepetirExameHttpRequest.KeyParam.PATH, "repetir-exame");
				
				RepetirExameHttpRequest request = SpringIoC.inject(RepetirExameHttpRequest.class);
				Map<RepetirExameHttpRequest.KeyResponse, Object> response = request.doRequest(param);
				
				// An empty response ends quietly; otherwise the HABILITADO flag decides between
				// success and an error dialog.
				if(!response.isEmpty()) {
					boolean habilitado = (Boolean) response.get(RepetirExameHttpRequest.KeyResponse.HABILITADO);
			    	if(habilitado) {
			    		JOptionPane.showMessageDialog(null, "Pedido realizado com sucesso!", "Vitalis", JOptionPane.INFORMATION_MESSAGE);
			    		ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			    		boolean isDeleted = repositorio.delete(getKey());
			    		if(isDeleted) {
			    			ThunderaGUI.getInstance().delPainel(getKey());
			    		}
			    	} else {
			    		JOptionPane.showMessageDialog(null, "Não foi possível pedir a repetição do exame.", "Vitalis", JOptionPane.ERROR_MESSAGE);
			    	}
				}
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reviewer credentials may not redo a report. For other users, any stored justification is
	 * shown read-only, and then either the report is rebuilt from the exam file already on disk or
	 * the exam is downloaded again.
	 */
	private void actionRefazerLaudo() {
		try {
			Session session = Session.getInstance();
			
			if(session.isCredencialRevisora()) {
				JOptionPane.showMessageDialog(null, "Um usuário revisor não pode refazer o laudo.", "Vitalis", 
						JOptionPane.WARNING_MESSAGE);
			} else {				
				final PainelExame painel = this;
				
				final LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
				String justificativa = laudoRepositorio.buscaJustificativaLaudoRepetir(getKey());
				
				List<StatusExame> status = Arrays.asList(StatusExame.LAUDO_AGUARDANDO_LIBERACAO, StatusExame.REFAZER_LAUDO);
				// The justification dialog opens only while the status is
				// LAUDO_AGUARDANDO_LIBERACAO or REFAZER_LAUDO and the text is not empty; the
				// action goes on either way.
				if(status.contains(getStatus()) && !StringUtils.isEmpty(justificativa)) { 																				
					FraseGUI fraseGUI = new FraseGUI(false, "Motivo da repetição do Laudo");
					fraseGUI.configuracao(justificativa);
					fraseGUI.start();
				} 
				
				CentralRepositorio repositorio = SpringIoC.inject(CentralRepositorio.class);
				Central central = repositorio.buscaCentral();
				central.apply();
				
				File processando = new File(central.getThunderaProcessando(), getUuid());
				if(!processando.exists()) {
					processando.mkdirs();
				}
				
				// The exam file is looked up by arquivo inside <processing>/<uuid>; the mkdirs
				// above creates only the folder, so a missing file falls back to
				// actionBaixarNovamente.
				processando = new File(processando, getArquivo());
				if(processando.exists()) {
					ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
					final Exame exame = exameRepositorio.buscaExamePorUuid(getUuid());
					
					// The availability step and the report finalisation run on ThunderaAsync, not
					// on the thread that handled the menu click.
					Runnable runnable = new Runnable() {			
						@Override
						public void run() {
							DisponibilizandoExame disponibilizando = SpringIoC.inject(DisponibilizandoExame.class);
							boolean disponivel = disponibilizando.disponibilizandoParaLaudo(exame);
							
							if(disponivel) {
								// The stored justification is cleared only after
								// disponibilizandoParaLaudo reports success; on failure it stays
								// for a later retry.
								laudoRepositorio.addJustificativa(exame.getId(), null);//Zerar justificativa.
								DownloadExameTask task = new DownloadExameTask(painel);
								task.finalizar(exame);
							}
						}
					};					
					
					ThunderaAsync.getInstance().submit(runnable);					
				} else {
					actionBaixarNovamente();
				}
			}	
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reviewer credentials may not send the exam back. For other users, it finds the matching EHE
	 * file and moves it into the exam's processing folder, replacing any earlier EHE there. It
	 * then records a single unsent triangulation entry and sets the row to EXAME_TRIANGULACAO.
	 */
	private void actionDevolverExameTriangulacao() {
		try {
			Session session = Session.getInstance();
			
			if(session.isCredencialRevisora()) {
				JOptionPane.showMessageDialog(null, "Um usuário revisor não pode devolver o exame.", "Vitalis", 
						JOptionPane.WARNING_MESSAGE);
			} else {			
				CentralRepositorio repositorio = SpringIoC.inject(CentralRepositorio.class);
				Central central = repositorio.buscaCentral();
				central.apply();
				
				File processando = new File(central.getThunderaProcessando(), getUuid());
				if(!processando.exists()) {
					processando.mkdirs();
				}
				
				ProcessaArquivoEHE processaArquivoEHE = SpringIoC.inject(ProcessaArquivoEHE.class);
				
				// The lookup uses the central's getNomad value, the exam file and the date text
				// shown on the row; a null or zero-length result triggers an error dialog naming
				// the patient.
				File fileEHE = processaArquivoEHE.carregaArquivoEHEEnvio(central.getNomad(), getArquivo(), txtData.getText()); 
				if(fileEHE != null && fileEHE.length() > 0) {
					ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
					ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(ExameTriangulacaoRepositorio.class);
					Exame exame = exameRepositorio.buscaExamePorUuid(getUuid());
					
					/* Remover, pois, o mesmo só pode ter um ou nenhum arquivo de triangulação enviado ou baixado. */					
					exameTriangulacaoRepositorio.delete(exame);
					
					// Other EHE files are cleared first, and moveFileToDirectory is told to create
					// the target folder if needed.
					processaArquivoEHE.removeOutrosEHE(processando);
					FileUtils.moveFileToDirectory(fileEHE, processando, true);
					
					ExameTriangulacao exameTriangulacao = new ExameTriangulacao();
					exameTriangulacao.setEnviado(false);
					exameTriangulacao.setBaixado(false);
					// getName still works after the move, since only the directory changed and the
					// name stayed the same.
					exameTriangulacao.setArquivo(fileEHE.getName());		
					// The new entry starts with enviado and baixado false and operation "U";
					// salvarOuAtualizar stores it after the previous entries for this exam were
					// deleted.
					exameTriangulacao.setOperacao("U");
					exameTriangulacao.setExame(exame);
								
					exameTriangulacaoRepositorio.salvarOuAtualizar(exameTriangulacao);	

					updatePorcentagem("0%");
					updateState(StatusExame.EXAME_TRIANGULACAO);
					updateMensagem("Enviando arquivo EHE para triangulação.");
				} else {
					JOptionPane.showMessageDialog(null, "Não foi encontrado nenhum arquivo EHE correspondente ao exame do paciente: "+ txtPaciente.getText() +".", "Vitalis", 
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Opens the popup menu at the click point. The check runs on press, release and click because
	 * the event that counts as the popup trigger differs between platforms. removeListener spares
	 * this type, so the menu stays available whatever click handler is active.
	 */
	private class MousePopupListener extends MouseAdapter {
		private PainelExame painel;
		
		public MousePopupListener(PainelExame painel) {
			this.painel = painel;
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
        
        private void popup(MouseEvent e) {
        	if (e.isPopupTrigger()) {
                popupMenu.show(painel, e.getX(), e.getY());
            }
        }
    }
	
	/**
	 * Matches the query against the row's visible text. The six labels are joined, lower-cased and
	 * stripped of all whitespace, and each query term is quoted literally. Query "joao holter"
	 * becomes ((\Qjoao\E)(.*)(\Qholter\E)), which finds "joaosilvaholter…". Repeated spaces in the
	 * query produce empty terms, and those match anywhere.
	 */
	public Boolean buscaTextual(String query) {
		StringBuilder builder = new StringBuilder();
		builder.append(txtPaciente.getText()).append(" ");
		builder.append(txtTipo.getText()).append(" ");
		builder.append(txtRemoto.getText()).append(" ");
		builder.append(txtData.getText()).append(" ");
		builder.append(txtMensagem.getText()).append(" ");
		builder.append(txtStatus.getText()).append(" ");
		
		String str = builder.toString().toLowerCase();
		
		// Os termos buscam-se em ordem, com qualquer texto entre eles.
		String[] termos = query.split(" ");
		for(int i = 0; i < termos.length; i++) {
			termos[i] = Pattern.quote(termos[i]);
		}
		// Joining the quoted terms with ")(.*)(" and wrapping the result in two parentheses makes
		// the pattern; it is compiled case-insensitive, so query case does not matter even though
		// the text was already lower-cased.
		String regex = String.format("((%s))", StringUtils.join(termos, ")(.*)("));
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		
		Matcher matcher = pattern.matcher(StringUtils.deleteWhitespace(str));
		return matcher.find();
	}
	
	/**
	 * Builds the context menu. Apagar Exame and Baixar Novamente start enabled, and Repetir Exame
	 * starts disabled; all three are always added. The triangulation items are added only for
	 * matching exam types, and updateState enables items after that.
	 */
	private void configuracaoMenuPopup() {
		popupMenu = new JPopupMenu();
		 		
		itemRemoverExame = new JMenuItem("Apagar Exame");
		itemRemoverExame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionRemoverExame();
			}
		});
        popupMenu.add(itemRemoverExame);        			
        
		itemBaixarNovamente = new JMenuItem("Baixar Novamente");
		itemBaixarNovamente.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionBaixarNovamente();
			}
		});
        popupMenu.add(itemBaixarNovamente);
		popupMenu.add(new JSeparator()); 
		
        itemRepetirExame = new JMenuItem("Repetir Exame");
        itemRepetirExame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionRepetirExame();
			}
		});
        itemRepetirExame.setEnabled(false);
        popupMenu.add(itemRepetirExame); 
        popupMenu.add(new JSeparator());
        
        itemRefazerLaudo = new JMenuItem("Refazer Laudo(Triangulação)");
        // binarySearch needs a sorted array, and {"holter", "mapa"} is in order. The " -
        // Emergência" suffix is removed and the text lower-cased first, so "Holter - Emergência"
        // becomes "holter" and is found at index 0; "Mapa" is accepted too.
        if(Arrays.binarySearch(new String[] {"holter", "mapa"}, getTipo().replace(" - Emergência", "").toLowerCase()) > -1) {
	        itemRefazerLaudo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionRefazerLaudo();
				}
			});
	        itemRefazerLaudo.setEnabled(false);
	        popupMenu.add(itemRefazerLaudo);
        }
        
        itemDevolverExameTriangulacao = new JMenuItem("Devolver Exame(Triangulação)");
        // Only holter exams (emergency or not) get the send-back item.
        if(getTipo().replace(" - Emergência", "").equalsIgnoreCase("holter")) {
	        itemDevolverExameTriangulacao.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionDevolverExameTriangulacao();
				}
			});
	        itemDevolverExameTriangulacao.setEnabled(false);
	        popupMenu.add(itemDevolverExameTriangulacao);
        }
		
        // The popup listener is added last and is the one listener removeListener leaves in place.
        addMouseListener(new MousePopupListener(this));
	}
}
