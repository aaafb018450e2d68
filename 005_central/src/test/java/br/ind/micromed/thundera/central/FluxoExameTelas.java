/*
 * Drives the central program end to end through its Swing windows. A one-time setup clears the
 * working folders, puts fake helper executables in place, starts the web service from
 * WebserviceStub on a free local port, launches the application and takes it through
 * identification, contact and the admin login. Ordered tests then send exams through the same HTTP
 * request classes a remote station uses, act on the panels found by UUID in ThunderaGUI, and read
 * the server-side status through the service's operator endpoints. The UUIDs kept in static fields
 * carry state from one test to the next, so the order annotations must stay. The tests from order
 * 9 on call the envelope reader, package assembly, report-name matching and reconciliation code
 * directly.
 */
package br.ind.micromed.thundera.central;

import static br.ind.micromed.thundera.central.CentralTelasTest.OK;
import static br.ind.micromed.thundera.central.CentralTelasTest.botao;
import static br.ind.micromed.thundera.central.CentralTelasTest.campo;
import static br.ind.micromed.thundera.central.CentralTelasTest.clica;
import static br.ind.micromed.thundera.central.CentralTelasTest.escreve;
import static br.ind.micromed.thundera.central.CentralTelasTest.janela;
import static br.ind.micromed.thundera.central.CentralTelasTest.naEdt;
import static br.ind.micromed.thundera.central.CentralTelasTest.principal;
import static br.ind.micromed.thundera.central.CentralTelasTest.responde;
import static br.ind.micromed.thundera.central.CentralTelasTest.tela;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.thundera.central.contato.WebContatoGUI;
import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.exame.busca.ExamesRecebidosGUI;
import br.ind.micromed.thundera.central.exame.busca.IntervaloDataGUI;
import br.ind.micromed.thundera.central.exame.busca.LaudosEnviadosGUI;
import br.ind.micromed.thundera.central.exame.repetir.FraseGUI;
import br.ind.micromed.thundera.central.executor.Executores;
import br.ind.micromed.thundera.central.executor.observer.LaudoObserverFilePath;
import br.ind.micromed.thundera.central.executor.task.ExamesBaixadosRunnable;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.AutenticacaoThunderaGUI;
import br.ind.micromed.thundera.central.login.gui.IdentificacaoThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.model.TempoThread;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.central.repositorio.TempoThreadRepositorio;
import br.ind.micromed.thundera.central.util.DisponibilizandoExame;
import br.ind.micromed.thundera.central.xml.EnvelopeXml;
import br.ind.micromed.thundera.http.request.DownloadChecklistCentralHttpRequest;
import br.ind.micromed.thundera.http.request.DownloadLaudoHttpRequest;
import br.ind.micromed.thundera.http.request.ExameCanceladoRemotoHttpRequest;
import br.ind.micromed.thundera.http.request.ExamesDisponivelLaudoHttpRequest;
import br.ind.micromed.thundera.http.request.SolicitaTransmissaoHttpRequest;
import br.ind.micromed.thundera.http.request.StatusExameHttpRequest;
import br.ind.micromed.thundera.http.request.TransmissaoExameHttpRequest;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.webservice.WebserviceStub;

/**
 * Exams sent with the sending station's calls reach the central program, started here on an X
 * display (Xvfb when none answers on $DISPLAY) against the web service stand-in; the admin of "Central
 * Exemplo" works them through the main window. One program run, each test going on from the one before;
 * then the rules the exam flow rests on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FluxoExameTelas {

	/**
	 * CENTRAL is the identification UUID typed into the first window and sent as this central's
	 * id. REVISORA is the id used when asking which exams are offered for reporting.
	 */
	static final String CENTRAL = "85a142fa-146c-42fb-a310-7f8f52988da6", REVISORA = "85349b8a-43e2-4af9-bdcb-cf10777ac4be";
	/**
	 * Receives a copy of everything printed to System.out after the tee is installed in prepara.
	 * conta counts log lines in it, and it grows for the whole run.
	 */
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * The fixed seed makes the generated contents the same on every run. Each aleatorios call
	 * takes the next bytes from this one generator, so adding or reordering calls changes every
	 * later content.
	 */
	static final Random aleatorio = new Random(7);
	/**
	 * UUIDs returned by envia and reused by later tests. url is the base address that pede puts
	 * into every request.
	 */
	static String url, ecg, mapa, holter, erro;
	static HttpServer servico;
	/**
	 * The central's record, read after login. apply() is called on it before its folder getters
	 * are used.
	 */
	static Central pastas;
	/**
	 * bin is the raw recorder file and binc its packed form. The downloaded BIN is compared byte
	 * for byte with bin, and the two content arrays are reused by many envia calls.
	 */
	static byte[] bin, binc, ecgConteudo, mapaConteudo;

	/**
	 * Runs once before the ordered tests. The steps depend on each other: the server must be
	 * listening before identification tests the connection, and the Spring context exists only
	 * after Aplicacao.main.
	 */
	@BeforeAll
	static void prepara() throws Exception {
		// Called before any window can be created by Aplicacao.main, so the shared screen helpers
		// are ready.
		tela();
		// Removes what an earlier run left under the working directory, so the program starts
		// without a database and goes through identification again. deleteQuietly ignores folders
		// that are missing.
		for (String pasta : new String[] { "database", "public", "bin", "dados", "programas" })
			FileUtils.deleteQuietly(new File(pasta));
		// The "raiz" system property must be set. Without it getProperty returns null and the File
		// constructor throws.
		File raiz = new File(System.getProperty("raiz"));
		// 7-Zip as start.sh lays it out (bin/7za, bin/7za.exe), for the EHE files.
		for (String nome : new String[] { "bin/7za", "bin/7za.exe" }) {
			// The same launcher is copied under both names, so either lookup finds it. The
			// executable bit matters only where permissions apply.
			FileUtils.copyFile(new File(raiz, "stubs/launchers/bin/7za.exe"), new File(nome));
			new File(nome).setExecutable(true);
		}
		// Firebird's isql, looked for under %ProgramFiles%: it writes down how it was called.
		File isql = new File("programas/Firebird/bin/isql.exe");
		// The fake isql is a shell script that writes its arguments, then the two ISC_ environment
		// variables, then whatever it gets on stdin, into programas/isql.txt. Test 6 reads those
		// lines back in that order.
		FileUtils.writeStringToFile(isql, "#!/bin/sh\n{ echo \"$@\"; echo \"$ISC_USER $ISC_PASSWORD\"; cat; } > programas/isql.txt\n", StandardCharsets.UTF_8);
		isql.setExecutable(true);
		// The server is started on this copy, so each run begins from the same data and the
		// originals under raiz are never written.
		FileUtils.copyDirectory(new File(raiz, "stubs/webservice/data"), new File("dados"));
		int porta;
		// Binding port 0 makes the system pick a free port. The socket is closed at once so the
		// server can bind that number.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		url = "http://127.0.0.1:" + porta + "/webservice";
		servico = WebserviceStub.iniciar("127.0.0.1", porta, new File("dados"));
		// Output still reaches the real stdout and is also copied into console. Autoflush is on,
		// so log lines show up in console as soon as they are printed.
		System.setOut(new PrintStream(new TeeOutputStream(System.out, console), true));

		// From the start: identification, the contact asked once, the admin's login.
		Aplicacao.main(new String[0]);
		TempoThreadRepositorio tempos = SpringIoC.inject(TempoThreadRepositorio.class);
		TempoThread tempo = tempos.buscaTempoThread();
		// The stored timing value is changed and saved before identification, so the rest of the
		// run works with 5.
		tempo.setExamesDisponiveis(5);
		tempos.salvarOuAtualizar(tempo);
		IdentificacaoThunderaGUI identificacao = janela(IdentificacaoThunderaGUI.class);
		escreve(campo(identificacao, "txtEndereco"), "127.0.0.1");
		escreve(campo(identificacao, "txtPorta"), "" + porta);
		// The combo box is changed through naEdt so that Swing state is touched only on the event
		// dispatch thread.
		naEdt(() -> ((JComboBox<?>) campo(identificacao, "txtProtocolo")).setSelectedItem("http"));
		escreve(campo(identificacao, "txtUUID"), CENTRAL);
		// Testing the connection and saving each bring up a message dialog, which is answered with
		// OK.
		clica(campo(identificacao, "btnTesteConexao"));
		responde(OK);
		clica(campo(identificacao, "btnSalvar"));
		responde(OK);
		JTabbedPane abas = campo(janela(WebContatoGUI.class), "tabbedForm");
		// The contact form is filled from the server in the background. Updating before
		// txtResponsavel has text would send an empty form, so the test waits up to 30 s.
		aguarda("contato", 30, () -> !CentralTelasTest.texto(campo(abas.getComponentAt(0), "txtResponsavel")).isEmpty());
		clica(campo(abas.getComponentAt(0), "btnAtualizar"));
		responde(OK);
		clica(campo(abas.getComponentAt(1), "btnAtualizar"));
		responde(OK);
		janela(AutenticacaoThunderaGUI.class);
		// The admin logs in with a unit. The analyst login in test 8 passes null for the unit
		// instead.
		principal("admin", "admin123", "Unidade Centro");
		pastas = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
		pastas.apply();
		// Devolver Exame reads <Nomad>\Telemedicina\EHE: a link of that name, as start.sh lays it out.
		new File(pastas.getNomadEHE()).mkdirs();
		// The link's file name contains a literal backslash, since the program builds that path
		// with one. Its relative target is resolved from the folder that holds the link.
		Files.createSymbolicLink(new File(pastas.getNomad(), "Telemedicina\\EHE").toPath(), new File("Telemedicina/EHE").toPath());

		// A recorder file (header, patient record, signal) packed as the Holter library's BINC: the BIN's
		// header with "BINC" and the length first, then literal runs.
		bin = aleatorios(64 + 1024 + 1536 * 8);
		ByteArrayOutputStream pacote = new ByteArrayOutputStream();
		// Eight bytes: "BINC", then the length in little-endian order in three bytes, then a zero.
		// 13376 = 0x3440 gives 0x40, 0x34, 0x00, 0. Lengths of 2^24 or more would not fit.
		pacote.write(new byte[] { 'B', 'I', 'N', 'C', (byte) bin.length, (byte) (bin.length >> 8), (byte) (bin.length >> 16), 0 });
		// Bytes 8 to 63 of the BIN header are copied unchanged. Together with the 8 bytes above
		// they form a 64-byte header.
		pacote.write(bin, 8, 56);
		// Each literal run is one count byte (run length minus 1, from 0 to 127) followed by that
		// many bytes. For 13376 bytes this gives 104 runs of 128 and a last run of 64 with count
		// byte 63.
		for (int i = 0; i < bin.length; i += 128) {
			pacote.write(Math.min(128, bin.length - i) - 1);
			pacote.write(bin, i, Math.min(128, bin.length - i));
		}
		// 64 header bytes, 105 count bytes and 13376 data bytes make 13545 bytes.
		binc = pacote.toByteArray();
		// 2500 bytes go out as 3 packages (1000, 1000, 500). The 3100-byte MAPA goes out as 4.
		ecgConteudo = aleatorios(2500);
		mapaConteudo = aleatorios(3100);
	}

	@Test
	@Order(1)
	void examesOferecidosViramPaineis() throws Exception {
		// Each call returns the UUID the server assigned. The urgent flag on the MAPA exam is why
		// its type shows as "MAPA - Emergência".
		ecg = envia("ECG701.WXML", ecgConteudo, "ECG", false, false);
		mapa = envia("MAPA701.HMXML", mapaConteudo, "MAPA", true, false);
		String retirado = envia("HOLTER701.BINC", binc, "Holter", false, false);
		// Only the MAPA and Holter panels are waited for here, because the ECG panel moves on by
		// itself.
		aguarda("painéis", 30, () -> painel(mapa) != null && painel(retirado) != null);
		assertEquals(StatusExame.EXAME_PARA_BAIXAR, painel(mapa).getStatus());
		assertEquals("MAPA - Emergência", painel(mapa).getTipo());
		assertEquals(StatusExame.EXAME_PARA_BAIXAR, painel(retirado).getStatus());
		assertFalse(painel(retirado).isAutomatico());
		// WXML is downloaded on its own (automatic type).
		aguarda("ECG baixado", 30, () -> estado(ecg) == StatusExame.DISPONIVEL_INTERPRETACAO);
		// The station withdraws an exam: its panel goes.
		assertTrue(chamada(ExameCanceladoRemotoHttpRequest.class, "UUID", retirado));
		aguarda("painel retirado", 30, () -> painel(retirado) == null);
	}

	@Test
	@Order(2)
	void download() throws Exception {
		// An urgent Holter and a MAPA whose last package is spoilt, both used again in test 6.
		holter = envia("HOLTER801.BINC", binc, "Holter", true, false);
		erro = envia("MAPA802.HMXML", mapaConteudo, "MAPA", false, true);
		aguarda("painéis", 30, () -> painel(holter) != null && painel(erro) != null);
		for (String uuid : new String[] { mapa, holter, erro })
			duploClique(painel(uuid));
		// MAPA ends ready for interpretation. The Holter stays in analysis once its BIN is in
		// place.
		aguarda("entregues", 30, () -> estado(mapa) == StatusExame.DISPONIVEL_INTERPRETACAO && estado(holter) == StatusExame.EXAME_EM_ANALISE);
		assertArrayEquals(mapaConteudo, FileUtils.readFileToByteArray(new File(pastas.getTelemedicinaRecebidos(), "MAPA701.HMXML")));
		// Equality with bin shows that the literal runs built in prepara were unpacked back into
		// the original BIN.
		assertArrayEquals(bin, FileUtils.readFileToByteArray(new File(pastas.getNomadExames(), "HOLTER801.BIN")));
		assertEquals("AGUARDANDO_LAUDO", servidor(mapa));
		assertEquals("AGUARDANDO_LAUDO", servidor(holter));
		// A package that does not add up to the checksum: ERRO, the folder moved to Temp.
		aguarda("erro", 30, () -> estado(erro) == StatusExame.ERRO);
		assertTrue(new File(pastas.getThunderaTemp(), erro).isDirectory());
		assertFalse(new File(pastas.getThunderaProcessando(), erro).exists());
		// Another central takes the exam first.
		String tomado = envia("MAPA803.HMXML", mapaConteudo, "MAPA", false, false);
		aguarda("painel", 30, () -> painel(tomado) != null);
		// The download checklist for this exam is registered first from outside the program, so
		// the server treats it as taken by another central.
		assertTrue(chamada(DownloadChecklistCentralHttpRequest.class, "UUID", tomado));
		duploClique(painel(tomado));
		// responde answers the dialog with OK and returns its message, which is compared here.
		assertEquals("O Exame já esta sendo baixado por outra Central.", responde(OK));
		aguarda("painel removido", 30, () -> painel(tomado) == null);
	}

	@Test
	@Order(3)
	void arquivosEmRecebidos() throws Exception {
		// This Temp folder lies under Telemedicina and is a different folder from getThunderaTemp.
		File recebidos = new File(pastas.getTelemedicinaRecebidos()), temp = new File(pastas.getTelemedicina(), "Temp");
		FileUtils.writeStringToFile(new File(recebidos, "DESCONHECIDO.WXML"), "?", StandardCharsets.UTF_8);
		// A file in Recebidos that matches no exam is moved out to Temp.
		aguarda("desconhecido em Temp", 30, () -> new File(temp, "DESCONHECIDO.WXML").exists() && !new File(recebidos, "DESCONHECIDO.WXML").exists());
		File arquivo = new File(recebidos, "MAPA701.HMXML"), fora = new File("dados/MAPA701.HMXML");
		// With its file gone from Recebidos, the exam falls back to analysis. Putting the file
		// back makes it available again.
		FileUtils.moveFile(arquivo, fora);
		aguarda("sem arquivo", 30, () -> estado(mapa) == StatusExame.EXAME_EM_ANALISE);
		FileUtils.moveFile(fora, arquivo);
		aguarda("arquivo de volta", 30, () -> estado(mapa) == StatusExame.DISPONIVEL_INTERPRETACAO);
	}

	@Test
	@Order(4)
	void laudos() throws Exception {
		// Named a little differently from the exam: matched, uploaded, archived; the station gets it.
		FileUtils.writeStringToFile(new File(pastas.getTelemedicinaLaudos(), "ecg_701.lwc"), "laudo ECG", StandardCharsets.UTF_8);
		aguarda("laudo enviado", 30, () -> new File(pastas.getThunderaEnviados(), "ECG701.lwc").exists() && painel(ecg) == null);
		assertEquals("LAUDADO", servidor(ecg));
		// The station-side call returns the report's name and bytes under the NOME and CONTEUDO
		// keys.
		Map<String, Object> laudo = pede(DownloadLaudoHttpRequest.class, "UUID", ecg);
		assertEquals("ECG701.lwc", laudo.get("NOME"));
		assertArrayEquals("laudo ECG".getBytes(StandardCharsets.UTF_8), (byte[]) laudo.get("CONTEUDO"));
	}

	@Test
	@Order(5)
	void reconciliacaoComOServidor() throws Exception {
		String cancelado = envia("MAPA1101.HMXML", mapaConteudo, "MAPA", false, false);
		String redistribuido = envia("MAPA1102.HMXML", mapaConteudo, "MAPA", false, false);
		aguarda("painéis", 30, () -> painel(cancelado) != null && painel(redistribuido) != null);
		// Both exams must be downloaded and available before the server-side changes are made.
		duploClique(painel(cancelado));
		duploClique(painel(redistribuido));
		aguarda("entregues", 30, () -> estado(cancelado) == StatusExame.DISPONIVEL_INTERPRETACAO && estado(redistribuido) == StatusExame.DISPONIVEL_INTERPRETACAO);
		// Treated on the server (status 9): removed here.
		assertTrue(chamada(ExameCanceladoRemotoHttpRequest.class, "UUID", cancelado));
		aguarda("removido", 30, () -> painel(cancelado) == null && exames().buscaExamePorUuid(cancelado) == null);
		// No longer listed for this central: redistributed after 8 runs.
		assertEquals("OK", operador("exame/redistribuir", "uuid=" + redistribuido));
		// Up to 60 s are allowed because the change comes only after 8 reconciliation runs, as
		// test 12 counts.
		aguarda("redistribuído", 60, () -> estado(redistribuido) == StatusExame.EXAME_REDISPONIBILIZADO);
		// the panel changes first, the stored state just after
		aguarda("gravado", 30, () -> "EXAME_REDISPONIBILIZADO".equals(exames().buscaExamePorUuid(redistribuido).getStatus()));
	}

	@Test
	@Order(6)
	void acoesDoPainel() throws Exception {
		// Devolver Exame (urgent Holter): its EHE, found by the exam's date and file, goes up in packets,
		// and its study, by the id in that EHE, is marked as sent in Nomad's database.
		File outro = new File(pastas.getNomadEHE(), "2026_12_17_HOLTER800.ehe");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outro))) {
			zip.putNextEntry(new ZipEntry("estudo.uehe"));
			zip.write("PK_ESTUDIO_HOLTERVIEW=10\nEHV_ENTRADA_VV=C:\\Nomad\\HOLTER800.BIN\n".getBytes(StandardCharsets.UTF_8));
		}
		File ehe = new File(pastas.getNomadEHE(), "2026_12_17_HOLTER801.ehe");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ehe))) {
			String[][] entradas = { { "estudo.uehe", null }, { "sinal.bin", "300000" }, { "dados.dat", "1700000" } };
			for (String[] entrada : entradas) {
				zip.putNextEntry(new ZipEntry(entrada[0]));
				// The two descriptor files list their keys in opposite order, so neither key can
				// be assumed to come first. The random entries take 2,000,000 bytes from the
				// shared generator.
				zip.write(entrada[1] == null ? "EHV_ENTRADA_VV=C:\\Nomad\\HOLTER801.BIN\nPK_ESTUDIO_HOLTERVIEW=11\n".getBytes(StandardCharsets.UTF_8)
						: aleatorios(Integer.parseInt(entrada[1])));
			}
		}
		// Counts the upload lines logged so far, so that only the uploads made by this action are
		// measured afterwards.
		int enviados = conta("transmissao/ehe -> 200");
		menu(painel(holter), "Devolver Exame(Triangulação)");
		// The panel goes away and the stored status becomes LAUDO_ENVIADO once the EHE has been
		// sent.
		aguarda("EHE enviado", 60, () -> painel(holter) == null && "LAUDO_ENVIADO".equals(exames().buscaExamePorUuid(holter).getStatus()));
		File chamada = new File("programas/isql.txt");
		// "quit;" in the output shows the script has finished writing stdin.
		aguarda("isql", 10, () -> chamada.exists() && FileUtils.readFileToString(chamada, StandardCharsets.UTF_8).contains("quit;"));
		List<String> isql = FileUtils.readLines(chamada, StandardCharsets.UTF_8);
		assertEquals(new File(pastas.getNomad(), "DB\\Nomad.gdb").getAbsolutePath(), isql.get(0));
		assertEquals("sysdba masterkey", isql.get(1));
		assertTrue(isql.get(2).contains("where pk_estudio_holterview = 11;"), isql.get(2));
		// The decoy is deleted so it cannot be picked up by anything that runs later.
		outro.delete();
		// Exactly three upload lines were logged for this EHE.
		assertEquals(3, conta("transmissao/ehe -> 200") - enviados);
		// The copy sent from Processando/<uuid> leaves out sinal.bin and keeps dados.dat.
		try (ZipFile enviado = new ZipFile(new File(new File(pastas.getThunderaProcessando(), holter), ehe.getName()))) {
			assertNull(enviado.getEntry("sinal.bin"));
			assertTrue(enviado.getEntry("dados.dat") != null);
		}
		// Asked as REVISORA for BINC exams. The returned JSON must list the Holter and mark it for
		// triangulation.
		String oferecidos = (String) pede(ExamesDisponivelLaudoHttpRequest.class, "UUID", REVISORA, "BUILD", "100", "MAC", "", "TIPOS", "BINC").get("JSON");
		assertTrue(oferecidos.contains(holter) && oferecidos.contains("\"triangulacao\":true"), oferecidos);

		// Repetir Exame with a phrase (the exam in analysis: its file taken from Recebidos).
		FileUtils.moveFile(new File(pastas.getTelemedicinaRecebidos(), "MAPA701.HMXML"), new File("dados/MAPA701-aberto.HMXML"));
		aguarda("em análise", 30, () -> estado(mapa) == StatusExame.EXAME_EM_ANALISE);
		menu(painel(mapa), "Repetir Exame");
		// YES confirms the question, and the phrase window opens next.
		responde(JOptionPane.YES_OPTION);
		FraseGUI frase = janela(FraseGUI.class);
		escreve(campo(frase, "txtFraseText"), "Eletrodo solto no canal 2.");
		clica(campo(frase, "btnSalvar"));
		assertEquals("Pedido realizado com sucesso!", responde(OK));
		aguarda("repetição pedida", 30, () -> painel(mapa) == null);
		assertEquals("REPETIR_EXAME", servidor(mapa));

		// Apagar Exame (the one in error).
		menu(painel(erro), "Apagar Exame");
		responde(JOptionPane.YES_OPTION);
		aguarda("apagado", 30, () -> painel(erro) == null);
		assertEquals("DELETADO_CENTRAL", servidor(erro));
	}

	@Test
	@Order(7)
	void listasBuscaPorDataEReenvio() throws Exception {
		ThunderaGUI principal = janela(ThunderaGUI.class);
		// Every exam in this run was received today, so today-to-today returns the full list.
		String hoje = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// Received MAPA exams, searched from today to today (the end day included).
		clica(campo(principal, "itemMapaRecebido"));
		ExamesRecebidosGUI recebidos = janela(ExamesRecebidosGUI.class);
		JTable exames = campo(recebidos, "tableExames");
		aguarda("lista", 30, () -> exames.getRowCount() > 0);
		int todos = exames.getRowCount();
		// A range with no exams in it must empty the table before the today search is checked.
		buscaPorData(campo(recebidos, "btnData"), "01/01/2020", "01/01/2021");
		aguarda("nenhum", 30, () -> exames.getRowCount() == 0);
		buscaPorData(campo(recebidos, "btnData"), hoje, hoje);
		aguarda("os de hoje", 30, () -> exames.getRowCount() == todos);
		// The filter as typed, an unbalanced "(" taken literally: no exam has one.
		CentralTelasTest.pesquisa(campo(recebidos, "txtFiltro"), "(");
		assertEquals(0, exames.getRowCount());
		naEdt(recebidos::dispose);

		// Sent ECG reports: the same search, then the report sent again (the exam back in analysis).
		clica(campo(principal, "itemECGEnviado"));
		LaudosEnviadosGUI enviados = janela(LaudosEnviadosGUI.class);
		JTable laudos = campo(enviados, "tableLaudos");
		buscaPorData(campo(enviados, "btnData"), hoje, hoje);
		// Only ECG701, reported in test 4, was sent as an ECG report.
		aguarda("o de hoje", 30, () -> laudos.getRowCount() == 1);
		naEdt(() -> laudos.setRowSelectionInterval(0, 0));
		clica(campo(enviados, "itemReenviarLaudo"));
		aguarda("de volta", 30, () -> estado(ecg) == StatusExame.EXAME_EM_ANALISE);
		// Re-sending puts the exam back in analysis and removes its stored report.
		assertNull(SpringIoC.inject(LaudoRepositorio.class).buscaLaudoPorExame(exames().buscaExamePorUuid(ecg)));
		naEdt(enviados::dispose);
	}

	@Test
	@Order(8)
	void laudoDoAnalistaAguardaLiberacao() throws Exception {
		// An analyst's report waits for release; rejected with a reason, it is to be redone.
		clica(campo(janela(ThunderaGUI.class), "btnLogout"));
		principal("analista", "analista123", null);
		// Sent while the analyst is logged in. The WXML exam gets no panel and stays DISPONIVEL on
		// the server.
		String ecgNaoPedido = envia("ECG1001.WXML", ecgConteudo, "ECG", false, false);
		String analise = envia("MAPA1001.HMXML", mapaConteudo, "MAPA", false, false);
		aguarda("painel", 30, () -> painel(analise) != null);
		duploClique(painel(analise));
		aguarda("entregue", 30, () -> estado(analise) == StatusExame.DISPONIVEL_INTERPRETACAO);
		FileUtils.writeStringToFile(new File(pastas.getTelemedicinaLaudos(), "MAPA1001.pdf"), "%PDF laudo", StandardCharsets.UTF_8);
		// An analyst's report does not go out straight away. It waits for release, both locally
		// and on the server.
		aguarda("aguardando liberação", 30, () -> estado(analise) == StatusExame.LAUDO_AGUARDANDO_LIBERACAO);
		assertEquals("LAUDO_AGUARDANDO_LIBERACAO", servidor(analise));
		// The form is URL-encoded, so "+" becomes a space in the reason shown on the panel.
		assertEquals("OK", operador("laudo/rejeitar", "uuid=" + analise + "&justificativa=Falta+a+conclusao"));
		aguarda("refazer laudo", 30, () -> estado(analise) == StatusExame.REFAZER_LAUDO);
		assertEquals("Motivo: Falta a conclusao", ((JLabel) campo(painel(analise), "txtMensagem")).getText());
		// Analysts are not offered ECG (WXML) exams.
		assertNull(painel(ecgNaoPedido));
		assertEquals("DISPONIVEL", servidor(ecgNaoPedido));
	}

	// ------------------------------------------------------------------ rules the exam flow rests on

	@Test
	@Order(9)
	void regrasDoEnvelope() throws Exception {
		EnvelopeXml envelope = SpringIoC.inject(EnvelopeXml.class);
		// Packages listed as A.2 then A.1. The diario passes through the XML escaping in envelope
		// and must come back as "<diario/>".
		Exame exame = envelope.ler(envelope("A.WXML", "abc".getBytes(StandardCharsets.UTF_8), "ECG", true, "<diario/>", new String[] { "A.2", "A.1" }, new String[] { "2", "1" }));
		// The values joined with spaces give "A.WXML Paciente A.WXML ECG true Clinica Remota
		// Exemplo <diario/>" and then the SHA-256 of "abc".
		assertEquals("A.WXML Paciente A.WXML ECG true Clinica Remota Exemplo <diario/> " + DigestUtils.sha256Hex("abc"),
				String.join(" ", exame.getArquivo(), exame.getPaciente(), exame.getTipoExame(), "" + exame.isEmergencia(), exame.getRemoto(),
						exame.getDiario(), exame.getChecksum()));
		assertEquals("3 1000 0", exame.getTamanhoExame() + " " + exame.getTamanhoPacote() + " " + exame.getOffset());
		List<String> pacotes = new ArrayList<>();
		for (Pacote p : exame.getPacotes()) pacotes.add(p.getNome() + ":" + p.getIndice() + ":" + p.getTamanhoPacote());
		// The packages are kept in the order they are listed, not sorted by index.
		assertEquals(Arrays.asList("A.2:2:1000", "A.1:1:1000"), pacotes);
		// A package without a numeric index ends the list; no envelope at all gives no exam.
		assertEquals(1, envelope.ler(envelope("B.WXML", new byte[1], "ECG", false, "", new String[] { "B.1", "B.2" }, new String[] { "1", "x" })).getPacotes().size());
		// An envelope without an exam element gives null, not an exception.
		assertNull(envelope.ler("<envelope>".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	@Order(10)
	void regrasDaMontagemPorIndiceESha256() throws Exception {
		ExameRepositorio repositorio = exames();
		// One pass with a checksum that matches the assembled file and one with a checksum that
		// does not.
		for (boolean confere : new boolean[] { true, false }) {
			String uuid = "montagem-" + confere;
			File processando = new File(pastas.getThunderaProcessando(), uuid);
			Exame exame = new Exame();
			exame.setUuid(uuid);
			exame.setArquivo("M.HMXML");
			// "tresdoisum" is what joining the packages in listed order would give. A false result
			// therefore shows that assembly is done by index, giving "umdoistres".
			exame.setChecksum(confere ? DigestUtils.sha256Hex("umdoistres") : DigestUtils.sha256Hex("tresdoisum"));
			assertTrue(repositorio.salvar(exame));
			List<Pacote> pacotes = new ArrayList<>();
			for (String[] p : new String[][] { { "M.3", "3", "tres" }, { "M.1", "1", "um" }, { "M.2", "2", "dois" } }) {
				FileUtils.writeStringToFile(new File(processando, p[0]), p[2], StandardCharsets.UTF_8);
				Pacote pacote = new Pacote();
				pacote.setNome(p[0]);
				pacote.setIndice(Integer.parseInt(p[1]));
				pacotes.add(pacote);
			}
			exame.setPacotes(pacotes);
			Map<PainelExame.Key, Object> dados = new HashMap<>();
			dados.put(PainelExame.Key.PACIENTE, "M");
			// The panel is built on the event dispatch thread, through daEdt, and passed to the
			// assembly so that it can be marked.
			PainelExame painel = CentralTelasTest.daEdt(() -> new PainelExame(dados));
			assertEquals(confere, SpringIoC.inject(DisponibilizandoExame.class).disponibilizando(exame, painel));
			if (confere) {
				assertEquals("umdoistres", FileUtils.readFileToString(new File(processando, "M.HMXML"), StandardCharsets.UTF_8));
				// On success only the assembled file is left in the folder, because the packages
				// are removed.
				assertEquals(Collections.singletonList("M.HMXML"), Arrays.asList(processando.list()));
			} else {
				assertEquals(StatusExame.ERRO, painel.getStatus());
				assertEquals("ERRO", repositorio.buscaExamePorUuid(uuid).getStatus());
				assertFalse(processando.exists());
				// On failure the exam's folder moves to Thundera's Temp with all three packages.
				// ordenados sorts the names because File.list has no fixed order.
				assertEquals(Arrays.asList("M.1", "M.2", "M.3"), ordenados(new File(pastas.getThunderaTemp(), uuid).list()));
			}
		}
	}

	@Test
	@Order(11)
	void regrasDoNomeDoLaudo() throws Exception {
		// The private normaliser is reached through reflection.
		java.lang.reflect.Method ajusta = LaudoObserverFilePath.class.getDeclaredMethod("ajustaNomeDoArquivo", String.class);
		ajusta.setAccessible(true);
		// "Ab_c-d e.BINC" becomes "ABCDE.BINC": letters in upper case, with "_", "-" and spaces
		// removed, extension kept.
		assertEquals("ABCDE.BINC", ajusta.invoke(new LaudoObserverFilePath(1000), "Ab_c-d e.BINC"));
		ExameRepositorio repositorio = exames();
		// Each case is a file name, a status and whether the clinic is local.
		String[][] casos = { { "Carlos_Pereira-2.BINC", "EXAME_EM_ANALISE", "false" }, { "Ecg 9.WXML", "DISPONIVEL_INTERPRETACAO", "false" },
				{ "Enviado_1.HMXML", "LAUDO_ENVIADO", "false" }, { "Local_1.HMXML", "LAUDO_ENVIADO", "true" } };
		for (String[] caso : casos) {
			Exame exame = new Exame();
			exame.setUuid("nome-" + caso[0]);
			exame.setArquivo(caso[0]);
			exame.setStatus(caso[1]);
			exame.setClinicaLocal(Boolean.parseBoolean(caso[2]));
			assertTrue(repositorio.salvar(exame));
		}
		assertEquals("Carlos_Pereira-2.BINC", repositorio.exameEmAnaliseExistePorArquivoTratado("CARLOSPEREIRA2.BINC").getArquivo());
		assertEquals("Ecg 9.WXML", repositorio.exameEmAnaliseExistePorArquivoTratado("ECG9.WXML").getArquivo());
		// An exam whose report was sent matches no longer, unless the clinic is local as in the
		// next case.
		assertNull(repositorio.exameEmAnaliseExistePorArquivoTratado("ENVIADO1.HMXML"));
		assertEquals("Local_1.HMXML", repositorio.exameEmAnaliseExistePorArquivoTratado("LOCAL1.HMXML").getArquivo());
		// The extension takes part in the match, so the same base name with another extension
		// finds nothing.
		assertNull(repositorio.exameEmAnaliseExistePorArquivoTratado("CARLOSPEREIRA2.HMXML"));
	}

	@Test
	@Order(12)
	void regrasDaReconciliacaoContaAsAusencias() throws Exception {
		// Background tasks are stopped so that only the manual runs below are counted. They are
		// restarted in finally even when an assertion fails.
		Executores.getInstance().stopTask();
		try {
			// One exam listed by the server (so the list is not empty), one it does not know.
			String listado = envia("MAPA1201.HMXML", mapaConteudo, "MAPA", false, false);
			// The checklist and status calls for CENTRAL make the server list this exam for this
			// central. A list that is not empty is needed for absences to be counted.
			assertTrue(chamada(DownloadChecklistCentralHttpRequest.class, "UUID", listado));
			assertTrue(chamada(StatusExameHttpRequest.class, "UUID", listado, "CENTRAL", CENTRAL));
			Exame ausente = new Exame();
			ausente.setUuid("ausente-1201");
			ausente.setArquivo("MAPA1202.HMXML");
			ausente.setStatus(StatusExame.EXAME_EM_ANALISE.name());
			ausente.setTipoExame("MAPA");
			// This exam is stored only locally, with a Processando folder, so the server never
			// lists it.
			assertTrue(exames().salvar(ausente));
			Exame presente = new Exame();
			presente.setUuid(listado);
			presente.setArquivo("MAPA1201.HMXML");
			presente.setStatus(StatusExame.EXAME_EM_ANALISE.name());
			assertTrue(exames().salvar(presente));
			new File(pastas.getThunderaProcessando(), ausente.getUuid()).mkdirs();
			PainelExame[] paineis = new PainelExame[2];
			Exame[] dois = { ausente, presente };
			for (int i = 0; i < 2; i++) {
				Map<PainelExame.Key, Object> dados = new HashMap<>();
				dados.put(PainelExame.Key.PACIENTE, dois[i].getArquivo());
				int n = i;
				paineis[i] = CentralTelasTest.daEdt(() -> new PainelExame(dados));
				paineis[i].setUuid(dois[i].getUuid());
				paineis[i].setKey(dois[i].getId());
				paineis[i].setArquivo(dois[i].getArquivo());
				// The panel's state and its addition to the main window are set on the event
				// dispatch thread.
				naEdt(() -> {
					paineis[n].updateState(StatusExame.EXAME_EM_ANALISE);
					ThunderaGUI.getInstance().addPainel(paineis[n], dois[n].getId());
				});
			}
			ExamesBaixadosRunnable reconciliacao = new ExamesBaixadosRunnable();
			// Seven runs: the absent exam has been counted 7 times and is still in analysis, while
			// the listed one stays at 0.
			for (int vez = 1; vez <= 7; vez++) reconciliacao.run();
			assertEquals("7 EXAME_EM_ANALISE 0 EXAME_EM_ANALISE", paineis[0].getQtdRedisponibilizado() + " " + paineis[0].getStatus() + " "
					+ paineis[1].getQtdRedisponibilizado() + " " + paineis[1].getStatus());
			// The eighth absence changes the exam, on the panel and in the database. The listed
			// exam is left alone.
			reconciliacao.run();
			assertEquals(StatusExame.EXAME_REDISPONIBILIZADO, paineis[0].getStatus());
			assertEquals("EXAME_REDISPONIBILIZADO", exames().buscaExamePorUuid(ausente.getUuid()).getStatus());
			assertEquals(StatusExame.EXAME_EM_ANALISE, paineis[1].getStatus());
		} finally {
			Executores.getInstance().startTask();
		}
	}

	// ------------------------------------------------------------------ helpers

	static ExameRepositorio exames() {
		// Looked up from Spring on every call, and valid only after Aplicacao.main.
		return SpringIoC.inject(ExameRepositorio.class);
	}

	static PainelExame painel(String uuid) {
		// Returns null when no panel has that UUID, which the waits rely on.
		return ThunderaGUI.getInstance().findByUuid(uuid);
	}

	static StatusExame estado(String uuid) {
		PainelExame painel = painel(uuid);
		// Returns null while there is no panel, so a wait comparing with a status keeps polling.
		return painel == null ? null : painel.getStatus();
	}

	static byte[] aleatorios(int tamanho) {
		// Takes bytes from the shared seeded generator, so the result depends on how many bytes
		// were drawn before.
		byte[] dados = new byte[tamanho];
		aleatorio.nextBytes(dados);
		return dados;
	}

	static List<String> ordenados(String[] nomes) {
		// The copy is sorted, not the array passed in. A null array, as File.list gives for a
		// missing folder, makes Arrays.asList throw.
		List<String> lista = new ArrayList<>(Arrays.asList(nomes));
		Collections.sort(lista);
		return lista;
	}

	static byte[] envelope(String arquivo, byte[] conteudo, String tipo, boolean urgente, String diario, String[] nomes, String[] indices) {
		// Every package is declared with 1000 bytes, and the exam carries the SHA-256 of the whole
		// content.
		StringBuilder pacotes = new StringBuilder();
		for (int i = 0; i < nomes.length; i++)
			pacotes.append("<pacote tempo-envio=\"0\" tamanho-pacote=\"1000\"><nome>").append(nomes[i]).append("</nome><indice>").append(indices[i])
					.append("</indice><enviado>false</enviado></pacote>");
		// uuid and arquivo are both the file name. Only diario is escaped, "&" first so the "&" in
		// "&lt;" is not escaped again. The other values go in as they are and must contain no
		// markup characters.
		return ("<envelope><exame tamanho-exame=\"" + conteudo.length + "\" tamanho-pacote=\"1000\" offset=\"0\"><uuid>" + arquivo + "</uuid><arquivo>"
				+ arquivo + "</arquivo><paciente>Paciente " + arquivo + "</paciente><medico>Dr. Teste</medico><dataexame>17/12/2026 10:00</dataexame>"
				+ "<emergencia>" + urgente + "</emergencia><finalizado>false</finalizado><tipoexame>" + tipo + "</tipoexame><equipamento>X</equipamento>"
				+ "<status>AGUARDANDO_PACOTES</status><clinica><local>false</local></clinica><checksum>" + DigestUtils.sha256Hex(conteudo) + "</checksum>"
				+ "<remoto>Clinica Remota Exemplo</remoto><localidade>Clinica Remota Exemplo</localidade><diario>"
				+ diario.replace("&", "&amp;").replace("<", "&lt;") + "</diario></exame><pacotes>" + pacotes + "</pacotes></envelope>").getBytes(StandardCharsets.UTF_8);
	}

	/** Sent as the remote station sends it: the envelope, then its packages of 1000 bytes (the last one spoilt if asked). */
	static String envia(String arquivo, byte[] conteudo, String tipo, boolean urgente, boolean estraga) throws Exception {
		// Rounds up: 2500 gives 3, 3100 gives 4, and 13545 gives 14 packages.
		int quantos = (conteudo.length + 999) / 1000;
		String[] nomes = new String[quantos], indices = new String[quantos];
		for (int i = 0; i < quantos; i++) {
			nomes[i] = arquivo + "." + (i + 1);
			indices[i] = "" + (i + 1);
		}
		// Only Holter exams carry the patient diary. Other types send an empty one.
		String diario = "<diario><eventos class=\"java.util.ArrayList\"><evento><data>17/12/2026</data><hora>10:30</hora><observacao>Tontura</observacao>"
				+ "</evento></eventos><detalhes>Sem queixas</detalhes></diario>";
		// The request's UUID is the file name. The UUID in the reply is the server's and is the
		// one returned.
		String uuid = (String) pede(SolicitaTransmissaoHttpRequest.class, "UUID", arquivo, "ARQUIVO", arquivo + ".xml", "CONTEUDO",
				envelope(arquivo, conteudo, tipo, urgente, tipo.equals("Holter") ? diario : "", nomes, indices), "OPERADOR", "operador").get("UUID");
		for (int i = 0; i < quantos; i++) {
			// The last slice stops at the content end: for 2500 bytes the slices are 0–1000,
			// 1000–2000 and 2000–2500.
			byte[] pacote = Arrays.copyOfRange(conteudo, i * 1000, Math.min(conteudo.length, (i + 1) * 1000));
			// Flipping the low bit of the first byte of the last package spoils the whole-exam
			// checksum, while the package checksum computed next still matches.
			if (estraga && i == quantos - 1) pacote[0] ^= 1;
			assertTrue(chamada(TransmissaoExameHttpRequest.class, "UUID", uuid, "ARQUIVO", nomes[i], "CONTEUDO", pacote, "CHECKSUM", DigestUtils.sha256Hex(pacote)));
		}
		return uuid;
	}

	/** One of the 007 calls, its keys and answers by name; URL is this stand-in. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Map<String, Object> pede(Class<?> tipo, Object... pares) throws Exception {
		// Every request class has a nested KeyParam enum, and keys are looked up by name. An
		// unknown name throws IllegalArgumentException, and pares must come in name-value pairs.
		Class<? extends Enum> chaves = (Class<? extends Enum>) Class.forName(tipo.getName() + "$KeyParam");
		Map<Object, Object> param = new HashMap<>();
		param.put(Enum.valueOf(chaves, "URL"), url);
		for (int i = 0; i < pares.length; i += 2) param.put(Enum.valueOf(chaves, (String) pares[i]), pares[i + 1]);
		// doRequest is called on the Spring bean. The enum keys of the reply are turned into their
		// names for the callers.
		Map<Object, Object> resposta = (Map<Object, Object>) tipo.getMethod("doRequest", Map.class).invoke(SpringIoC.inject(tipo), param);
		Map<String, Object> porNome = new HashMap<>();
		resposta.forEach((k, v) -> porNome.put(((Enum<?>) k).name(), v));
		return porNome;
	}

	static boolean chamada(Class<?> tipo, Object... pares) throws Exception {
		// Gives false when HABILITADO is missing or is not Boolean.TRUE.
		return Boolean.TRUE.equals(pede(tipo, pares).get("HABILITADO"));
	}

	/** The stand-in's operator calls (what its portal would do). */
	static String operador(String acao, String formulario) throws Exception {
		// "/webservice" is replaced with "/stub/" and the action is appended. The form goes as a
		// POST body and the reply is read as UTF-8. For an error status, getInputStream throws
		// IOException.
		HttpURLConnection conexao = (HttpURLConnection) new URL(url.replace("/webservice", "/stub/") + acao).openConnection();
		conexao.setRequestMethod("POST");
		conexao.setDoOutput(true);
		conexao.getOutputStream().write(formulario.getBytes(StandardCharsets.UTF_8));
		return new String(conexao.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String servidor(String uuid) throws Exception {
		// Finds the first flat JSON object in the "exames" listing that has this uuid. Objects
		// with nested braces are not matched by [^}]*.
		Matcher exame = Pattern.compile("\\{[^}]*\"uuid\":\"" + uuid + "\"[^}]*\\}").matcher(operador("exames", ""));
		assertTrue(exame.find(), uuid);
		// Takes the first status value inside that object.
		Matcher status = Pattern.compile("\"status\":\"(\\w+)\"").matcher(exame.group());
		assertTrue(status.find());
		return status.group(1);
	}

	static int conta(String linha) {
		// Split with limit -1 keeps trailing empty pieces, so the count is the number of
		// occurrences: "a X b X" splits into 3 pieces, giving 2. Pattern.quote makes the text
		// match literally.
		return console.toString().split(Pattern.quote(linha), -1).length - 1;
	}

	static void duploClique(PainelExame painel) throws Exception {
		// A single MOUSE_CLICKED event with click count 2 and the left button at (5,5), sent
		// directly to the panel on the event dispatch thread.
		naEdt(() -> painel.dispatchEvent(new MouseEvent(painel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
	}

	static void menu(PainelExame painel, String item) {
		JPopupMenu menu = campo(painel, "popupMenu");
		// A disabled item fails here with its name, not with a click that does nothing.
		assertTrue(botao(menu, item).isEnabled(), item);
		clica(botao(menu, item));
	}

	static void buscaPorData(javax.swing.AbstractButton botao, String inicio, String fim) throws Exception {
		clica(botao);
		IntervaloDataGUI intervalo = janela(IntervaloDataGUI.class);
		escreve(campo(intervalo, "txtDataInicial"), inicio);
		escreve(campo(intervalo, "txtDataFinal"), fim);
		clica(campo(intervalo, "btnBuscar"));
		// Waits for the range window to close, so the table checks that follow see the result of
		// the search.
		CentralTelasTest.espera("intervalo fechado", () -> !intervalo.isShowing());
	}

	static void aguarda(String oQue, int segundos, CentralTelasTest.Condicao condicao) throws Exception {
		// Checks before each 100 ms sleep, so a condition that is already true returns at once. 30
		// seconds gives 300 tries plus the time the condition takes.
		for (int i = 0; i < segundos * 10; i++) {
			if (condicao.vale()) return;
			Thread.sleep(100);
		}
		// The message names what was awaited and for how many seconds.
		throw new AssertionError("esperou " + segundos + " s: " + oQue);
	}
}
