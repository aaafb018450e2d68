/*
 * Checks the program's start-up against a real H2 file under ./database, using the Spring context
 * the program loads itself. primeiroInicio wipes the folder once and runs the start steps, so
 * every test shares one freshly created and seeded database. Tests then change that shared
 * database and check how the repositories and UpdateDB respond: a restart keeps the data, an old
 * table gains its column, a future last-access date is refused, and a wrong password is rejected.
 * fim tears the context down at the end.
 */
package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.ddl.SchemeExport;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.ModalityDicom;
import br.ind.micromed.nomadx.repositorio.ConfiguracaoRepositorio;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.nomadx.repositorio.ModalityDicomRepositorio;
import br.ind.micromed.nomadx.updatedb.UpdateDB;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's own Spring context and start-up steps (as Aplicacao.main runs them, without
 * the GUI) on the working folder target/test-work.
 */
class InicioNomadXTest {

	private static final File H2 = new File("./database/NOMADX.h2.db");

	@BeforeAll
	static void primeiroInicio() throws Exception {
		// Removing the folder makes H2 absent, so inicia takes the first-start path and
		// SchemeExport builds the schema before UpdateDB runs.
		FileUtils.deleteDirectory(new File("./database"));
		inicia();
	}

	@AfterAll
	static void fim() {
		// Without this, the context loaded in inicia (and reloaded in the first test) would
		// outlive the class.
		SpringIoC.destroy();
	}

	/** The steps of Aplicacao.main before the login window. */
	private static void inicia() throws Exception {
		// Loads the same application.xml the program ships. A missing resource would give a null
		// stream and fail here.
		try (InputStream is = Aplicacao.class.getResourceAsStream("/spring/application.xml")) {
			SpringIoC.load(IOUtils.toByteArray(is));
		}
		// Only a first start creates the schema. On a restart the file exists, so only UpdateDB
		// runs and the stored rows must survive it.
		if (!H2.exists()) {
			SpringIoC.inject(SchemeExport.class).create();
		}
		SpringIoC.inject(UpdateDB.class).execute();
	}

	@Test
	void primeiroInicioCriaEsquemaESementesEReinicioMantemOsDados() throws Exception {
		assertTrue(H2.exists());
		// With true, the list holds the seeded administrator. At this point it is the only user,
		// because Maria is added only further down in this test.
		List<Credencial> credenciais = SpringIoC.inject(CredencialRepositorio.class).buscaTodas(true);
		assertEquals(1, credenciais.size());
		assertEquals("Administrador", credenciais.get(0).getUsuario());
		assertTrue(credenciais.get(0).isAdministrador());
		List<ModalityDicom> modalities = SpringIoC.inject(ModalityDicomRepositorio.class).buscaTodas();
		assertEquals(1, modalities.size());
		assertEquals("HOL", modalities.get(0).getNome());
		assertTrue(modalities.get(0).getPadrao());

		Credencial usuario = new Credencial();
		// Given id -1 before salvarOuAtualizar, as the update test does for a row whose id is
		// null.
		usuario.setId(-1L);
		usuario.setUsuario("Maria");
		// Passwords are stored as SHA-256 hex, the same form autenticacao is called with in the
		// other tests.
		usuario.setSenha(DigestUtils.sha256Hex("abc"));
		assertTrue(SpringIoC.inject(CredencialRepositorio.class).salvarOuAtualizar(usuario));

		// Destroying the context and running inicia again simulates a restart. It then expects two
		// users and still one modality, so UpdateDB must not seed HOL a second time.
		SpringIoC.destroy();
		inicia();

		assertEquals(2, SpringIoC.inject(CredencialRepositorio.class).buscaTodas(true).size());
		assertEquals(1, SpringIoC.inject(ModalityDicomRepositorio.class).buscaTodas().size());
	}

	@Test
	void bancoAntigoSemColunaPadraoGanhaAColunaEAModalidadeHol() throws Exception {
		try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection()) {
			// Emptying the table and dropping PADRAO recreates an older database. UpdateDB must
			// then add the column back and seed HOL as the default.
			connection.createStatement().execute("DELETE FROM MODALITY_DICOM");
			connection.createStatement().execute("ALTER TABLE MODALITY_DICOM DROP COLUMN PADRAO");
		}
		SpringIoC.inject(UpdateDB.class).execute();
		List<ModalityDicom> modalities = SpringIoC.inject(ModalityDicomRepositorio.class).buscaTodas();
		assertEquals(1, modalities.size());
		assertEquals("HOL", modalities.get(0).getNome());
		assertTrue(modalities.get(0).getPadrao());
	}

	@Test
	void dataDoComputadorPassaERecusaUltimoAcessoNoFuturo() throws Exception {
		ConfiguracaoRepositorio configuracao = SpringIoC.inject(ConfiguracaoRepositorio.class);
		assertTrue(configuracao.dataComputadorCorreta());
		// Called a second time so that a check straight after the first one still passes.
		assertTrue(configuracao.dataComputadorCorreta());

		try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection();
				PreparedStatement statement = connection.prepareStatement("UPDATE CONFIGURACAO SET ULTIMO_ACESSO=?")) {
			// 2 × 24 × 3600 × 1000 = 172,800,000 ms, so the last access is two days ahead of the
			// clock and the check must fail.
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis() + 2L * 24 * 3600 * 1000));
			statement.executeUpdate();
		}
		assertFalse(configuracao.dataComputadorCorreta());
	}

	@Test
	void autenticacaoDoAdministradorERecusaDeSenhaErrada() {
		CredencialRepositorio repositorio = SpringIoC.inject(CredencialRepositorio.class);
		// 1234 is the seeded administrator password, and 4321 serves as the wrong one.
		Credencial admin = repositorio.autenticacao("Administrador", DigestUtils.sha256Hex("1234"));
		assertNotNull(admin);
		assertTrue(admin.isAdministrador());
		assertNull(repositorio.autenticacao("Administrador", DigestUtils.sha256Hex("4321")));
	}
}
