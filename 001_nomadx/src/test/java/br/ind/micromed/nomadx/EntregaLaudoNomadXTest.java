/*
 * Drives the delivery task, the report watcher, the exam repository and the programmed-patient
 * file against one Spring context, started once for the class, and one scratch folder tree. Each
 * test first calls configura to store and apply the folder settings for one delivery type. It then
 * seeds exams the way import stores them and reads them back through buscaExamePorArquivo after
 * ajustaNomeDoArquivo. Every test uses its own patient names, so its lookups find only its own
 * exams in the shared database and folders.
 */
package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.executores.observer.LaudoObserverImpl;
import br.ind.micromed.nomadx.executores.task.DisponibilizaExameParaLaudoRunnable;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.PacienteBinModel;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exam delivery and the report watcher through the program's background task and watcher in its own
 * Spring context (no screen), then the rules the card jobs rest on: 24-hour hold, report name
 * matching, patient validation and the programmed-patient file.
 */
class EntregaLaudoNomadXTest {

	/**
	 * Root of every folder the tests configure; it resolves against the working directory, so runs
	 * started from different directories use different trees.
	 */
	private static final File PASTA = new File("entrega").getAbsoluteFile();

	@BeforeAll
	static void inicia() throws Exception {
		// Clears files left by an earlier run before the context starts, so old deliveries or
		// reports cannot satisfy this run's assertions.
		FileUtils.deleteDirectory(PASTA);
		// Must run before any SpringIoC.inject call, since every helper takes its beans from this
		// context.
		ContextoNomadX.inicia();
	}

	@AfterAll
	static void fim() throws Exception {
		ContextoNomadX.encerra();
	}

	/** Settings as saved by Configuração > NomadNET, folders under target/test-work/entrega. */
	private static NomadX configura(int tipo) {
		NomadXRepositorio repositorio = SpringIoC.inject(NomadXRepositorio.class);
		NomadX nomadX = repositorio.buscaNomadX();
		// A missing id becomes -1 before saving, the same id importado gives a new exam.
		nomadX.setId(nomadX.getId() == null ? -1L : nomadX.getId());
		nomadX.setTipo(tipo);
		nomadX.setNomad(new File(PASTA, "Nomad").getPath());
		nomadX.setNomadx(new File(PASTA, "NomadX").getPath());
		nomadX.setDestinoBin(new File(PASTA, "SDCARD").getPath());
		nomadX.setPastaLaudo(new File(PASTA, "Laudos/Holter").getPath());
		assertTrue(repositorio.salvarOuAtualizar(nomadX));
		// Reads the settings back and applies what was stored, so the tests run with the persisted
		// values rather than the object built above.
		nomadX = repositorio.buscaNomadX();
		nomadX.apply();
		return nomadX;
	}

	private static ExameRepositorio exames() {
		return SpringIoC.inject(ExameRepositorio.class);
	}

	/** An imported exam as SdCardRunnable saves it. */
	private static void importado(String arquivo, Date processado, StatusExame status) {
		Exame exame = new Exame();
		exame.setId(-1L);
		exame.setUuid(UUID.randomUUID().toString());
		exame.setArquivo(arquivo);
		// The patient is the text before the first underscore, e.g.
		// ANA_SOUZA_05_03_1980_17_12_2026.BINC gives ANA; a name with no '_' makes substring
		// throw.
		exame.setPaciente(arquivo.substring(0, arquivo.indexOf('_')));
		exame.setSexo("Feminino");
		exame.setDataNascimento("05/03/1980");
		exame.setDataExame("17/12/2026 07:13");
		exame.setProcessado(processado);
		exame.setTamanhoExame(0L);
		exame.setStatusExame(status);
		assertTrue(exames().salvarOuAtualizar(exame));
	}

	private static Exame exame(String arquivo) {
		// Normalizing first lets callers pass the name in another case or with other separators.
		return exames().buscaExamePorArquivo(ProgramacaoExameUtil.ajustaNomeDoArquivo(arquivo));
	}

	@Test
	void entregaCopiaComCrcEFalhaDeCopiaDaErroEnvio() throws Exception {
		NomadX local = configura(0);
		importado("ANA_SOUZA_05_03_1980_17_12_2026.BINC", new Date(), StatusExame.REALIZADO);
		// The prefixed copy in the NomadX bin folder is what the task delivers; the assertions
		// below expect it delivered under the unprefixed name.
		File backup = new File(local.getNomadxBin(), "12345_ANA_SOUZA_05_03_1980_17_12_2026.BIN");
		backup.getParentFile().mkdirs();
		// An exam file that changes while it is copied: the copy's CRC is not the one taken before.
		Files.createSymbolicLink(backup.toPath(), Paths.get("/proc/sys/kernel/random/uuid"));
		// Run directly on the test thread, so the stored status can be checked as soon as run
		// returns.
		new DisponibilizaExameParaLaudoRunnable().run();
		assertEquals(StatusExame.ERRO_ENVIO, exame("ANA_SOUZA_05_03_1980_17_12_2026.BINC").getStatusExame());
		assertTrue(Files.isSymbolicLink(backup.toPath()), "a failed copy keeps its prefix and is sent again");

		// Replaces the link with a regular file of fixed content, so the CRC taken before copying
		// matches the copy.
		backup.delete();
		byte[] bin = new byte[1024 + 1536 * 10];
		bin[13] = 'A';
		FileUtils.writeByteArrayToFile(backup, bin);
		new DisponibilizaExameParaLaudoRunnable().run();
		File entregue = new File(local.getNomad(), "Exames/ANA_SOUZA_05_03_1980_17_12_2026.BIN");
		// Delivery must leave an unprefixed copy beside the backup and write the same bytes to
		// Nomad/Exames.
		assertEquals(FileUtils.checksumCRC32(new File(local.getNomadxBin(), "ANA_SOUZA_05_03_1980_17_12_2026.BIN")), FileUtils.checksumCRC32(entregue));
		assertFalse(backup.exists());
		assertEquals(StatusExame.REALIZADO, exame("ANA_SOUZA_05_03_1980_17_12_2026.BINC").getStatusExame());

		// Type 1 sends to destinoBin instead; an exam already in ERRO_ENVIO is sent again and ends
		// as ENVIADO_TELEMEDICINA.
		NomadX telemedicina = configura(1);
		importado("CARLA_DIAS_02_02_1990_17_12_2026.BINC", new Date(), StatusExame.ERRO_ENVIO);
		FileUtils.writeByteArrayToFile(new File(telemedicina.getNomadxBin(), "777_CARLA_DIAS_02_02_1990_17_12_2026.BIN"), bin);
		new DisponibilizaExameParaLaudoRunnable().run();
		assertTrue(new File(telemedicina.getDestinoBin(), "CARLA_DIAS_02_02_1990_17_12_2026.BIN").exists());
		assertEquals(StatusExame.ENVIADO_TELEMEDICINA, exame("CARLA_DIAS_02_02_1990_17_12_2026.BINC").getStatusExame());
	}

	/**
	 * Builds a one-page PDF that holds a single line of text and no image, so any image found on
	 * it later was added by the watcher.
	 */
	private static void laudo(File pdf) throws Exception {
		pdf.getParentFile().mkdirs();
		Document documento = new Document();
		PdfWriter.getInstance(documento, new FileOutputStream(pdf));
		documento.open();
		documento.add(new Paragraph("Paciente: Ana Souza   Idade: 46 anos"));
		documento.close();
	}

	/**
	 * Starts the watcher, then polls every 100 ms, at most 100 times (about 10 s), until the exam
	 * stops matching by name. A match ends once the exam has a report. Stopping in finally keeps
	 * the watcher from running on if the wait is interrupted. The returned path is where the
	 * report is expected, whether or not it appeared.
	 */
	private static File aguardaLaudo(NomadX nomadX, String base) throws Exception {
		LaudoObserverImpl observador = SpringIoC.inject(LaudoObserverImpl.class);
		observador.start();
		try {
			for (int i = 0; i < 100 && exames().buscaExamePorArquivo(ProgramacaoExameUtil.ajustaNomeDoArquivo(base + ".BINC")) != null; i++) {
				Thread.sleep(100);
			}
		} finally {
			observador.stop();
		}
		return new File(nomadX.getNomadxPdf(), base + ".PDF");
	}

	@Test
	void laudoNaPastaVigiadaRecebeLogotipoOuECopiadoEOExameFicaLaudado() throws Exception {
		NomadX local = configura(0);
		importado("BRUNO_LIMA_21_07_1975_17_12_2026.BINC", new Date(), StatusExame.REALIZADO);
		File logo = new File("database/logo/holter.png");
		logo.getParentFile().mkdirs();
		// Writes a blank 565 by 105 PNG as the logo that local-mode reports are expected to carry.
		ImageIO.write(new BufferedImage(565, 105, BufferedImage.TYPE_INT_RGB), "png", logo);
		// The received name is lower case with a .pdf suffix, yet it must match the upper-case
		// exam name.
		File recebido = new File(local.getNomad(), "Laudos/bruno_lima_21_07_1975_17_12_2026.pdf");
		laudo(recebido);
		File pdf = aguardaLaudo(local, "BRUNO_LIMA_21_07_1975_17_12_2026");
		assertFalse(recebido.exists());
		// Page resources can only list an XObject if one was added, because laudo puts text alone
		// on the page.
		try (PDDocument documento = PDDocument.load(pdf)) {
			assertTrue(documento.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "logo stamped on the report");
		}

		NomadX telemedicina = configura(1);
		importado("DAVI_ROCHA_10_10_1960_17_12_2026.BINC", new Date(), StatusExame.ENVIADO_TELEMEDICINA);
		// In telemedicine mode the report comes from pastaLaudo, and equal CRCs show it is copied
		// byte for byte, with no logo stamped.
		recebido = new File(telemedicina.getPastaLaudo(), "DAVI_ROCHA_10_10_1960_17_12_2026.pdf");
		laudo(recebido);
		pdf = aguardaLaudo(telemedicina, "DAVI_ROCHA_10_10_1960_17_12_2026");
		assertEquals(FileUtils.checksumCRC32(recebido), FileUtils.checksumCRC32(pdf));

		for (String nome : new String[] { "BRUNO_LIMA_21_07_1975_17_12_2026.BINC", "DAVI_ROCHA_10_10_1960_17_12_2026.BINC" }) {
			// The list is filtered by name here, because a name lookup no longer returns an exam
			// once it has a report; get throws if the exam is absent.
			Exame laudado = exames().buscaTodosNaoFinalizado().stream().filter(e -> e.getArquivo().equals(nome)).findFirst().get();
			assertEquals(StatusExame.LAUDADO, laudado.getStatusExame());
			assertTrue(laudado.isTemLaudo());
		}
	}

	@Test
	void mesmoExameFicaRetidoAte24HorasDoProcessamentoMesmoDepoisDeSalvoDeNovo() {
		configura(0);
		// 23 hours ago falls inside the 24-hour hold, so the exam stays blocked.
		Date processado = DateUtils.addHours(new Date(), -23);
		importado("ELISA_MOTA_01_01_2000_16_12_2026.BINC", processado, StatusExame.REALIZADO);
		assertTrue(exames().bloqueiaExamePor24Horas("ELISA_MOTA_01_01_2000_16_12_2026.BINC"));
		// Tasks load the exam and save it again (delivery, report, list): the time must stay.
		Exame exame = exame("ELISA_MOTA_01_01_2000_16_12_2026.BINC");
		assertTrue(exames().salvarOuAtualizar(exame));
		assertEquals(processado.getTime(), exame("ELISA_MOTA_01_01_2000_16_12_2026.BINC").getProcessado().getTime());
		assertTrue(exames().bloqueiaExamePor24Horas("ELISA_MOTA_01_01_2000_16_12_2026.BINC"));

		// 25 hours ago falls outside the hold; an exam that was never stored is not blocked
		// either.
		importado("FABIO_REIS_01_01_2000_15_12_2026.BINC", DateUtils.addHours(new Date(), -25), StatusExame.REALIZADO);
		assertFalse(exames().bloqueiaExamePor24Horas("FABIO_REIS_01_01_2000_15_12_2026.BINC"));
		assertFalse(exames().bloqueiaExamePor24Horas("NUNCA_VISTO_01_01_2000_15_12_2026.BINC"));
	}

	@Test
	void nomeDoLaudoEncontraOExameSemLaudoPorNomeSemSeparadoresNemCaixa() {
		configura(0);
		importado("GIL_SANTOS_03_04_1950_17_12_2026.BINC", new Date(), StatusExame.REALIZADO);
		// A name in lower case with spaces and dashes still matches; a different birth year (1951)
		// does not.
		assertNotNull(exame("gil santos-03-04-1950_17_12_2026.BINC"));
		assertNull(exame("GIL_SANTOS_03_04_1951_17_12_2026.BINC"));
		Exame exame = exame("GIL_SANTOS_03_04_1950_17_12_2026.BINC");
		exame.setTemLaudo(true);
		assertTrue(exames().salvarOuAtualizar(exame));
		assertNull(exame("GIL_SANTOS_03_04_1950_17_12_2026.BINC"), "an exam with a report is not matched again");
	}

	@Test
	void pacienteProgramadoValidadoSalvoEmDataELidoDeVolta() throws Exception {
		PacienteBinModel paciente = new PacienteBinModel(null);
		paciente.setDataRealizacao(new Date());
		paciente.setHoraInicio("08:30");
		paciente.setDataNascimento(DateUtils.parseDate("05/03/1980", "dd/MM/yyyy"));
		// The placeholder sex counts as no selection, so the patient is still invalid here.
		paciente.setSexo("-- selecione --");
		assertFalse(paciente.valido());
		paciente.setSexo("Feminino");
		assertFalse(paciente.valido(), "name missing");
		paciente.setNomePaciente("Ana");
		assertTrue(paciente.valido());
		assertTrue(paciente.dataNascimentoValida());
		// A birth date of 31/12/1899 is rejected, while 05/03/1980 passed above.
		paciente.setDataNascimento(DateUtils.parseDate("31/12/1899", "dd/MM/yyyy"));
		assertFalse(paciente.dataNascimentoValida());

		File data = new File(PASTA, "NomadX/DATA/1.data");
		ProgramacaoExameUtil.serializaObjeto(data, paciente);
		assertEquals("Ana", ProgramacaoExameUtil.deserializaObjeto(data).getNomePaciente());
		// Overwrites the file with another serializable type; deserializaObjeto must then return
		// null instead of throwing.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data))) {
			out.writeObject(new ConcurrentHashMap<String, String>());
		}
		assertNull(ProgramacaoExameUtil.deserializaObjeto(data), "other classes are not read from the file");
	}
}
