package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.diario.DiarioExameGUI;
import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.exame.PacienteExameGUI;
import br.ind.micromed.nomadx.exame.ProgramarExameGUI;
import br.ind.micromed.nomadx.executores.task.AtualizaExameLocalRunnable;
import br.ind.micromed.nomadx.executores.task.SdCardRunnable;
import br.ind.micromed.nomadx.gui.NomadXLocalGUI;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.util.ProgramacaoExameUtil;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.TDataEnBinTarjetaUnsigned;
import br.ind.micromed.thundera.holter.jni.LibraryHolter;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.toedter.calendar.JDateChooser;

import java.awt.Window;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

/**
 * The card jobs and the DICOM licence refusal, as the program runs them from a recorder card: its card
 * task (SdCardRunnable) on a folder set as the card drive, with the dialogs it opens (program exam,
 * diary, add patient, messages) and the Local exam list. The card library is the Holterdll stand-in.
 * main() runs in a child JVM on $DISPLAY or, without one, on an Xvfb the test starts (skipped when
 * there is neither), in target/test-work/cartao.
 */
class CartaoExameNomadXTest {

	@Test
	void cartaoProgramadoGravadoDescarregadoComDiarioRetidoAssociadoERemovido() throws Exception {
		File pasta = new File("cartao").getAbsoluteFile();
		FileUtils.deleteDirectory(pasta);
		pasta.mkdirs();
		JvmComTela.executa(CartaoExameNomadXTest.class, pasta, 600);
	}

	public static void main(String[] args) {
		int status = 1;
		try {
			cartao();
			status = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(status);
	}

	private static final File CARTAO = new File("sdcard").getAbsoluteFile();

	private static NomadX configura(int tipo) {
		NomadXRepositorio repositorio = SpringIoC.inject(NomadXRepositorio.class);
		NomadX nomadX = repositorio.buscaNomadX();
		nomadX.setId(nomadX.getId() == null ? -1L : nomadX.getId());
		nomadX.setTipo(tipo);
		nomadX.setNomad(new File("Nomad").getAbsolutePath());
		nomadX.setNomadx(new File("NomadX").getAbsolutePath());
		nomadX.setUnidadeUsb(CARTAO.getPath());
		assertTrue(repositorio.salvarOuAtualizar(nomadX));
		nomadX = repositorio.buscaNomadX();
		nomadX.apply();
		return nomadX;
	}

	/** The recorder: a recording of the card's patient record (or none) and its serial, as DATA.BIN. */
	private static byte[] grava(byte[] registro, int numeroSerie) throws Exception {
		byte[] gravacao = gravacao(registro, numeroSerie, 600);
		FileUtils.writeByteArrayToFile(new File(CARTAO, "DATA.BIN"), gravacao);
		FileUtils.deleteQuietly(new File(CARTAO, "PACIENTE.BIN"));
		return gravacao;
	}

	/** A recording as the Holterdll stand-in lays it out: header (serial at bytes 34-35), record, signal. */
	static byte[] gravacao(byte[] registro, int numeroSerie, int segundos) {
		TDataEnBinTarjeta dados = new TDataEnBinTarjeta();
		System.arraycopy(registro, 0, dados.getDados(), 0, 1024);
		new TDataEnBinTarjetaUnsigned(dados).setREDRSN((short) numeroSerie);
		byte[] gravacao = new byte[64 + 1024 + 1536 * segundos];
		gravacao[34] = (byte) numeroSerie;
		gravacao[35] = (byte) (numeroSerie >> 8);
		System.arraycopy(dados.getDados(), 0, gravacao, 64, 1024);
		Arrays.fill(gravacao, 64 + 1024, gravacao.length, (byte) 0x5A);
		return gravacao;
	}

	private static TDataEnBinTarjetaUnsigned le(File arquivo) {
		TDataEnBinTarjeta dados = new TDataEnBinTarjeta();
		assertEquals(0, new LibraryHolter().library().BinDataFromFile(arquivo.getPath(), dados));
		return new TDataEnBinTarjetaUnsigned(dados);
	}

	private static Thread tarefa(SdCardRunnable sdCard) {
		Thread thread = new Thread(sdCard);
		thread.start();
		return thread;
	}

	private static void termina(Thread tarefa) throws Exception {
		tarefa.join(30000);
		assertFalse(tarefa.isAlive(), () -> Arrays.toString(tarefa.getStackTrace()));
	}

	private static List<Exame> exames() {
		return SpringIoC.inject(ExameRepositorio.class).buscaTodosNaoFinalizado();
	}

	private static void cartao() throws Exception {
		ContextoNomadX.inicia();
		CARTAO.mkdirs();
		NomadX nomadX = configura(0);
		SdCardRunnable sdCard = new SdCardRunnable();

		// The empty card opens Programar Exame; missing name and an out-of-range heart rate are refused.
		Thread tarefa = tarefa(sdCard);
		ProgramarExameGUI programar = janela(ProgramarExameGUI.class);
		// A user clicks only after the window is opened (its start time filled in).
		aguarda(() -> !"  :  ".equals(((JTextComponent) campo(programar, "jFormattedTextFieldHoraInicio")).getText()));
		assertEquals("Campos (*) são obrigatórios.", clica(programar, "jButtonProgramar", JOptionPane.OK_OPTION));
		JSpinner fcMaxima = campo(programar, "jSpinnerFCMaxima");
		AtomicBoolean recusada = new AtomicBoolean();
		SwingUtilities.invokeAndWait(() -> {
			((AbstractButton) campo(programar, "jRadioButton1")).doClick();
			((JTextComponent) campo(programar, "jTextFieldNome")).setText("Ana");
			((JTextComponent) campo(programar, "jTextFieldSobrenome")).setText("Souza");
			((JComboBox<?>) campo(programar, "jComboBoxSexo")).setSelectedItem("Feminino");
			((JComboBox<?>) campo(programar, "jComboBoxMarcapasso")).setSelectedItem("VVI");
			JFormattedTextField texto = ((JSpinner.DefaultEditor) fcMaxima.getEditor()).getTextField();
			texto.setText("300");
			try {
				texto.commitEdit();
			} catch (java.text.ParseException ex) {
				recusada.set(true);
			}
			fcMaxima.setValue(120);
		});
		assertTrue(recusada.get(), "FC 300 is out of the 20-250 range");
		SwingUtilities.invokeAndWait(() -> ((JDateChooser) campo(programar, "jDateChooserDataNascimento"))
				.setDate(DateUtils.addYears(new java.util.Date(), -46)));
		assertTrue(clica(programar, "jButtonProgramar", JOptionPane.OK_OPTION).contains("Cartão programado com sucesso!"));
		termina(tarefa);
		File paciente = new File(CARTAO, "PACIENTE.BIN");
		assertEquals("Ana", le(paciente).getREDNombre_Paciente());
		assertEquals(120, le(paciente).getREDMarcapaso_FCmaxima());
		assertEquals(StatusExame.EM_ANDAMENTO, exames().get(0).getStatusExame());
		File[] programados = new File(nomadX.getNomadxData()).listFiles();
		assertEquals("Souza", ProgramacaoExameUtil.deserializaObjeto(programados[0]).getSobrenomePaciente());

		// Local: the recorded card gives the signal, the diary (viewed, saved), the backup and the exam.
		byte[] registro = le(paciente).gettDataEnBinTarjeta().getDados();
		byte[] gravacao = grava(registro, 1050);
		String arquivo = ProgramacaoExameUtil.montaNomeArquivo(le(new File(CARTAO, "DATA.BIN")).gettDataEnBinTarjeta());
		String base = arquivo.replace(".BINC", "");
		tarefa = tarefa(sdCard);
		assertTrue(responde(JOptionPane.OK_OPTION).contains("10 minuto(s)"));
		DiarioExameGUI diario = janela(DiarioExameGUI.class);
		aguarda(() -> campo(diario, "jTable") != null && ((JTable) campo(diario, "jTable")).getColumnCount() == 3);
		// An event saved and then deleted is gone from the diary the task stores.
		SwingUtilities.invokeAndWait(() -> ((DefaultTableModel) ((JTable) campo(diario, "jTable")).getModel()).addRow(new Object[] { "17/12/2026", "08:00", "Tontura" }));
		assertEquals("Diário salvo com sucesso.", clica(diario, "jButtonSalvar", JOptionPane.OK_OPTION));
		SwingUtilities.invokeAndWait(((AbstractButton) campo(diario, "jButtonExcluirEvento"))::doClick);
		assertEquals(0, diario.getDiario().getEventos().size());
		SwingUtilities.invokeAndWait(() -> {
			((DefaultTableModel) ((JTable) campo(diario, "jTable")).getModel()).addRow(new Object[] { "17/12/2026", "08:30", "Palpitação" });
			((JTextComponent) campo(diario, "jTextAreaObservacao")).setText("Dormiu bem.");
		});
		SwingUtilities.invokeLater(((AbstractButton) campo(diario, "jButtonVisualizar"))::doClick);
		SwingUtilities.invokeAndWait(janela(w -> w instanceof JDialog && "Diário de Exame".equals(((JDialog) w).getTitle()))::dispose);
		assertEquals("Diário salvo com sucesso.", clica(diario, "jButtonSalvar", JOptionPane.OK_OPTION));
		SwingUtilities.invokeLater(((AbstractButton) campo(diario, "jButtonOk"))::doClick);
		assertTrue(responde(JOptionPane.OK_OPTION).contains("foi descarregado com sucesso"));
		termina(tarefa);
		assertEquals(1, exames().size(), "the programmed exam is replaced by the recorded one");
		Exame exame = exames().get(0);
		assertEquals(arquivo, exame.getArquivo());
		assertEquals(gravacao.length, exame.getTamanhoExame().longValue());
		assertEquals("3A-1050", exame.getNsEquipamento());
		assertEquals(StatusExame.REALIZADO, exame.getStatusExame());
		assertTrue(exame.getDiario().contains("Palpitação") && exame.getDiario().contains("Dormiu bem."), exame.getDiario());
		assertTrue(new File(nomadX.getNomad(), "DIARIO/" + base + ".PDF").length() > 0);
		long crc = FileUtils.checksumCRC32(new File(nomadX.getNomadxBin(), new File(nomadX.getNomadxBin()).list()[0]));
		assertEquals(crc + "_" + base + ".BIN", new File(nomadX.getNomadxBin()).list()[0]);
		assertFalse(new File(CARTAO, "DATA.BIN").exists());

		// The same card again within 24 hours is held back, converted to BINC in NomadX/Temp.
		grava(registro, 1050);
		tarefa = tarefa(sdCard);
		assertTrue(responde(JOptionPane.OK_OPTION).contains("Aguarde 24 horas"));
		termina(tarefa);
		assertEquals("BINC", new String(Arrays.copyOf(FileUtils.readFileToByteArray(new File(nomadX.getNomadxTemp(), arquivo)), 4), "ASCII"));
		assertEquals(1, exames().size());

		// A recording without patient gets a programmed patient chosen from NomadX/DATA; an
		// unreadable file there does not hide the others.
		File corrompido = new File(nomadX.getNomadxData(), "0.data");
		FileUtils.writeByteArrayToFile(corrompido, new byte[] { 1, 2, 3 });
		grava(new byte[1024], 1051);
		tarefa = tarefa(sdCard);
		PacienteExameGUI associa = janela(PacienteExameGUI.class);
		aguarda(() -> ((JComboBox<?>) campo(associa, "jComboBoxPaciente")).getItemCount() == 2);
		SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) campo(associa, "jComboBoxPaciente")).setSelectedItem("Ana Souza"));
		assertEquals("Paciente adicionado com sucesso.", clica(associa, "jButtonProgramar", JOptionPane.OK_OPTION));
		termina(tarefa);
		assertEquals("Souza", le(new File(CARTAO, "DATA.BIN")).getREDApellido_Paciente());
		assertTrue(corrompido.delete());
		assertEquals(0, new File(nomadX.getNomadxData()).list().length);

		// DICOM mode (set by the administrator, then a new login starts the card task again): a
		// recorder without licence is refused and its recording stays on the card.
		configura(2);
		Gravador gravador = new Gravador();
		gravador.setId(-1L);
		gravador.setNome("Gravador 1");
		gravador.setNumeroSerie("3A-1052");
		assertTrue(SpringIoC.inject(GravadorRepositorio.class).salvarOuAtualizar(gravador));
		grava(registro, 1052);
		tarefa = tarefa(new SdCardRunnable());
		String recusa = responde(JOptionPane.OK_OPTION);
		assertTrue(recusa.contains("3A-1052") && recusa.contains("Licença não disponível."), recusa);
		termina(tarefa);
		assertTrue(new File(CARTAO, "DATA.BIN").exists());
		assertEquals(1, exames().size());

		// The Local list is refreshed by its task; Remover deletes the exam.
		configura(0);
		Credencial tecnico = new Credencial();
		tecnico.setUsuario("tecnico");
		Session.getInstance().setCredencial(tecnico);
		SwingUtilities.invokeAndWait(() -> NomadXLocalGUI.getInstance().start());
		new AtualizaExameLocalRunnable().run();
		JTable lista = campo(NomadXLocalGUI.getInstance().getjPanelExameLocal(), "jTable");
		assertEquals("Ana Souza", lista.getValueAt(0, 1));
		MouseListener menu = Arrays.stream(lista.getMouseListeners()).filter(m -> m.getClass().getSimpleName().equals("MousePopupListener")).findFirst().get();
		SwingUtilities.invokeAndWait(() -> lista.setRowSelectionInterval(0, 0));
		SwingUtilities.invokeLater(((AbstractButton) ((JPopupMenu) campo(menu, "jPopupMenu")).getComponent(0))::doClick);
		assertEquals("Deseja realmente remover este registro?", responde(JOptionPane.YES_OPTION));
		assertEquals("Exame removido com sucesso.", responde(JOptionPane.OK_OPTION));
		assertEquals(0, exames().size());
		assertEquals(0, lista.getRowCount());
	}

	private static void aguarda(BooleanSupplier condicao) throws Exception {
		for (int i = 0; i < 400 && !condicao.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condicao.getAsBoolean());
	}

	private static Window janela(Predicate<Window> qual) throws Exception {
		aguarda(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && qual.test(w)));
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && qual.test(w)).findFirst().get();
	}

	private static <T extends Window> T janela(Class<T> tipo) throws Exception {
		return tipo.cast(janela(tipo::isInstance));
	}

	/** Answers the next message dialog with the option and returns its text. */
	private static String responde(Object opcao) throws Exception {
		// A dialog is answered when seen again a moment later, as a user would: sooner, its own reset of
		// its value when shown can come after the answer, or a task thread not yet waiting on it would
		// wait for ever.
		Window[] visto = new Window[1];
		for (int i = 0; i < 400; i++) {
			// Looked up on the event thread, so a dialog is not disposed while it is read.
			JOptionPane[] achado = new JOptionPane[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window janela : Window.getWindows()) {
					if (janela.isShowing() && janela instanceof JDialog && ((JDialog) janela).getContentPane().getComponentCount() > 0
							&& ((JDialog) janela).getContentPane().getComponent(0) instanceof JOptionPane) {
						if (janela == visto[0]) {
							achado[0] = (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
							achado[0].setValue(opcao);
						}
						visto[0] = janela;
						return;
					}
				}
			});
			if (achado[0] != null) {
				return String.valueOf(achado[0].getMessage());
			}
			Thread.sleep(visto[0] == null ? 50 : 300);
		}
		throw new AssertionError("nenhuma mensagem");
	}

	private static String clica(Object tela, String botao, Object opcao) throws Exception {
		SwingUtilities.invokeLater(((AbstractButton) campo(tela, botao))::doClick);
		return responde(opcao);
	}

	@SuppressWarnings("unchecked")
	private static <T> T campo(Object objeto, String nome) {
		try {
			Field campo = objeto.getClass().getDeclaredField(nome);
			campo.setAccessible(true);
			return (T) campo.get(objeto);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
