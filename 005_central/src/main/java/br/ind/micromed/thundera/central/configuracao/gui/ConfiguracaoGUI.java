/*
 * Modal settings window that shows three tabs, Thundera, Webservice and Thread, under a logo. The
 * tab panels are built in start, just before the dialog becomes visible, and each receives this
 * dialog so it can refer back to the window. Because the dialog is application-modal, start blocks
 * until the window is closed, and closing it disposes the dialog. AutorizacaoGUI opens this window
 * after a successful login.
 */
package br.ind.micromed.thundera.central.configuracao.gui;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ConfiguracaoGUI  extends JDialog  implements OperacaoGUI{
	
	private static final long serialVersionUID = 4227493326151256000L;
    /**
     * Filled by loadTabs when start runs, not by the constructor.
     */
    private JTabbedPane tabbedForm;	
    
	public ConfiguracaoGUI() {
		setTitle("Configuração");
		setSize(1014, 758);
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel rootContainer = new JPanel();
        rootContainer.setBackground(Color.DARK_GRAY);
        rootContainer.setBounds(0, 0, 1008, 730);
        getContentPane().add(rootContainer);
        JLabel labelLogo = new JLabel("");
        labelLogo.setIcon(new ImageIcon(ConfiguracaoGUI.class.getResource("/icon/micromed.png")));
        tabbedForm = new JTabbedPane(JTabbedPane.TOP);
        GroupLayout groupLayout = new GroupLayout(rootContainer);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(tabbedForm, GroupLayout.PREFERRED_SIZE, 988, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap())
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(labelLogo)
                            .addGap(858))))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(labelLogo)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(tabbedForm, GroupLayout.DEFAULT_SIZE, 666, Short.MAX_VALUE)
                    .addContainerGap())
        );
        rootContainer.setLayout(groupLayout);
        WindowUtil windowUtil = new WindowUtil();
        windowUtil.centralize(this).setIconImage(this, "central.png");
        // Called after the layout is built, so the close listener is attached to a fully
        // constructed dialog.
        events();
	}

	@Override
	public void start() {
		// Tabs are added before setVisible because setVisible blocks on this modal dialog until it
		// closes.
		loadTabs();
		setVisible(true);
	}

	@Override
	public void stop() {
		dispose();
		setVisible(false);
	}

	@Override
	public void events() {
		// Disposes the dialog when the user closes the window.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
		        dispose();
			}
		});
	}

	private void loadTabs() {
		tabbedForm.addTab("Thundera", new ConfiguracaoThundera(this));
        tabbedForm.addTab("Webservice", new ConfiguracaoWebservice(this));
        tabbedForm.addTab("Thread", new ConfiguracaoThread(this));
	}

}
