/*
 * Drives the whole central program on an X display against the web service stub, as one ordered
 * run in which each test starts from the windows and data the one before left. prepara clears
 * output of earlier runs, takes a free port, copies the stub's seed twice (one copy with a 6 s
 * session), points the forgotten-password URL at that port, wraps the key tool in a script that
 * records its result, tees standard output into console and starts the stub. The tests reach
 * windows and fields by reflection, act on the event thread through naEdt, daEdt and clica, and
 * poll with espera, which fails after about 30 s; message boxes are answered with responde. The
 * last four tests call the screens' private checks and the validation parser directly.
 */
package br.ind.micromed.thundera.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.thundera.central.configuracao.gui.AutorizacaoGUI;
import br.ind.micromed.thundera.central.configuracao.gui.ConfiguracaoGUI;
import br.ind.micromed.thundera.central.contato.WebContatoGUI;
import br.ind.micromed.thundera.central.exame.repetir.BancoDeFrasesGUI;
import br.ind.micromed.thundera.central.exame.repetir.FraseGUI;
import br.ind.micromed.thundera.central.executor.Executores;
import br.ind.micromed.thundera.central.gui.LocalidadeGUI;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.help.gui.ContatoGUI;
import br.ind.micromed.thundera.central.login.gui.AutenticacaoThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.EsqueceuASenhaThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.IdentificacaoThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.ResetSenhaThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.SenhaExpiradaThunderaGUI;
import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.CredencialSenha;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.BancoDeFrasesRepositorio;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ConfiguracaoPoliticaSenhasRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialSenhaRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.TempoThreadRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.util.ValidacaoUtil;
import br.ind.micromed.thundera.http.request.SolicitaTransmissaoHttpRequest;
import br.ind.micromed.thundera.http.request.TransmissaoExameHttpRequest;
import br.ind.micromed.thundera.util.gui.MensagemTaskbar;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.webservice.WebserviceStub;

/**
 * The central program from its start, its screens driven on an X display (Xvfb, started
 * here when none answers on $DISPLAY), against the web service stand-in started here; then the rules
 * those screens rest on. One program run: each test goes on from where the one before it stopped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CentralTelasTest {

	/**
	 * The UUID the stub's seed knows; with any other value the connection test fails, as
	 * identificacao shows.
	 */
	static final String CENTRAL = "85a142fa-146c-42fb-a310-7f8f52988da6";
	/**
	 * Shown both for a wrong password and for an SSO login the server refuses.
	 */
	static final String SEM_PERMISSAO = "Usuário não tem permissão para acessar o sistema.\nVerifique a situação junto ao Administrador do Serviço.";
	static final int OK = JOptionPane.OK_OPTION;
	/**
	 * dados keeps the seed's usual session time; dados-curta differs only in a session of 6000 ms.
	 */
	static final File DADOS = new File("dados"), DADOS_CURTA = new File("dados-curta");
	/**
	 * Everything printed to standard output since prepara, such as request lines with their status
	 * and the e-mails the stub prints; searched by login, configuracao and the others.
	 */
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * One port for every restart of the stub, so the webservice URL saved in identificacao stays
	 * valid for the whole run.
	 */
	static int porta;
	static HttpServer servico;

	@BeforeAll
	static void prepara() throws Exception {
		// The display comes first, so without Xvfb every test is skipped before any file is
		// touched.
		tela();
		// Everything an earlier run may have left in the working folder, so the program starts
		// unconfigured.
		for (String pasta : new String[] { "database", "public", "bin", "src", "download", "novas", "dados", "dados-curta", "chave.txt" })
			FileUtils.deleteQuietly(new File(pasta));
		// The list of server messages already read; without it both messages show again in
		// mensagemDoServidor.
		FileUtils.deleteQuietly(new File(System.getProperty("java.io.tmpdir"), "thundera.mensagem.tmp"));
		// The system property raiz must point at the folder holding the stubs and the program's
		// sources.
		File raiz = new File(System.getProperty("raiz"));
		// Binding to port 0 lets the system pick a free port, released at once and reused for
		// every restart of the stub.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		// The stand-in's seed, WXML not downloaded on its own; a copy with a session of 6 s.
		FileUtils.copyDirectory(new File(raiz, "stubs/webservice/data"), DADOS);
		File seed = new File(DADOS, "seed.json");
		String json = FileUtils.readFileToString(seed, StandardCharsets.UTF_8);
		// ECG's WXML type becomes manual, so its exams are offered on the grid in janelaPrincipal
		// instead of being fetched on their own.
		String manual = json.replace("\"WXML\", \"nome\": \"ECG\", \"automatico\": true", "\"WXML\", \"nome\": \"ECG\", \"automatico\": false");
		FileUtils.writeStringToFile(seed, manual, StandardCharsets.UTF_8);
		FileUtils.copyDirectory(DADOS, DADOS_CURTA);
		// Only the session time changes: 28800000 ms (8 h) becomes 6000 ms.
		FileUtils.writeStringToFile(new File(DADOS_CURTA, "seed.json"), manual.replace("28800000", "6000"), StandardCharsets.UTF_8);
		// Fails when the first replace found nothing, or when the seed has no 28800000 for the
		// second replace to change.
		assertFalse(manual.equals(json) || manual.indexOf("28800000") < 0);
		// Read from the working folder by the forgotten-password request, as start.sh lays it out.
		String propriedades = FileUtils.readFileToString(new File(raiz, "005_central/src/main/resources/project.properties"), StandardCharsets.ISO_8859_1);
		// The (?m) flag lets ^ and $ match each line, so only the devEnvironmentUrl line is
		// replaced and the rest is copied as is.
		FileUtils.writeStringToFile(new File("src/main/resources/project.properties"),
				propriedades.replaceAll("(?m)^(thundera.resetSenha.devEnvironmentUrl)=.*$", "$1=http://127.0.0.1:" + porta), StandardCharsets.ISO_8859_1);
		// The key tool stand-in, its answer written down.
		File chave = new File("bin/AutorizaChave.exe");
		// A shell script under the .exe name: it runs the tool with stderr into chave.txt, then
		// appends "saida" and the exit code, which ajuda waits for and reads.
		FileUtils.writeStringToFile(chave, "#!/bin/sh\n'" + new File(raiz, "stubs/launchers/bin/AutorizaChave.exe").getCanonicalPath()
				+ "' 2>chave.txt; echo \"saida $?\" >>chave.txt\n", StandardCharsets.UTF_8);
		chave.setExecutable(true);
		// Autoflushing tee: output still reaches the real console and is also kept in console for
		// the searches.
		System.setOut(new PrintStream(new TeeOutputStream(System.out, console), true));
		servico(DADOS);
	}

	@Test
	@Order(1)
	void identificacao() throws Exception {
		// Started unconfigured, the program opens the identification window first.
		Aplicacao.main(new String[0]);
		IdentificacaoThunderaGUI tela = janela(IdentificacaoThunderaGUI.class);
		JTextComponent uuid = campo(tela, "txtUUID");
		// A partial UUID must be cleared on focus loss; the last registered focus listener is
		// called directly, with no real focus change.
		escreve(uuid, "85a142fa-146c");
		naEdt(() -> uuid.getFocusListeners()[uuid.getFocusListeners().length - 1].focusLost(null));
		assertEquals("", uuid.getText());
		escreve(campo(tela, "txtEndereco"), "127.0.0.2");
		escreve(campo(tela, "txtPorta"), "" + porta);
		naEdt(() -> ((JComboBox<?>) campo(tela, "txtProtocolo")).setSelectedItem("http"));
		escreve(uuid, CENTRAL);
		// Saving before any connection test is refused.
		clica(campo(tela, "btnSalvar"));
		assertEquals("Antes de salvar e necessário um \"Teste de Conexão\" válido.", responde(OK));
		clica(campo(tela, "btnTesteConexao"));
		assertEquals("Não foi possível estabelecer a conexão.", responde(OK));
		escreve(campo(tela, "txtEndereco"), "127.0.0.1");
		// A port nothing listens on, so this test fails even with the right address.
		escreve(campo(tela, "txtPorta"), "" + portaLivre());
		clica(campo(tela, "btnTesteConexao"));
		assertEquals("Não foi possível estabelecer a conexão.", responde(OK));
		escreve(campo(tela, "txtPorta"), "" + porta);
		// Right address and port with an unknown UUID: the connection still fails.
		escreve(uuid, "11111111-2222-3333-4444-555555555555");
		clica(campo(tela, "btnTesteConexao"));
		assertEquals("Não foi possível estabelecer a conexão.", responde(OK));
		escreve(uuid, CENTRAL);
		clica(campo(tela, "btnTesteConexao"));
		assertEquals("Conexão estabelecida com sucesso.", responde(OK));
		// the port changed after the test: saving asks for a new test
		escreve(campo(tela, "txtPorta"), "" + portaLivre());
		clica(campo(tela, "btnSalvar"));
		assertEquals("Antes de salvar e necessário um \"Teste de Conexão\" válido.", responde(OK));
		escreve(campo(tela, "txtPorta"), "" + porta);
		clica(campo(tela, "btnSalvar"));
		assertEquals("Configuração realizada com sucesso.", responde(OK));
		// The saved URL is built from protocol, address, port and "/webservice".
		assertEquals("http://127.0.0.1:" + porta + "/webservice", SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice().getURL());
		assertEquals(CENTRAL, SpringIoC.inject(ThunderaRepositorio.class).buscaThundera().getUuid());
	}

	@Test
	@Order(2)
	void validacaoGuardaOServidorEPedeContato() throws Exception {
		// After saving, the validation against the server runs and the contact window opens before
		// the login.
		WebContatoGUI contato = janela(WebContatoGUI.class);
		// The validation stored the server's data: name, the five users in server order,
		// localities, exam types, password policy, password history and session time.
		assertEquals("Central Exemplo", SpringIoC.inject(ThunderaRepositorio.class).buscaThundera().getNome());
		CredencialRepositorio credenciais = SpringIoC.inject(CredencialRepositorio.class);
		List<String> usuarios = new ArrayList<>();
		for (Credencial c : credenciais.buscaTodas()) usuarios.add(c.getUsuario());
		assertEquals(Arrays.asList("admin", "analista", "medico", "sso.medico", "inativo"), usuarios);
		assertEquals(2, credenciais.buscaTodasLocalidades(credenciais.buscaPorNome("admin").getKey()).size());
		List<String> tipos = new ArrayList<>();
		for (Extensao e : SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas()) tipos.add(e.getTipo() + "=" + e.getDescricao());
		assertEquals(Arrays.asList("WXML=ECG", "HMXML=MAPA", "BINC=Holter", "BIN=Holter"), tipos);
		assertEquals("MEDIA", SpringIoC.inject(ConfiguracaoPoliticaSenhasRepositorio.class).buscaPorRole("ROLE_MEDICO").getTipoSenha());
		assertEquals(4, SpringIoC.inject(CredencialSenhaRepositorio.class).buscaTodas().size());
		assertEquals(28800000L, Session.getInstance().getTempoDeExpiracao());
		// revisoresExame is a private static map on Session, read by reflection; server id 1 is
		// stored as not a revisor.
		Field revisores = Session.class.getDeclaredField("revisoresExame");
		revisores.setAccessible(true);
		assertEquals(Boolean.FALSE, ((Map<?, ?>) revisores.get(null)).get(1L));

		// Contact and address once, both tabs saved on the server, before the login.
		JTabbedPane abas = campo(contato, "tabbedForm");
		Object aba = abas.getComponentAt(0);
		// Waits for the server's contact data to fill the form before editing it.
		espera("contato carregado", () -> "Ana Souza".equals(texto(campo(aba, "txtResponsavel"))));
		// Clearing a required field makes the save refuse with the required-fields message, here
		// for the person and then for the telephone.
		escreve(campo(aba, "txtResponsavel"), "");
		clica(campo(aba, "btnAtualizar"));
		assertEquals("Campos (*) são obrigatórios.", responde(OK));
		escreve(campo(aba, "txtResponsavel"), "Bruno Lima");
		escreve(campo(aba, "txtTelefone"), "");
		clica(campo(aba, "btnAtualizar"));
		assertEquals("Campos (*) são obrigatórios.", responde(OK));
		escreve(campo(aba, "txtTelefone"), "1133334444");
		clica(campo(aba, "btnAtualizar"));
		assertEquals("Contato atualizado com sucesso!", responde(OK));
		// The address tab is saved with what the server sent, unchanged.
		clica(campo(abas.getComponentAt(1), "btnAtualizar"));
		assertEquals("Endereço atualizado com sucesso!", responde(OK));
		// The login window shows only once both tabs were saved, and the flag is then set in the
		// repository.
		janela(AutenticacaoThunderaGUI.class);
		assertTrue(SpringIoC.inject(ThunderaRepositorio.class).thunderaAtualizouContato());
	}

	@Test
	@Order(3)
	void login() throws Exception {
		// A wrong password gets SEM_PERMISSAO.
		entra("admin", "errada");
		assertEquals(SEM_PERMISSAO, responde(OK));
		// A disabled user gets its own message, even with the right password.
		entra("inativo", "inativo123");
		assertEquals("Usuário desabilitado.\nVerifique a situação junto ao Administrador do Serviço.", responde(OK));
		entra("sso.medico", "errada");
		assertEquals(SEM_PERMISSAO, responde(OK));
		// The SSO user's password is checked on the server; the stub's log line shows it answered
		// 401.
		assertTrue(console.toString().contains("autenticar-sso -> 401"));

		// Forgotten password: the stand-in mails a temporary one that must be changed (sessions of 6 s now).
		servico(DADOS_CURTA);
		JLabel esqueceu = campo(janela(AutenticacaoThunderaGUI.class), "labelEsqueceuASenha");
		// A click event, count 1, dispatched to the label on the event thread.
		naEdt(() -> esqueceu.dispatchEvent(new MouseEvent(esqueceu, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		EsqueceuASenhaThunderaGUI esqueceuTela = janela(EsqueceuASenhaThunderaGUI.class);
		JComboBox<?> usuario = campo(esqueceuTela, "txtUsuario");
		// All five users in the list before one is chosen.
		espera("usuários", () -> usuario.getItemCount() == 5);
		naEdt(() -> usuario.setSelectedItem("medico"));
		clica(campo(esqueceuTela, "btnEnviar"));
		assertTrue(responde(OK).contains("Uma senha temporária foi enviada para o e-mail cadastrado."));
		// The stub prints the e-mail to standard output; the temporary password is the token after
		// the fixed text.
		Matcher temporaria = Pattern.compile("E-mail para medico: senha temporária (\\S+)").matcher(console.toString());
		assertTrue(temporaria.find());
		entra("medico", temporaria.group(1));
		// A temporary password must be changed: this window asks and btnSim leads to the reset
		// window.
		clica(campo(janela(SenhaExpiradaThunderaGUI.class), "btnSim"));
		ResetSenhaThunderaGUI reset = janela(ResetSenhaThunderaGUI.class);
		// medico's policy is MEDIA, so eight letters alone are refused.
		assertEquals("Senha deve conter no mínimo 8 caracteres, entre letras e números", troca(reset, "abcdefgh"));
		// medico123 is in the password history and is refused.
		assertEquals("Insira uma senha não utilizada", troca(reset, "medico123"));
		// novaSenha1 passes both checks; troca waits for no message box then.
		troca(reset, "novaSenha1");
		localidade("Unidade Centro");
		ThunderaGUI principal = janela(ThunderaGUI.class);
		assertTrue(console.toString().contains("atualiza-senha -> 200"));
		// The local credential now holds the SHA-256 hex of the new password.
		assertEquals(DigestUtils.sha256Hex("novaSenha1"), SpringIoC.inject(CredencialRepositorio.class).buscaPorNome("medico").getSenha());
		// The 6 s of this session run out: logged out, validated again (usual session time) and back at the login.
		servico(DADOS);
		// Waits for the short session to end; the revalidation then gets the usual session from
		// the restarted stub.
		espera("sessão expirada", () -> !principal.isShowing());
		janela(AutenticacaoThunderaGUI.class);
	}

	@Test
	@Order(4)
	void contatoEEnderecoPeloMenu() throws Exception {
		// Log in as admin, choosing Unidade Sul, and wait for the background tasks.
		ThunderaGUI principal = principal("admin", "admin123", "Unidade Sul");
		// Two rounds: the first edits and saves, the null round reopens the window and checks what
		// the server sent back.
		for (String responsavel : new String[] { "Carla Dias", null }) {
			clica(campo(principal, "itemWebContato"));
			JTabbedPane abas = campo(janela(WebContatoGUI.class), "tabbedForm");
			Object contato = abas.getComponentAt(0), endereco = abas.getComponentAt(1);
			espera("contato carregado", () -> !texto(campo(contato, "txtResponsavel")).isEmpty());
			if (responsavel == null) {
				// Opened again: what was saved on the server.
				assertEquals("Carla Dias", texto(campo(contato, "txtResponsavel")));
				// Typed as digits, shown back formatted, with a trailing space.
				assertEquals("(11) 3333-5555 ", texto(campo(contato, "txtTelefone")));
				assertEquals("250", texto(campo(endereco, "txtNumero")));
			} else {
				escreve(campo(contato, "txtResponsavel"), responsavel);
				escreve(campo(contato, "txtTelefone"), "1133335555");
				escreve(campo(endereco, "txtNumero"), "250");
			}
			// The contact tab is saved in both rounds before the address tab's checks.
			clica(campo(contato, "btnAtualizar"));
			assertEquals("Contato atualizado com sucesso!", responde(OK));
			// An empty district is refused; the window stays open until the address is saved.
			escreve(campo(endereco, "txtBairro"), "");
			clica(campo(endereco, "btnAtualizar"));
			assertEquals("Campos (*) são obrigatórios.", responde(OK));
			escreve(campo(endereco, "txtBairro"), "Centro");
			clica(campo(endereco, "btnAtualizar"));
			assertEquals("Endereço atualizado com sucesso!", responde(OK));
			// The window closes itself after both tabs are saved; the next round opens a new one
			// from the menu.
			espera("janela fechada", () -> !((Window) abas.getTopLevelAncestor()).isShowing());
		}
	}

	@Test
	@Order(5)
	void bancoDeFrases() throws Exception {
		clica(campo(janela(ThunderaGUI.class), "itemJustificativaRepetir"));
		BancoDeFrasesGUI banco = janela(BancoDeFrasesGUI.class);
		JTable tabela = campo(banco, "tableFrases");
		// The seed's three phrases must be loaded before anything changes.
		espera("frases", () -> tabela.getRowCount() == 3);
		assertEquals("Pilha sem carga suficiente.", tabela.getValueAt(1, 1));
		clica(campo(banco, "btnNova"));
		FraseGUI frase = janela(FraseGUI.class);
		escreve(campo(frase, "txtFraseText"), "eletrodo SOLTO durante o exame");
		clica(campo(frase, "btnSalvar"));
		espera("frase nova", () -> tabela.getRowCount() == 4);
		// The new phrase is saved with each word capitalized and the rest lower case.
		assertEquals("Eletrodo Solto Durante O Exame", tabela.getValueAt(3, 1));
		// Row 1 holds the phrase checked above; deleting it leaves the other two and the new one.
		naEdt(() -> tabela.setRowSelectionInterval(1, 1));
		clica(campo(banco, "btnExcluir"));
		assertEquals("Frase removida com sucesso.", responde(OK));
		espera("frase removida", () -> tabela.getRowCount() == 3);
		List<String> frases = new ArrayList<>();
		// Read back from the repository to show the deletion and the insert were stored, not only
		// shown.
		SpringIoC.inject(BancoDeFrasesRepositorio.class).buscaTodas().forEach(f -> frases.add(f.getFrase()));
		assertEquals(Arrays.asList("Cabo defeituoso ou preparo inadequado da pele.", "Cartão de memória com provável defeito.",
				"Eletrodo Solto Durante O Exame"), frases);
		clica(campo(banco, "btnSair"));
	}

	@Test
	@Order(6)
	void configuracao() throws Exception {
		ThunderaGUI principal = janela(ThunderaGUI.class);
		clica(campo(principal, "itemConfiguracaoThundera"));
		AutorizacaoGUI autorizacao = janela(AutorizacaoGUI.class);
		JComboBox<?> usuario = campo(autorizacao, "txtUsuario");
		// Five users listed; the wrong password is refused and admin123 is then accepted for the
		// selected user.
		espera("usuários", () -> usuario.getItemCount() == 5);
		escreve(campo(autorizacao, "txtSenha"), "errada");
		clica(campo(autorizacao, "btnLogin"));
		assertEquals(SEM_PERMISSAO, responde(OK));
		escreve(campo(autorizacao, "txtSenha"), "admin123");
		clica(campo(autorizacao, "btnLogin"));
		JTabbedPane abas = campo(janela(ConfiguracaoGUI.class), "tabbedForm");

		// Thundera: a folder picked is created; sound flag; the hidden MAC update.
		Object thundera = abas.getComponentAt(0);
		// A folder that does not exist yet; made absolute so it matches the stored path.
		File pasta = new File("novas/Thundera").getAbsoluteFile();
		escreve(campo(thundera, "txtDiretorioThundera"), pasta.getPath());
		clica(campo(thundera, "btnThundera"));
		// Clicking the button creates the typed folder before the chooser shows, which the check
		// while the chooser is open proves.
		JFileChooser escolha = achaEm(JFileChooser.class);
		assertTrue(pasta.isDirectory());
		// Chosen and approved on the event thread, as a user pick would be.
		naEdt(() -> {
			escolha.setSelectedFile(pasta);
			escolha.approveSelection();
		});
		// Sound warning on; both the folder and the flag must reach the central row.
		naEdt(() -> ((JCheckBox) campo(thundera, "txtAvisoSonoro")).setSelected(true));
		clica(campo(thundera, "btnSalvar"));
		assertEquals("Modificações salvas com sucesso.", responde(OK));
		assertEquals(pasta.getPath(), SpringIoC.inject(CentralRepositorio.class).buscaCentral().getThundera());
		assertTrue(SpringIoC.inject(CentralRepositorio.class).buscaCentral().isAvisoSonoro());
		JPanel mac = campo(thundera, "panelUpdateMac");
		// A double click (count 2) on the panel sends the MAC update; the stub's log line shows
		// its answer.
		naEdt(() -> mac.dispatchEvent(new MouseEvent(mac, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)));
		espera("update-mac", () -> console.toString().contains("autorizacao/update-mac -> 200"));

		// Webservice: the test goes through a proxy (here one that answers alone and notes the credentials).
		List<String> credenciais = new ArrayList<>();
		// Proxy on a free port: a request without Proxy-Authorization gets 407 with a Basic
		// challenge, one with it gets 200 and the decoded user:password is recorded.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", troca -> {
			String autorizacao64 = troca.getRequestHeaders().getFirst("Proxy-Authorization");
			// substring(6) skips "Basic " before decoding.
			if (autorizacao64 != null) credenciais.add(new String(Base64.getDecoder().decode(autorizacao64.substring(6)), StandardCharsets.UTF_8));
			else troca.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
			// -1 sends the answer with no body.
			troca.sendResponseHeaders(autorizacao64 == null ? 407 : 200, -1);
			troca.close();
		});
		proxy.start();
		Object webservice = abas.getComponentAt(1);
		clica(campo(webservice, "txtUtilizaProxy"));
		escreve(campo(webservice, "txtHostProxy"), "127.0.0.1");
		escreve(campo(webservice, "txtPortaProxy"), "" + proxy.getAddress().getPort());
		escreve(campo(webservice, "txtUsuarioProxy"), "central");
		escreve(campo(webservice, "txtSenhaProxy"), "Pr0xy#Senha");
		clica(campo(webservice, "btnSalvar"));
		// Turning the proxy on changed what was tested, so saving first asks for a test.
		assertEquals("Antes de salvar e necessário um \"Teste de Conexão\" válido.", responde(OK));
		clica(campo(webservice, "btnTesteConexao"));
		assertEquals("Conexão estabelecida com sucesso.", responde(OK));
		proxy.stop(0);
		// Exactly one authenticated request: the credentials went once, after the 407 challenge.
		assertEquals(Arrays.asList("central:Pr0xy#Senha"), credenciais);
		clica(campo(webservice, "btnSalvar"));
		assertEquals("Modificações salvas com sucesso.", responde(OK));
		// The password is stored Base64-encoded; decoding gives back what was typed.
		assertEquals("Pr0xy#Senha", new String(Base64.getDecoder().decode(SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice().getSenhaProxy())));
		// read on the event thread, after the save's reload of the fields (it runs once the message closes)
		assertEquals("Pr0xy#Senha", daEdt(() -> new String(((JPasswordField) campo(webservice, "txtSenhaProxy")).getPassword())));
		// switching the proxy off changes what was tested: saving asks for a new test
		clica(campo(webservice, "txtUtilizaProxy"));
		clica(campo(webservice, "btnSalvar"));
		assertEquals("Antes de salvar e necessário um \"Teste de Conexão\" válido.", responde(OK));
		clica(campo(webservice, "btnTesteConexao"));
		assertEquals("Conexão estabelecida com sucesso.", responde(OK));
		clica(campo(webservice, "btnSalvar"));
		assertEquals("Modificações salvas com sucesso.", responde(OK));

		// Thread: the intervals, used by the tasks from the next start on.
		Object thread = abas.getComponentAt(2);
		// New values for the four sliders, in the same order as the names below.
		int[] valores = { 10, 5, 30, 3 };
		String[] sliders = { "txtStatusCentral", "txtExameBaixado", "txtExameDisponivel", "txtLaudoDisponivel" };
		for (int i = 0; i < 4; i++) {
			int valor = valores[i];
			JSlider slider = campo(thread, sliders[i]);
			naEdt(() -> slider.setValue(valor));
		}
		clica(campo(thread, "btnSalvar"));
		assertEquals("Modificações salvas com sucesso.", responde(OK));
		// Saved to the repository: the downloaded-exams interval is now 5.
		assertEquals(5, SpringIoC.inject(TempoThreadRepositorio.class).buscaTempoThread().getExamesBaixados());
		clica(campo(thread, "btnSair"));
		// Log out and back in so the tasks are scheduled again with the new values.
		clica(campo(principal, "btnLogout"));
		principal("admin", "admin123", "Unidade Sul");
		// After 4 s the remaining delay of each task must be within its new interval:
		// StatusCentral 10 s, ExamesBaixados 5 s.
		Thread.sleep(4000);
		// Executores keeps its tasks by name in a private map, read by reflection.
		Map<String, Future<?>> tarefas = campo(Executores.getInstance(), "map");
		assertTrue(((ScheduledFuture<?>) tarefas.get("StatusCentralRunnable")).getDelay(TimeUnit.SECONDS) <= 10);
		assertTrue(((ScheduledFuture<?>) tarefas.get("ExamesBaixadosRunnable")).getDelay(TimeUnit.SECONDS) <= 5);
	}

	@Test
	@Order(7)
	void mensagemDoServidor() throws Exception {
		// The read-message list in the system temp folder, cleared in prepara.
		File lidas = new File(System.getProperty("java.io.tmpdir"), "thundera.mensagem.tmp");
		MensagemTaskbar aviso = janela(MensagemTaskbar.class);
		// The first server message shows on its own after the login.
		assertTrue(texto(achaEm(aviso, JTextPane.class)).contains("Bem-vindo ao servico de telemedicina"));
		clica(botao(aviso, "Ok"));
		espera("lida", () -> !aviso.isShowing());
		// Next status poll (10 s): the central's own message, the first one not again.
		MensagemTaskbar outro = janela(MensagemTaskbar.class);
		assertTrue(texto(achaEm(outro, JTextPane.class)).contains("manutencao programada"));
		clica(botao(outro, "Ok"));
		espera("lida", () -> !outro.isShowing());
		// 12 s is longer than one 10 s status poll; once both messages are read none may show
		// again.
		Thread.sleep(12000);
		for (Window w : Window.getWindows()) assertFalse(w instanceof MensagemTaskbar && w.isShowing());
		// Both message ids, one per line, in the order they were read.
		assertEquals(Arrays.asList("1", "2"), FileUtils.readLines(lidas, StandardCharsets.UTF_8));
	}

	@Test
	@Order(8)
	void janelaPrincipal() throws Exception {
		// Four exams sent as a remote station would, two of them ECG.
		exame("JOAO.WXML", "Joao Silva", "ECG");
		exame("MARIA.WXML", "Maria Souza", "ECG");
		exame("PEDRO.HMXML", "Pedro Lima", "MAPA");
		exame("ANA.BINC", "Ana Costa", "Holter");
		clica(campo(janela(ThunderaGUI.class), "btnLogout"));
		// One locality: chosen without asking. The grid starts empty, the offered exams come in.
		ThunderaGUI principal = principal("sso.medico", "sso12345", null);
		assertEquals(0, principal.paineis().size());
		// The grid fills from the server's offer: all four exams.
		espera("exames oferecidos", () -> principal.paineis().size() == 4);
		// One counter per type: two ECG, one MAPA, one Holter (the BINC exam).
		assertEquals("Wincardio:  2 Hyperview: 1 Nomad:       1", contadores(principal));
		JComponent busca = campo(principal, "txtBuscaLivre");
		// A free search by patient name leaves one panel; an empty search brings all four back.
		pesquisa(busca, "maria");
		assertEquals(1, principal.paineis().size());
		pesquisa(busca, "");
		assertEquals(4, principal.paineis().size());
		// Clicking the WXML checkbox hides that type: two panels remain and its counter reads 0.
		clica(campo(principal, "labelWXML"));
		espera("sem ECG", () -> principal.paineis().size() == 2);
		assertEquals("Wincardio:  0 Hyperview: 1 Nomad:       1", contadores(principal));
		// Logout: validation again; the new window shows every type.
		clica(campo(principal, "btnLogout"));
		// After logout and a new validation the new window shows every type again, the checkbox
		// filter not carried over.
		ThunderaGUI outra = principal("sso.medico", "sso12345", null);
		espera("exames de novo", () -> outra.paineis().size() == 4);
		// Network state follows the stand-in.
		JLabel semConexao = campo(outra, "labelCartao");
		assertFalse(semConexao.isVisible());
		// Stopping the stub must show the no-network label; restarting it hides it.
		servico.stop(0);
		espera("sem conexão", semConexao::isVisible);
		servico(DADOS);
		espera("conexão de volta", () -> !semConexao.isVisible());
		// Stand-in stopped at the validation: offline work on the local users.
		servico.stop(0);
		clica(campo(outra, "btnLogout"));
		// The failed validation offers offline work, answered YES.
		assertEquals("Não foi possível estabelecer comunicação com o servidor.\nDeseja trabalhar de forma offline?", responde(JOptionPane.YES_OPTION));
		// Offline, the local users are used: admin with Unidade Centro.
		ThunderaGUI offline = principal("admin", "admin123", "Unidade Centro");
		assertTrue(Session.getInstance().isOffline());
		assertTrue(((JLabel) campo(offline, "labelCartao")).isVisible());
		// Server back, session time of 6 s: online again, and logged out when that time is over.
		servico(DADOS_CURTA);
		clica(campo(offline, "btnLogout"));
		// Logged in while the server grants 6 s; restarting with usual data right after does not
		// lengthen the session already granted.
		ThunderaGUI online = principal("sso.medico", "sso12345", null);
		servico(DADOS);
		assertFalse(Session.getInstance().isOffline());
		espera("conectada", () -> !((JLabel) campo(online, "labelCartao")).isVisible());
		// The session ends on its own and the login window comes back.
		espera("sessão expirada", () -> !online.isShowing());
		janela(AutenticacaoThunderaGUI.class);
	}

	@Test
	@Order(9)
	void ajuda() throws Exception {
		ThunderaGUI principal = principal("admin", "admin123", "Unidade Centro");
		clica(campo(principal, "itemSobre"));
		// The about box shows the build kept in Session.
		assertEquals("Thundera Central\nVersão: " + Session.build, responde(OK));
		clica(campo(principal, "itemContato"));
		ContatoGUI contato = janela(ContatoGUI.class);
		// A window-closing event closes the contact window as the title bar's button would.
		naEdt(() -> contato.dispatchEvent(new WindowEvent(contato, WindowEvent.WINDOW_CLOSING)));
		espera("contato fechado", () -> !contato.isShowing());
		// The menu item runs the script in bin, which records the tool's stderr and exit code in
		// chave.txt.
		clica(campo(principal, "itemAutorizacao"));
		File resposta = new File("chave.txt");
		// The file exists before the tool ends; "saida" is appended only after it exits.
		espera("chave", () -> resposta.exists() && FileUtils.readFileToString(resposta, StandardCharsets.UTF_8).contains("saida"));
		// The tool refuses the key and exits with 1.
		assertEquals("AutorizaChave: chave não autorizada\nsaida 1\n", FileUtils.readFileToString(resposta, StandardCharsets.UTF_8));
	}

	@Test
	@Order(10)
	void voltaLogadoDepoisDaAtualizacao() throws Exception {
		// What the update task leaves for the restarted program: user, stored hash and locality.
		File dados = new File("download/data.dat");
		// Base64 of user, SHA-256 hex of the password and locality joined by "-"; logging out, the
		// program reads it and logs back in with no typing.
		FileUtils.writeByteArrayToFile(dados, Base64.getEncoder().encode(("admin-" + DigestUtils.sha256Hex("admin123") + "-Unidade Sul").getBytes()));
		ThunderaGUI antes = janela(ThunderaGUI.class);
		clica(campo(antes, "btnLogout"));
		// A ThunderaGUI other than the one logged out must show.
		espera("de volta sem digitar", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ThunderaGUI && w != antes && w.isShowing()));
		// the locality is set just after the main window opens
		espera("localidade", () -> "Unidade Sul".equals(Session.getInstance().getLocalidade()));
		// The file is deleted once it has been used.
		assertFalse(dados.exists());
		// A disabled user is not logged in: the login window stays.
		FileUtils.writeByteArrayToFile(dados, Base64.getEncoder().encode(("inativo-" + DigestUtils.sha256Hex("inativo123") + "-Unidade Centro").getBytes()));
		// Logging out reads the new file, this time for a disabled user.
		clica(campo(janela(ThunderaGUI.class), "btnLogout"));
		AutenticacaoThunderaGUI login = janela(AutenticacaoThunderaGUI.class);
		espera("usuários", () -> ((JComboBox<?>) campo(login, "txtUsuario")).getItemCount() > 0);
		// An empty task on the event thread lets queued events run first, so a login that would
		// close the window would have done so before the check.
		naEdt(() -> { });
		assertTrue(login.isShowing(), "login do usuário desabilitado");
	}

	// ------------------------------------------------------------------ rules the screens rest on

	@Test
	@Order(11)
	void regrasDaSenhaForcaEHistorico() throws Exception {
		// Built on the event thread only for its private checks; never shown.
		ResetSenhaThunderaGUI tela = daEdt(ResetSenhaThunderaGUI::new);
		Session sessao = Session.getInstance();
		Credencial antes = sessao.getCredencial();
		try {
			// The two numbers are the repetition count and the expiry days; only the type and
			// repetition change below.
			ConfiguracaoPoliticaSenhas politica = new ConfiguracaoPoliticaSenhas("FRACA", 0, 0);
			sessao.setConfiguracaoPoliticaSenhas(politica);
			// FRACA needs 8 characters; MEDIA also needs letters and digits; FORTE also needs
			// upper case, lower case and a symbol; each false case lacks one of its type's parts.
			String[][] casos = { { "FRACA", "1234567", "false" }, { "FRACA", "12345678", "true" }, { "MEDIA", "abcdefgh", "false" },
					{ "MEDIA", "12345678", "false" }, { "MEDIA", "abcd1234", "true" }, { "FORTE", "Abcd1234", "false" },
					{ "FORTE", "abcd#123", "false" }, { "FORTE", "ABCD#123", "false" }, { "FORTE", "Abcd#123", "true" } };
			for (String[] caso : casos) {
				politica.setTipoSenha(caso[0]);
				escreve(campo(tela, "txtSenha"), caso[1]);
				// verificaForcaDaSenha is private, called by reflection.
				assertEquals(Boolean.valueOf(caso[2]), invoca(tela, "verificaForcaDaSenha"), caso[0] + " " + caso[1]);
			}
			// Only the last N passwords (newest first) may not come back.
			Credencial credencial = new Credencial();
			credencial.setId(901L);
			sessao.setCredencial(credencial);
			// Repetition 2: the two newest history entries count.
			politica.setRepeticao(2);
			String[] senhas = { "velha123", "meio1234", "nova1234" };
			// Ids 9001 to 9003, one month apart, so velha123 is the oldest.
			for (int i = 0; i < 3; i++) historico(9001L + i, 901L, senhas[i], LocalDate.of(2024, 1 + i, 1));
			for (int i = 0; i < 3; i++) {
				escreve(campo(tela, "txtSenha"), senhas[i]);
				// true means the password is among the newest two: only velha123, oldest of three,
				// gives false.
				assertEquals(i > 0, invoca(tela, "verificaRepeticaoDaSenha"), senhas[i]);
			}
		} finally {
			// The session's credential is restored for the following tests.
			sessao.setCredencial(antes);
		}
	}

	@Test
	@Order(12)
	void regrasDaExpiracaoDaSenha() throws Exception {
		AutenticacaoThunderaGUI tela = daEdt(AutenticacaoThunderaGUI::new);
		// deveTrocarDeSenha is private: credential and the number of days a password lasts.
		Method expirou = AutenticacaoThunderaGUI.class.getDeclaredMethod("deveTrocarDeSenha", Credencial.class, int.class);
		expirou.setAccessible(true);
		Credencial credencial = new Credencial();
		credencial.setId(902L);
		credencial.setDeveTrocarDeSenha(false);
		// No history: nothing has expired.
		assertEquals(false, expirou.invoke(tela, credencial, 30), "sem histórico");
		historico(9010L, 902L, "antiga12", LocalDate.now().minusDays(40));
		// The newest entry counts, here 30 days old.
		historico(9011L, 902L, "atual123", LocalDate.now().minusDays(30));
		// 30 days old with a 30-day limit has expired; with 31 it has not; 0 means passwords never
		// expire.
		assertEquals(true, expirou.invoke(tela, credencial, 30), "30 dias de 30");
		assertEquals(false, expirou.invoke(tela, credencial, 31), "30 dias de 31");
		assertEquals(false, expirou.invoke(tela, credencial, 0), "0 = nunca");
		credencial.setDeveTrocarDeSenha(true);
		// The credential's own flag asks for a change even with 0.
		assertEquals(true, expirou.invoke(tela, credencial, 0), "troca pedida");
	}

	@Test
	@Order(13)
	void regrasDoCorpoDaAutorizacao() throws Exception {
		ValidacaoUtil validacao = SpringIoC.inject(ValidacaoUtil.class);
		CredencialRepositorio credenciais = SpringIoC.inject(CredencialRepositorio.class);
		int politicas = SpringIoC.inject(ConfiguracaoPoliticaSenhasRepositorio.class).buscaTodas().size();
		// A token "null" (null here) keeps what is stored.
		validacao.usuarios(null);
		validacao.politicaSenhas(null);
		validacao.credencialSenhas(null);
		// The five users from the seed are all still there.
		assertEquals(5, credenciais.buscaTodas().size());
		assertEquals(politicas, SpringIoC.inject(ConfiguracaoPoliticaSenhasRepositorio.class).buscaTodas().size());
		// Exam types stored upper-case; the users replaced, each with its localities.
		validacao.configuracao("[{\"extensao\":\"wxml\",\"nome\":\"ECG\",\"automatico\":true}]");
		Extensao tipo = SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas().get(0);
		assertEquals("WXML ECG true", tipo.getTipo() + " " + tipo.getDescricao() + " " + tipo.isAutomatico());
		// An empty list leaves no exam type.
		validacao.configuracao("");
		assertEquals(0, SpringIoC.inject(ExtensaoRepositorio.class).buscaTodas().size());
		// The user list is replaced, not merged: only Nova stays, with the change flag and two
		// localities.
		validacao.usuarios("[{\"id\":9,\"usuario\":\"Nova\",\"senha\":\"x\",\"habilitado\":true,\"permissao\":\"ROLE_MEDICO\","
				+ "\"deveTrocarDeSenha\":true,\"utilizaSso\":false,\"loginSso\":null,\"localidades\":[\"Sala A\",\"Sala B\"]}]");
		List<Credencial> todas = credenciais.buscaTodas();
		assertEquals(1, todas.size());
		assertEquals("Nova 9 true", todas.get(0).getUsuario() + " " + todas.get(0).getId() + " " + todas.get(0).getDeveTrocarDeSenha());
		assertEquals(2, credenciais.buscaTodasLocalidades(todas.get(0).getKey()).size());
		// History dates come as milliseconds; reviewers by server id.
		validacao.credencialSenhas("[{\"id\":1,\"credencialId\":9,\"senha\":\"x\",\"dataCriacao\":" + java.sql.Date.valueOf("2024-06-01").getTime() + "}]");
		assertEquals("2024-06-01", SpringIoC.inject(CredencialSenhaRepositorio.class).buscaTodas().get(0).getDataCriacao().toString());
		// The revisores map is keyed by server id as a string; credential 9 becomes a revisor.
		validacao.revisores("{\"9\":true}");
		Credencial antes = Session.getInstance().getCredencial();
		Session.getInstance().setCredencial(todas.get(0));
		assertTrue(Session.getInstance().isCredencialRevisora());
		// The session's credential is restored after the check.
		Session.getInstance().setCredencial(antes);
	}

	@Test
	@Order(14)
	void regrasDoUuidEDoEnderecoNaIdentificacao() throws Exception {
		IdentificacaoThunderaGUI tela = daEdt(IdentificacaoThunderaGUI::new);
		JTextComponent uuid = campo(tela, "txtUUID");
		// "ABC" is cleared; spaces are trimmed and letters lowered; 32 hex digits without hyphens
		// are cleared.
		String[][] uuids = { { "ABC", "" }, { " 85A142FA-146C-42FB-A310-7F8F52988DA6 ", CENTRAL }, { "85a142fa146c42fba3107f8f52988da6", "" } };
		for (String[] caso : uuids) {
			escreve(uuid, caso[0]);
			naEdt(() -> uuid.getFocusListeners()[uuid.getFocusListeners().length - 1].focusLost(null));
			assertEquals(caso[1], uuid.getText(), caso[0]);
		}
		escreve(uuid, CENTRAL);
		escreve(campo(tela, "txtPorta"), "" + porta);
		naEdt(() -> ((JComboBox<?>) campo(tela, "txtProtocolo")).setSelectedItem("http"));
		String[][] enderecos = { { "999.1.1.1", "Endereço IP ou URL inválido." }, { "http://127.0.0.1", "Endereço IP ou URL inválido." },
				{ "localhost", "Conexão estabelecida com sucesso." } };
		for (String[] caso : enderecos) {
			escreve(campo(tela, "txtEndereco"), caso[0]);
			clica(campo(tela, "btnTesteConexao"));
			assertEquals(caso[1], responde(OK), caso[0]);
		}
		// Disposed, so janela in other code never finds it.
		naEdt(tela::dispose);
	}

	// ------------------------------------------------------------------ helpers

	/** An X display on $DISPLAY: an Xvfb started there when none answers (the tests are skipped without Xvfb). */
	static void tela() throws Exception {
		// DISPLAY must be set, such as ":99"; dropping the colon gives the number in the socket's
		// name.
		String display = System.getenv("DISPLAY");
		File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
		// No socket for that display: no X server answers there.
		if (!socket.exists()) {
			// Xvfb ends when this JVM has ended.
			Assumptions.assumeTrue(new ProcessBuilder("sh", "-c", "command -v Xvfb").start().waitFor() == 0, "sem Xvfb");
			// Xvfb runs in the background while a shell loop checks each second with kill -0 that
			// this JVM is alive, then kills Xvfb; its output goes to xvfb.log.
			new ProcessBuilder("sh", "-c", "Xvfb " + display + " -screen 0 1600x1200x24 & x=$!; while kill -0 " + ProcessHandle.current().pid()
					+ "; do sleep 1; done; kill $x").redirectErrorStream(true).redirectOutput(new File("xvfb.log")).start();
			// Up to 100 checks 100 ms apart, about 10 s; there is no failure if the socket never
			// appears.
			for (int i = 0; i < 100 && !socket.exists(); i++) Thread.sleep(100);
		}
	}

	/**
	 * The old stub is stopped first because the new one takes the same port.
	 */
	static void servico(File dados) throws IOException {
		if (servico != null) servico.stop(0);
		servico = WebserviceStub.iniciar("127.0.0.1", porta, dados);
	}

	/**
	 * A port free at this moment, then released; nothing listens on it, so a connection there
	 * fails.
	 */
	static int portaLivre() throws IOException {
		try (ServerSocket livre = new ServerSocket(0)) {
			return livre.getLocalPort();
		}
	}

	/** An exam sent as the remote station sends it: envelope, then its one package. */
	static void exame(String arquivo, String paciente, String tipo) {
		// The package content is plain text; its SHA-256 goes both in the envelope and with the
		// upload.
		byte[] conteudo = ("exame " + arquivo).getBytes(StandardCharsets.UTF_8);
		String pacote = arquivo + ".001", checksum = DigestUtils.sha256Hex(conteudo);
		String envelope = "<envelope><exame><arquivo>" + arquivo + "</arquivo><paciente>" + paciente + "</paciente><tipoexame>" + tipo
				+ "</tipoexame><dataexame>17/12/2026</dataexame><emergencia>false</emergencia><remoto>Clinica Remota Exemplo</remoto>"
				+ "<checksum>" + checksum + "</checksum></exame><pacotes><pacote><nome>" + pacote + "</nome><indice>1</indice></pacote></pacotes></envelope>";
		String url = "http://127.0.0.1:" + porta + "/webservice";
		Map<SolicitaTransmissaoHttpRequest.KeyParam, Object> pedido = new HashMap<>();
		pedido.put(SolicitaTransmissaoHttpRequest.KeyParam.URL, url);
		pedido.put(SolicitaTransmissaoHttpRequest.KeyParam.UUID, arquivo);
		pedido.put(SolicitaTransmissaoHttpRequest.KeyParam.ARQUIVO, arquivo + ".xml");
		pedido.put(SolicitaTransmissaoHttpRequest.KeyParam.CONTEUDO, envelope.getBytes(StandardCharsets.UTF_8));
		pedido.put(SolicitaTransmissaoHttpRequest.KeyParam.OPERADOR, "operador");
		// The transmission request returns the UUID the server assigned; the upload of the one
		// package uses it.
		Object uuid = SpringIoC.inject(SolicitaTransmissaoHttpRequest.class).doRequest(pedido).get(SolicitaTransmissaoHttpRequest.KeyResponse.UUID);
		Map<TransmissaoExameHttpRequest.KeyParam, Object> envio = new HashMap<>();
		envio.put(TransmissaoExameHttpRequest.KeyParam.URL, url);
		envio.put(TransmissaoExameHttpRequest.KeyParam.UUID, uuid);
		envio.put(TransmissaoExameHttpRequest.KeyParam.ARQUIVO, pacote);
		envio.put(TransmissaoExameHttpRequest.KeyParam.CONTEUDO, conteudo);
		envio.put(TransmissaoExameHttpRequest.KeyParam.CHECKSUM, checksum);
		// The upload must come back with HABILITADO true.
		assertEquals(true, SpringIoC.inject(TransmissaoExameHttpRequest.class).doRequest(envio).get(TransmissaoExameHttpRequest.KeyResponse.HABILITADO));
	}

	static void historico(long id, long credencial, String senha, LocalDate data) {
		CredencialSenha linha = new CredencialSenha();
		linha.setId(id);
		linha.setCredencialId(credencial);
		// Stored as SHA-256 hex, as the program stores a credential's password.
		linha.setSenha(DigestUtils.sha256Hex(senha));
		linha.setDataCriacao(java.sql.Date.valueOf(data));
		assertTrue(SpringIoC.inject(CredencialSenhaRepositorio.class).salvar(linha));
	}

	static void entra(String usuario, String senha) throws Exception {
		AutenticacaoThunderaGUI login = janela(AutenticacaoThunderaGUI.class);
		JComboBox<?> lista = campo(login, "txtUsuario");
		// The list is filled after the window shows; selecting before then would select nothing.
		espera("usuários", () -> lista.getItemCount() > 0);
		naEdt(() -> lista.setSelectedItem(usuario));
		escreve(campo(login, "txtSenha"), senha);
		clica(campo(login, "btnLogin"));
	}

	static void localidade(String local) throws Exception {
		LocalidadeGUI escolha = janela(LocalidadeGUI.class);
		naEdt(() -> ((JComboBox<?>) campo(escolha, "txtLocalidade")).setSelectedItem(local));
		clica(campo(escolha, "btnSelecionar"));
	}

	/** Login up to the main window; a null locality: the user has one, chosen without asking. */
	static ThunderaGUI principal(String usuario, String senha, String local) throws Exception {
		entra(usuario, senha);
		if (local != null) localidade(local);
		ThunderaGUI principal = janela(ThunderaGUI.class);
		// The main window counts as ready once Executores' map has a task.
		espera("tarefas iniciadas", () -> !((Map<?, ?>) campo(Executores.getInstance(), "map")).isEmpty());
		return principal;
	}

	static String troca(ResetSenhaThunderaGUI reset, String senha) throws Exception {
		escreve(campo(reset, "txtSenha"), senha);
		escreve(campo(reset, "txtConfirmacao"), senha);
		clica(campo(reset, "btnAlterar"));
		// novaSenha1 is the accepted password and shows no box, so null is returned without
		// waiting.
		return "novaSenha1".equals(senha) ? null : responde(OK);
	}

	static String contadores(ThunderaGUI principal) {
		// The three checkbox labels joined by one space each.
		return ((JCheckBox) campo(principal, "labelWXML")).getText() + " " + ((JCheckBox) campo(principal, "labelHMXML")).getText() + " "
				+ ((JCheckBox) campo(principal, "labelBINC")).getText();
	}

	static void pesquisa(JComponent busca, String texto) throws Exception {
		escreve(busca, texto);
		// setText fires no key events, so each key listener gets a made-up release of 'a' on the
		// event thread.
		naEdt(() -> {
			for (KeyListener ouvinte : busca.getKeyListeners()) ouvinte.keyReleased(new KeyEvent(busca, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		});
	}

	/** Answers the message box that shows next (value: OK/YES...) and returns its text. */
	static String responde(int valor) throws Exception {
		// The first box showing in a JDialog; espera fails after about 30 s when none appears.
		JOptionPane caixa = achaEm(JOptionPane.class);
		// Answered a moment after it shows, as a user would: sooner, the box's own reset of its value when
		// shown can come after the answer, which then reads as closed.
		Thread.sleep(300);
		Window janela = SwingUtilities.getWindowAncestor(caixa);
		// Setting the value on the event thread closes the box as a click on its button would.
		naEdt(() -> caixa.setValue(valor));
		espera("caixa fechada", () -> !janela.isShowing());
		// The message is read after the box closed; String.valueOf turns a non-text message into
		// text.
		return String.valueOf(caixa.getMessage());
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T janela(Class<T> tipo) throws Exception {
		AtomicReference<T> achada = new AtomicReference<>();
		espera(tipo.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (tipo.isInstance(w) && w.isShowing()) achada.set((T) w);
			return achada.get() != null;
		});
		return achada.get();
	}

	/** A component of that type in a dialog on screen. */
	static <T extends Component> T achaEm(Class<T> tipo) throws Exception {
		AtomicReference<T> achado = new AtomicReference<>();
		espera(tipo.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && achado.get() == null) achado.set(achaEm(w, tipo));
			return achado.get() != null;
		});
		return achado.get();
	}

	/**
	 * Depth-first search for exact button text; null when none matches.
	 */
	static AbstractButton botao(Container dono, String texto) {
		for (Component c : dono.getComponents()) {
			if (c instanceof AbstractButton && texto.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			AbstractButton dentro = c instanceof Container ? botao((Container) c, texto) : null;
			if (dentro != null) return dentro;
		}
		return null;
	}

	static <T extends Component> T achaEm(Container dono, Class<T> tipo) {
		for (Component c : dono.getComponents()) {
			if (tipo.isInstance(c)) return tipo.cast(c);
			T dentro = c instanceof Container ? achaEm((Container) c, tipo) : null;
			if (dentro != null) return dentro;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T campo(Object dono, String nome) {
		try {
			Field f = dono.getClass().getDeclaredField(nome);
			f.setAccessible(true);
			return (T) f.get(dono);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only private or public methods without parameters, declared on the runtime class itself.
	 */
	static Object invoca(Object dono, String nome) throws Exception {
		Method m = dono.getClass().getDeclaredMethod(nome);
		m.setAccessible(true);
		return m.invoke(dono);
	}

	static String texto(Object componente) {
		return ((JTextComponent) componente).getText();
	}

	static void escreve(Object componente, String texto) throws Exception {
		naEdt(() -> ((JTextComponent) componente).setText(texto));
	}

	/**
	 * invokeLater, not invokeAndWait: a click that opens a modal box would block the caller until
	 * it closes; responde or janela then waits for what the click opened.
	 */
	static void clica(AbstractButton botao) {
		SwingUtilities.invokeLater(botao::doClick);
	}

	interface Acao {
		void executa() throws Exception;
	}

	/**
	 * Same as daEdt with no result, for actions that may throw checked exceptions.
	 */
	static void naEdt(Acao acao) throws Exception {
		daEdt(() -> {
			acao.executa();
			return null;
		});
	}

	/**
	 * Runs on the event thread and waits; an Exception from the task is caught there and thrown
	 * again on the calling thread.
	 */
	static <T> T daEdt(Callable<T> acao) throws Exception {
		AtomicReference<T> resultado = new AtomicReference<>();
		AtomicReference<Exception> erro = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				resultado.set(acao.call());
			} catch (Exception e) {
				erro.set(e);
			}
		});
		// Thrown unchanged, so the caller sees the task's own exception type.
		if (erro.get() != null) throw erro.get();
		return resultado.get();
	}

	interface Condicao {
		boolean vale() throws Exception;
	}

	/**
	 * Up to 300 checks 100 ms apart, about 30 s; an exception from the condition ends the wait at
	 * once.
	 */
	static void espera(String oQue, Condicao condicao) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condicao.vale()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("esperou 30 s: " + oQue);
	}
}
