/*
 * Startup dialog that, once opened, sets the HTTP proxy from the stored webservice record and then
 * either sends an unconfigured installation to the identification screen or validates it against
 * the server on worker threads. StatusThunderaTask fills the shared Session (uuid, url, mac) and
 * sets isValid. Only when that is true does it start AutorizacaoThunderaTask, which relies on that
 * Session, stores what the server returns and requires the contact check before opening
 * authentication. Failures lead to an offline prompt run on the event thread. Progress grows 25,
 * 25 and 50, and Swing work from the workers is posted with invokeLater.
 */
package br.ind.micromed.thundera.central.validacao.gui;

import br.ind.micromed.thundera.central.Aplicacao;
import br.ind.micromed.thundera.central.contato.WebContatoGUI;
import br.ind.micromed.thundera.central.gui.api.OperacaoGUI;
import br.ind.micromed.thundera.central.login.gui.AutenticacaoThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.IdentificacaoThunderaGUI;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.util.ValidacaoUtil;
import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.request.AutorizacaoCentralHttpRequest;
import br.ind.micromed.thundera.http.request.StatusCentralHttpRequest;
import br.ind.micromed.thundera.util.gui.WindowUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.net.RecuperaMacAddress;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;

public class ValidacaoGUI extends JDialog implements OperacaoGUI {

    /**
     * Default range is 0 to 100, so the three steps of the full path (25 + 25 + 50) fill it
     * exactly; the offline paths stop at 25 or 50.
     */
    private JProgressBar barraDeProgresso;
    /**
     * Written only by StatusThunderaTask; it stays false when the status response is empty, which
     * leads to the offline prompt.
     */
    private boolean isValid = false;
    /**
     * Holds a placeholder until windowOpened replaces it with Session.build.
     */
    private JLabel labelBuild;

    private static final long serialVersionUID = 5769675198881807256L;

    public ValidacaoGUI() {
        setSize(400, 200);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel rootContainer = new JPanel();
        rootContainer.setBackground(Color.DARK_GRAY);
        rootContainer.setBounds(0, 0, 394, 172);
        getContentPane().add(rootContainer);

        JLabel labelLogo = new JLabel("");
        labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
        labelLogo.setIcon(new ImageIcon(ValidacaoGUI.class.getResource("/icon/micromed.png")));

        JLabel labelConexao = new JLabel("");
        labelConexao.setHorizontalAlignment(SwingConstants.CENTER);
        labelConexao.setIcon(new ImageIcon(ValidacaoGUI.class.getResource("/icon/network-icon.png")));

        barraDeProgresso = new JProgressBar();

        labelBuild = new JLabel("Versão: 0.0.0.0");
        labelBuild.setForeground(Color.WHITE);

        GroupLayout groupLayout = new GroupLayout(rootContainer);
        // Logo and connection icon span the full width; the progress bar sits between container
        // gaps; a flexible leading gap (preferred 328) pushes the build label to the right edge.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                .addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
                .addComponent(labelConexao, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
                .addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(barraDeProgresso, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE).addContainerGap()).addGroup(groupLayout.createSequentialGroup().addContainerGap(328, Short.MAX_VALUE).addComponent(labelBuild).addContainerGap()));
        // Top to bottom: logo, connection icon, build label, progress bar; the gap before the
        // build label has no maximum, so it absorbs any extra height.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addComponent(labelLogo).addPreferredGap(ComponentPlacement.RELATED).addComponent(labelConexao).addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE).addComponent(labelBuild).addPreferredGap(ComponentPlacement.RELATED).addComponent(barraDeProgresso, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        rootContainer.setLayout(groupLayout);

        WindowUtil windowUtil = new WindowUtil();
        // Runs after setSize so centering uses the final 400x200 size.
        windowUtil.centralize(this).setIconImage(this, "central.png");

        // Only registers listeners; no repository or network work happens until the window is
        // first opened.
        events();
    }

    @Override
    public void start() {
        // Showing the dialog fires windowOpened, which starts the whole validation chain.
        setVisible(true);
    }

    @Override
    public void stop() {
        // Unlike windowClosing, this does not call Aplicacao.shutdown, so the caller can open the
        // next window afterwards.
        dispose();
        setVisible(false);
    }

    @Override
    public void events() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                if (isShowing()) {
                    // Session.build is a static value read here, and it is also sent in both
                    // requests.
                    labelBuild.setText(new StringBuilder("Versão: ").append(Session.build).toString());
                    // The proxy is applied to the injected client before verificacao, so it is in
                    // place before the status thread starts.
                    httpClient();
                    verificacao();
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Only a user close reaches this listener; it ends the application rather than
                // just hiding the dialog.
                dispose();
                Aplicacao.shutdown();
            }
        });
    }

    private void httpClient() {
        // The webservice record is dereferenced directly, so it must exist before this dialog
        // opens.
        Webservice webservice = SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice();

        ThunderaClient client = SpringIoC.inject(ThunderaClient.class);
        if (webservice.isUsaProxy()) {
            String host = webservice.getEnderecoProxy();
            int port = webservice.getPortaProxy();
            String user = webservice.getUsuarioProxy();
            // The stored proxy password is Base64 text; the decoded bytes become a String in the
            // platform default charset and then a char array for the client.
            byte[] buffer = Base64.decodeBase64(webservice.getSenhaProxy().getBytes());
            char[] password = new String(buffer).toCharArray();
            client.proxy(host, port, user, password);
        }
    }

    private void verificacao() {
        Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
        // Both fields must be empty to count as unconfigured; e.g. an empty uuid with a non-empty
        // nome still goes to the status check.
        if (thundera.getUuid().isEmpty() && thundera.getNome().isEmpty()) {
            ThunderaLog.debug("Thundera não configurado!");
            // Runs on the event thread (called from windowOpened), so the window swap needs no
            // invokeLater here.
            stop();
            IdentificacaoThunderaGUI gui = new IdentificacaoThunderaGUI();
            gui.start();
        } else {
            // Network work runs off the event thread so the dialog can still repaint its progress
            // bar.
            Thread threadStatus = new Thread(new StatusThunderaTask());
            threadStatus.start();
        }
    }

    /**
     * Verifica se o uuid é valido e está configurado no webservice.
     */
    private class StatusThunderaTask implements Runnable {

        @Override
        public void run() {
            Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
            Webservice webservice = SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice();
            // The MAC is sent even if null; only the authorization task checks for a null MAC.
            String mac = new RecuperaMacAddress().macUsed();

            Map<StatusCentralHttpRequest.KeyParam, Object> param = new HashMap<>();
            param.put(StatusCentralHttpRequest.KeyParam.URL, webservice.getURL());
            param.put(StatusCentralHttpRequest.KeyParam.UUID, thundera.getUuid());
            param.put(StatusCentralHttpRequest.KeyParam.BUILD, Session.build);
            param.put(StatusCentralHttpRequest.KeyParam.MAC, mac);

            StatusCentralHttpRequest request = SpringIoC.inject(StatusCentralHttpRequest.class);
            Map<StatusCentralHttpRequest.KeyResponse, Object> response = request.doRequest(param);
            // An empty response counts as a failure; a non-empty one must carry HABILITADO as a
            // Boolean, or the cast or unboxing throws.
            if (!response.isEmpty()) {
                isValid = ((Boolean) response.get(StatusCentralHttpRequest.KeyResponse.HABILITADO)).booleanValue();
            }

            // Advances by 25 whatever the outcome, before the Session is updated.
            incrementaProgresso(25);
            Session session = Session.getInstance();
            session.setUuid(thundera.getUuid());
            session.setUrl(webservice.getURL());
            // mac is static on Session, and AutorizacaoThunderaTask reads it from there rather
            // than from a parameter.
            Session.mac = mac;
            session.get();

            // On success the next task starts from this worker thread; otherwise offline() moves
            // the prompt to the event thread itself.
            if (isValid) {
                session.setOffline(false);
                Thread threadAutorizacao = new Thread(new AutorizacaoThunderaTask());
                threadAutorizacao.start();
            } else {
                String msg = "Não foi possível estabelecer comunicação com o servidor.\nDeseja trabalhar de forma offline?";
                offline(msg, session);
            }
        }

    }

    /*
     * Executada após StatusThunderaTask, que preenche a sessão usada aqui.
     */
    private class AutorizacaoThunderaTask implements Runnable {

        @Override
        public void run() {
            // Takes the bar to 50 before any check, so the null-MAC path stops at 50.
            incrementaProgresso(25);

            ValidacaoUtil validacaoUtil = SpringIoC.inject(ValidacaoUtil.class);
            ThunderaRepositorio repositorio = SpringIoC.inject(ThunderaRepositorio.class);

            Thundera thundera = repositorio.buscaThundera();
            Session session = Session.getInstance();

            // A null MAC skips the request entirely and goes straight to the offline prompt.
            if (Session.mac == null) {
                String msg = "Não foi possível estabelecer comunicação com o servidor, erro de credenciais.\nDeseja trabalhar de forma offline?";
                offline(msg, session);
                return;
            }

            Map<AutorizacaoCentralHttpRequest.KeyParam, Object> param = new HashMap<>();
            // The URL comes from the Session filled by StatusThunderaTask, which is why this task
            // must run after it.
            param.put(AutorizacaoCentralHttpRequest.KeyParam.URL, session.getUrl());
            param.put(AutorizacaoCentralHttpRequest.KeyParam.UUID, thundera.getUuid());
            param.put(AutorizacaoCentralHttpRequest.KeyParam.BUILD, Session.build);
            param.put(AutorizacaoCentralHttpRequest.KeyParam.MAC, Session.mac);

            AutorizacaoCentralHttpRequest request = SpringIoC.inject(AutorizacaoCentralHttpRequest.class);
            Map<AutorizacaoCentralHttpRequest.KeyResponse, Object> response = request.doRequest(param);

            // An empty response skips saving and the ValidacaoUtil updates, but the flow still
            // goes on to the phrase bank and contact check below.
            if (!response.isEmpty()) {
                boolean habilitado = ((Boolean) response.get(AutorizacaoCentralHttpRequest.KeyResponse.HABILITADO)).booleanValue();
                String nome = (String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.NOME);
                boolean thunderaFull = ((Boolean) response.get(AutorizacaoCentralHttpRequest.KeyResponse.THUNDERA_FULL)).booleanValue();
                // The timeout arrives as text; a non-numeric value throws NumberFormatException
                // out of run, ending this thread before anything is saved.
                Long tempoDeExpiracaoDeSessao = Long.parseLong((String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.TEMPO_EXPIRACAO_SESSAO));

                thundera.setNome(nome);
                thundera.setHabilitado(habilitado);
                thundera.setThunderaFull(thunderaFull);
                // The name and flags are saved to the repository before the Session receives the
                // name and expiry time.
                repositorio.salvarOuAtualizar(thundera);

                session.setNome(nome);
                session.setTempoDeExpiracao(tempoDeExpiracaoDeSessao);

                String config = (String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.CONFIG);
                validacaoUtil.configuracao(config);

                String users = (String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.USERS);
                validacaoUtil.usuarios(users);

                String reviewer = (String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.REVIEWER);
                validacaoUtil.revisores(reviewer);

                String credenciaisSenhas = (String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.CREDENCIAIS_SENHAS);
                validacaoUtil.credencialSenhas(credenciaisSenhas);

                String politicaSenhas = (String) response.get(AutorizacaoCentralHttpRequest.KeyResponse.POLITICA_SENHAS);
                validacaoUtil.politicaSenhas(politicaSenhas);
            }

            // Reaches 100 on the full path, before loading the phrase bank.
            incrementaProgresso(50);
            validacaoUtil.bancoDeFrases();

            // May block this worker thread until the user closes the contact window.
            boolean atualizado = verificaAtualizacaoDeContatoEndereco();
            if (atualizado) {
                // The window swap is posted to the event thread because this code runs on a
                // worker.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                        AutenticacaoThunderaGUI gui = new AutenticacaoThunderaGUI();
                        gui.start();
                    }
                });
            } else {
                ThunderaLog.debug("Não foi possível atualizar ou verificar se foi atualizado o Contato e o Endereço");
                // Without a confirmed contact update the application ends.
                Aplicacao.shutdown();
            }
        }
    }

    /**
     * Called from worker threads, so the change is posted to the event thread; the value is added
     * to the current value, not set absolutely.
     */
    private void incrementaProgresso(final int valor) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                barraDeProgresso.setValue(barraDeProgresso.getValue() + valor);
            }
        });
    }

    private void offline(final String msg, final Session session) {
        // From a worker thread the method posts itself to the event thread and returns at once, so
        // the modal confirm dialog always opens on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    offline(msg, session);
                }
            });
            return;
        }
        // A null parent centers the prompt on screen; closing it returns CLOSED_OPTION, which goes
        // to the shutdown branch like NO.
        int isOffline = JOptionPane.showConfirmDialog(null, msg, "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        // Se escolheu a opção de trabalhar de forma offline
        if (isOffline == JOptionPane.YES_OPTION) {
            // The offline flag is set before the authentication window opens.
            session.setOffline(true);
            stop();
            AutenticacaoThunderaGUI gui = new AutenticacaoThunderaGUI();
            gui.start();
        } else {
            stop();
            Aplicacao.shutdown();
        }
    }

    /**
     * Verificar Atualização de Contato e Endereço Verifica e solicita a
     * atualização do contato e endereço.
     */
    private static boolean verificaAtualizacaoDeContatoEndereco() {
        // Stays false if any step throws; the exception is logged and the caller then shuts down.
        boolean atualizado = false;
        try {
            ThunderaRepositorio repositorio = SpringIoC.inject(ThunderaRepositorio.class);
            // If the contact is already marked updated, no window is shown and true is returned.
            atualizado = repositorio.thunderaAtualizouContato();
            if (!atualizado) {
                // A one-element array lets the anonymous Runnable hand the created window back to
                // this thread.
                final WebContatoGUI[] gui = new WebContatoGUI[1];
                // invokeAndWait returns only after the window is created and started, so gui[0] is
                // non-null afterwards; it is only ever reached from a worker thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        gui[0] = new WebContatoGUI();
                        gui[0].start();
                    }
                });
                // aguarda o fechamento da janela de contato
                while (gui[0].isShowing()) {
                }
                // Read only after the window has stopped showing, so it reflects the user's final
                // choice.
                atualizado = gui[0].isUpdate();
                if (atualizado) {
                    Thundera thundera = repositorio.buscaThundera();
                    // The local record is marked updated by id, so the next start skips the
                    // contact window.
                    repositorio.atualizaContato(thundera.getId());
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return atualizado;
    }
}
