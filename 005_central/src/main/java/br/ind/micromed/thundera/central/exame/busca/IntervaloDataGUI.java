package br.ind.micromed.thundera.central.exame.busca;

import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class IntervaloDataGUI extends JDialog implements OperacaoGUI {

	private static final long serialVersionUID = 5377772198488917150L;

	/**
	 * Null until Buscar or a window close copies the field text; an empty string means the field
	 * was left blank.
	 */
	private String dataInicial;
	private String dataFinal;

	private JFormattedTextField txtDataInicial;
	private JFormattedTextField txtDataFinal;
	private JComboBox<String> txtLocalidade;

	private JButton btnBuscar;

	public IntervaloDataGUI(List<String> localidades) {
        setTitle("Intervalo de Data");
        // 200 + 91 and 72 + 83 give a fixed 291 x 155 window, since resizing is off.
        setSize(200 + 91, 72 + 83);
        setResizable(false);
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel rootContainer = new JPanel();
        rootContainer.setBackground(Color.DARK_GRAY);
        rootContainer.setBounds(0, 0, 200 - 6, 72);
        getContentPane().add(rootContainer);

        JLabel labelDataInicial = new JLabel("Data Inicial:");
        labelDataInicial.setForeground(Color.WHITE);

        txtDataInicial = new JFormattedTextField();
        try {
			// The mask accepts only digits in the # positions and keeps the slashes fixed. If the
			// mask string failed to parse, the error would be logged and the field would stay
			// unmasked.
			txtDataInicial.setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("##/##/####")));
		} catch (ParseException ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

        JLabel labelDataFinal = new JLabel("Data Final:");
        labelDataFinal.setForeground(Color.WHITE);

        txtDataFinal = new JFormattedTextField();
        try {
			txtDataFinal.setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("##/##/####")));
		} catch (ParseException ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

        btnBuscar = new JButton("Buscar");
        btnBuscar.setFocusable(false);
        btnBuscar.setIcon(new ImageIcon(IntervaloDataGUI.class.getResource("/icon/find.png")));

        txtLocalidade = new JComboBox<String>();
        txtLocalidade.addItem("Todos");

        // Locations keep the order of the given list, and a duplicate in the list appears twice.
        for (String local : localidades) {
        	txtLocalidade.addItem(local);
        }

        JLabel labelLocalidade = new JLabel("Localidade:");
        labelLocalidade.setForeground(Color.WHITE);

        GroupLayout groupLayout = new GroupLayout(rootContainer);
        groupLayout.setHorizontalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        				.addComponent(btnBuscar)
        				.addGroup(groupLayout.createSequentialGroup()
        					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        						.addComponent(labelDataFinal)
        						.addComponent(labelLocalidade)
        						.addComponent(labelDataInicial))
        					.addPreferredGap(ComponentPlacement.UNRELATED)
        					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        						.addComponent(txtLocalidade, Alignment.TRAILING, 0, 198, Short.MAX_VALUE)
        						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
        							.addComponent(txtDataFinal, Alignment.LEADING)
        							.addComponent(txtDataInicial, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)))))
        			.addContainerGap())
        );
        groupLayout.setVerticalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(labelDataInicial)
        				.addComponent(txtDataInicial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(labelDataFinal)
        				.addComponent(txtDataFinal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(txtLocalidade, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addComponent(labelLocalidade))
        			.addPreferredGap(ComponentPlacement.RELATED, 7, Short.MAX_VALUE)
        			.addComponent(btnBuscar)
        			.addContainerGap())
        );
        rootContainer.setLayout(groupLayout);

        // Centraliza a janela no vídeo
        WindowUtil windowUtil = new WindowUtil();
        windowUtil.centralize(this).setIconImage(this, "central.png");

        events();
	}

	@Override
	public void start() {
        setVisible(true);
	}

	@Override
	public void stop() {
        dispose();
        setVisible(false);
	}

	@Override
	public void events() {
		addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosing(WindowEvent e) {
        		// With the mask, a blank field's text is the two slashes padded with spaces, "  /
        		// /    ". Only that exact text becomes empty; anything else, even a partly typed
        		// date, is kept as it is. Because closing through the window frame also records
        		// the dates, the caller still runs a range search if both fields were filled.
        		dataInicial = txtDataInicial.getText().equals("  /  /    ") ? "" : txtDataInicial.getText();
        		dataFinal = txtDataFinal.getText().equals("  /  /    ") ? "" : txtDataFinal.getText();
        	}
        });

		btnBuscar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Buscar records the dates itself because stop() disposes the window, and
				// disposing does not raise windowClosing.
				dataInicial = txtDataInicial.getText().equals("  /  /    ") ? "" : txtDataInicial.getText();
        		dataFinal = txtDataFinal.getText().equals("  /  /    ") ? "" : txtDataFinal.getText();
				stop();
			}
		});
	}

	public String getDataInicial() {
		return dataInicial;
	}

	public String getDataFinal() {
		return dataFinal;
	}

	public String getLocalidade() {
		return txtLocalidade.getSelectedItem().toString();
	}
}
