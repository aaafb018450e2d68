/*
 * Edits the webservice connection settings held in a WebserviceModel that is loaded through
 * WebserviceRepositorio and bound to the form fields by a JGoodies BeanAdapter. Address, port,
 * proxy fields and the proxy checkbox write straight into the bean through value models, while the
 * protocol combo box is copied into the bean by hand. Saving is gated by a connection test: Save
 * starts disabled, turns on only after TesteConexaoRequestHttp reports success, and turns off
 * again whenever address, port or protocol change. The constructor builds both layouts and then
 * calls events() and applyValues(), in that order, so listeners exist before the proxy fields are
 * first enabled or cleared.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.nomadx.http.TesteConexaoRequestHttp;
import br.ind.micromed.nomadx.model.WebserviceModel;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;

import org.apache.commons.lang3.StringUtils;

public class PanelWebservice extends JPanel implements OperacaoPanel {

    private static final long serialVersionUID = -3738051101012901937L;

    /**
     * Host dialog; the Sair button casts it to OperacaoGUI and calls stop(), so the dialog passed
     * in must implement that interface.
     */
    private JDialog jDialog;

    private JTextField jTextFieldEndereco;
    private JFormattedTextField jFormattedTextFieldPorta;
    private JComboBox<String> jComboBoxProtocolo;
    private JCheckBox jCheckBoxUtilizaProxy;
    private JTextField jTextFieldHostProxy;
    private JFormattedTextField jFormattedTextFieldPortaProxy;
    private JTextField jTextFieldUsuarioProxy;
    private JPasswordField jPasswordFieldSenhaProxy;

    private JButton jButtonSalvar;
    private JButton jButtonTesteConexao;
    private JButton jButtonSair;

    /**
     * Result of the last connection test, set by the test button and reset to false by any edit
     * that invalidates that test.
     */
    private boolean testeConexao = false;

    /**
     * Built with observeChanges set to true, so the adapter listens to the bean, and every value
     * model taken from it reads and writes the named bean property.
     */
    private BeanAdapter<WebserviceModel> beanAdapter;
    
    public PanelWebservice(JDialog jDialog) {
        this.jDialog = jDialog;

        // carregaWebservico returns null when loading fails, in which case the adapter is created
        // without a bean.
        beanAdapter = new BeanAdapter<WebserviceModel>(carregaWebservico(), true);
        
        JLabel jLabelEndereco = new JLabel("Endereço: *");
        // Passing false for commitOnFocusLost commits on every keystroke, so each character typed
        // fires the invalidation listener added in events(); the proxy text fields use the factory
        // default instead.
        jTextFieldEndereco = BasicComponentFactory.createTextField(beanAdapter.getValueModel("endereco"), false);
        
        JLabel jLabelPorta = new JLabel("Porta: *");
        // The "####" pattern formats the port as a plain integer without grouping separators;
        // setMaxDigits only caps the text length at five characters and does not check the numeric
        // range.
        jFormattedTextFieldPorta = BasicComponentFactory.createIntegerField(beanAdapter.getValueModel("porta"), new DecimalFormat("####"));
        setMaxDigits(jFormattedTextFieldPorta, 5);
        
        JLabel jLabelProtocolo = new JLabel("Protocolo: *");
        // The combo box is not bound to a bean property; its selection is seeded from the bean
        // here, and the listener below copies each new choice back.
        jComboBoxProtocolo = BasicComponentFactory.createComboBox(new SelectionInList<String>(Arrays.asList("https", "http")));
        // Selecting before any listener is attached means this initial selection neither rewrites
        // the bean nor disables Save.
        jComboBoxProtocolo.setSelectedItem(beanAdapter.getBean().getProtocolo());
        jComboBoxProtocolo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				beanAdapter.getBean().setProtocolo(jComboBoxProtocolo.getSelectedItem().toString());
			}
		});

        // Bound to usaProxy, but configuracaoProxy also sets that property explicitly whenever the
        // checkbox is toggled.
        jCheckBoxUtilizaProxy = BasicComponentFactory.createCheckBox(beanAdapter.getValueModel("usaProxy"), "Utiliza Proxy.");

        JPanel jPanelProxy = new JPanel();
        jPanelProxy.setBorder(new LineBorder(Color.LIGHT_GRAY));
        
        jButtonSalvar = new JButton("Salvar");
        // Save stays disabled until a successful connection test enables it.
        jButtonSalvar.setEnabled(false);
        jButtonSalvar.setIcon(new ImageIcon(getClass().getResource("/icon/disk.png")));
        
        jButtonTesteConexao = new JButton("Teste Conexão");
        jButtonTesteConexao.setIcon(new ImageIcon(getClass().getResource("/icon/transmit_blue.png")));
        
        jButtonSair = new JButton("Sair");
        jButtonSair.setIcon(new ImageIcon(getClass().getResource("/icon/cancel.png")));
        
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jPanelProxy, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
                        .addComponent(jLabelEndereco)
                        .addComponent(jLabelPorta)
                        .addComponent(jLabelProtocolo)
                        .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
                            .addComponent(jCheckBoxUtilizaProxy, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        	.addComponent(jComboBoxProtocolo, Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jFormattedTextFieldPorta, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE))
                        .addComponent(jTextFieldEndereco, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(jButtonSalvar)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonTesteConexao)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jButtonSair)))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelEndereco)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextFieldEndereco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelPorta)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jFormattedTextFieldPorta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelProtocolo)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jComboBoxProtocolo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18)
                    .addComponent(jCheckBoxUtilizaProxy)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPanelProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED, 183, Short.MAX_VALUE)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonSalvar)
                        .addComponent(jButtonTesteConexao)
                        .addComponent(jButtonSair))
                    .addContainerGap())
        );

        // The proxy components are created here, after the main layout was defined, but before
        // jPanelProxy receives its own layout below; GroupLayout only needs them to exist by the
        // time the groups are built.
        JLabel jLabelHostProxy = new JLabel("Host:");
        jTextFieldHostProxy = BasicComponentFactory.createTextField(beanAdapter.getValueModel("enderecoProxy"));
        
        JLabel jLabelPortaProxy = new JLabel("Porta:");
        jFormattedTextFieldPortaProxy = BasicComponentFactory.createIntegerField(beanAdapter.getValueModel("portaProxy"), new DecimalFormat("####"));
        setMaxDigits(jFormattedTextFieldPortaProxy, 5);
        
        JLabel jLabelUsuario = new JLabel("Usuário:");
        jTextFieldUsuarioProxy = BasicComponentFactory.createTextField(beanAdapter.getValueModel("usuarioProxy"));
        
        JLabel jLabelSenha = new JLabel("Senha:");
        jPasswordFieldSenhaProxy = BasicComponentFactory.createPasswordField(beanAdapter.getValueModel("senhaProxy"));
        
        GroupLayout groupLayoutPanelProxy = new GroupLayout(jPanelProxy);
        groupLayoutPanelProxy.setHorizontalGroup(
            groupLayoutPanelProxy.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelProxy.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayoutPanelProxy.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayoutPanelProxy.createSequentialGroup()
                            .addGroup(groupLayoutPanelProxy.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabelHostProxy)
                                .addComponent(jTextFieldHostProxy, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayoutPanelProxy.createParallelGroup(Alignment.LEADING)
                                .addComponent(jFormattedTextFieldPortaProxy, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelPortaProxy)))
                        .addComponent(jLabelUsuario)
                        .addComponent(jLabelSenha)
                        .addGroup(groupLayoutPanelProxy.createParallelGroup(Alignment.TRAILING, false)
                            .addComponent(jPasswordFieldSenhaProxy, Alignment.LEADING)
                            .addComponent(jTextFieldUsuarioProxy, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)))
                    .addContainerGap(77, Short.MAX_VALUE))
        );
        groupLayoutPanelProxy.setVerticalGroup(
            groupLayoutPanelProxy.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayoutPanelProxy.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayoutPanelProxy.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelHostProxy)
                        .addComponent(jLabelPortaProxy))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayoutPanelProxy.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jTextFieldHostProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jFormattedTextFieldPortaProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelUsuario)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jTextFieldUsuarioProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabelSenha)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jPasswordFieldSenhaProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(15, Short.MAX_VALUE))
        );
        jPanelProxy.setLayout(groupLayoutPanelProxy);
        setLayout(groupLayout);
        
        // events() must run before applyValues() so the listeners are in place; applyValues then
        // sets the proxy fields' enabled state from the loaded checkbox value.
        events();
        applyValues();
    }

    /**
     * Wires all listeners, covering test invalidation, proxy toggling, saving, testing and
     * closing.
     */
    @Override
    public void events() {
        // Any change to the tested values turns saving off until a new test succeeds.
        PropertyChangeListener invalidaTeste = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				testeConexao = false;
				jButtonSalvar.setEnabled(false);
			}
		};
        // Value-model listeners fire on any value change, including changes made through the bean
        // adapter, not only on user typing.
        beanAdapter.getValueModel("endereco").addValueChangeListener(invalidaTeste);
        beanAdapter.getValueModel("porta").addValueChangeListener(invalidaTeste);
        // A second listener on the protocol combo; the constructor's listener updates the bean and
        // this one invalidates the test, so both run on each selection.
        jComboBoxProtocolo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				testeConexao = false;
				jButtonSalvar.setEnabled(false);
			}
		});
        jCheckBoxUtilizaProxy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				configuracaoProxy();
			}
		});
        jButtonSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When valido() fails nothing is shown here, and the save is skipped.
				if (beanAdapter.getBean().valido()) {
					// salvar() returning false is the only failure path reported to the user.
					if (beanAdapter.getBean().salvar()) {
						JOptionPane.showMessageDialog(null, "Webservice atualizado com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Erro ao atualizar a configuração de webservice.", "Micromed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
        jButtonTesteConexao.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Save is disabled before the request, so a failed or interrupted test leaves it
				// off.
				jButtonSalvar.setEnabled(false);
				// The request runs synchronously inside the action listener on the event dispatch
				// thread, so the window does not respond until it returns.
				TesteConexaoRequestHttp testeConexaoRequestHttp = SpringIoC.inject(TesteConexaoRequestHttp.class);
				// The test uses the underlying entity from getWebservice(), which carries the
				// values currently bound to the form.
				testeConexao = testeConexaoRequestHttp.request(beanAdapter.getBean().getWebservice());
				jButtonSalvar.setEnabled(testeConexao);
				if (testeConexao) {
					JOptionPane.showMessageDialog(null, "Conexão estabelecida com sucesso.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "Não foi possível estabelecer a conexão.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
        jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((OperacaoGUI) jDialog).stop();
			}
		});
    }

    /**
     * Re-applies the proxy checkbox state to the bean and to the enabled state of the proxy
     * fields.
     */
    @Override
    public void applyValues() {
        configuracaoProxy();
    }
    
    /**
     * Loads the stored webservice record and wraps it in a new model; any exception is logged and
     * null is returned instead of being propagated.
     */
    private WebserviceModel carregaWebservico() {
        try {
        	WebserviceRepositorio webserviceRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
            return new WebserviceModel(webserviceRepositorio.buscaWebservice());
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return null;
        }
    }
    
    /**
     * Mirrors the checkbox into the bean and enables the four proxy fields only when it is
     * checked.
     */
    private void configuracaoProxy() {
        try {
        	beanAdapter.getBean().setUsaProxy(jCheckBoxUtilizaProxy.isSelected());
            jTextFieldHostProxy.setEnabled(jCheckBoxUtilizaProxy.isSelected());
            jFormattedTextFieldPortaProxy.setEnabled(jCheckBoxUtilizaProxy.isSelected());
            jTextFieldUsuarioProxy.setEnabled(jCheckBoxUtilizaProxy.isSelected());
            jPasswordFieldSenhaProxy.setEnabled(jCheckBoxUtilizaProxy.isSelected());
            // When the proxy is unchecked, host, user and password are reset to empty strings and
            // the port to 0, so turning the proxy off also discards any values typed earlier,
            // including those loaded from storage.
            if (!jCheckBoxUtilizaProxy.isSelected()) {
                beanAdapter.getBean().setEnderecoProxy("");
                beanAdapter.getBean().setPortaProxy(0);
                beanAdapter.getBean().setUsuarioProxy("");
                beanAdapter.getBean().setSenhaProxy("");
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * Caps a formatted field's text length by trimming it on each key release; for example, with
     * max 5, typing a sixth digit into "12345" gives "123456", which is cut back to "12345".
     */
    private void setMaxDigits(final JFormattedTextField field, final int max) {
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // The empty check avoids substring on blank text; only text longer than max is
                // rewritten.
                if (!StringUtils.isEmpty(field.getText()) && field.getText().length() > max) {
                    field.setText(field.getText().substring(0, max));
                }
            }
        });
    }
}
