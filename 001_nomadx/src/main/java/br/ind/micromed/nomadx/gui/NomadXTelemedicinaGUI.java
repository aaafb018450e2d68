/*
 * Shows a local exam panel in a maximized window. The logo sits at the top left and a total-count
 * label at the top right, with a legend of three colored squares and captions below the panel. One
 * instance is held statically. getInstance() builds it on first call, and stop() disposes it and
 * clears the field so the next call builds anew. Other code reaches the exam panel through
 * getjPanelExameLocal() and sets the count with setTotalRegistro(). start() attaches the menu and
 * shows the frame, and closing the window disposes it and shuts down the application.
 */
package br.ind.micromed.nomadx.gui;

import br.ind.micromed.nomadx.Aplicacao;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.menu.NomadXMenu;
import br.ind.micromed.nomadx.panel.PanelExameLocal;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class NomadXTelemedicinaGUI extends JFrame implements OperacaoGUI {
	private static final long serialVersionUID = -5522455589550110516L;

	/**
	 * Holds the frame returned by getInstance(); reset to null by stop().
	 */
	private static NomadXTelemedicinaGUI nomadxgui;

	/**
	 * Labels
	 */
	private JLabel jLabelTotal;

	/**
	 * Paineis
	 */
	private PanelExameLocal jPanelExameLocal;

	private NomadXTelemedicinaGUI() {
		setSize(new Dimension(1024, 768));
		setMinimumSize(getSize());

		setTitle("Micromed - NomadX Telemedicina");

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Tela maximizada
		setExtendedState(MAXIMIZED_BOTH);

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);
		getContentPane().add(rootContainer);

		JLabel jLabelLogo = new JLabel("");
		// The icon is read from /icon/micromed.png on the classpath, so that resource must be
		// packaged with the application. The label has no text, so its size comes from the image
		// alone.
		jLabelLogo.setIcon(new ImageIcon(getClass().getResource("/icon/micromed.png")));

		// The panel is built with no arguments and placed between the logo row and the legend.
		jPanelExameLocal = new PanelExameLocal();

		// Each legend square is a plain JPanel shown only by its background color. The layout
		// fixes it at 15 pixels wide and high, and it is paired with the caption label placed
		// after it.
		JPanel jPanelStatusExameEmAndamento = new JPanel();
		jPanelStatusExameEmAndamento.setBackground(new Color(6, 109, 114));

		JLabel jLabelExameEmAndamento = new JLabel("Exame em Andamento");
		jLabelExameEmAndamento.setForeground(Color.BLACK);

		JPanel jPanelStatusExameComLaudo = new JPanel();
		jPanelStatusExameComLaudo.setBackground(new Color(218, 84, 3));

		JLabel jLabelExameComLaudo = new JLabel("Exame com Laudo");
		jLabelExameComLaudo.setForeground(Color.BLACK);

		JPanel jPanelStatusAguardandoLaudo = new JPanel();
		jPanelStatusAguardandoLaudo.setBackground(new Color(91, 92, 90));

		// The label reads "Total: 0" until setTotalRegistro() replaces the text.
		jLabelTotal = new JLabel("Total: 0");
		jLabelTotal.setFont(new Font("Default", Font.BOLD, 12));
		jLabelTotal.setForeground(Color.BLACK);

		JLabel jLabelAguardandoLaudo = new JLabel("Aguardando Laudo");
		jLabelAguardandoLaudo.setForeground(Color.BLACK);

		GroupLayout groupLayout = new GroupLayout(rootContainer);
		// The top row puts the logo first, then a gap of 807 that can grow, then the total label,
		// so the count stays at the right edge. Below it, the exam panel spans the width. The
		// legend row is left-aligned, with 18-pixel gaps and the middle caption fixed at 95
		// pixels.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(jPanelExameLocal, GroupLayout.DEFAULT_SIZE, 988, Short.MAX_VALUE)
								.addGroup(groupLayout.createSequentialGroup().addComponent(jLabelLogo)
										.addPreferredGap(ComponentPlacement.RELATED, 807, Short.MAX_VALUE)
										.addComponent(jLabelTotal))
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(jPanelStatusExameEmAndamento, GroupLayout.PREFERRED_SIZE, 15,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(jLabelExameEmAndamento)
										.addGap(18)
										.addComponent(jPanelStatusAguardandoLaudo, GroupLayout.PREFERRED_SIZE, 15,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jLabelAguardandoLaudo, GroupLayout.PREFERRED_SIZE, 95,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18)
										.addComponent(jPanelStatusExameComLaudo, GroupLayout.PREFERRED_SIZE, 15,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jLabelExameComLaudo)))
						.addContainerGap()));
		// The logo and total label share the top row, aligned on their bottom edges. The exam
		// panel starts at 644 and absorbs extra height, so the legend row stays at the bottom.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addComponent(jLabelLogo)
										.addComponent(jLabelTotal))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jPanelExameLocal, GroupLayout.DEFAULT_SIZE, 644, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(jPanelStatusExameEmAndamento, Alignment.TRAILING,
												GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabelExameEmAndamento, Alignment.TRAILING)
										.addComponent(jPanelStatusAguardandoLaudo, Alignment.TRAILING,
												GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabelAguardandoLaudo, Alignment.TRAILING)
										.addComponent(jPanelStatusExameComLaudo, Alignment.TRAILING,
												GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabelExameComLaudo, Alignment.TRAILING))
								.addContainerGap()));
		rootContainer.setLayout(groupLayout);

		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "micromed.png");

		events();
	}

	/**
	 * Controle de obtencao de instância
	 */
	public static NomadXTelemedicinaGUI getInstance() {
		// The frame is created lazily on the first call and reused by later calls until stop()
		// runs.
		if (nomadxgui == null) {
			nomadxgui = new NomadXTelemedicinaGUI();
		}

		return nomadxgui;
	}

	@Override
	public void start() {
		setJMenuBar(new NomadXMenu(this));
		setVisible(true);
	}

	@Override
	public void stop() {
		dispose();
		this.setVisible(false);
		// Clearing the field after disposing means a later getInstance() builds a fresh frame
		// instead of returning the disposed one.
		nomadxgui = null;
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
				NomadXTelemedicinaGUI.this.dispose();
				// Closing this window ends the whole application, not only this frame.
				Aplicacao.shutdown();
			}
		});
	}

	/**
	 * Replaces the label text with the given count as is. For example, 7 shows "Total: 7", and
	 * zero or negative values are shown unchanged.
	 */
	public void setTotalRegistro(int total) {
		this.jLabelTotal.setText("Total: " + total);
	}

	/**
	 * @return the jPanelExameLocal
	 */
	public PanelExameLocal getjPanelExameLocal() {
		return jPanelExameLocal;
	}
}
