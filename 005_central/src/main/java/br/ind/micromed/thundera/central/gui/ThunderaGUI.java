/*
 * Builds the main exam-monitoring window as a lazily created singleton frame. The window has a
 * header with the user label, a free-text search field and a connection icon, a scrollable
 * one-column grid of exam panels, and a footer with a legend of status colours, per-type counters
 * and a logout button. Other code feeds the grid through addPainel and delPainel, which apply the
 * type checkboxes and the search text, put emergency panels ahead of the others, resize the grid
 * rows and adjust the counters. The query methods scan the same container by key, uuid, status or
 * the automatic flag. On first opening, the window loads the central configuration and writes
 * configuracao.xml if it is absent. logout tears down the session, queue, executors and HTTP
 * client, then opens the validation window; stop clears the singleton so the next getInstance
 * builds a fresh frame.
 */
package br.ind.micromed.thundera.central.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.configuracao.gui.AutorizacaoGUI;
import br.ind.micromed.thundera.central.contato.WebContatoGUI;
import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.exame.busca.ExamesRecebidosGUI;
import br.ind.micromed.thundera.central.exame.busca.LaudosEnviadosGUI;
import br.ind.micromed.thundera.central.exame.repetir.BancoDeFrasesGUI;
import br.ind.micromed.thundera.central.executor.Executores;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.help.gui.ContatoGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.painel.FiltroExameTexto;
import br.ind.micromed.thundera.central.painel.FiltroExameTipo;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.queue.ExameQueue;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.validacao.gui.ValidacaoGUI;
import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * Only one frame is handed out, through getInstance. The private constructor builds every
 * component and calls events() as its last step, so every field the listeners use is already set
 * when they are attached.
 */
public class ThunderaGUI extends JFrame implements OperacaoGUI {
	private static final long serialVersionUID = 8184008888076731390L;

        /**
         * Filled on demand by getInstance and set back to null by stop. After that, getInstance
         * builds a new frame with zeroed counters and an empty grid.
         */
        private static ThunderaGUI thundera;
        
	/**
	 * Header text. It starts with a fixed default and is replaced by applyUser.
	 */
	private JLabel txtUsuario;
        /**
         * The text here is read by filtroTextoExame for every panel passed to addPainel, and it is
         * also watched by the FiltroExameTexto key listener attached in events().
         */
        private JTextField txtBuscaLivre;
        /**
         * Connection icon. isEnabled(boolean) swaps it between the online and offline images.
         */
        private JLabel labelStatus;
        /**
         * Offline warning next to the icon. It is hidden until isEnabled(false) makes it visible.
         */
        private JLabel labelCartao;
        
        private JButton btnLogout;
        
        /**
         * Holds the exam panels in a one-column GridLayout. Every lookup method scans its children
         * and skips any that are not PainelExame. addRowLayout and delRowLayout synchronize on
         * this object.
         */
        private JPanel rootContainerExams;
        
        /**
         * configuraAcessoMenusThunderaFull sets the visibility of this submenu and of
         * menuLaudosEnviados, together with their three items each.
         */
        private JMenu menuExamesRecebidos;
        private JMenu menuLaudosEnviados;

        
        private JMenuItem itemWebContato;
        private JMenuItem itemSair;
        
        /**
         * Each item opens ExamesRecebidosGUI with a title and an extension type code.
         */
        private JMenuItem itemECGRecebido;
        private JMenuItem itemMapaRecebido;
        private JMenuItem itemHolterRecebido;
        
        /**
         * Each item opens LaudosEnviadosGUI with the same title and type pairs as the received
         * items.
         */
        private JMenuItem itemECGEnviado;
        private JMenuItem itemMapaEnviado;
        private JMenuItem itemHolterEnviado;

        private JMenuItem itemJustificativaRepetir;
        
        /**
         * Although it sits under the configuration menu, this item opens AutorizacaoGUI.
         * itemAutorizacao, under the help menu, launches an external executable instead.
         */
        private JMenuItem itemConfiguracaoThundera;
        
        private JMenuItem itemSobre;
        private JMenuItem itemContato;
        private JMenuItem itemAutorizacao;
        
        /**
         * Each checkbox does two jobs. Its text shows a counter kept by atualizaContador, and its
         * checked state drives the type filter built in events().
         */
        private JCheckBox labelWXML;
        private JCheckBox labelHMXML;
        private JCheckBox labelBINC;
        
        /**
         * Changed only by atualizaContador: plus one when a panel is added, minus one when it is removed.
         */
        private long contadorWXML = 0;
        private long contadorHMXML = 0;
        private long contadorBINC = 0;
        
        /**
         * Each %d receives its counter. The checkbox text is rebuilt from these templates on every
         * change made by atualizaContador.
         */
        private String templateContadorWXML = "Wincardio:  %d";
        private String templateContadorHMXML = "Hyperview: %d";
        private String templateContadorBINC = "Nomad:       %d";
        
        /**
         * All components are laid out for a fixed 1024x768 size. windowOpened maximizes the frame
         * later, and GroupLayout stretches the scroll pane and the footer to the new size.
         */
        private ThunderaGUI() {
        	
            setSize(1024, 768);
            
            setTitle("Telemedicina Micromed - Thundera Central");
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            
            JPanel rootContainer = new JPanel();
            rootContainer.setBackground(Color.DARK_GRAY);
            rootContainer.setBounds(0, 0, 1024, 768);
            getContentPane().add(rootContainer);
            
            JLabel labelLogo = new JLabel("");
            // getResource resolves icons from the classpath root and returns null when the file is
            // absent.
            labelLogo.setIcon(new ImageIcon(ThunderaGUI.class.getResource("/icon/micromed.png")));
            
            this.labelStatus = new JLabel("");
            // The frame starts in the online state. The offline image is only set by
            // isEnabled(false).
            this.labelStatus.setIcon(new ImageIcon(ThunderaGUI.class.getResource("/icon/network_on.png")));

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setBorder(new LineBorder(Color.GRAY));
            
            // Each scroll arrow or wheel step moves 60 pixels rather than Swing's small default.
            scrollPane.getVerticalScrollBar().setUnitIncrement(60);
            
            JPanel rootContainerStatus = new JPanel();
            rootContainerStatus.setBorder(new LineBorder(Color.GRAY));
            rootContainerStatus.setBackground(Color.BLACK);
            
            this.txtUsuario = new JLabel("Administrador / Micromed");
            this.txtUsuario.setForeground(Color.WHITE);
            this.txtUsuario.setFont(new Font("Tahoma", Font.PLAIN, 14));
            
            this.labelCartao = new JLabel("Sem conexão com Servidor");
            this.labelCartao.setForeground(Color.ORANGE);
            this.labelCartao.setVisible(false);
            this.labelCartao.setFont(new Font("Tahoma", Font.BOLD, 16));
            
            this.txtBuscaLivre = new JTextField() {
				private static final long serialVersionUID = 1L;

				// Exibe o texto de dica enquanto o campo estiver vazio
				@Override
        		protected void paintComponent(Graphics g) {
                   super.paintComponent(g);
                   if (getText().isEmpty()) {
                       // g.create() gives a copy, so the grey colour and bold font set for the
                       // hint do not leak into the Graphics the field keeps using. The copy is
                       // disposed right after. super.paintComponent runs first, so the hint at
                       // x=8, y=14 is drawn over the painted background.
                       Graphics2D g2 = (Graphics2D) g.create();
                       g2.setColor(Color.GRAY);
                       g2.setFont(getFont().deriveFont(Font.BOLD));
                       g2.drawString("Pesquisa Livre: Paciente, Data, Status e etc", 8, 14);
                       g2.dispose();
                   }
        		}
        	};

        	// Horizontally, the header row is logo, user label, a search field fixed at 300
        	// pixels, a stretchable gap, the offline label and the status icon. The scroll pane
        	// and the footer span the full width beneath it.
        	GroupLayout groupLayout = new GroupLayout(rootContainer);
            groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).
                addGroup(groupLayout.createSequentialGroup().addContainerGap()
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).
                    addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 988, Short.MAX_VALUE).
                    addComponent(rootContainerStatus, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 988, Short.MAX_VALUE).
                    addGroup(groupLayout.createSequentialGroup().addComponent(labelLogo)
                    .addPreferredGap(ComponentPlacement.RELATED).
                    addComponent(this.txtUsuario).addGap(10).
                    addComponent(this.txtBuscaLivre, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE).
                    addPreferredGap(ComponentPlacement.RELATED, 127, Short.MAX_VALUE).
                    addComponent(this.labelCartao).
                    addPreferredGap(ComponentPlacement.RELATED).
                    addComponent(this.labelStatus))).addContainerGap()));
            
            // Vertically, the header sits above the scroll pane, which takes all spare height
            // (preferred 558). The footer is fixed at 80 pixels.
            groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
            .addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
            .addGroup(groupLayout.createSequentialGroup().addGap(12).addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false).
            addComponent(labelLogo).addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).
            addComponent(this.labelStatus).addGroup(groupLayout.createSequentialGroup().addGap(2).
            addComponent(this.labelCartao))).addGap(3))).addPreferredGap(ComponentPlacement.RELATED)).
            addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(this.txtUsuario).addGap(12)).
            addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(this.txtBuscaLivre, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(11))).
            addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 558, Short.MAX_VALUE).
            addPreferredGap(ComponentPlacement.RELATED).
            addComponent(rootContainerStatus, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE).addContainerGap()));

            // Each legend entry pairs a small panel coloured with StatusExame.cor() and a label
            // holding StatusExame.frase(). Fifteen statuses are shown this way, so the footer
            // follows whatever colours and phrases the enum defines.
            JPanel corExameParaBaixar = new JPanel();
            corExameParaBaixar.setBackground(StatusExame.EXAME_PARA_BAIXAR.cor());

            JPanel corDisponivelInterpretacao = new JPanel();
            corDisponivelInterpretacao.setBackground(StatusExame.DISPONIVEL_INTERPRETACAO.cor());

            JPanel corLaudoEnviado = new JPanel();
            corLaudoEnviado.setBackground(StatusExame.LAUDO_ENVIADO.cor());
            
            JLabel labelExameParaBaixar = new JLabel(StatusExame.EXAME_PARA_BAIXAR.frase());
            labelExameParaBaixar.setForeground(Color.WHITE);
            
            JLabel labelDisponivelInterpretacao = new JLabel(StatusExame.DISPONIVEL_INTERPRETACAO.frase());
            labelDisponivelInterpretacao.setForeground(Color.WHITE);
            
            JLabel labelLaudoEnviado = new JLabel(StatusExame.LAUDO_ENVIADO.frase());
            labelLaudoEnviado.setForeground(Color.WHITE);
            
            JPanel corRecebendoExame = new JPanel();
            corRecebendoExame.setBackground(StatusExame.RECEBENDO_EXAME.cor());
            
            JPanel corExameEmAnalise = new JPanel();
            corExameEmAnalise.setBackground(StatusExame.EXAME_EM_ANALISE.cor());
            
            JPanel corSolicitandoEnvio = new JPanel();
            corSolicitandoEnvio.setBackground(StatusExame.SOLICITANDO_ENVIO.cor());
            
            JLabel labelRecebendoExame = new JLabel(StatusExame.RECEBENDO_EXAME.frase());
            labelRecebendoExame.setForeground(Color.WHITE);
                        
            JLabel labelExameEmAnalise = new JLabel(StatusExame.EXAME_EM_ANALISE.frase());
            labelExameEmAnalise.setForeground(Color.WHITE);
            
            JLabel labelSolicitandoEnvio = new JLabel(StatusExame.SOLICITANDO_ENVIO.frase());
            labelSolicitandoEnvio.setForeground(Color.WHITE);
            
            JPanel corLaudoAguardandoLiberacao = new JPanel();
            corLaudoAguardandoLiberacao.setBackground(StatusExame.LAUDO_AGUARDANDO_LIBERACAO.cor());
            
            JPanel corAguardandoEnvioLaudo = new JPanel();
            corAguardandoEnvioLaudo.setBackground(StatusExame.AGUARDANDO_ENVIO_LAUDO.cor());
            
            JPanel corAguardandoReenvio = new JPanel();
            corAguardandoReenvio.setBackground(StatusExame.AGUARDANDO_REENVIO.cor());
            
            JLabel labelLaudoAguardandoLiberacao = new JLabel(StatusExame.LAUDO_AGUARDANDO_LIBERACAO.frase());
            labelLaudoAguardandoLiberacao.setForeground(Color.WHITE);
            
            JLabel labelAguardandoEnvioLaudo = new JLabel(StatusExame.AGUARDANDO_ENVIO_LAUDO.frase());
            labelAguardandoEnvioLaudo.setForeground(Color.WHITE);
            
            JLabel labelAguardandoReenvio = new JLabel(StatusExame.AGUARDANDO_REENVIO.frase());
            labelAguardandoReenvio.setForeground(Color.WHITE);
            
            JPanel corDisponibilizandoExame = new JPanel();
            corDisponibilizandoExame.setBackground(StatusExame.DISPONIBILIZANDO_EXAME.cor());
            
            JPanel corEnviandoLaudo = new JPanel();
            corEnviandoLaudo.setBackground(StatusExame.ENVIANDO_LAUDO.cor());
            
            JPanel corErro = new JPanel();
            corErro.setBackground(StatusExame.ERRO.cor());
            
            JLabel labelDisponibilizandoExame = new JLabel(StatusExame.DISPONIBILIZANDO_EXAME.frase());
            labelDisponibilizandoExame.setForeground(Color.WHITE);
            
            JLabel labelEnviandoLaudo = new JLabel(StatusExame.ENVIANDO_LAUDO.frase());
            labelEnviandoLaudo.setForeground(Color.WHITE);
            
            JLabel labelErro = new JLabel(StatusExame.ERRO.frase());
            labelErro.setForeground(Color.WHITE);
            
            JPanel corEcgEmergencia = new JPanel();
            corEcgEmergencia.setBackground(StatusExame.ECG_EMERGENCIA.cor());
            
            JLabel labelEcgEmergencia = new JLabel(StatusExame.ECG_EMERGENCIA.frase());
            labelEcgEmergencia.setForeground(Color.WHITE);
            
            JPanel corExameRedisponibilizado = new JPanel();
            corExameRedisponibilizado.setBackground(StatusExame.EXAME_REDISPONIBILIZADO.cor());
            
            JLabel labelExameRedisponibilizado = new JLabel(StatusExame.EXAME_REDISPONIBILIZADO.frase());
            labelExameRedisponibilizado.setForeground(Color.WHITE);
                        
            JPanel corExameTriangulacao = new JPanel();
            corExameTriangulacao.setBackground(StatusExame.EXAME_TRIANGULACAO.cor());
            
            JLabel labelExameTriangulacao = new JLabel(StatusExame.EXAME_TRIANGULACAO.frase());
            labelExameTriangulacao.setForeground(Color.WHITE);           

            this.btnLogout = new JButton("Logout");
            this.btnLogout.setFocusable(false);
            this.btnLogout.setIcon(new ImageIcon(ThunderaGUI.class.getResource("/icon/logout.png")));
            
            // A null layout means the three checkboxes keep their absolute bounds: 112x14 pixels
            // at y = 5, 20 and 35. This fits inside the 116-pixel column that the footer layout
            // gives this panel.
            JPanel rootContainerCount = new JPanel();
            rootContainerCount.setLayout(null);
            rootContainerCount.setBackground(Color.BLACK);
            
            // The starting text equals the matching template formatted with 0, so the first
            // atualizaContador call changes only the number. Starting checked means every type
            // passes filtroTipoExame until the user unticks one.
            this.labelWXML = new JCheckBox("Wincardio:  0", true);
            this.labelWXML.setBounds(2, 5, 112, 14);
            this.labelWXML.setBackground(Color.BLACK);
            this.labelWXML.setForeground(Color.WHITE);
            rootContainerCount.add(this.labelWXML);
            
            this.labelHMXML = new JCheckBox("Hyperview: 0", true);
            this.labelHMXML.setBounds(2, 20, 112, 14);
            this.labelHMXML.setBackground(Color.BLACK);
            this.labelHMXML.setForeground(Color.WHITE);
            rootContainerCount.add(this.labelHMXML);
            
            this.labelBINC = new JCheckBox("Nomad:       0", true);
            this.labelBINC.setBounds(2, 35, 112, 14);
            this.labelBINC.setBackground(Color.BLACK);
            this.labelBINC.setForeground(Color.WHITE);
            rootContainerCount.add(this.labelBINC);
            
            // The footer has five legend columns of swatch and label pairs with 18-pixel gaps
            // between them, then the counter panel, then the logout button. Every swatch is fixed
            // at 15 pixels wide.
            GroupLayout groupLayoutStatus = new GroupLayout(rootContainerStatus);
            groupLayoutStatus.setHorizontalGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addContainerGap().addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corExameParaBaixar, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelExameParaBaixar)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corDisponivelInterpretacao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelDisponivelInterpretacao)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corLaudoEnviado, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelLaudoEnviado))).addGap(18).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corRecebendoExame, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelRecebendoExame)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corExameEmAnalise, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelExameEmAnalise)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corSolicitandoEnvio, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelSolicitandoEnvio))).addGap(18).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corAguardandoEnvioLaudo, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelAguardandoEnvioLaudo)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corLaudoAguardandoLiberacao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelLaudoAguardandoLiberacao, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.DEFAULT_SIZE)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corAguardandoReenvio, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelAguardandoReenvio))).addGap(18).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corDisponibilizandoExame, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelDisponibilizandoExame)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corEnviandoLaudo, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelEnviandoLaudo)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corErro, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelErro))).addGap(18).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corExameTriangulacao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelExameTriangulacao)).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corEcgEmergencia, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelEcgEmergencia, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(corExameRedisponibilizado, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelExameRedisponibilizado, GroupLayout.PREFERRED_SIZE, 124, Short.MAX_VALUE)))).addGap(18).addComponent(rootContainerCount, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.btnLogout).addContainerGap()));

            // The counter panel and the logout button share the full footer height (preferred 57).
            // Each legend column stacks two or three swatch rows.
            groupLayoutStatus.setVerticalGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addGroup(groupLayoutStatus.createSequentialGroup().addContainerGap().addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(rootContainerCount, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE).addComponent(this.btnLogout, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE).addGroup(groupLayoutStatus.createSequentialGroup().addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(labelDisponibilizandoExame).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(corDisponibilizandoExame, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(corExameParaBaixar, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(corRecebendoExame, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addComponent(labelExameParaBaixar))).addComponent(labelRecebendoExame).addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(corLaudoAguardandoLiberacao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addGroup(groupLayoutStatus.createSequentialGroup().addComponent(labelLaudoAguardandoLiberacao).addGap(1)))).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(labelEcgEmergencia).addComponent(corEcgEmergencia, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(labelExameEmAnalise).addComponent(corExameEmAnalise, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addGroup(groupLayoutStatus.createSequentialGroup().addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(corDisponivelInterpretacao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addComponent(labelDisponivelInterpretacao)).addComponent(labelEnviandoLaudo).addComponent(corEnviandoLaudo, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(labelErro).addComponent(corErro, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(corLaudoEnviado, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addComponent(labelLaudoEnviado)))).addGroup(groupLayoutStatus.createSequentialGroup().addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(labelAguardandoEnvioLaudo).addComponent(corAguardandoEnvioLaudo, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(labelAguardandoReenvio).addGroup(groupLayoutStatus.createParallelGroup(Alignment.TRAILING).addComponent(labelSolicitandoEnvio).addComponent(corSolicitandoEnvio, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addComponent(corAguardandoReenvio, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)))).addGroup(groupLayoutStatus.createSequentialGroup().addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(corExameRedisponibilizado, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addComponent(labelExameRedisponibilizado)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayoutStatus.createParallelGroup(Alignment.LEADING).addComponent(labelExameTriangulacao).addComponent(corExameTriangulacao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)))))).addContainerGap()));

            rootContainerStatus.setLayout(groupLayoutStatus);
            
            rootContainerExams = new JPanel();
            rootContainerExams.setBorder(new EmptyBorder(3, 3, 0, 3));
            rootContainerExams.setBackground(Color.BLACK);
            scrollPane.setViewportView(rootContainerExams);
            // With the row count fixed and one column, GridLayout derives the column count as
            // ceil(components / rows). A 21st panel in 20 rows would therefore open a second
            // column, which is why addRowLayout raises the rows first. With fewer panels, each
            // cell still gets 1/20 of the viewport height; for example, 5 panels fill only the top
            // quarter.
            rootContainerExams.setLayout(new GridLayout(20, 1, 0, 0));
            rootContainer.setLayout(groupLayout);
            
            JMenuBar menuBar = new JMenuBar();
            setJMenuBar(menuBar);
            
            JMenu menuThundera = new JMenu("Thundera");
            menuBar.add(menuThundera);
            
            this.itemWebContato = new JMenuItem("Contato / Endereço");
            this.itemWebContato.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
            menuThundera.add(this.itemWebContato);
            
            JSeparator separatorContato = new JSeparator();
            menuThundera.add(separatorContato);
            
            this.itemSair = new JMenuItem("Sair");
            this.itemSair.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
            menuThundera.add(this.itemSair);

            JMenu menuExame = new JMenu("Exame");
            menuBar.add(menuExame);
            
            this.menuExamesRecebidos = new JMenu("Exame(s) Recebido(s)");
            menuExame.add(this.menuExamesRecebidos);
            
            // The Alt+1 to Alt+3 accelerators open the received lists, and Alt+4 to Alt+6 (below)
            // open the sent lists. The order is ECG, MAPA, Holter in both cases.
            this.itemECGRecebido = new JMenuItem("ECG");
            this.itemECGRecebido.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.ALT_MASK));
            this.menuExamesRecebidos.add(this.itemECGRecebido);
            
            this.itemMapaRecebido = new JMenuItem("MAPA");
            this.itemMapaRecebido.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.ALT_MASK));
            this.menuExamesRecebidos.add(this.itemMapaRecebido);
            
            this.itemHolterRecebido = new JMenuItem("Holter");
            this.itemHolterRecebido.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.ALT_MASK));
            this.menuExamesRecebidos.add(this.itemHolterRecebido);
            
            this.menuLaudosEnviados = new JMenu("Laudo(s) Enviado(s)");
            menuExame.add(this.menuLaudosEnviados);
            
            this.itemECGEnviado = new JMenuItem("ECG");
            this.itemECGEnviado.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.ALT_MASK));
            this.menuLaudosEnviados.add(this.itemECGEnviado);
            
            this.itemMapaEnviado = new JMenuItem("MAPA");
            this.itemMapaEnviado.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.ALT_MASK));
            this.menuLaudosEnviados.add(this.itemMapaEnviado);
            
            this.itemHolterEnviado = new JMenuItem("Holter");
            this.itemHolterEnviado.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.ALT_MASK));
            this.menuLaudosEnviados.add(this.itemHolterEnviado);
            
            JSeparator separatorRepetir = new JSeparator();
            menuExame.add(separatorRepetir);
            
            this.itemJustificativaRepetir = new JMenuItem("Justificativa Repetir Exame");
            menuExame.add(this.itemJustificativaRepetir);
            
            JMenu menuConfiguracao = new JMenu("Configuração");
            menuBar.add(menuConfiguracao);
            
            itemConfiguracaoThundera = new JMenuItem("Thundera");
            itemConfiguracaoThundera.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
            menuConfiguracao.add(itemConfiguracaoThundera);
            
            JMenu mnAjuda = new JMenu("Ajuda");
            menuBar.add(mnAjuda);
            
            this.itemSobre = new JMenuItem("Sobre");
            // A modifier of 0 means the bare function key triggers the item. F1, F2 and F3 map to
            // the three help items.
            this.itemSobre.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            mnAjuda.add(this.itemSobre);
            
            this.itemContato = new JMenuItem("Contato");
            this.itemContato.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            mnAjuda.add(this.itemContato);
            
            this.itemAutorizacao = new JMenuItem("Autoriza Chave");
            this.itemAutorizacao.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
            mnAjuda.add(this.itemAutorizacao);

            // The frame is centred while still 1024x768; windowOpened maximizes it afterwards.
            WindowUtil windowUtil = new WindowUtil();
            windowUtil.centralize(this).setIconImage(this, "central.png");

            // This must stay last, because the listeners registered in events() dereference the
            // fields created above.
            events();
        }

        
        /**
         * Returns the existing frame, or builds one when none exists or stop() has cleared it.
         */
        public static ThunderaGUI getInstance() {
        	if (thundera == null) {
        		thundera = new ThunderaGUI();
        	}
        	return thundera;
        }
        
        /**
         * Showing the frame for the first time fires windowOpened, which runs the menu, locality
         * and configuration steps.
         */
        public void start() {
        	setVisible(true);
        }

        /**
         * Besides disposing the frame, this clears the singleton reference, so the next
         * getInstance call builds a new frame instead of returning the old one.
         */
        public void stop() {
            dispose();
            setVisible(false);
            thundera = null;
        }

        /**
         * Registers every listener once. It is called only from the constructor; each extra call
         * would add another full set of listeners, making every menu action run twice.
         */
        public void events() {
        	addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Swing delivers windowOpened the first time the window becomes visible, so
                    // the build suffix is appended to the title only once per frame. The menu
                    // check and the locality dialog run only when the frame is actually on screen.
                    // The configuration steps below run in every case.
                    if (isShowing()) {
                        configuraAcessoMenusThunderaFull();
                        LocalidadeGUI gui = new LocalidadeGUI();
                        gui.start();

                        setTitle(getTitle() + " - Versão: " + Session.build);
                        setExtendedState(JFrame.MAXIMIZED_BOTH);
                    }

                    // Loads the central settings and applies them before the directory and XML
                    // steps, which read paths from the same object.
                    CentralRepositorio central = SpringIoC.inject(CentralRepositorio.class);

                    Central configuracao = central.buscaCentral();
                    configuracao.apply();
                    
                    // mkdirs creates any missing parent directories as well, and its boolean
                    // result is not checked.
                    File file = new File(configuracao.getThunderaConfiguracao());
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    
                    // Gera o configuracao.xml com os diretorios da central, caso ainda nao exista
                    try {
                        // An existing configuracao.xml is never rewritten, so directory changes
                        // made later are not carried into it. The Hyperview entries reuse the same
                        // received and report directories as the Wincardio entries.
                        file = new File(file, "configuracao.xml");
                        if (!file.exists()) {
                            StringBuilder content = new StringBuilder();
                            
                            content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                            content.append("<diretorio>\n");
                            content.append("  <diretorioLeituraNomad>").append(configuracao.getNomadExames()).append("</diretorioLeituraNomad>\n");
                            content.append("  <diretorioLaudosNomad>").append(configuracao.getNomadLaudos()).append("</diretorioLaudosNomad>\n");
                            content.append("  <diretorioLeituraWincardio>").append(configuracao.getTelemedicinaRecebidos()).append("</diretorioLeituraWincardio>\n");
                            content.append("  <diretorioLaudosWincardio>").append(configuracao.getTelemedicinaLaudos()).append("</diretorioLaudosWincardio>\n");
                            content.append("  <diretorioLeituraHyperview>").append(configuracao.getTelemedicinaRecebidos()).append("</diretorioLeituraHyperview>\n");
                            content.append("  <diretorioLaudosHyperview>").append(configuracao.getTelemedicinaLaudos()).append("</diretorioLaudosHyperview>\n");
                            content.append("</diretorio>");
                            
                            // Writes the text as UTF-8, matching the encoding declared in the XML
                            // header.
                            FileUtils.write(file, content, "UTF-8");
                        }
                    }
                    catch (Exception ex) {
                    	// Only failures while building or writing the XML are logged here. Errors
                    	// from loading the configuration or creating the directory propagate out
                    	// of the listener.
                    	ThunderaLog.error(ex.getMessage(), ex);
    				}                    
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    dispose();
                    Aplicacao.shutdown();
                }
            });

        	this.btnLogout.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// logout opens ValidacaoGUI before stop() disposes this frame and clears the
                	// singleton. A frame created after login therefore comes from a fresh
                	// getInstance call.
                	logout();
                    stop();
                }
            });
        			
        	this.itemWebContato.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	WebContatoGUI gui = new WebContatoGUI();
                	gui.start();
                }
            });

        	this.itemSair.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// Same effect as closing the window: dispose, then shut down the application.
                	dispose();
                    Aplicacao.shutdown();
                }
            });

        	this.itemECGRecebido.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// The second argument is the extension type, the same code atualizaContador compares
                	// against: WXML, HMXML or BINC.
                	ExamesRecebidosGUI gui = new ExamesRecebidosGUI("ECG Wincardio", "WXML");
                	gui.start();
                }
            });

        	this.itemMapaRecebido.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// The type code passed here is the one atualizaContador compares against for
                	// the HMXML counter.
                	ExamesRecebidosGUI gui = new ExamesRecebidosGUI("MAPA Hyperview", "HMXML");
                	gui.start();
                }
            });
        	
        	this.itemHolterRecebido.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// Both BIN and BINC extensions feed the counter shown on this type's checkbox.
                	ExamesRecebidosGUI gui = new ExamesRecebidosGUI("Holter Nomad","BINC");
                	gui.start();
                }
            });
        	
        	this.itemECGEnviado.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// Sent-report windows take the same title and type pairs as the received ones,
                	// so both lists share a type code per device.
                	LaudosEnviadosGUI gui = new LaudosEnviadosGUI("ECG Wincardio", "WXML");
                	gui.start();
                }
            });

        	this.itemMapaEnviado.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	LaudosEnviadosGUI gui = new LaudosEnviadosGUI("MAPA Hyperview", "HMXML");
                	gui.start();
                }
            });
        	
        	this.itemHolterEnviado.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	LaudosEnviadosGUI gui = new LaudosEnviadosGUI("Holter Nomad", "BINC");
                	gui.start();
                }
            });

        	this.itemJustificativaRepetir.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	BancoDeFrasesGUI gui = new BancoDeFrasesGUI();
                	gui.start();
                }
            });
        	
        	this.itemConfiguracaoThundera.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				AutorizacaoGUI autorizacao = new AutorizacaoGUI();
    				autorizacao.start();
    			}
    		});
        	
        	this.itemSobre.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	// Shows the build number from Session.build. A null parent makes JOptionPane
                	// centre the dialog on the screen rather than on this frame.
                	StringBuilder builder = new StringBuilder();
                	builder.append("Thundera Central\n");
                	builder.append("Versão: ").append(Session.build);
                	
                	JOptionPane.showMessageDialog(null, builder.toString(), "Micromed", JOptionPane.INFORMATION_MESSAGE);
                }
            });
            
        	this.itemContato.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                	ContatoGUI gui = new ContatoGUI();
                	gui.start();
                }
            });
        	
        	this.itemAutorizacao.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The paths are relative to the process working directory, and ./bin is tried
					// before ../bin. The loop stops after the first existing file whether or not
					// exec threw. When neither file exists, nothing runs and nothing is logged.
					String[] path = { "./bin", "../bin" };
					
					// Executa o primeiro AutorizaChave.exe encontrado
					for (String dir : path) {
						File exe = new File(String.format("%s/AutorizaChave.exe", dir));
						if (!exe.exists()) {
							continue;
						}
				    	try {
				    		Runtime runtime = Runtime.getRuntime();
				    		runtime.exec(exe.getPath());
				    	}
				    	catch (Exception ex) {
				    		ThunderaLog.error(ex.getMessage(), ex);
				    	}
				    	break;
				    }
				}
			});
        	
        	// Each row pairs a keyword with its checkbox. filtroTipoExame searches panel types for
        	// the same keywords ("ecg", "mapa", "holter").
        	Object[][] checkboxs = { { "ecg", this.labelWXML }, { "mapa", this.labelHMXML }, { "holter", this.labelBINC } };
        	FiltroExameTipo filtroExameTipo = new FiltroExameTipo(checkboxs, this.rootContainerExams);
        	
        	// The listener returned by getItemListener is attached to all three checkboxes, so
        	// toggling any of them goes through the same filter over rootContainerExams.
        	this.labelWXML.addItemListener(filtroExameTipo.getItemListener());
        	this.labelHMXML.addItemListener(filtroExameTipo.getItemListener());
        	this.labelBINC.addItemListener(filtroExameTipo.getItemListener());

        	// Typing in the search field filters panels already in the grid. New panels are
        	// filtered separately by filtroTextoExame inside addPainel.
        	this.txtBuscaLivre.addKeyListener(new FiltroExameTexto(this.rootContainerExams).getKeyListener());
        }
        
        /**
         * The local variable named thundera holds the repository record, not the static frame
         * field. When isThunderaFull() is false, both submenus and their six items are hidden. If
         * the lookup throws, the error is logged and the menus stay visible as built.
         */
        private void configuraAcessoMenusThunderaFull() {
        	try {
        		ThunderaRepositorio thunderaRepositorio = SpringIoC.inject(ThunderaRepositorio.class);
        		
        		Thundera thundera = thunderaRepositorio.buscaThundera();
        		
        		this.menuExamesRecebidos.setVisible(thundera.isThunderaFull());
        		this.itemECGRecebido.setVisible(thundera.isThunderaFull());
        		this.itemMapaRecebido.setVisible(thundera.isThunderaFull());
        		this.itemHolterRecebido.setVisible(thundera.isThunderaFull());
        		
        		this.menuLaudosEnviados.setVisible(thundera.isThunderaFull());
        		this.itemECGEnviado.setVisible(thundera.isThunderaFull());
        		this.itemMapaEnviado.setVisible(thundera.isThunderaFull());
        		this.itemHolterEnviado.setVisible(thundera.isThunderaFull());
        	}
        	catch (Exception ex) {
        		ThunderaLog.error(ex.getMessage(), ex);
        	}
        }
            
        /**
         * Reconfigures the shared client's proxy from the stored webservice settings. logout calls
         * it right after client.shutdow(). When isUsaProxy() is false, nothing is set here.
         */
        private void httpClient() {
			WebserviceRepositorio webserviceRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
			Webservice webservice = webserviceRepositorio.buscaWebservice();
			
			ThunderaClient client = SpringIoC.inject(ThunderaClient.class);
			
			if (webservice.isUsaProxy()) {
				String host = webservice.getEnderecoProxy();
				int port = webservice.getPortaProxy();
				String user = webservice.getUsuarioProxy();
				
				// A senha do proxy fica armazenada em Base64
				byte[] buffer = Base64.decodeBase64(webservice.getSenhaProxy().getBytes());
				// The decoded bytes become a char array because client.proxy takes the password as
				// char[].
				char[] password = new String(buffer).toCharArray();
				
				// Host, port, user and password all come from the same Webservice record loaded
				// above.
				client.proxy(host, port, user, password);
			}
		}
        
        /**
         * Exibe o usuario, com o perfil da sessao quando houver, e a localidade no cabecalho da janela.
         */
        public void applyUser(String user, String locality) {
            // Example: user "admin" with a session profile whose label is "Medico", and locality
            // "Centro", gives "admin (Medico) / Centro". With no profile it gives "admin /
            // Centro". A null user still yields " / Centro", and with both null the label is
            // cleared to an empty string.
            StringBuilder builder = new StringBuilder();

            if (user != null) {
            	Session session = Session.getInstance();
            	user += (session.getPerfil() != null ? " (" + session.getPerfil().getLabel() + ")" : "");
                builder.append(user);
            }
            if (locality != null) {
                builder.append(" / ").append(locality);
            }
            this.txtUsuario.setText(builder.toString());
        }

        /**
         * This overload takes a boolean and returns nothing, so it is not Component.isEnabled().
         * Example: isEnabled(false) shows the offline icon and reveals labelCartao;
         * isEnabled(true) restores the online icon and hides the label again.
         */
        public void isEnabled(boolean status) {
            String image = "/icon/network_on.png";

            try {
                if (!status) {
                    image = "/icon/network_off.png";
                    this.labelCartao.setVisible(true);
                }
                else {
                    this.labelCartao.setVisible(false);
                }
                this.labelStatus.setIcon(new ImageIcon(ThunderaGUI.class.getResource(image)));
            }
            catch (Exception ex) {
            }
        }

        public void updateExames() {
        	// updateUI reinstalls the panel's look-and-feel delegate, which also makes Swing lay
        	// out and repaint the grid after children change.
        	this.rootContainerExams.updateUI();
        }
    	
    	// A grade comeca com 20 linhas e cresce conforme os paineis sao adicionados
    	private void addRowLayout() {
    		// Runs before the panel is added, so the count excludes it. Example: with 20 panels
    		// present, adding the 21st sets rows to 21, keeping one column. With 19 present, the
    		// row count stays 20.
    		synchronized (this.rootContainerExams) {
            	GridLayout gridLayout = (GridLayout) this.rootContainerExams.getLayout();
            	int rows = this.rootContainerExams.getComponentCount();
            	
            	if (rows >= 20) {
            		gridLayout.setRows(rows + 1);
            	}
            }
    	}
    	
    	private void delRowLayout() {
    		// Runs before the panel is removed, so the count still includes it. Example: with 21
    		// panels in 21 rows, removing one sets rows to 20 for the 20 that remain. At 20 or
    		// fewer, the row count is left alone, so it never drops below the initial 20.
    		synchronized (this.rootContainerExams) {
    			GridLayout gridLayout = (GridLayout) this.rootContainerExams.getLayout();
            	int rows = this.rootContainerExams.getComponentCount();
            	
            	if (rows > 20) {
            		gridLayout.setRows(gridLayout.getRows() - 1);
            	}
            }
    	}
        
        /**
         * The panel must be a PainelExame, since it is cast without a check. A panel rejected by
         * either filter returns early, with no counter change and no repaint. A key that is
         * already shown is skipped as a duplicate, but the grid is still refreshed.
         */
        public void addPainel(JPanel panel, Long key) {
        	if (!filtroTipoExame((PainelExame) panel)) {
        		return;
        	}
        	
        	if (!filtroTextoExame((PainelExame) panel)) {
        		return;
        	}
        	
        	if (!isPlotted(key)) {
        		// The row count is raised before the add, because addRowLayout reads the current
        		// component count.
        		this.addRowLayout();
            	// The counter goes up only when the panel is really added. delPainel takes it back
            	// down by the same amount.
            	this.atualizaContador((PainelExame) panel, 1);
            	
            	boolean emergencia = ((PainelExame) panel).isEmergencia();
            	if (emergencia) {
            		// Emergencias entram logo apos o ultimo painel de emergencia
            		int count = this.rootContainerExams.getComponentCount();
                	int posicao = 0;
                	
                	for (int x = 0; x < count; x++) {
                		if (!(this.rootContainerExams.getComponent(x) instanceof PainelExame)) {
                			continue;
                		}
                		PainelExame painel = (PainelExame) this.rootContainerExams.getComponent(x);
                		if (painel.isEmergencia()) {
                			posicao = x + 1;
                		}
                	}
                	this.rootContainerExams.add(panel, posicao);
            	}
            	else {
            		// An index of -1 makes Container.add append the panel at the end, after all
            		// existing panels.
            		this.rootContainerExams.add(panel, -1);	
            	}
        	}
        	this.rootContainerExams.updateUI();
        }

        public void delPainel(Long key) {
        	// isPlotted having matched guarantees findByKey returns a panel here. Only the first
        	// panel with this key is removed. An unknown key changes nothing except the repaint.
        	if (this.isPlotted(key)) {
        		// The row count is lowered before the remove, because delRowLayout counts the
        		// panel about to leave.
        		this.delRowLayout();
        		
        		PainelExame panel = findByKey(key);
        		this.atualizaContador(panel, -1);
        		
        		this.rootContainerExams.remove(panel);
        	}
        	this.rootContainerExams.updateUI();
        }
        
        /**
         * Keys come back in grid order: emergency panels first, then the rest in arrival order, as
         * long as every panel was added through addPainel.
         */
        public List<Long> keys() {
        	List<Long> keys = new ArrayList<Long>();
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		PainelExame painel = (PainelExame) cp;
        		keys.add(painel.getKey());
        	}
        	return keys;
        }

        public void atualizaContador(PainelExame painel, int incremento) {
        	// The emergency suffix is stripped so an emergency panel counts under its base type.
        	// When the repository knows no extension for the type, no counter moves.
        	String tipoPainel = painel.getTipo().replaceAll(" - Emergência", ""); 
        	ExtensaoRepositorio extensaoRepositorio = SpringIoC.inject(ExtensaoRepositorio.class);
			Extensao extensao = extensaoRepositorio.buscaExtensaoPorTipo(tipoPainel);
			
			if (extensao == null) {
				return;
			}
        	// Example: with contadorWXML at 3, a call with incremento -1 makes it 2 and rewrites
        	// the checkbox text from templateContadorWXML. Each check is independent, so one
        	// extension type could only match one branch as the values stand.
        	if (extensao.getTipo().equalsIgnoreCase("WXML")) {
        		this.contadorWXML += incremento;
                this.labelWXML.setText(String.format(this.templateContadorWXML, this.contadorWXML));
            }
            
        	if (extensao.getTipo().equalsIgnoreCase("HMXML")) {
        		this.contadorHMXML += incremento;
                this.labelHMXML.setText(String.format(this.templateContadorHMXML, this.contadorHMXML));
            }
            
        	// The array is already in sorted order ("BIN" before "BINC"), as binarySearch
        	// requires. The match is exact and case-sensitive, and both codes count toward the
        	// same counter.
        	if (Arrays.binarySearch(new String[]{"BIN", "BINC"}, extensao.getTipo()) > -1) {
        		this.contadorBINC += incremento;
                this.labelBINC.setText(String.format(this.templateContadorBINC, this.contadorBINC));
            }
        }
        
        /**
         * The lowercase type is tested against "ecg", "mapa" and "holter" in that order, and the
         * first match returns that type's static filter flag. A type containing none of the three
         * always passes.
         */
        private boolean filtroTipoExame(PainelExame painel) {
        	if (painel.getTipo().toLowerCase().contains("ecg")) {
        		return FiltroExameTipo.FILTRO_WXML;
        	}
        	
        	if (painel.getTipo().toLowerCase().contains("mapa")) {
        		return FiltroExameTipo.FILTRO_HMXML;
        	}
        	
        	if (painel.getTipo().toLowerCase().contains("holter")) {
        		return FiltroExameTipo.FILTRO_BINC;
        	}

        	return true;
        }
        
        private boolean filtroTextoExame(PainelExame painel) {
        	// An empty search field lets every panel through. Otherwise the panel's own
        	// buscaTextual decides whether it matches the typed text.
        	if (!this.txtBuscaLivre.getText().isEmpty()) {
        		return painel.buscaTextual(this.txtBuscaLivre.getText());
        	}
        	return true;
        }
        
        /**
         * Same scan as keys(), returning uuids in grid order.
         */
        public List<String> uuids() {
        	List<String> uuids = new ArrayList<String>();
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		PainelExame painel = (PainelExame) cp;
        		uuids.add(painel.getUuid());
        	}
        	return uuids;
        }
        
        /**
         * Collects only the panels whose isAutomatico() is true, in grid order.
         */
        public List<PainelExame> automaticos(){
        	List<PainelExame> paineis = new ArrayList<PainelExame>();
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		PainelExame painel = (PainelExame) cp;
        		if (painel.isAutomatico()) {
        			paineis.add(painel);
        		}
        	}
        	return paineis;
        }
        
        /**
         * Returns every exam panel in grid order and leaves out any other child component.
         */
        public List<PainelExame> paineis(){
        	List<PainelExame> paineis = new ArrayList<PainelExame>();
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		PainelExame painel = (PainelExame) cp;
        		paineis.add(painel);
        	}
        	return paineis;
        }
        
        public List<PainelExame> paineis(StatusExame[] status){
        	List<PainelExame> paineis = new ArrayList<PainelExame>();
        	
        	// This sorts the caller's array in place, into the enum's declaration order, because
        	// binarySearch below needs a sorted array. Example: {ERRO, LAUDO_ENVIADO} is searched
        	// in ordinal order, and a panel whose status is ERRO gets an index of 0 or more and is
        	// kept. An empty array returns an empty list.
        	Arrays.sort(status);
        	
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		PainelExame painel = (PainelExame) cp;
        		int posix = Arrays.binarySearch(status, painel.getStatus());
        		
        		if (posix > -1) {
        			paineis.add(painel);	
        		}
        		
        	}
        	return paineis;
        }

        /**
         * Linear scan over the grid, used by addPainel to reject duplicate keys and by delPainel
         * before removing.
         */
        public boolean isPlotted(Long key) {
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		
        		PainelExame painel = (PainelExame) cp;
        		if (painel.getKey().equals(key)) {
        			return true;
        		}
        	}
        	return false;
        }
        
        /**
         * Same scan as the key version, matching on getUuid() instead.
         */
        public boolean isPlotted(String uuid) {
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		
        		PainelExame painel = (PainelExame) cp;
        		if (painel.getUuid().equals(uuid)) {
        			return true;
        		}
        	}
        	return false;
        }
        
        /**
         * Returns the first panel whose key matches, or null when none does. Callers that skip
         * isPlotted must handle the null.
         */
        public PainelExame findByKey(Long key) {
        	PainelExame painel = null;
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		
        		if (((PainelExame) cp).getKey().equals(key)) {
        			painel = (PainelExame) cp;
        			break;
        		}
        	}
        	return painel;
        }
        
        /**
         * Returns the first panel whose uuid matches, or null when none does.
         */
        public PainelExame findByUuid(String uuid) {
        	PainelExame painel = null;
        	for (Component cp : this.rootContainerExams.getComponents()) {
        		if (!(cp instanceof PainelExame)) {
        			continue;
        		}
        		
        		if (((PainelExame) cp).getUuid().equals(uuid)) {
        			painel = (PainelExame) cp;
        			break;
        		}
        	}
        	return painel;
        }
                
        public void logout() {
            Session session = Session.getInstance();
            
            // The offline flag is saved before destroy() and written back to the Session instance
            // afterwards, so it survives the logout.
            boolean isOffline = session.isOffline();
            
            session.destroy();

            // The async shutdown flag is raised before the queue, the executor task and the async
            // pool are stopped.
            ThunderaAsync.setShutdow(true);
            
            Session.getInstance().setOffline(isOffline);
            
            ExameQueue.getInstance().destroy();
            
            Executores.getInstance().stopTask();
            
            ThunderaAsync.getInstance().shutdow();
            
            try {
                // Waits one second after stopping the background work before shutting down the
                // HTTP client. An interruption is logged and the logout continues.
                Thread.sleep(1000);
            }
            catch (Exception ex) {
            	ThunderaLog.error(ex.getMessage(), ex);
            }
            
            ThunderaClient client = SpringIoC.inject(ThunderaClient.class);
            client.shutdow();
            
            // Proxy settings are reapplied to the client right after its shutdown, using the
            // stored webservice record.
            this.httpClient();
            
            // The validation window opens last. When logout comes from the button, stop() then
            // disposes this frame.
            ValidacaoGUI gui = new ValidacaoGUI();
            gui.start();
        }
        
}
