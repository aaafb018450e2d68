/*
 * Runs the program's main twice against a fresh database and PUBLIC folder and checks what each
 * start leaves behind. The first start must create the H2 database with its sixteen tables and
 * leave a version-5 ini text unchanged. Rows are then stored the way the validation stores them,
 * the database is shut down and the ini is rewritten as version 4. The second start must log no
 * error, keep those rows and rewrite both ini files. In a headless run each start ends with its
 * window failing on the event thread, so the test counts those failures instead of looking for
 * windows.
 */
package br.ind.micromed.thundera.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.thundera.central.configuracao.externa.AtualizacaoConfiguracaoNomad;
import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialSenhaRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.PacoteRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.util.ValidacaoUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * Aplicacao.main twice in the working folder and PUBLIC set by surefire.
 */
class AplicacaoInicioTest {

	/**
	 * Rendered messages of events at ERROR or above sent to the ThunderaLog logger; synchronized
	 * because whichever thread logs adds to it while the test thread reads it.
	 */
	private final List<String> erros = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Simple class names of exceptions that reached the default handler; after both starts exactly
	 * two HeadlessException entries are expected, one per start.
	 */
	private final List<String> janelas = Collections.synchronizedList(new ArrayList<String>());

	@Test
	void primeiroInicioCriaTabelasSegundoMigraEMantemDados() throws Exception {
		// PUBLIC must be set in the environment, because new File with a null path throws
		// NullPointerException before the test does anything.
		File publico = new File(System.getenv("PUBLIC"));
		// Both folders are removed so the first start finds neither a database nor ini files from
		// an earlier run.
		FileUtils.deleteDirectory(new File("database"));
		FileUtils.deleteDirectory(publico);
		// The backslashes are kept in the relative name; on a system whose separator is the slash
		// each becomes one file name directly inside PUBLIC, and FileUtils.write creates the
		// parent folders it needs.
		File nomad = new File(publico, "Micromed\\Nomad\\Nomad.ini");
		File wincardio = new File(publico, "Micromed\\Wincardio\\Wincardio.ini");
		// Both "Fijar" flags are 0 and both paths are arbitrary, [Viceversa] holds an Arquivo
		// entry and one more key that must survive; ISO-8859-1 because some keys have accented
		// letters, and every read below uses the same charset.
		FileUtils.write(nomad, "[Geral]\nFijar Path de Importación=0\nPath de importación de estudios=C:\\x\n"
				+ "Fijar Path de Exportación=0\nPath de exportación de estudios=C:\\y\n[Viceversa]\nArquivo=C:\\a.xml\nOutro=2\n",
				StandardCharsets.ISO_8859_1);
		// After the first start this exact text must come back, so a version-5 file is left alone;
		// the version-4 text written before the second start is the one that gets rewritten.
		String versao5 = "[Geral]\nVersao=5\nStatus=1\nRegiao=2\n";
		FileUtils.write(wincardio, versao5, StandardCharsets.ISO_8859_1);
		// Only events at ERROR or above are kept; the appender never formats anything, so
		// requiresLayout returns false and close has nothing to release.
		Logger.getLogger(ThunderaLog.class).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) erros.add(event.getRenderedMessage());
			}
			@Override
			public void close() {}
			@Override
			public boolean requiresLayout() { return false; }
		});

		// Headless, the validation window fails when it is built: that failure marks the end of a start.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> janelas.add(ex.getClass().getSimpleName()));

		// First start: creates the database and tables from nothing.
		inicia();
		assertTrue(new File("database/THUNDERA.h2.db").exists());
		// A TreeSet makes the comparison ignore the order in which INFORMATION_SCHEMA returns the
		// names.
		Set<String> tabelas = new TreeSet<>();
		try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection();
				ResultSet result = connection.createStatement().executeQuery(
						"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC'")) {
			while (result.next()) tabelas.add(result.getString(1));
		}
		assertEquals(new TreeSet<>(Arrays.asList("BANCO_DE_FRASES", "CENTRAL", "CONFIGURACAO_POLITICA_SENHAS", "CREDENCIAL",
				"CREDENCIAL_SENHAS", "DOWNLOAD", "EXAME", "EXAME_TRIANGULACAO", "EXTENSAO", "LAUDO", "LAUDO_A_REPETIR",
				"LOCALIDADE", "PACOTE", "TEMPO_THREAD", "THUNDERA", "WEBSERVICE")), tabelas);
		assertEquals(versao5, FileUtils.readFileToString(wincardio, StandardCharsets.ISO_8859_1));

		// Rows as the validation stores them (server JSON with a property the models do not know).
		Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
		// A known UUID is saved so the second start can be shown to keep it.
		thundera.setUuid("1b4e28ba-2fa1-11d2-883f-0016d3cca427");
		assertTrue(SpringIoC.inject(ThunderaRepositorio.class).salvarOuAtualizar(thundera));
		ValidacaoUtil validacao = SpringIoC.inject(ValidacaoUtil.class);
		// The JSON carries "novo", a property the models lack; the checks after the second start
		// show the row was stored anyway, with its id and both localities.
		validacao.usuarios("[{\"id\":7,\"usuario\":\"ana\",\"senha\":\"abc\",\"habilitado\":true,\"permissao\":\"ROLE_ANALISTA\","
				+ "\"deveTrocarDeSenha\":false,\"utilizaSso\":false,\"loginSso\":null,\"localidades\":[\"Sala 1\",\"Sala 2\"],\"novo\":1}]");
		validacao.credencialSenhas("[{\"id\":3,\"credencialId\":7,\"senha\":\"abc\",\"dataCriacao\":\"2024-05-06\",\"novo\":1}]");
		Exame exame = new Exame();
		exame.setUuid("e1");
		exame.setArquivo("E1.WXML");
		assertTrue(SpringIoC.inject(ExameRepositorio.class).salvar(exame));
		Pacote pacote = new Pacote();
		pacote.setNome("E1.001");
		pacote.setExame(exame);
		assertTrue(SpringIoC.inject(PacoteRepositorio.class).salvar(Collections.singletonList(pacote)));
		// Closes the database as the end of the program does.
		try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection()) {
			// SHUTDOWN closes the embedded database as the program's end does, so the second start
			// opens the file again instead of reusing an open connection.
			connection.createStatement().execute("SHUTDOWN");
		}

		// Version 4 with Status 2, Regiao 2 and both flags 0; after the second start Versao stays
		// 4 while Status becomes 1, Regiao 4 and both flags 1.
		FileUtils.write(wincardio, "[Geral]\nVersao=4\nStatus=2\nRegiao=2\nExportacaoAutoExames=0\nCentral=0\n", StandardCharsets.ISO_8859_1);
		inicia();
		// No ERROR logged across both starts, including the migration.
		assertEquals("[]", erros.toString());
		// One headless failure per start shows each start got as far as its window.
		assertEquals("[HeadlessException, HeadlessException]", janelas.toString());
		assertEquals("1b4e28ba-2fa1-11d2-883f-0016d3cca427", SpringIoC.inject(ThunderaRepositorio.class).buscaThundera().getUuid());
		Credencial ana = SpringIoC.inject(CredencialRepositorio.class).buscaPorNome("ana");
		assertEquals(7L, ana.getId());
		// Both localities stored with the credential are still linked to its key.
		assertEquals(2, SpringIoC.inject(CredencialRepositorio.class).buscaTodasLocalidades(ana.getKey()).size());
		assertEquals("2024-05-06", SpringIoC.inject(CredencialSenhaRepositorio.class).buscaTodas().get(0).getDataCriacao().toString());
		assertEquals("E1.001", SpringIoC.inject(PacoteRepositorio.class).buscaPacotePorExame(exame).get(0).getNome());

		// The expected folder is the absolute form of PUBLIC plus the name with leading backslash,
		// as the program writes it.
		String ehe = new File(publico, "\\Telemedicina\\EHE").getAbsolutePath();
		// Both flags become 1 and both paths point to that folder; Arquivo under [Viceversa]
		// becomes the relative configuration path while Outro is kept.
		assertEquals("[Geral]\nFijar Path de Importación=1\nPath de importación de estudios=" + ehe
				+ "\nFijar Path de Exportación=1\nPath de exportación de estudios=" + ehe
				+ "\n[Viceversa]\nArquivo=Micromed\\ThunderaCentral\\Configuracao\\configuracao.xml\nOutro=2\n",
				FileUtils.readFileToString(nomad, StandardCharsets.ISO_8859_1));
		assertEquals("[Geral]\nVersao=4\nStatus=1\nRegiao=4\nExportacaoAutoExames=1\nCentral=1\n",
				FileUtils.readFileToString(wincardio, StandardCharsets.ISO_8859_1));
		// A file that ends at the [Viceversa] header is updated all the same.
		FileUtils.write(nomad, "[Geral]\nFijar Path de Importación=0\n[Viceversa]\n", StandardCharsets.ISO_8859_1);
		// The update can also be run directly; a [Viceversa] header on the last line with no keys
		// after it does not stop the [Geral] flag from being set.
		new AtualizacaoConfiguracaoNomad().atualizacao();
		assertEquals("[Geral]\nFijar Path de Importación=1\n[Viceversa]\n", FileUtils.readFileToString(nomad, StandardCharsets.ISO_8859_1));
	}

	/**
	 * Runs main, then waits for an empty event-thread task so that every event queued by then,
	 * including the window that fails headless, has run before any assertion.
	 */
	private void inicia() throws Exception {
		Aplicacao.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> { });
	}
}
