/*
 * Builds the main menu bar and wires each item to its action. The constructor reads the current
 * session's credential once: administrators get the user and configuration entries, and everyone
 * else gets the exam and report entries. It then calls events(), which attaches one listener per
 * item. Most listeners just start a GUI. Logoff tears down the session and background work before
 * reopening login. The PDF item resolves a folder from the repository and lets the user open a
 * file in it. The serial-number item scans a chosen folder for recorder files.
 */
package br.ind.micromed.nomadx.menu;

import br.ind.micromed.nomadx.configuracao.GeralGUI;
import br.ind.micromed.nomadx.configuracao.UsuarioGUI;
import br.ind.micromed.nomadx.exame.ProgramarExameGUI;
import br.ind.micromed.nomadx.executores.Executores;
import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.laudo.LaudoEnviadoGUI;
import br.ind.micromed.nomadx.login.AutenticacaoGUI;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.senha.AlterarSenhaGUI;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.util.NSGravadorUtil;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class NomadXMenu extends JMenuBar {

    private static final long serialVersionUID = -3568001783565717057L;
    /**
     * Used only by logoff, where it is cast to OperacaoGUI and stopped, so the frame passed in
     * must implement that interface.
     */
    private JFrame jFrame;
    private JMenuItem jMenuItemUsuario;
    private JMenuItem jMenuItemAlterarSenha;
    private JMenuItem jMenuItemSair;
    private JMenuItem jMenuItemProgramarExame;
    private JMenuItem jMenuItemLaudoPDF;
    private JMenuItem jMenuItemLaudoEnviado;
    private JMenuItem jMenuItemGeral;
    private JMenuItem jMenuItemSobre;
    private JMenuItem jMenuItemNSGravador;

    /**
     * Requires Session.getInstance() to already hold a credential, because its administrator flag
     * is read for every role-dependent item; visibility is set once here and never recomputed by
     * this class.
     */
    public NomadXMenu(JFrame jFrame) {
        this.jFrame = jFrame;
        Session session = Session.getInstance();

        JMenu jMenuNomadX = new JMenu("NomadNET");
        add(jMenuNomadX);

        JMenu jMenuExame = new JMenu("Exame");
        add(jMenuExame);

        JMenu jMenuLaudo = new JMenu("Laudo");
        add(jMenuLaudo);

        JMenu jMenuConfiguracao = new JMenu("Configuração");
        // Administrators see Configuração and Usuário, while the exam and report items below are
        // hidden for them, so for an administrator the Exame and Laudo menus open empty.
        jMenuConfiguracao.setVisible(session.getCredencial().isAdministrador());
        add(jMenuConfiguracao);

        JMenu jMenuAjuda = new JMenu("Ajuda");
        add(jMenuAjuda);

        jMenuItemUsuario = new JMenuItem("Usuário");
        jMenuItemUsuario.setVisible(session.getCredencial().isAdministrador());
        jMenuNomadX.add(jMenuItemUsuario);

        jMenuItemAlterarSenha = new JMenuItem("Alterar Senha");
        jMenuNomadX.add(jMenuItemAlterarSenha);

        jMenuItemSair = new JMenuItem("Logoff");
        jMenuNomadX.add(jMenuItemSair);

        jMenuItemProgramarExame = new JMenuItem("Programar Exame");
        jMenuItemProgramarExame.setVisible(!session.getCredencial().isAdministrador());
        jMenuExame.add(jMenuItemProgramarExame);

        jMenuItemLaudoPDF = new JMenuItem("Laudo PDF");
        jMenuItemLaudoPDF.setVisible(!session.getCredencial().isAdministrador());
        jMenuLaudo.add(jMenuItemLaudoPDF);

        jMenuItemLaudoEnviado = new JMenuItem("Laudo Enviado(PACS)");
        jMenuItemLaudoEnviado.setVisible(!session.getCredencial().isAdministrador());
        jMenuLaudo.add(jMenuItemLaudoEnviado);

        jMenuItemGeral = new JMenuItem("Geral");
        jMenuConfiguracao.add(jMenuItemGeral);

        jMenuItemSobre = new JMenuItem("Sobre");
        jMenuAjuda.add(jMenuItemSobre);

        jMenuItemNSGravador = new JMenuItem("NS Gravador");
        jMenuAjuda.add(jMenuItemNSGravador);

        // Must run after every item is created, because events() dereferences each item field to
        // attach its listener.
        events();
    }

    /**
     * Each listener builds a new object on every click instead of reusing one; only logoff, Laudo
     * PDF, Sobre and NS Gravador do something other than construct a GUI and call start().
     */
    private void events() {
        jMenuItemUsuario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UsuarioGUI gui = new UsuarioGUI();
                gui.start();
            }
        });

        jMenuItemAlterarSenha.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AlterarSenhaGUI gui = new AlterarSenhaGUI();
                gui.start();
            }
        });

        jMenuItemSair.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Teardown order: the session is destroyed first, the async shutdown flag is
                // raised before running tasks are stopped and the async pool is shut down, and
                // only then is the main frame stopped and the login screen started. Any exception
                // skips the remaining steps and is only logged, so a failure here leaves the login
                // screen unopened.
                try {
                    Session session = Session.getInstance();
                    session.destroy();

                    ThunderaAsync.setShutdow(true);
                    Executores.getInstance().stopTask();
                    ThunderaAsync.getInstance().shutdow();

                    ((OperacaoGUI) jFrame).stop();

                    AutenticacaoGUI gui = new AutenticacaoGUI();
                    gui.start();
                } catch (Exception ex) {
                    ThunderaLog.error(ex.getMessage(), ex);
                }
            }
        });

        jMenuItemProgramarExame.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProgramarExameGUI gui = new ProgramarExameGUI();
                gui.start();
            }
        });

        jMenuItemLaudoPDF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The repository lookup and record load happen on every click rather than being
                // cached; the record's PDF folder is then created if needed and browsed through
                // abrirDiretorio.
                NomadXRepositorio nomadXRepositorio = SpringIoC.inject(NomadXRepositorio.class);

                NomadX nomadX = nomadXRepositorio.buscaNomadX();
                nomadX.apply();

                abrirDiretorio(nomadX.getNomadxPdf(), "Laudo Holter PDF");
            }
        });

        jMenuItemLaudoEnviado.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LaudoEnviadoGUI gui = new LaudoEnviadoGUI();
                gui.start();
            }
        });

        jMenuItemGeral.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GeralGUI gui = new GeralGUI();
                gui.start();
            }
        });

        jMenuItemSobre.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringBuilder builder = new StringBuilder();
                builder.append("NomadNET\n");
                builder.append("Versão: ").append("2.0.0.9");

                JOptionPane.showMessageDialog(null, builder.toString(),
                        "Micromed", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        jMenuItemNSGravador.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Starts in the folder named by the PUBLIC environment variable; if it is unset,
                // getenv returns null and the chooser falls back to the user's default directory.
                JFileChooser chooser = new JFileChooser(System.getenv("PUBLIC"));
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                FileFilter filter = new FileNameExtensionFilter("Exames Holter", "BIN|BINC");
                chooser.addChoosableFileFilter(filter);
                int status = chooser.showDialog(null, "Abrir");

                if (status == JFileChooser.APPROVE_OPTION) {
                    // The name is lowercased before matching, so BIN, Bin and bin all pass, and
                    // only the name's ending is tested; listFiles looks at direct children only,
                    // so subfolders are not searched.
                    File[] files = chooser.getSelectedFile().listFiles(new java.io.FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            String name = pathname.getName().toLowerCase();
                            return name.endsWith("bin") || name.endsWith("binc");
                        }
                    });

                    StringBuilder builder = new StringBuilder();
                    builder.append("Números de Série encontrados:\n");

                    // Results come back as a Set, so a serial number found in several files is
                    // listed once; with no matches only the heading line is shown.
                    Set<String> numerosDeSerie = NSGravadorUtil.gravadores(files);

                    for (String ns : numerosDeSerie) {
                        builder.append(ns).append("\n");
                    }

                    JOptionPane.showMessageDialog(null, builder.toString(),
                            "Micromed", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
    }

    /**
     * Creates the folder when it does not exist, then opens a single-file chooser there with a PDF
     * filter labelled by descricao, and opens the picked file in the system's default application.
     * Any failure, including Desktop being unsupported or no application being associated, is only
     * logged, so the user sees no error.
     */
    private void abrirDiretorio(String path, String descricao) {
        try {
            File root = new File(path);
            if (!root.exists()) {
                root.mkdirs();
            }

            JFileChooser chooser = new JFileChooser(path);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            FileFilter filter = new FileNameExtensionFilter(descricao, "pdf");
            chooser.addChoosableFileFilter(filter);
            int status = chooser.showDialog(null, "Abrir");

            if (status == JFileChooser.APPROVE_OPTION) {
                Desktop desktop = Desktop.getDesktop();
                desktop.open(chooser.getSelectedFile());
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }
}
