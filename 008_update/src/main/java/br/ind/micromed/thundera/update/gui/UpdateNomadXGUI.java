/*
 * Shows a small undecorated progress dialog that takes a NomadX update through fixed steps, then
 * calls cc.exe with ./NomadX.exe and ends the process. main keeps the version argument in a static
 * field and shows the dialog on the event thread. The constructor lays out the labels and bar,
 * centres the window and calls events, which starts a background thread. That thread runs the
 * backup, then, only if the backup returns true, the JRE check, the jar check against nomadx.xml
 * and the download-folder cleanup. It reports each step through atualizaMensagem and
 * atualizaBarra, which queue the screen changes on the event thread.
 */
package br.ind.micromed.thundera.update.gui;

import br.ind.micromed.thundera.update.util.ConsoleCommand;
import br.ind.micromed.thundera.update.util.LimpaPastaDownload;
import br.ind.micromed.thundera.update.util.VerificaJar;
import br.ind.micromed.thundera.update.util.VerificaJre;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public class UpdateNomadXGUI extends JDialog {
	private static final long serialVersionUID = -5524849894732191297L;
	
	// componentes
	private JProgressBar txtBarraProgresso;
	/**
	 * Status text above the bar. It is written only from the update thread, through
	 * atualizaMensagem, which moves the write onto the event thread.
	 */
	private JLabel txtMensagem;
	
	// variaveis de sistema
	private static String versao;
	
	/**
	 * Construcao da tela
	 */
	public UpdateNomadXGUI() {
		
		// configuracao do formulario
		this.setSize(400, 147);
		this.setTitle("Update Thundera NomadX");
		this.setResizable(false);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// No title bar, a fixed 400 x 147 size and no resizing: the GroupLayout below has to fit
		// inside that box.
		this.setUndecorated(true);
		
		JPanel painel = new JPanel();
		painel.setBorder(new LineBorder(Color.WHITE, 3));
		painel.setBackground(Color.DARK_GRAY);
		painel.setBounds(0, 0, 394, 272);
		getContentPane().add(painel);
		
		JLabel txtLogo = new JLabel("");
		txtLogo.setHorizontalAlignment(SwingConstants.CENTER);
		// With the leading slash, the icon is looked up from the class-path root, not relative to
		// this package.
		txtLogo.setIcon(new ImageIcon(UpdateNomadXGUI.class.getResource("/icon/micromed.png")));
		
		JLabel lblTitulo = new JLabel("Atualiza\u00e7\u00e3o Thundera NomadX");
		lblTitulo.setHorizontalAlignment(SwingConstants.CENTER);
		lblTitulo.setForeground(Color.WHITE);
		lblTitulo.setFont(new Font("Tahoma", Font.PLAIN, 18));
		
		txtBarraProgresso = new JProgressBar();
		
		txtMensagem = new JLabel("Msg");
		txtMensagem.setForeground(Color.WHITE);
		
		JLabel lblNoFeche = new JLabel("* N\u00E3o feche esta janela aguarde a finaliza\u00E7\u00E3o do update.");
		lblNoFeche.setForeground(Color.WHITE);
		
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(painel);
		// The logo and title stretch across the full width. The bar and message share one column
		// inset by container gaps on both sides, so their edges line up.
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addComponent(txtLogo, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
				.addComponent(lblTitulo, GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblNoFeche)
					.addContainerGap(338, Short.MAX_VALUE))
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtBarraProgresso, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
						.addComponent(txtMensagem, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE))
					.addContainerGap())
		);
		// The gap below the title prefers 73 px and may grow without limit, so spare height
		// gathers there and the message, bar and warning stay at the bottom. The bar keeps its
		// preferred height.
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addComponent(txtLogo)
					.addGap(18)
					.addComponent(lblTitulo)
					.addPreferredGap(ComponentPlacement.RELATED, 73, Short.MAX_VALUE)
					.addComponent(txtMensagem)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtBarraProgresso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblNoFeche)
					.addContainerGap())
		);
		painel.setLayout(layout);
		
		Dimension tamanho = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer division centres the window. On a 1366 x 768 screen, x = (1366 - 400) / 2 = 483
		// and y = (768 - 147) / 2 = 310.
		this.setBounds((tamanho.width - this.getWidth())/2, (tamanho.height - this.getHeight())/2, this.getWidth(), this.getHeight());
	
		// Keep this as the last step. The thread it starts uses txtMensagem and txtBarraProgresso,
		// which are assigned above.
		this.events();
	}
	
	/**
	 * Instalacao do estilo da interface com o usuario
	 */
	private static void installLookAndFeel() {
	    // Runs before any component exists, so they all take the system look. A failure is printed
	    // and the default look remains.
	    try {
	    	// LookAndFeel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        	System.out.println(ex.getMessage());
        }
	}

	/**
	 * Inicio aplicacao
	 * @param args - 0: versao
	 */
	public static void main(String[] args) {
		installLookAndFeel();
		// Without an argument this throws and no window appears. The value is kept static for the
		// backup call the update thread makes later.
		versao = args[0];
		// setVisible on an application-modal dialog does not return until the dialog closes. The
		// event queue keeps running in the meantime, so the posted label and bar changes still
		// appear.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UpdateNomadXGUI frame = new UpdateNomadXGUI();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Eventos do formulario
	 */
	private void events() {
		// A close request exits the whole process at once, stopping the update thread wherever it
		// is. DISPOSE_ON_CLOSE alone would only dispose the dialog.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		try {
			// Resolved against the process working directory and passed unchanged to the JRE
			// check, the jar check and the cleanup.
			File root = new File("./");
			Thread update = new Thread() {
				public void run() {
					while (true) {
						// The thread starts during construction, before setVisible, so it looks
						// every 100 ms until the dialog is showing before it runs the steps (the
						// pause makes it read the dialog's state again each time).
						atualizaBarra(0, 100);
						if (isShowing()) {
							try {
								atualizaMensagem("Inicializando ...");
								// Running total of the bar: 10, then 30, then 35 after
								// preparation. The full path then reaches 95 and the
								// backup-failure path 85, and the final call with 100 sets the bar
								// to exactly 100.
								atualizaBarra(10, 5000);
								
								atualizaMensagem("Backup NomadX");
								ConsoleCommand cc = new ConsoleCommand();
								// A false result takes the else branch, so the JRE, jar and
								// cleanup steps are skipped and the restart still follows.
								boolean completo = cc.backup(versao);
								atualizaBarra(20, 3000);
								
								atualizaMensagem("Preparando instalação");
								atualizaBarra(5, 3000);
								
								if (completo) {
									atualizaMensagem("Verificando e Atualizando JRE");
									VerificaJre verJre = new VerificaJre();
									verJre.verificacao(root);
									atualizaBarra(20, 3000);
									
									atualizaMensagem("Verificando e Atualizando arquivos");
									VerificaJar verJar = new VerificaJar();
					                verJar.verificacao(root, "nomadx.xml");
					                atualizaBarra(20, 3000);

					                atualizaMensagem("Limpando pasta download");
					                LimpaPastaDownload lpd = new LimpaPastaDownload();
					                lpd.excluir(root);
					                atualizaBarra(20, 3000);
								} else {
									atualizaMensagem("Erro ao realizar backup. Reiniciando ...");
									atualizaBarra(50, 3000);
								}
								
								atualizaMensagem("Reiniciando NomadX ...");
								// 100 is not below the threshold in atualizaBarra, so it replaces
								// the bar's value instead of adding. Minimum waiting is 23 s on
								// the full path (5 + 3 + 3 + 3 + 3 + 3 + 3) and 17 s on the
								// failure path.
								atualizaBarra(100, 3000);
					            cc.exe("./NomadX.exe");
					            
					            // The normal way out of the endless loop. It runs as soon as
					            // cc.exe returns.
					            System.exit(0);
							} catch (Exception ex) {
								// An exception ends the update. The error is shown for a moment
								// and then this updater ends.
								System.out.println(ex.getMessage());
								atualizaMensagem("Erro na atualização. Encerrando ...");
								// The 3 s sleep keeps the error text on screen before exit. The 0
								// leaves the bar where it was.
								atualizaBarra(0, 3000);
								System.exit(1);
							}
						}
					}
				}
			};
			update.start();
		} catch (Exception ex) {
			// Reached only if creating or starting the thread fails. Exceptions inside run are
			// caught there.
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Atualiza mensagem de informacao
	 * @param mensagem - String: mensagem para enviar ao usuario
	 */
	private void atualizaMensagem(final String mensagem) {
		// Called from the update thread, so the setText is posted to the event thread rather than
		// run here. The method returns before the label changes.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				txtMensagem.setText(mensagem);
			}
		});
	}
	
	/**
	 * Atualiza barra de progresso
	 * @param percentual - Percentual da barra
	 * @param milisegundos - Milisegundos de espera
	 */
	private void atualizaBarra(final int percentual, long milisegundos) {
		try {
			// Sleeps on the caller's thread before queuing the change; zero or negative skips the
			// sleep. An interrupted sleep prints its message, and that call's bar change is lost.
			if (milisegundos > 0) {
				Thread.sleep(milisegundos);
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Under 100 means add to the current value; 100 or more is set directly. From
					// 35, a call with 20 gives 55 and a call with 100 gives 100, while the polling
					// call with 0 changes nothing.
					if (percentual < 100) {
						txtBarraProgresso.setValue(txtBarraProgresso.getValue() + percentual);
					} else {
						txtBarraProgresso.setValue(percentual);
					}
				}
			});
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
}
