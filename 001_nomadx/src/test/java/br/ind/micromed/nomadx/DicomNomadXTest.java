/*
 * Tests the DICOM paths of the program against dcmtk worklist and PACS servers that a shell script
 * starts once for the class on two ports found free at start, with one extra worklist item whose
 * optional fields are empty. The @BeforeAll step builds that item, lays out ./bin and creates the
 * Spring context with a configuration pointing at those servers; @AfterAll stops the servers and
 * shuts the database. The tests share this context and the servers: the worklist test only reads,
 * the report test saves exams and worklist rows and fills the PACS folder, and the window test
 * repeats the setup in its own JVM through main(), where tela() drives the Swing window. The
 * helpers at the end find windows, option panes and table rows by polling and reflection.
 */
package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.dll.ComandoDCMTK;
import br.ind.micromed.nomadx.enums.RetornoBittium;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.exame.BittiumService;
import br.ind.micromed.nomadx.exame.ProgramarExameGUI;
import br.ind.micromed.nomadx.executores.Executores;
import br.ind.micromed.nomadx.executores.task.AtualizaExameDicomRunnable;
import br.ind.micromed.nomadx.executores.task.AtualizacaoLicencaGravadorRunnable;
import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.nomadx.model.Bittium;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.FiltroModel;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.model.GravadorModel;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.Organization;
import br.ind.micromed.nomadx.model.Pacemaker;
import br.ind.micromed.nomadx.model.Patient;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.nomadx.model.ServidorDicomModel;
import br.ind.micromed.nomadx.model.Study;
import br.ind.micromed.nomadx.model.WebserviceModel;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.panel.PanelWorklistDicom;
import br.ind.micromed.nomadx.repositorio.CredencialRepositorio;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.repositorio.ServidorDicomRepositorio;
import br.ind.micromed.nomadx.repositorio.WebserviceRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.util.EnviaLaudoPacs;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.TDataEnBinTarjetaUnsigned;
import br.ind.micromed.thundera.holter.jni.LibraryHolter;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.webservice.WebserviceStub;

/**
 * The worklist query and the report sending through ComandoDCMTK and EnviaLaudoPacs (mmddcm
 * stand-in) against the dcmtk worklist and PACS of stubs/dicom-servers.sh, started here on free
 * ports; the same on the DICOM window in a child JVM on a display (Xvfb started when there is none);
 * the Bittium conversion through BittiumService and the edf2mbin stand-in (the recorder volume
 * itself is never found on Linux, see README); the licence refresh task against the web service
 * stand-in. In the program's own Spring context, in target/test-work/dicom.
 */
class DicomNomadXTest {

	/**
	 * Everything the class writes goes under this folder, which inicia() clears first.
	 */
	private static final File PASTA = new File("dicom").getAbsoluteFile();
	/**
	 * The parent of basedir (or of ../.. when the property is unset); the stubs scripts are
	 * resolved from it.
	 */
	private static final File RAIZ = new File(System.getProperty("basedir", "../.."), "..");
	/**
	 * Today's date in the yyyyMMdd form of the DICOM DA values, used both in the seeded rows and
	 * in the expected values.
	 */
	private static final String HOJE = DateFormatUtils.format(new Date(), "yyyyMMdd");
	/**
	 * Static and not final so main() can set both ports from its arguments in the child JVM before
	 * tela() calls contexto().
	 */
	private static int portaWorklist;
	private static int portaPacs;

	@BeforeAll
	static void inicia() throws Exception {
		FileUtils.deleteDirectory(PASTA);
		// Each port comes from a socket bound to port 0 and closed at once, then handed to the
		// servers.
		portaWorklist = portaLivre();
		portaPacs = portaLivre();
		// A row dated yesterday lets the worklist test tell the date filter on from off.
		String ontem = DateFormatUtils.format(DateUtils.addDays(new Date(), -1), "yyyyMMdd");
		// Each row reads name|sex|birth date|patient
		// id|modality|date|time|accession|size|weight|physician|description, the order the field
		// check in the worklist test reads back; PAC004 is the only ECG row and PAC003 the only
		// one not dated today.
		servidores("start", "--wl-port", "" + portaWorklist, "--pacs-port", "" + portaPacs,
				"SILVA^JOSE|M|19700512|PAC001|HOL|" + HOJE + "|080000|1001|1.75|80|SOUZA^MARIA|Holter 24 horas",
				"CONCEIÇÃO^ANA|F|19851120|PAC002|HOL|" + HOJE + "|093000|1002|1.62|58|SOUZA^MARIA|Holter 48 horas",
				"SANTOS^PEDRO|M|19800101|PAC003|HOL|" + ontem + "|080000|1003|1.80|90|COSTA^PAULO|Holter 24 horas",
				"LIMA^BEATRIZ|F|19900315|PAC004|ECG|" + HOJE + "|100000|1004|1.70|65|COSTA^PAULO|ECG");
		// An item whose last fields (size, weight, physician, description) are empty, its procedure
		// given by code only, as worklist servers may send them.
		File item = new File(PASTA, "worklist/WORKLIST/item9.dump");
		// formatted() puts today's date in both %1$s places, the study UID suffix and the
		// scheduled date, so this item passes the today filter.
		FileUtils.write(item, """
				(0008,0050) SH [1005]
				(0010,0010) PN [PEREIRA^CARLOS]
				(0010,0020) LO [PAC005]
				(0010,0030) DA [19600101]
				(0010,0040) CS [M]
				(0020,000d) UI [2.25.5%1$s]
				(0032,1064) SQ (Sequence with explicit length #=1)
				  (fffe,e000) na (Item with explicit length #=3)
				    (0008,0100) SH [HOL24]
				    (0008,0102) SH [LOCAL]
				    (0008,0104) LO [Holter]
				  (fffe,e00d) na (ItemDelimitationItem for re-encoding)
				(fffe,e0dd) na (SequenceDelimitationItem for re-encoding)
				(0040,0100) SQ (Sequence with explicit length #=1)
				  (fffe,e000) na (Item with explicit length #=6)
				    (0008,0060) CS [HOL]
				    (0040,0001) AE [WORKLIST]
				    (0040,0002) DA [%1$s]
				    (0040,0003) TM [140000]
				    (0040,0008) SQ (Sequence with explicit length #=1)
				      (fffe,e000) na (Item with explicit length #=3)
				        (0008,0100) SH [HOL24]
				        (0008,0102) SH [LOCAL]
				        (0008,0104) LO [Holter]
				      (fffe,e00d) na (ItemDelimitationItem for re-encoding)
				    (fffe,e0dd) na (SequenceDelimitationItem for re-encoding)
				    (0040,0009) SH [SPS9]
				  (fffe,e00d) na (ItemDelimitationItem for re-encoding)
				(fffe,e0dd) na (SequenceDelimitationItem for re-encoding)
				(0040,1001) SH [RP9]
				""".formatted(HOJE), "UTF-8");
		// dump2dcm turns the text dump into the binary .wl file beside it; a non-zero exit fails
		// the setup.
		assertEquals(0, new ProcessBuilder("dump2dcm", "-q", item.getPath(), item.getPath().replace(".dump", ".wl")).start().waitFor());
		// ./bin as the start command lays it out (the Bittium tools are run from there).
		assertEquals(0, new ProcessBuilder("bash", new File(RAIZ, "stubs/layout.sh").getPath(), ".").inheritIO().start().waitFor());
		// Comes last because contexto() stores the ports chosen above.
		contexto();
	}

	@AfterAll
	static void fim() throws Exception {
		// Stops the servers with the same script that started them, then shuts the database and
		// the Spring context.
		servidores("stop");
		ContextoNomadX.encerra();
	}

	/** Schema, work mode Local + DICOM with its folders and card, and the DICOM servers as Configuração saves them. */
	private static void contexto() throws Exception {
		ContextoNomadX.inicia();
		NomadXRepositorio repositorio = SpringIoC.inject(NomadXRepositorio.class);
		NomadX nomadX = repositorio.buscaNomadX();
		nomadX.setId(nomadX.getId() == null ? -1L : nomadX.getId());
		// Type 2 with the Nomad, NomadX and card folders under PASTA; only the card folder is
		// created here, the others only stored as paths.
		nomadX.setTipo(2);
		nomadX.setNomad(new File(PASTA, "Nomad").getPath());
		nomadX.setNomadx(new File(PASTA, "NomadX").getPath());
		nomadX.setUnidadeUsb(new File(PASTA, "cartao").getPath());
		new File(PASTA, "cartao").mkdirs();
		assertTrue(repositorio.salvarOuAtualizar(nomadX));
		ServidorDicomModel servidor = new ServidorDicomModel(null);
		servidor.setWorklistIP("127.0.0.1");
		servidor.setWorklistPorta(portaWorklist);
		servidor.setWorklistLAE("NOMADX");
		servidor.setWorklistTAE("WORKLIST");
		servidor.setPacsIP("127.0.0.1");
		servidor.setPacsPorta(portaPacs);
		servidor.setPacsLAE("NOMADX");
		servidor.setPacsTAE("PACS");
		// The && means salvar() runs only when valido(0) passes, so an invalid model fails the
		// assertion without being saved.
		assertTrue(servidor.valido(0) && servidor.salvar());
	}

	private static void servidores(String... args) throws Exception {
		// args[0] is the script action; the remaining arguments follow --dir PASTA unchanged
		// (ports and rows for start, none for stop).
		List<String> comando = new ArrayList<>(Arrays.asList("bash", new File(RAIZ, "stubs/dicom-servers.sh").getPath(), args[0], "--dir", PASTA.getPath()));
		comando.addAll(Arrays.asList(args).subList(1, args.length));
		// inheritIO sends the script's output to the test log; a non-zero exit fails the caller.
		assertEquals(0, new ProcessBuilder(comando).inheritIO().start().waitFor());
	}

	private static int portaLivre() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static ServidorDicom servidor() {
		return SpringIoC.inject(ServidorDicomRepositorio.class).buscaServidorDicom();
	}

	/**
	 * Collected into a set, so the comparisons ignore map order and repeated names.
	 */
	private static Set<String> nomes(Map<String, WorklistDicom> worklists) {
		return worklists.values().stream().map(WorklistDicom::getPatientName).collect(Collectors.toSet());
	}

	private static WorklistDicom paciente(Map<String, WorklistDicom> worklists, String nome) {
		// Throws NoSuchElementException when no row has that name, failing the test at that point.
		return worklists.values().stream().filter(w -> w.getPatientName().equals(nome)).findFirst().get();
	}

	/**
	 * Reads the shared servers only; the port change at its end is made on the in-memory
	 * ServidorDicom, never saved, so the other tests keep the working one.
	 */
	@Test
	void worklistDoServidorComFiltrosDoServidorEDaTabela() throws Exception {
		ServidorDicom servidor = servidor();
		// The second argument picks the service: 1 the worklist, as the failure after changing the
		// worklist port shows, and 2 the PACS.
		assertEquals(0, ComandoDCMTK.echoServer(servidor, 1));
		assertEquals(0, ComandoDCMTK.echoServer(servidor, 2));
		// As the DICOM window starts: today's date ticked; modality, date and accession go to the server.
		FiltroModel filtro = new FiltroModel();
		// The filter starts with today's date ticked; with modality HOL this drops PAC003
		// (yesterday) and PAC004 (ECG).
		filtro.setModality("HOL");
		assertEquals(Set.of("SILVA^JOSE", "CONCEIÇÃO^ANA", "PEREIRA^CARLOS"), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		filtro.setFilterStartDate(false);
		// With the date filter off, yesterday's SANTOS^PEDRO returns; the modality still keeps the
		// ECG row out.
		assertEquals(Set.of("SILVA^JOSE", "CONCEIÇÃO^ANA", "PEREIRA^CARLOS", "SANTOS^PEDRO"), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		filtro.setModality("");
		Map<String, WorklistDicom> todos = ComandoDCMTK.mmdDcmWorklist(servidor, filtro);
		// No modality and no date: all five items.
		assertEquals(5, todos.size());
		filtro.setAccessionNumber("1002");
		// Accession 1002 keeps only Ana's item.
		assertEquals(Set.of("CONCEIÇÃO^ANA"), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		// Name and study UID are filtered here, on the rows the server sent.
		filtro.setAccessionNumber("");
		filtro.setName("silva");
		// The name match ignores case: silva finds SILVA^JOSE.
		assertEquals(Set.of("SILVA^JOSE"), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		filtro.setName("");
		filtro.setStudyInstance(paciente(todos, "LIMA^BEATRIZ").getStudyInstance());
		assertEquals(Set.of("LIMA^BEATRIZ"), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		// Both set: both must match.
		filtro.setName("silva");
		// Name silva with Lima's study UID matches no row, since both filters must hold.
		assertEquals(Set.of(), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		filtro.setName("lima");
		assertEquals(Set.of("LIMA^BEATRIZ"), nomes(ComandoDCMTK.mmdDcmWorklist(servidor, filtro)));
		filtro.setName("");

		// Row parsing: the 13 fields in order, also when the last ones are empty.
		WorklistDicom ana = paciente(todos, "CONCEIÇÃO^ANA");
		// The patient id fills both getPatientId and getClinicalRecord.
		assertEquals(Arrays.asList("F", "19851120", "PAC002", "PAC002", "HOL", HOJE, "093000", "1002", "1.62", "58", "SOUZA^MARIA", "Holter 48 horas"),
				Arrays.asList(ana.getPatientSex(), ana.getPatientBirthday(), ana.getPatientId(), ana.getClinicalRecord(), ana.getModality(), ana.getStartDate(),
						ana.getStartTime(), ana.getAccessionNumber(), ana.getPatientSize(), ana.getPatientWeight(), ana.getReferringPhysicianName(),
						ana.getRequestedProceduredDescription()));
		WorklistDicom carlos = paciente(todos, "PEREIRA^CARLOS");
		assertEquals("PAC005", carlos.getClinicalRecord());
		assertEquals("1005", carlos.getAccessionNumber());
		// The concatenation is empty only when all four fields are empty strings; a null among
		// them would print as null.
		assertEquals("", carlos.getPatientSize() + carlos.getPatientWeight() + carlos.getReferringPhysicianName() + carlos.getRequestedProceduredDescription());

		// A server that does not answer: its echo fails and the query brings nothing.
		servidor.setWorklistPorta(portaLivre());
		// A port just bound and released has no listener, so the echo gives a non-zero code.
		assertNotEquals(0, ComandoDCMTK.echoServer(servidor, 1));
		// A failed query gives an empty map rather than null or an exception.
		assertTrue(ComandoDCMTK.mmdDcmWorklist(servidor, filtro).isEmpty());
	}

	private static void salvaServidor(int portaPacs, boolean pdfEncapsulado) {
		// Copies the stored server, changes only the PACS port and the encapsulated-PDF flag, and
		// saves it; later calls to servidor() read the change.
		ServidorDicomModel servidor = new ServidorDicomModel(servidor());
		servidor.setPacsPorta(portaPacs);
		servidor.setPdfEncapsulado(pdfEncapsulado);
		assertTrue(servidor.salvar());
	}

	private static List<File> recebidos(Set<File> antes) {
		// Top-level files in the PACS folder, minus those already seen, sorted by path, so the
		// caller gets only what one send added.
		List<File> novos = new ArrayList<>(FileUtils.listFiles(new File(PASTA, "pacs"), null, false));
		novos.removeAll(antes);
		novos.sort(null);
		return novos;
	}

	/** dcmdump's text of the file, its values as stored (ISO_IR 100). */
	private static String dcmdump(File arquivo) throws Exception {
		Process dcmdump = new ProcessBuilder("dcmdump", "-q", arquivo.getPath()).start();
		// Decoded as ISO-8859-1 so the stored CONCEIÇÃO compares equal to the Java string in the
		// checks.
		String texto = new String(IOUtils.toByteArray(dcmdump.getInputStream()), "ISO-8859-1");
		// waitFor comes after the whole output is read, so dcmdump never blocks on a full pipe.
		assertEquals(0, dcmdump.waitFor());
		return texto;
	}

	@Test
	void laudoEnviadoAoPacsComoPdfEncapsuladoEComoPaginasJpeg() throws Exception {
		// The exam programmed from Ana's worklist row, with the report that the report watcher leaves in NomadX\PDF.
		FiltroModel filtro = new FiltroModel();
		filtro.setAccessionNumber("1002");
		// Accession 1002 returns only Ana's row, so the first value is hers.
		WorklistDicom ana = ComandoDCMTK.mmdDcmWorklist(servidor(), filtro).values().iterator().next();
		WorklistDicomRepositorio worklists = SpringIoC.inject(WorklistDicomRepositorio.class);
		assertTrue(worklists.salvarOuAtualizar(ana));
		// Read back after saving so the row carries the database id that the lookups below take.
		ana = worklists.buscaWorklist(ana.getStudyInstance(), ana.getStartDate());
		Exame exame = new Exame();
		exame.setId(-1L);
		exame.setUuid(UUID.randomUUID().toString());
		exame.setPaciente("Ana Conceição");
		exame.setSexo("Feminino");
		exame.setDataNascimento("20/11/1985");
		// Today at 09:30, the scheduled time of Ana's worklist row.
		exame.setDataExame(DateFormatUtils.format(new Date(), "dd/MM/yyyy") + " 09:30:00");
		exame.setTipoExame("Holter");
		exame.setTemLaudo(true);
		exame.setStatusExame(StatusExame.LAUDADO);
		exame.setWorklistDicom(ana);
		// The file name is derived from the exam as the program derives it, and the PDF below
		// takes its base name, so the report lies where enviarLaudoPacs finds it.
		exame.setArquivo(ProgramacaoExameUtil.montaNomeArquivo(exame));
		ExameRepositorio exames = SpringIoC.inject(ExameRepositorio.class);
		assertTrue(exames.salvarOuAtualizar(exame));
		NomadX nomadX = SpringIoC.inject(NomadXRepositorio.class).buscaNomadX();
		nomadX.apply();
		File pdf = new File(nomadX.getNomadxPdf(), FilenameUtils.getBaseName(exame.getArquivo()) + ".PDF");
		pdf.getParentFile().mkdirs();
		try (PDDocument documento = new PDDocument()) {
			// Two pages of one line each, so the JPEG send below yields two images numbered 1 and
			// 2.
			for (String linha : new String[] { "Laudo de Holter - Idade: 41 anos", "Conclusao: ritmo sinusal" }) {
				PDPage pagina = new PDPage();
				documento.addPage(pagina);
				try (PDPageContentStream texto = new PDPageContentStream(documento, pagina)) {
					texto.beginText();
					texto.setFont(PDType1Font.HELVETICA, 14);
					texto.newLineAtOffset(72, 700);
					texto.showText(linha);
					texto.endText();
				}
			}
			documento.save(pdf);
		}
		EnviaLaudoPacs envio = new EnviaLaudoPacs();

		// A closed PACS port leaves the exam unsent.
		salvaServidor(portaLivre(), true);
		// A free port has no listener: the send returns false, the exam stays LAUDADO and the row
		// is not marked sent.
		assertFalse(envio.enviarLaudoPacs(ana));
		assertEquals(StatusExame.LAUDADO, exames.buscaExamePorWorklist(ana.getId()).getStatusExame());
		assertFalse(worklists.buscaWorklist(ana.getId()).isSendPacs());

		// Nothing is excluded for the first send; its files are added afterwards so the JPEG
		// send's files can be told apart.
		Set<File> antes = new TreeSet<>();
		salvaServidor(portaPacs, true);
		assertTrue(envio.enviarLaudoPacs(ana));
		List<File> recebidos = recebidos(antes);
		assertEquals(1, recebidos.size());
		String dump = dcmdump(recebidos.get(0));
		// The SOP class, then name, patient id, birth date, accession, modality, study UID,
		// physician and description, all from Ana's row.
		for (String valor : new String[] { "=EncapsulatedPDFStorage", "[CONCEIÇÃO^ANA]", "[PAC002]", "[19851120]", "[1002]", "[HOL]",
				"[" + ana.getStudyInstance() + "]", "[SOUZA^MARIA]", "[Holter 48 horas]" }) {
			assertTrue(dump.contains(valor), valor + " in\n" + dump);
		}
		// A successful send moves the exam to ENVIADO_PACS and marks the worklist row both sent
		// and finalized.
		assertEquals(StatusExame.ENVIADO_PACS, exames.buscaExamePorWorklist(ana.getId()).getStatusExame());
		assertTrue(worklists.buscaWorklist(ana.getId()).isSendPacs() && worklists.buscaWorklist(ana.getId()).isFinalized());

		// Sent again as JPEG pages: one Secondary Capture image a page, files named after the base name.
		antes.addAll(recebidos);
		// With the flag off the same report goes as images: two pages give two received files.
		salvaServidor(portaPacs, false);
		assertTrue(envio.enviarLaudoPacs(ana));
		recebidos = recebidos(antes);
		assertEquals(2, recebidos.size());
		Set<String> paginas = new TreeSet<>();
		for (File arquivo : recebidos) {
			dump = dcmdump(arquivo);
			assertTrue(dump.contains("=SecondaryCaptureImageStorage") && dump.contains("[CONCEIÇÃO^ANA]") && dump.contains("[" + ana.getStudyInstance() + "]"), dump);
			// Instance Number (0020,0013) carries the page number, read between the tag text and
			// the closing bracket.
			paginas.add(StringUtils.substringBetween(dump, "(0020,0013) IS [", "]"));
		}
		assertEquals(Set.of("1", "2"), paginas);
		// Patient id, modality, scheduled date and time, then the worklist id; the files add _0
		// and _1 by page, and the DCM folder holds exactly these two.
		String base = "PAC002HOL" + HOJE + "093000" + ana.getId();
		assertEquals(Arrays.asList(base + "_0.dcm", base + "_1.dcm"), Arrays.asList(new File(nomadX.getNomadxDcm()).list()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void gravacaoBittiumConvertidaPeloEdf2mbin() throws Exception {
		// The recorder volume as BittiumService reads it: the programmed patient in extra_info.json (the
		// program's Bittium model, as gerarJson writes it) and the recording in DATA/<n>/*.EDF.
		File volume = new File(PASTA, "FAROS_DATA");
		// The EDF sits in a subfolder of DATA, which the search below must reach.
		File edf = new File(volume, "DATA/1.0/GRAVACAO.EDF");
		// A 256-byte header of spaces after a leading 0; bytes 168 to 191 take the start date
		// dd.MM.yy, the time 10.30.00 and the header size 256, 8 bytes each.
		byte[] cabecalho = StringUtils.rightPad("0", 256).getBytes("ISO-8859-1");
		System.arraycopy((DateFormatUtils.format(new Date(), "dd.MM.yy") + "10.30.00256     ").getBytes("ISO-8859-1"), 0, cabecalho, 168, 24);
		FileUtils.writeByteArrayToFile(edf, cabecalho);
		// 1536*60 = 92160 zero bytes appended after the header as the signal.
		FileUtils.writeByteArrayToFile(edf, new byte[1536 * 60], true);
		// Only the patient, pacemaker, organization and study fields the conversion reads are set;
		// the medication list holds one empty string.
		Bittium bittium = Bittium.builder()
				.patient(Patient.builder().name("Ana").surname("Souza").birthday("20/11/1985").gender("F").height(162).weight(58)
						.medications_in_use(new String[] { "" }).build())
				.pacemaker(Pacemaker.builder().build()).organization(Organization.builder().institution_name("Clinica").build())
				.study(Study.builder().purpose("Palpitações").build()).build();
		FileUtils.write(new File(volume, "extra_info.json"), new Gson().toJson(bittium), "UTF-8");
		String raiz = volume.getPath() + File.separator;

		// What the recorder tasks look for before the conversion popup: the root JSON and the EDF.
		assertEquals(edf.getPath(), BittiumService.consultaArquivoEDF(raiz + "DATA", ".EDF"));
		// consultaArquivoEDF searches below the given folder for a file with that extension and
		// returns its path: the nested EDF under DATA, the JSON at the root.
		assertTrue(BittiumService.consultaArquivoEDF(raiz, ".JSON").endsWith("extra_info.json"));
		// On success DATA.BIN is written under the Bittium subfolder of the NomadX folder, read
		// back below.
		assertEquals(RetornoBittium.SUCESSO.getCodigoErro(), BittiumService.postApiGeraDataBin(raiz));
		NomadX nomadX = SpringIoC.inject(NomadXRepositorio.class).buscaNomadX();
		TDataEnBinTarjeta dados = new TDataEnBinTarjeta();
		assertEquals(0, new LibraryHolter().library().BinDataFromFile(new File(nomadX.getNomadx(), "Bittium/DATA.BIN").getPath(), dados));
		TDataEnBinTarjetaUnsigned paciente = new TDataEnBinTarjetaUnsigned(dados);
		assertEquals("Ana Souza", paciente.getREDNombre_Paciente() + " " + paciente.getREDApellido_Paciente());
		// The converted EDF is set aside, so converting again finds none: the "EDF não encontrado" code.
		assertEquals(RetornoBittium.EDF_NOT_FOUND.getCodigoErro(), BittiumService.postApiGeraDataBin(raiz));
	}

	@Test
	void atualizacaoDaLicencaPerguntaPorCadaGravadorENenhumFicaAutorizado() throws Exception {
		// Port 0 lets the server choose a free port, read back from its address for the saved web
		// service.
		HttpServer servidor = WebserviceStub.iniciar("127.0.0.1", 0, new File(RAIZ, "stubs/webservice/data"));
		// System.out is swapped for a buffer because the request log is read from it; the finally
		// block restores it and stops the server even when an assertion fails.
		PrintStream saida = System.out;
		ByteArrayOutputStream chamadas = new ByteArrayOutputStream();
		try {
			WebserviceModel webservice = new WebserviceModel(SpringIoC.inject(WebserviceRepositorio.class).buscaWebservice());
			webservice.setEndereco("127.0.0.1");
			webservice.setPorta(servidor.getAddress().getPort());
			webservice.setProtocolo("http");
			assertTrue(webservice.salvar());
			// Two recorders with different serials, both answered 403 as the counts below show.
			for (String numeroSerie : new String[] { "3A-1234", "B3-4321" }) {
				GravadorModel gravador = new GravadorModel();
				gravador.setNome("Gravador " + numeroSerie);
				gravador.setNumeroSerie(numeroSerie);
				assertTrue(gravador.salvar());
			}
			System.setOut(new PrintStream(chamadas, true, "UTF-8"));
			AtualizacaoLicencaGravadorRunnable tarefa = new AtualizacaoLicencaGravadorRunnable();
			// Run twice directly, without the scheduler, so each recorder is asked once per run.
			tarefa.run();
			tarefa.run();
		} finally {
			System.setOut(saida);
			servidor.stop(0);
		}
		// Refused every time, so every recorder is asked again on the next run and none is authorised.
		String log = chamadas.toString("UTF-8");
		// Two matches per recorder, one per run; the path carries the serial after a 000 prefix.
		assertEquals(2, StringUtils.countMatches(log, "POST /autorizador/autorizacao/holter/0003A-1234 -> 403"), log);
		assertEquals(2, StringUtils.countMatches(log, "POST /autorizador/autorizacao/holter/000B3-4321 -> 403"), log);
		List<Gravador> gravadores = SpringIoC.inject(GravadorRepositorio.class).buscaTodos();
		assertEquals(2, gravadores.size());
		for (Gravador gravador : gravadores) {
			assertFalse(gravador.isAtivado());
			assertNull(gravador.getBase64());
		}

		// Login schedules it for every user, first after 2 minutes, then every 2 minutes.
		Session.getInstance().setCredencial(SpringIoC.inject(CredencialRepositorio.class).autenticacao("Administrador", DigestUtils.sha256Hex("1234")));
		// The credential comes from authenticating the administrator with the SHA-256 hex of its
		// password before the tasks are scheduled.
		Executores.getInstance().startTask();
		try {
			// The remaining delay must be over 100 and at most 120 seconds, allowing for the time
			// spent since startTask.
			long espera = ((ScheduledFuture<?>) Executores.getInstance().get("AtualizacaoLicencaGravadorRunnable")).getDelay(TimeUnit.SECONDS);
			assertTrue(espera > 100 && espera <= 120, "" + espera);
		} finally {
			// stopTask runs in finally so no scheduled task outlives the test.
			Executores.getInstance().stopTask();
		}
	}

	@Test
	void linhaDaWorklistProgramaExameERecusasEAssociacaoNaTelaDicom() throws Exception {
		File pasta = new File(PASTA, "tela");
		pasta.mkdirs();
		// ./bin is laid out in the child's own folder, because the child JVM runs there.
		assertEquals(0, new ProcessBuilder("bash", new File(RAIZ, "stubs/layout.sh").getPath(), ".").directory(pasta).inheritIO().start().waitFor());
		// Runs main() of this class in a child JVM in that folder with a limit of 180, passing the
		// two server ports as arguments.
		JvmComTela.executa(DicomNomadXTest.class, pasta, 180, "" + portaWorklist, "" + portaPacs);
	}

	/** The DICOM window, run in a child JVM: args are the worklist and PACS ports. */
	public static void main(String[] args) {
		// Stays 1 unless tela() returns, so any Throwable, assertion or not, gives the parent exit
		// status 1.
		int status = 1;
		try {
			portaWorklist = Integer.parseInt(args[0]);
			portaPacs = Integer.parseInt(args[1]);
			tela();
			status = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// System.exit ends the JVM even with Swing and executor threads still alive.
		System.exit(status);
	}

	private static void tela() throws Exception {
		// The child builds its own database and configuration in its working folder, with the
		// ports just parsed.
		contexto();
		Session.getInstance().setCredencial(new Credencial());
		NomadXDicomGUI gui = NomadXDicomGUI.getInstance();
		// The window starts on the event thread; the query after it runs on the test thread and
		// fills the table before it is read.
		SwingUtilities.invokeAndWait(gui::start);
		// Filtro > Pesquisar: today's HOL rows.
		gui.carregaWorklist();
		JTable worklist = campo(gui.getjPanelWorklistDicom(), "jTable");
		// The Start Time column sorts as times.
		SwingUtilities.invokeAndWait(() -> worklist.getRowSorter().toggleSortOrder(8));
		// Column 8 shows the start time as HH:mm:ss; sorting orders today's three HOL rows 08:00,
		// 09:30, 14:00.
		assertEquals(Arrays.asList("08:00:00", "09:30:00", "14:00:00"), Arrays.asList(worklist.getValueAt(0, 8), worklist.getValueAt(1, 8), worklist.getValueAt(2, 8)));
		// Model column 5 holds the patient id; a double click on Jose's row opens Programar Exame.
		clica(worklist, linha(worklist, 5, "PAC001"), 2);
		ProgramarExameGUI programar = janela(ProgramarExameGUI.class);
		// Fields filled from the worklist row are disabled.
		for (String nome : new String[] { "jTextFieldNome", "jTextFieldSobrenome", "jDateChooserDataNascimento", "jComboBoxSexo", "jFormattedTextFieldPeso" }) {
			assertFalse(((JComponent) campo(programar, nome)).isEnabled(), nome + " locked");
		}
		// Name and surname come out of SILVA^JOSE in mixed case, and the weight 80 from the row.
		assertEquals("Jose Silva 80", ((JTextComponent) campo(programar, "jTextFieldNome")).getText() + " "
				+ ((JTextComponent) campo(programar, "jTextFieldSobrenome")).getText() + " " + ((JTextComponent) campo(programar, "jFormattedTextFieldPeso")).getText());
		// Both clicks go in one event-thread task; the success message is then answered from the
		// test thread.
		SwingUtilities.invokeLater(() -> {
			((AbstractButton) campo(programar, "jRadioButton1")).doClick();
			((AbstractButton) campo(programar, "jButtonProgramar")).doClick();
		});
		assertTrue(responde(JOptionPane.OK_OPTION).contains("Cartão programado com sucesso!"));
		// Waits for the window to close before the exam is read.
		espera(() -> !programar.isShowing());
		ExameRepositorio exames = SpringIoC.inject(ExameRepositorio.class);
		// Model column 4 holds the worklist id that buscaExamePorWorklist takes.
		String jose = (String) worklist.getModel().getValueAt(linha(worklist, 5, "PAC001"), 4);
		Exame programado = exames.buscaExamePorWorklist(jose);
		assertEquals("Jose Silva", programado.getPaciente());
		assertEquals(StatusExame.EM_ANDAMENTO, programado.getStatusExame());

		// Refused: a row already linked to an exam, and any row of a query older than 5 minutes.
		clica(worklist, linha(worklist, 5, "PAC001"), 2);
		// Jose's row now belongs to an exam, so a second double click is refused.
		assertEquals("Este exame já foi realizado.", responde(JOptionPane.OK_OPTION));
		// Setting ultimaConsulta 6 minutes back makes the last query older than 5 minutes, so a
		// double click on Ana's row is refused as expired.
		Field ultimaConsulta = PanelWorklistDicom.class.getDeclaredField("ultimaConsulta");
		ultimaConsulta.setAccessible(true);
		ultimaConsulta.set(gui.getjPanelWorklistDicom(), DateUtils.addMinutes(new Date(), -6));
		clica(worklist, linha(worklist, 5, "PAC002"), 2);
		assertEquals("Worklist expirado, clique em pesquisar para atualizar o worklist.", responde(JOptionPane.OK_OPTION));

		// Associa Worklist: an exam programmed without worklist, Ana's row selected above, the exam checked below.
		Exame semWorklist = new Exame();
		// An exam with no worklist, so it is the one buscaTodosSemWorklist returns.
		semWorklist.setId(-1L);
		semWorklist.setUuid(UUID.randomUUID().toString());
		semWorklist.setArquivo("");
		semWorklist.setPaciente("Maria Teste");
		semWorklist.setSexo("Feminino");
		semWorklist.setDataNascimento("01/02/1980");
		semWorklist.setDataExame(DateFormatUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss"));
		semWorklist.setStatusExame(StatusExame.EM_ANDAMENTO);
		assertTrue(exames.salvarOuAtualizar(semWorklist));
		// Run directly so the exam table already lists Maria's exam before it is ticked.
		new AtualizaExameDicomRunnable().run();
		JTable tabelaExames = campo(gui.getjPanelExameDicom(), "jTable");
		// One click only selects Ana's row; it runs through invokeAndWait, so the selection is in
		// place before the tick.
		clica(worklist, linha(worklist, 5, "PAC002"), 1);
		// Column 0 of the exam table is the tick box and column 1 the patient name.
		SwingUtilities.invokeAndWait(() -> tabelaExames.getModel().setValueAt(true, linha(tabelaExames, 1, "Maria Teste"), 0));
		AbstractButton associa = campo(gui.getjPanelExameDicom(), "jButtonAssociaWorklist");
		SwingUtilities.invokeLater(associa::doClick);
		// NO_OPTION answers the confirmation, whose text names the exam with no worklist yet.
		assertTrue(responde(JOptionPane.NO_OPTION).contains("Exame: <strong>Maria Teste / [sem worklist]"));
		// An empty task on the event thread returns only after the events queued before it have
		// run, so the table is checked after the answer took effect.
		SwingUtilities.invokeAndWait(() -> { });
		// "Não" leaves it as it was: the row stays and the exam keeps no worklist.
		assertTrue(linha(tabelaExames, 1, "Maria Teste") >= 0);
		// Still one exam without worklist after the refusal.
		assertEquals(1, exames.buscaTodosSemWorklist().size());
		SwingUtilities.invokeLater(associa::doClick);
		// YES associates: the confirmation names the worklist patient, and a success message
		// follows.
		assertTrue(responde(JOptionPane.YES_OPTION).contains("Worklist: <strong>Ana Conceição"));
		assertEquals("Associação realizada com sucesso.", responde(JOptionPane.OK_OPTION));
		String ana = (String) worklist.getModel().getValueAt(linha(worklist, 5, "PAC002"), 4);
		Exame associado = exames.buscaExamePorWorklist(ana);
		assertEquals(semWorklist.getUuid(), associado.getUuid());
		// The association keeps the exam's uuid and replaces its patient name with the worklist's.
		assertEquals("Ana Conceição", associado.getPaciente());
		assertTrue(exames.buscaTodosSemWorklist().isEmpty());
	}

	@SuppressWarnings("unchecked")
	private static <T> T campo(Object objeto, String nome) {
		try {
			// getDeclaredField looks only at the runtime class, so a field declared in a
			// superclass is not found.
			Field field = objeto.getClass().getDeclaredField(nome);
			field.setAccessible(true);
			return (T) field.get(objeto);
		} catch (Exception ex) {
			// The field name goes into the exception so a failed lookup shows which field.
			throw new IllegalStateException(nome, ex);
		}
	}

	/** Model row whose column holds the value, or -1. */
	private static int linha(JTable tabela, int coluna, String valor) {
		for (int x = 0; x < tabela.getModel().getRowCount(); x++) {
			// Searches the model, not the view, so the index ignores sorting; clica converts it
			// for the view.
			if (valor.equals(tabela.getModel().getValueAt(x, coluna))) {
				return x;
			}
		}
		return -1;
	}

	/** Selects the row and clicks it as the mouse does (1 or 2 clicks), on the event thread. */
	private static void clica(JTable tabela, int linha, int cliques) throws Exception {
		assertTrue(linha >= 0);
		Runnable clique = () -> {
			// The model index is converted because the table may be sorted, as the worklist table
			// is by column 8.
			int vista = tabela.convertRowIndexToView(linha);
			tabela.setRowSelectionInterval(vista, vista);
			java.awt.Rectangle celula = tabela.getCellRect(vista, 1, true);
			// A MOUSE_CLICKED event with the click count, dispatched straight to the table at a
			// point inside column 1 of the row.
			tabela.dispatchEvent(new MouseEvent(tabela, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, celula.x + 2, celula.y + 2, cliques, false));
		};
		// One click waits for the event to be handled; two are queued, because a double click can
		// open a modal dialog that would block invokeAndWait.
		if (cliques == 1) {
			SwingUtilities.invokeAndWait(clique);
		} else {
			SwingUtilities.invokeLater(clique);
		}
	}

	private static void espera(BooleanSupplier condicao) throws Exception {
		// Polls every 100 ms up to 300 times, about 30 seconds, then checks the condition once
		// more.
		for (int x = 0; x < 300 && !condicao.getAsBoolean(); x++) {
			Thread.sleep(100);
		}
		assertTrue(condicao.getAsBoolean());
	}

	private static <T extends Window> T janela(Class<T> tipo) throws Exception {
		Window[] achada = new Window[1];
		// The assignment inside the condition keeps the window found by the last poll.
		espera(() -> (achada[0] = Arrays.stream(Window.getWindows()).filter(w -> tipo.isInstance(w) && w.isShowing()).findFirst().orElse(null)) != null);
		return tipo.cast(achada[0]);
	}

	/**
	 * Depth-first search through the container tree for the first JOptionPane.
	 */
	private static JOptionPane opcoes(Component componente) {
		if (componente instanceof JOptionPane) {
			return (JOptionPane) componente;
		}
		if (componente instanceof Container) {
			for (Component filho : ((Container) componente).getComponents()) {
				JOptionPane achado = opcoes(filho);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	/** Answers the message or question shown now and returns its text. */
	private static String responde(int resposta) throws Exception {
		JOptionPane[] painel = new JOptionPane[1];
		// anyMatch stops at the first window holding a pane, so the last assignment is that
		// window's pane, not a null from a later window.
		espera(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && (painel[0] = opcoes(w)) != null));
		String mensagem = String.valueOf(painel[0].getMessage());
		Window dialogo = SwingUtilities.getWindowAncestor(painel[0]);
		// Answered a moment after it shows, as a user would: sooner, the box's own reset of its value when
		// shown can come after the answer, or a task thread not yet waiting on it would wait for ever.
		Thread.sleep(300);
		// The answer is set on the event thread, where the dialog reads it.
		SwingUtilities.invokeAndWait(() -> painel[0].setValue(resposta));
		// Waits until the dialog closes, so the next call cannot find the same box again.
		espera(() -> !dialogo.isShowing());
		return mensagem;
	}
}
