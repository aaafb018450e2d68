/*
 * Modal dialog shown while the device recording is converted, built and wired in the constructor.
 * start makes it visible, which blocks the caller until the dialog is disposed. When the window
 * opens, a worker thread finds the drive and runs BittiumService.postApiGeraDataBin, then, back on
 * the event thread, disposes the dialog and reports the exit code through messagemProcessamento.
 * An exception instead sets errorEDF and shows its message. The close button is ignored, so the
 * dialog ends only through dispose.
 */
package br.ind.micromed.nomadx.exame;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PopupProcessamentoGUI extends JDialog implements OperacaoGUI  {
	
	private static final long serialVersionUID = -7539885127387414461L;

	public PopupProcessamentoGUI() {
		setTitle( "NomadNET" );
		setSize( 450, 350 );
		setResizable( false );
		// Blocks input to every other window of the application while the conversion runs.
		setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground( Color.WHITE );
		getContentPane().add( rootContainer );
		        
        // HTML lets the label center its text and break lines with br; plain JLabel text stays on
        // one line.
        StringBuilder builderTitulo = new StringBuilder();
		builderTitulo.append("<html><center>");
		builderTitulo.append("<br>");
		builderTitulo.append("Estamos lendo os dados e isso pode levar alguns segundos ...<br><br>");
		builderTitulo.append("</center></html>");
		
		StringBuilder builderMensagem = new StringBuilder();
		builderMensagem.append("<html>");
		builderMensagem.append("Os dados estão sendo processados e isso pode levar alguns minutos. Não se preocupe, te avisaremos assim que <br>");
		builderMensagem.append("finalizarmos e isso pode durar até <b> 10 minutos</b>.<br><br>");
		builderMensagem.append("<p> \t- Não desconecte o aparelho do computador.<br>");
		builderMensagem.append("<p>\t- Não desligue o computador.<br>");
		builderMensagem.append("<p>\t- Não conecte outro aparelho no computador enquanto <br>").append("      estivermos processando os dados.");		
		builderMensagem.append("</html>");
		
		JLabel titulo = new JLabel(builderTitulo.toString(), SwingConstants.CENTER);
		Font fontTitulo = new Font("Arial", Font.BOLD, 15);
		titulo.setFont(fontTitulo);
		JLabel jLabelMensagem = new JLabel( builderMensagem.toString() );
		jLabelMensagem.setForeground( Color.BLACK );
		Font font = new Font("Arial", Font.PLAIN, 15);
		jLabelMensagem.setFont(font);
		
		GroupLayout groupLayout = new GroupLayout( rootContainer );
		groupLayout.setHorizontalGroup( groupLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                .addGroup( groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup( groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(titulo)
                                .addComponent( jLabelMensagem )
								.addGroup( groupLayout.createSequentialGroup()
										.addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
								)
                        )
                        .addContainerGap()
                )
        );

		groupLayout.setVerticalGroup( groupLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                .addGroup( groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(titulo)
                        .addComponent(jLabelMensagem)
                        .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                        .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                        .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                        .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED, 40, Short.MAX_VALUE )
                        .addGroup( groupLayout.createParallelGroup( GroupLayout.Alignment.BASELINE ) )
                        .addContainerGap()
                )
        );

		rootContainer.setLayout( groupLayout );
		
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize( this )
	    .setIconImage( this, "micromed.png" );
		
		// The listener is registered in the constructor, so every new instance runs the conversion.
		events();
	}

	@Override
	public void start() {
		setVisible( true );
		
	}

	@Override
	public void stop() {
		// dispose releases the window's resources and also hides it, so the later
		// setVisible(false) changes nothing visible.
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		
		addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowOpened(WindowEvent e) { 
        		// The conversion runs on a background thread so the event dispatch thread stays free.
        		// dispose() comes before messagemProcessamento so that any error dialog appears
        		// after the popup is gone. If an exception is thrown, the dialog is disposed too.
        		new Thread(() -> {
        		try {
        			
        			// The drive is looked up again here; if it was removed, "" is passed and the
        			// paths in the edf2mbin command lose their drive prefix.
        			String unidadeBittium = BittiumService.isBittium();
        			int postApiGeraDataBin = BittiumService.postApiGeraDataBin( unidadeBittium );
					// Disposing the dialog and any JOptionPane must happen on the event dispatch
					// thread, so the exit code is handed over via invokeLater.
					SwingUtilities.invokeLater(() -> {
						try {
							dispose();
							BittiumService.messagemProcessamento(postApiGeraDataBin);
						} catch (Exception ex) {
							// An exception here, such as from the error dialog, is only printed;
							// the dialog has already been disposed.
							ex.printStackTrace();
						}
					});
					
				} catch (Exception e1) {
					e1.printStackTrace();
					// Marks the failure so BittiumService.lerUnidadeBittium will not open the
					// popup again until errorEDF is cleared.
					BittiumService.setErrorEDF(true);
					SwingUtilities.invokeLater(() -> {
						dispose();
						// String.valueOf shows the text "null" when the exception has no message.
						JOptionPane.showMessageDialog(null, String.valueOf(e1.getMessage()), "NomadNET", JOptionPane.ERROR_MESSAGE);
					});
				}
        		}).start();
        	}

			// Ignora o fechamento durante o processamento
			@Override
			public void windowClosing(WindowEvent e) {
				// DO_NOTHING_ON_CLOSE keeps the dialog open; it is disposed when processing ends.
			}
        });
		
	}

}
