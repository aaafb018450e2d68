/*
 * Builds an undecorated, application-modal 250 x 100 dialog that holds only an animated loading
 * image on a light gray panel with a black border, centered on screen. The constructor does not
 * show it. Because the dialog is modal, setVisible(true) blocks its caller until the dialog is
 * closed or disposed.
 */
package br.ind.micromed.nomadx.util;

import br.ind.micromed.thundera.util.gui.WindowUtil;

import java.awt.Color;
import java.awt.Dialog;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class ModalLoading extends JDialog {

    public ModalLoading() {
        this.setSize(250, 100);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setUndecorated(true);

        JPanel rootContainer = new JPanel();
        rootContainer.setBorder(new LineBorder(new Color(0, 0, 0)));
        rootContainer.setBackground(Color.LIGHT_GRAY);
        getContentPane().add(rootContainer);

        JLabel jLabelLoading = new JLabel("");
        // The GIF must be on the classpath under /icon: a missing resource gives a null URL and
        // the constructor fails.
        jLabelLoading.setIcon(new ImageIcon(getClass().getResource("/icon/ajax-loader.gif")));
     
        GroupLayout groupLayout = new GroupLayout(rootContainer);
        // Fixed gaps of 96 on the right and 20 at the bottom, with growable gaps before the label,
        // keep the icon near the middle of the panel.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
                        .addContainerGap(98, Short.MAX_VALUE)
                        .addComponent(jLabelLoading)
                        .addGap(96))
        );
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
                        .addContainerGap(23, Short.MAX_VALUE)
                        .addComponent(jLabelLoading)
                        .addGap(20))
        );
        rootContainer.setLayout(groupLayout);

        // Centering comes after setSize, so it uses the final 250 x 100 size.
        WindowUtil windowUtil = new WindowUtil();
        windowUtil.centralize(this);
    }

}
