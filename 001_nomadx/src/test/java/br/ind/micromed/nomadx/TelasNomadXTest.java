/*
 * Drives real Swing screens that keep their logic in the GUI, so the work runs in a child JVM
 * through JvmComTela. The JUnit test only prepares a clean folder and launches main, which runs
 * telas and turns its outcome into the exit status. telas goes through the screens in sequence on
 * one context and one database: Alterar Senha, Autorizar Gravadores against the web service stub,
 * Gerador Logotipo, the processing popup, the DICOM search, the update notice timer and the login.
 * The helpers build components on the event thread, read their private fields by reflection, set
 * text, and click buttons while capturing the message dialog each click opens.
 */
package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.configuracao.tabs.PanelGravador;
import br.ind.micromed.nomadx.configuracao.tabs.PanelLogotipo;
import br.ind.micromed.nomadx.exame.PopupProcessamentoGUI;
import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.nomadx.login.AutenticacaoGUI;
import br.ind.micromed.nomadx.model.CredencialModel;
import br.ind.micromed.nomadx.model.GravadorModel;
import br.ind.micromed.nomadx.model.WebserviceModel;
import br.ind.micromed.nomadx.panel.PanelFiltro;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.nomadx.senha.AlterarSenhaGUI;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.util.ModalLoading;
import br.ind.micromed.thundera.util.gui.TimerDisposeJOptionPane;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import stubs.webservice.WebserviceStub;

/**
 * The jobs whose logic lives in the screen: Alterar Senha, the DICOM search, the update notice, and
 * in the settings "Autorizar Gravadores" and Gerador Logotipo. They need a display, so main() runs
 * them in a child JVM on $DISPLAY or, without one, on an Xvfb the test starts (skipped when there is
 * neither), in target/test-work/telas.
 */
class TelasNomadXTest {

	@Test
	void alterarSenhaAutorizarGravadoresEGeradorLogotipoNaTela() throws Exception {
		// Relative to the working folder, so each run starts from an empty telas folder that
		// becomes the child's working directory.
		File pasta = new File("telas").getAbsoluteFile();
		FileUtils.deleteDirectory(pasta);
		pasta.mkdirs();
		// The child gets up to 600 seconds. It runs main of this same class, and JvmComTela fails
		// the test with the child's log unless it exits with 0.
		JvmComTela.executa(TelasNomadXTest.class, pasta, 600);
	}

	public static void main(String[] args) {
		// The status stays 1 unless telas returns normally. Any Throwable, assertion failures
		// included, is printed into the child's log, and System.exit also ends the JVM while Swing
		// windows are still open.
		int status = 1;
		try {
			telas();
			status = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(status);
	}

	private static void telas() throws Exception {
		ContextoNomadX.inicia();

		// Alterar Senha: the logged-in user changes the password; a mismatched confirmation is refused.
		CredencialRepositorio credenciais = SpringIoC.inject(CredencialRepositorio.class);
		CredencialModel paulo = new CredencialModel();
		paulo.setUsuario("Paulo");
		paulo.setSenha("abc");
		assertTrue(paulo.salvar());
		// Logs Paulo in through the same authenticacao check before the screen is built, so
		// Alterar Senha has a session user to act on.
		Session.getInstance().setCredencial(credenciais.autenticacao("Paulo", DigestUtils.sha256Hex("abc")));
		AlterarSenhaGUI senha = naTela(AlterarSenhaGUI::new);
		escreve(campo(senha, "jPasswordFieldSenha"), "nova1");
		escreve(campo(senha, "jPasswordFieldConfirmacao"), "nova2");
		assertEquals("Senha e confirmação não confere.", clica(campo(senha, "jButtonSalvar")));
		// After the refused attempt, the old password must still work.
		assertNotNull(credenciais.autenticacao("Paulo", DigestUtils.sha256Hex("abc")));
		escreve(campo(senha, "jPasswordFieldConfirmacao"), "nova1");
		assertEquals("Senha atualizada com sucesso.", clica(campo(senha, "jButtonSalvar")));
		assertNotNull(credenciais.autenticacao("Paulo", DigestUtils.sha256Hex("nova1")));
		assertNull(credenciais.autenticacao("Paulo", DigestUtils.sha256Hex("abc")));

		// Gravador: "Autorizar Gravadores" asks the stand-in, which refuses the licence.
		File dados = new File(System.getProperty("basedir"), "../stubs/webservice/data");
		// Port 0 lets the system pick a free port, which is read back from the server address.
		HttpServer servidor = WebserviceStub.iniciar("127.0.0.1", 0, dados);
		WebserviceModel webservice = new WebserviceModel(SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice());
		webservice.setEndereco("127.0.0.1");
		webservice.setPorta(servidor.getAddress().getPort());
		webservice.setProtocolo("http");
		assertTrue(webservice.salvar());
		GravadorModel novo = new GravadorModel();
		novo.setNome("Gravador 1");
		novo.setNumeroSerie("3A-1234");
		assertTrue(novo.salvar());
		PanelGravador gravador = naTela(() -> new PanelGravador(new JDialog()));
		String resultado = clica(campo(gravador, "jButtonAutorizarGravador"));
		// With one recorder stored and the licence refused, the summary must report 0 authorized
		// and 1 not authorized.
		assertTrue(resultado.contains("0 - Gravador(es) autorizado") && resultado.contains("1 - Gravador(es) não autorizado"), resultado);
		// Column 3 of the first row shows the recorder's state after the check.
		assertEquals("Não", ((JTable) campo(gravador, "jTable")).getValueAt(0, 3));
		// Stopped right away so that no later screen reaches this server.
		servidor.stop(0);

		// Gerador Logotipo: preview, then holter.png and logotipo.data written and read back.
		JDialog janela = naTela(JDialog::new);
		PanelLogotipo logotipo = naTela(() -> new PanelLogotipo(janela));
		// The panel is put into a shown 1000×700 window before its buttons are used.
		SwingUtilities.invokeAndWait(() -> {
			janela.add(logotipo);
			janela.setSize(1000, 700);
			janela.setVisible(true);
		});
		escreve(campo(logotipo, "jTextFieldNomeClinica"), "Clinica Exemplo");
		escreve(campo(logotipo, "jTextFieldEnderecoClinica"), "Rua A, 100");
		escreve(campo(logotipo, "jTextFieldEmailClinica"), "contato@clinica.example");
		// Run to completion on the event thread with no dialog expected. A modal message here
		// would keep invokeAndWait waiting.
		SwingUtilities.invokeAndWait(((JButton) campo(logotipo, "jButtonPreviewLogotipo"))::doClick);
		assertEquals("O logotipo de laudo foi gerado.", clica(campo(logotipo, "jButtonCriarLogotipo")));
		BufferedImage imagem = ImageIO.read(new File("database/logo/holter.png"));
		// holter.png must come out 565 pixels wide and 105 high.
		assertEquals(565, imagem.getWidth());
		assertEquals(105, imagem.getHeight());
		Properties clinica = new Properties();
		try (FileInputStream in = new FileInputStream("database/logo/logotipo.data")) {
			clinica.load(in);
		}
		assertEquals("Rua A, 100", clinica.getProperty("endereco"));
		// A new panel must fill its fields from the files written above, which shows the data is
		// read back and not only kept in memory.
		PanelLogotipo relido = naTela(() -> new PanelLogotipo(janela));
		assertEquals("Clinica Exemplo", ((JTextComponent) campo(relido, "jTextFieldNomeClinica")).getText());
		assertEquals("contato@clinica.example", ((JTextComponent) campo(relido, "jTextFieldEmailClinica")).getText());

		// Bittium: when the conversion cannot run (no ./bin/edf2mbin here), the popup closes and says so.
		PopupProcessamentoGUI popup = naTela(PopupProcessamentoGUI::new);
		JButton processa = new JButton("Processar");
		// A plain button whose action starts the popup on the event thread, so that clica can
		// catch the message it opens.
		processa.addActionListener(e -> popup.start());
		assertTrue(clica(processa).contains("edf2mbin"));
		// The popup must already be disposed, not just hidden.
		assertFalse(popup.isDisplayable());

		// Filtro > Pesquisar with no DICOM server set, a search that ends at once: the loading box closes.
		NomadXDicomGUI dicom = naTela(NomadXDicomGUI::getInstance);
		SwingUtilities.invokeAndWait(dicom::start);
		JButton pesquisar = null;
		// Finds the search button inside the PanelFiltro. If no such panel exists, pesquisar stays
		// null and the first click fails.
		for (Component parte : dicom.getjPanelWorklistDicom().getComponents()) {
			if (parte instanceof PanelFiltro) pesquisar = campo(parte, "jButtonPesquisar");
		}
		// Five searches, 1.5 s apart. After each one, no ModalLoading may still be showing, so the
		// loading box must close even when the search ends at once.
		for (int vez = 0; vez < 5; vez++) {
			SwingUtilities.invokeLater(pesquisar::doClick);
			Thread.sleep(1500);
			for (Window aberta : Window.getWindows()) assertFalse(aberta instanceof ModalLoading && aberta.isShowing());
		}
		SwingUtilities.invokeAndWait(dicom::stop);

		// The update notice, closed by the user before its 2 minutes are over: its timer ends with it.
		JDialog aviso = naTela(() -> new JOptionPane("Existe atualizações para serem feitas.").createDialog("Micromed"));
		// The timer gets 120000 ms (2 minutes) and is run on its own thread, since it waits that
		// long.
		new Thread(() -> TimerDisposeJOptionPane.run(120000L, aviso)).start();
		// Waits up to 200 × 50 ms = 10 s for the notice to appear before closing it by hand.
		for (int i = 0; i < 200 && !aviso.isShowing(); i++) Thread.sleep(50);
		SwingUtilities.invokeAndWait(aviso::dispose);
		Thread.sleep(1000);
		// Matches threads whose class is TimerDisposeJOptionPane or one of its nested classes.
		// None may remain one second after the dialog is closed.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith(TimerDisposeJOptionPane.class.getName())));

		// Login: when the password an update left in download/data.dat is out of date, the auto-login is
		// refused and the user logs in by hand.
		FileUtils.writeStringToFile(new File("download/data.dat"), Base64.encodeBase64String(("Administrador-" + DigestUtils.sha256Hex("4321")).getBytes()), "UTF-8");
		AutenticacaoGUI login = naTela(AutenticacaoGUI::new);
		JButton abre = new JButton("Abrir");
		abre.addActionListener(e -> login.start());
		assertEquals("Usuário não tem permissão para acessar o sistema.", clica(abre));
		JComboBox<?> usuario = campo(login, "jComboBoxUsuario");
		SwingUtilities.invokeAndWait(() -> usuario.setSelectedItem("Administrador"));
		escreve(campo(login, "jPasswordFieldSenha"), "1234");
		// invokeLater is used because a refusal would open a modal message, and invokeAndWait
		// would then block on it.
		SwingUtilities.invokeLater(((JButton) campo(login, "jButtonLogin"))::doClick);
		// Runs after the click, or under a refusal message still open.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Administrador", Session.getInstance().getCredencial().getUsuario());
	}

	/**
	 * Builds the component on the event thread and hands it back. A checked exception is wrapped
	 * in IllegalStateException, and invokeAndWait rethrows it inside an InvocationTargetException.
	 */
	private static <T> T naTela(Callable<T> criacao) throws Exception {
		AtomicReference<T> criado = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				criado.set(criacao.call());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		return criado.get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T campo(Object objeto, String nome) throws Exception {
		Field campo = objeto.getClass().getDeclaredField(nome);
		campo.setAccessible(true);
		return (T) campo.get(objeto);
	}

	private static void escreve(JTextComponent campo, String texto) throws Exception {
		// Text is set on the event thread, and the call waits for it, so the next click sees the
		// value.
		SwingUtilities.invokeAndWait(() -> campo.setText(texto));
	}

	/** Clicks the button and returns the text of the message dialog it opens, closing it. */
	private static String clica(JButton botao) throws Exception {
		// Clicked later and not waited for, because the message dialog it opens is modal.
		SwingUtilities.invokeLater(botao::doClick);
		// Polls every 50 ms, up to 400 times (about 20 s), for a shown JDialog whose first content
		// component is a JOptionPane. It disposes that dialog and returns its message through
		// String.valueOf.
		for (int i = 0; i < 400; i++) {
			Thread.sleep(50);
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && janela instanceof JDialog && ((JDialog) janela).getContentPane().getComponentCount() > 0
						&& ((JDialog) janela).getContentPane().getComponent(0) instanceof JOptionPane) {
					Object mensagem = ((JOptionPane) ((JDialog) janela).getContentPane().getComponent(0)).getMessage();
					SwingUtilities.invokeAndWait(janela::dispose);
					return String.valueOf(mensagem);
				}
			}
		}
		throw new AssertionError("nenhuma mensagem de " + botao.getText());
	}
}
