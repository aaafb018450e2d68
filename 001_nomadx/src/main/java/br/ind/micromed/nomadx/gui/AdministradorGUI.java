/*
 * Builds a maximized white window that shows only the logo image, centered, and gains the
 * application menu once started. The constructor sizes, lays out and centers the frame, then
 * registers its close listener through events(). start() must be called afterwards to attach
 * NomadXMenu and show the frame. Closing the window disposes it and calls Aplicacao.shutdown(),
 * while stop() only disposes and hides it. No static instance is kept, so each constructor call
 * makes a new window.
 */
package br.ind.micromed.nomadx.gui;

import br.ind.micromed.nomadx.Aplicacao;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.menu.NomadXMenu;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AdministradorGUI extends JFrame implements OperacaoGUI {
	private static final long serialVersionUID = 3551242007022213143L;

	public AdministradorGUI() {
		setSize(new Dimension(1024, 768));
		// Taking the minimum from getSize() keeps the frame from shrinking below 1024x768 when it
		// is restored from maximized.
		setMinimumSize(getSize());
		
		setTitle("Nomad NET");
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Tela maximizada
		setExtendedState(MAXIMIZED_BOTH);
		
		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);
		getContentPane().add(rootContainer);
		
		JLabel jLabelLogo = new JLabel("");
		jLabelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		// The image is read from the classpath at /icon/micromed.png, so that resource must be
		// packaged with the application.
		jLabelLogo.setIcon(new ImageIcon(getClass().getResource("/icon/micromed.png")));
		
		GroupLayout groupLayout = new GroupLayout(rootContainer);
		// Each side gap starts at 434 and can grow to Short.MAX_VALUE, so extra width is split
		// evenly around the label and keeps it centered.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.CENTER)
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addGap(0, 434, Short.MAX_VALUE)
					.addComponent(jLabelLogo)
					.addContainerGap(434, Short.MAX_VALUE))
		);
		// The vertical gaps work the same way, with 347 above and below, so the logo also stays
		// centered in height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.CENTER)
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addGap(0, 347, Short.MAX_VALUE)
					.addComponent(jLabelLogo)
					.addContainerGap(347, Short.MAX_VALUE))
		);
		rootContainer.setLayout(groupLayout);
		
		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "micromed.png");
		
		events();
	}
	
	@Override
	public void start() {
		// Each call to start() builds a new menu bound to this frame and replaces any earlier menu
		// bar.
		setJMenuBar(new NomadXMenu(this));		
		this.setVisible(true);
	}

	@Override
	public void stop() {
		dispose();
		this.setVisible(false);
	}
	
	@Override
	public void events() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				super.windowOpened(e);
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing this window ends the whole application, not only this frame.
				AdministradorGUI.this.dispose();
				Aplicacao.shutdown();
			}
		});		
	}
}
