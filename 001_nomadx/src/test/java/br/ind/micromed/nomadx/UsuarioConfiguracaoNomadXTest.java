/*
 * Exercises users, settings, recorders and DICOM modalities through the form models and
 * repositories in the program's own Spring context. ContextoNomadX opens the context before all
 * tests and closes it after. The tests share one database, and linhas counts rows straight through
 * JDBC to show that repeated saves keep a single settings row. One test starts the web service
 * stub on a free port, points the stored web service at it, and runs the connection test and the
 * licence authorizer against it. The last tests derive licence states from dates alone.
 */
package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.http.AutorizadorRequestHttp;
import br.ind.micromed.nomadx.http.TesteConexaoRequestHttp;
import br.ind.micromed.nomadx.licenca.LicencaHolter;
import br.ind.micromed.nomadx.licenca.StatusLicenca;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.CredencialModel;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.model.GravadorModel;
import br.ind.micromed.nomadx.model.MedicoModel;
import br.ind.micromed.nomadx.model.ModalityDicom;
import br.ind.micromed.nomadx.model.ModalityDicomModel;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.NomadXModel;
import br.ind.micromed.nomadx.model.WebserviceModel;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.nomadx.repositorio.MedicoRepositorio;
import br.ind.micromed.nomadx.repositorio.ModalityDicomRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.webservice.WebserviceStub;

/**
 * Users and settings through the program's form models, repositories and request beans in
 * its own Spring context (the screens only bind fields to these models), against the web service
 * stand-in; then the licence states the recorder check rests on.
 */
class UsuarioConfiguracaoNomadXTest {

	@BeforeAll
	static void inicia() throws Exception {
		ContextoNomadX.inicia();
	}

	@AfterAll
	static void fim() throws Exception {
		ContextoNomadX.encerra();
	}

	/**
	 * Counts every row of the named table. The name is joined into the SQL, so only the fixed
	 * table names used here are passed.
	 */
	private static int linhas(String tabela) throws Exception {
		try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection();
				ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + tabela)) {
			result.next();
			return result.getInt(1);
		}
	}

	@Test
	void administradorAdicionaEditaERemoveUsuarioQueEntaoEntra() {
		CredencialRepositorio repositorio = SpringIoC.inject(CredencialRepositorio.class);
		CredencialModel model = new CredencialModel();
		model.setUsuario("Maria");
		model.setSenha("abc");
		model.setPodeRemover(true);
		// valido is checked first, and && skips salvar when the model is invalid.
		assertTrue(model.valido() && model.salvar());

		Credencial maria = repositorio.autenticacao("Maria", DigestUtils.sha256Hex("abc"));
		assertNotNull(maria);
		assertFalse(maria.isAdministrador());
		assertTrue(maria.isPodeRemover());

		// Setting the stored id turns the next salvar into an update of Maria instead of a new
		// user.
		model.setId(maria.getId());
		model.setUsuario("Maria Silva");
		model.setSenha("abc");
		model.setPodeRemover(false);
		assertTrue(model.salvar());
		// With false, the list holds only Maria although the administrator exists.
		List<Credencial> usuarios = repositorio.buscaTodas(false);
		assertEquals(1, usuarios.size());
		assertEquals("Maria Silva", usuarios.get(0).getUsuario());
		assertFalse(usuarios.get(0).isPodeRemover());
		// The renamed user no longer authenticates under the old name.
		assertNull(repositorio.autenticacao("Maria", DigestUtils.sha256Hex("abc")));

		assertTrue(model.remover());
		assertTrue(repositorio.buscaTodas(false).isEmpty());
		// A model with nothing filled in must be invalid.
		assertFalse(new CredencialModel().valido());
	}

	@Test
	void configuracoesSalvasDuasVezesFicamUmaLinhaLidaDeVolta() throws Exception {
		NomadXModel nomadX = new NomadXModel(SpringIoC.inject(NomadXRepositorio.class).buscaNomadX());
		nomadX.setTipo(1);
		nomadX.setUnidadeUsb("/");
		nomadX.setDiarioExame(true);
		assertTrue(nomadX.salvar());
		nomadX.setTipo(0);
		assertTrue(nomadX.salvar());
		NomadX lido = SpringIoC.inject(NomadXRepositorio.class).buscaNomadX();
		// Two saves of the same settings must still leave one row, with the second save's tipo 0
		// read back.
		assertEquals(1, linhas("NOMADX"));
		assertEquals(0, lido.getTipo());
		assertEquals("/", lido.getUnidadeUsb());
		assertTrue(lido.isDiarioExame());

		MedicoModel medico = new MedicoModel(SpringIoC.inject(MedicoRepositorio.class).buscaMedico());
		medico.setClinica("Clinica A");
		assertTrue(medico.salvar());
		medico.setClinica("Clinica B");
		assertTrue(medico.salvar());
		assertEquals(1, linhas("MEDICO"));
		assertEquals("Clinica B", SpringIoC.inject(MedicoRepositorio.class).buscaMedico().getClinica());
	}

	@Test
	void webserviceTestadoESalvoEGravadoresRecusadosPeloAutorizador() throws Exception {
		// basedir falls back to ../.., the same default JvmComTela passes to the child JVM.
		File dados = new File(System.getProperty("basedir", "../.."), "../stubs/webservice/data");
		HttpServer servidor = WebserviceStub.iniciar("127.0.0.1", 0, dados);
		int porta = servidor.getAddress().getPort();
		WebserviceModel webservice = new WebserviceModel(SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice());
		webservice.setEndereco("127.0.0.1");
		webservice.setPorta(porta);
		webservice.setProtocolo("http");
		TesteConexaoRequestHttp teste = SpringIoC.inject(TesteConexaoRequestHttp.class);
		try {
			assertTrue(teste.request(webservice.getWebservice()));
			// The licence and update tasks call at the same time, each rebuilding the shared client.
			ExecutorService tarefas = Executors.newFixedThreadPool(4);
			List<Future<Boolean>> chamadas = new ArrayList<>();
			for (int i = 0; i < 40; i++) {
				chamadas.add(tarefas.submit(() -> teste.request(webservice.getWebservice())));
			}
			for (Future<Boolean> chamada : chamadas) {
				assertTrue(chamada.get());
			}
			tarefas.shutdown();
			// Saving twice must update the same row, leaving one row that holds the stub's port.
			assertTrue(webservice.salvar() && webservice.salvar());
			assertEquals(1, linhas("WEBSERVICE"));
			assertEquals(porta, SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice().getPorta());

			GravadorModel gravador = new GravadorModel();
			gravador.setNome("Gravador 1");
			gravador.setNumeroSerie("3a-1234");
			assertTrue(gravador.salvar());
			GravadorRepositorio gravadores = SpringIoC.inject(GravadorRepositorio.class);
			Gravador salvo = gravadores.buscaTodos().get(0);
			// The serial typed as 3a-1234 is stored in upper case.
			assertEquals("3A-1234", salvo.getNumeroSerie());

			// What "Autorizar Gravadores" does for each recorder: the stand-in refuses the licence.
			LicencaHolter licenca = new LicencaHolter(SpringIoC.inject(AutorizadorRequestHttp.class).request(salvo.getNumeroSerie()));
			assertFalse(licenca.isValida());
			salvo.setAtivado(licenca.isValida());
			salvo.setBase64(licenca.getBase64());
			assertTrue(gravadores.atualizaLicenca(salvo));
			assertFalse(gravadores.buscaTodos().get(0).isAtivado());
			// The lookup takes the numeric part 1234. With the refused licence stored, the state
			// is SEM_LICENCA.
			assertEquals(StatusLicenca.SEM_LICENCA, gravadores.buscaGravadorPorNSerie(1234).validaLicenca());

			// Reusing the model with the stored id makes salvar rename the recorder instead of
			// adding a second one.
			gravador.setId(salvo.getId());
			gravador.setNome("Gravador Um");
			assertTrue(gravador.salvar());
			assertEquals("Gravador Um", gravadores.buscaTodos().get(0).getNome());
			assertTrue(gravador.remover());
			assertTrue(gravadores.buscaTodos().isEmpty());
		} finally {
			servidor.stop(0);
		}
		// After the server has stopped, the same connection test must return false.
		assertFalse(teste.request(webservice.getWebservice()));
	}

	@Test
	void modalityPadraoPassaParaANova() {
		// The new modality ecg, saved as the default, is stored as ECG and listed first. HOL,
		// seeded as the default, loses the flag.
		ModalityDicomModel ecg = new ModalityDicomModel();
		ecg.setNome("ecg");
		ecg.setPadrao(true);
		assertTrue(ecg.salvar());
		List<ModalityDicom> modalities = SpringIoC.inject(ModalityDicomRepositorio.class).buscaTodas();
		assertEquals("ECG", modalities.get(0).getNome());
		assertTrue(modalities.get(0).getPadrao());
		assertEquals("HOL", modalities.get(1).getNome());
		assertFalse(modalities.get(1).getPadrao());
	}

	@Test
	void estadosDaLicencaDoGravador() {
		Date hoje = new Date();
		// Dates that would be OK still give SEM_LICENCA when no licence text is set.
		assertEquals(StatusLicenca.SEM_LICENCA, licenca(hoje, -10, 20, 60, 90).validaLicenca());
		// Offsets in days from today for start, next revalidation, expiry and block. The base
		// {-10, 20, 60, 90} is OK. Moving one date gives each other state: next at -1 gives
		// REVALIDAR, expiry at 5 gives VENCENDO, expiry at -1 gives VENCIDA, start at +1 gives
		// PERIODO_NAO_INICIADO, and block at -1 gives BLOQUEADO.
		Object[][] casos = {
				{ StatusLicenca.OK, new int[] { -10, 20, 60, 90 } },
				{ StatusLicenca.REVALIDAR, new int[] { -10, -1, 60, 90 } },
				{ StatusLicenca.VENCENDO, new int[] { -10, 20, 5, 90 } },
				{ StatusLicenca.VENCIDA, new int[] { -10, 20, -1, 90 } },
				{ StatusLicenca.PERIODO_NAO_INICIADO, new int[] { 1, 20, 60, 90 } },
				{ StatusLicenca.BLOQUEADO, new int[] { -10, 20, 60, -1 } } };
		for (Object[] caso : casos) {
			int[] dias = (int[]) caso[1];
			Gravador gravador = licenca(hoje, dias[0], dias[1], dias[2], dias[3]);
			// Any licence text is enough here. Only the dates decide the state.
			gravador.setBase64("licenca");
			assertEquals(caso[0], gravador.validaLicenca());
		}
		assertTrue(StatusLicenca.OK.getEnable());
		// Only OK among the checked states enables the recorder.
		assertFalse(StatusLicenca.SEM_LICENCA.getEnable() || StatusLicenca.BLOQUEADO.getEnable() || StatusLicenca.REVALIDAR.getEnable());
	}

	/**
	 * DateUtils.addDays returns a new Date, and a negative offset lies in the past.
	 */
	private static Gravador licenca(Date hoje, int inicio, int proxima, int vencimento, int bloqueio) {
		Gravador gravador = new Gravador();
		gravador.setInicio(DateUtils.addDays(hoje, inicio));
		gravador.setProxima(DateUtils.addDays(hoje, proxima));
		gravador.setVencimento(DateUtils.addDays(hoje, vencimento));
		gravador.setBloqueio(DateUtils.addDays(hoje, bloqueio));
		return gravador;
	}
}
