/*
 * Shows a DICOM worklist panel above a DICOM exam panel in a maximized window, and refreshes the
 * worklist from the configured DICOM server. One instance is kept in a static field. getInstance()
 * creates it on first use, and stop() disposes it and clears the field, so the next call builds a
 * new frame. Both panels share one AssociacaoWorklist. The worklist panel also gets the
 * FiltroModel that carregaWorklist() passes to the worklist query. start() must follow
 * getInstance() to attach the menu and show the frame, and closing the window shuts down the
 * application.
 */
package br.ind.micromed.nomadx.gui;

import br.ind.micromed.nomadx.Aplicacao;
import br.ind.micromed.nomadx.dll.ComandoDCMTK;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.menu.NomadXMenu;
import br.ind.micromed.nomadx.model.FiltroModel;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.panel.PanelExameDicom;
import br.ind.micromed.nomadx.panel.PanelWorklistDicom;
import br.ind.micromed.nomadx.repositorio.ServidorDicomRepositorio;
import br.ind.micromed.nomadx.util.AssociacaoWorklist;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class NomadXDicomGUI extends JFrame implements OperacaoGUI {
	private static final long serialVersionUID = -1861294136497196335L;

	/**
	 * Holds the frame returned by getInstance(); reset to null by stop().
	 */
	private static NomadXDicomGUI nomadxgui;

	/**
	 * Paineis
	 */
	private PanelWorklistDicom jPanelWorklistDicom;
	private PanelExameDicom jPanelExameDicom;

	private FiltroModel filtroModel;

	/**
	 * This one object is handed to both panels, so they hold a reference to the same association
	 * state.
	 */
	private AssociacaoWorklist associacao = new AssociacaoWorklist();

	private NomadXDicomGUI() {
		setSize(new Dimension(1024, 768));
		setMinimumSize(getSize());

		setTitle("Micromed - NomadX DICOM");

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Tela maximizada
		setExtendedState(MAXIMIZED_BOTH);

		JPanel rootContainer = new JPanel();
		rootContainer.setBackground(Color.WHITE);
		getContentPane().add(rootContainer);

		// The filter is created before the worklist panel because the panel receives it.
		// carregaWorklist() later reads this same object, so what the panel holds in it is what
		// the query uses.
		filtroModel = new FiltroModel();
		jPanelWorklistDicom = new PanelWorklistDicom(filtroModel, associacao);
		jPanelExameDicom = new PanelExameDicom(associacao);

		GroupLayout groupLayout = new GroupLayout(rootContainer);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addComponent(jPanelExameDicom, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 988,
								Short.MAX_VALUE)
						.addComponent(jPanelWorklistDicom, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 988,
								Short.MAX_VALUE))
						.addContainerGap()));
		// The panels are stacked with a preferred height of 330 each, and both may grow, so extra
		// height is shared between them.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jPanelWorklistDicom, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jPanelExameDicom, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE).addContainerGap()));
		rootContainer.setLayout(groupLayout);

		WindowUtil windowUtil = new WindowUtil();
		windowUtil.centralize(this).setIconImage(this, "micromed.png");

		events();
	}

	/**
	 * Controle de obtencao de instância
	 */
	public static NomadXDicomGUI getInstance() {
		if (nomadxgui == null) {
			nomadxgui = new NomadXDicomGUI();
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
		// Clearing the field after disposing means a later getInstance() constructs a fresh frame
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
				NomadXDicomGUI.this.dispose();
				Aplicacao.shutdown();
			}
		});
	}

	/**
	 * @return the jPanelWorklistDicom
	 */
	public PanelWorklistDicom getjPanelWorklistDicom() {
		return jPanelWorklistDicom;
	}

	/**
	 * @return the jPanelExameDicom
	 */
	public PanelExameDicom getjPanelExameDicom() {
		return jPanelExameDicom;
	}

	/**
	 * Resolves the server repository from SpringIoC and reads the configured server. Each panel is
	 * marked online when an echo to that server returns 0. The worklist is then queried with the
	 * shared filter, and the resulting map is handed to the worklist table.
	 */
	public void carregaWorklist() {
		try {
			ServidorDicomRepositorio servidorDicomRepositorio = SpringIoC.inject(ServidorDicomRepositorio.class);
			ServidorDicom servidorDicom = servidorDicomRepositorio.buscaServidorDicom();

			if (servidorDicom == null) {
				// With no server configured, the panels' online state and table are left exactly
				// as they were.
				return;
			}

			// The echo is made twice with a different second argument: 1 for the worklist panel
			// and 2 for the exam panel. Any nonzero result shows that panel as offline.
			jPanelWorklistDicom.online(ComandoDCMTK.echoServer(servidorDicom, 1) == 0);
			jPanelExameDicom.online(ComandoDCMTK.echoServer(servidorDicom, 2) == 0);

			Map<String, WorklistDicom> worklists = ComandoDCMTK.mmdDcmWorklist(servidorDicom, filtroModel);
			jPanelWorklistDicom.atualizaTabela(worklists);
		} catch (Exception ex) {
			// Any failure is logged and swallowed, and updates made before it remain. For example,
			// if the worklist query throws, both online flags are already set but the table keeps
			// its old rows.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
