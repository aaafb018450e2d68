package br.ind.micromed.nomadx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.nomadx.instalador.InstallNomadX;
import br.ind.micromed.nomadx.util.NSGravadorUtil;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.TDataEnBinTarjetaUnsigned;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * R17 Ajuda > NS Gravador (recorder serials of the .bin/.binc files of a folder) and R20 the
 * packaging main InstallNomadX, run in the working folder as the README runs it from 001_nomadx.
 */
class AjudaInstalacaoNomadXTest {

	private static byte[] gravacao(String nome, int numeroSerie) {
		TDataEnBinTarjeta registro = new TDataEnBinTarjeta();
		TDataEnBinTarjetaUnsigned campos = new TDataEnBinTarjetaUnsigned(registro);
		campos.setREDNombre_Paciente(nome);
		campos.setREDRSN((short) numeroSerie);
		byte[] arquivo = Arrays.copyOf(registro.getDados(), 1024 + 1536 * 4);
		Arrays.fill(arquivo, 1024, arquivo.length, (byte) 0x55);
		return arquivo;
	}

	@Test
	void nsGravadorListaOsNumerosDeSerieDosExames(@TempDir File pasta) throws Exception {
		FileUtils.writeByteArrayToFile(new File(pasta, "MARIA.bin"), gravacao("MARIA", 1234));
		FileUtils.writeByteArrayToFile(new File(pasta, "JOAQUIM.BIN"), gravacao("JOAQUIM PEREIRA DA SILVA", 2000));
		FileUtils.writeByteArrayToFile(new File(pasta, "CURTO.bin"), new byte[100]);
		assertEquals(List.of("3x--1", "3x-1234", "3x-2000"), List.copyOf(NSGravadorUtil.gravadores(pasta.listFiles())));
		assertEquals(-1, NSGravadorUtil.ns(new File(pasta, "NAO_EXISTE.bin")));
	}

	@Test
	void instaladorEnchePastaLibEGravaVersaoNoIss() throws Exception {
		File trabalho = new File("").getAbsoluteFile();
		FileUtils.write(new File(trabalho, "src/main/resources/project.properties"),
				"nomad.nomadx.lib=instalacao/lib\nnomad.thundera.work=projetos\nnomad.nomadx.work=projetos\n"
						+ "nomad.nomadx.deps=dados, holter\nnomad.nomadx.iss=setup/scripts/NomadX.iss\n", StandardCharsets.ISO_8859_1);
		FileUtils.copyFile(new File(System.getProperty("basedir", "../.."), "setup/scripts/NomadX.iss"), new File(trabalho, "setup/scripts/NomadX.iss"));
		FileUtils.deleteDirectory(new File(trabalho, "target"));
		FileUtils.touch(new File(trabalho, "target/nomadx-2.3.4.jar"));
		FileUtils.touch(new File(trabalho, "target/library/commons-io-2.11.0.jar"));
		FileUtils.touch(new File(trabalho, "projetos/dados/target/nomadx-dados-2.3.4.jar"));
		FileUtils.touch(new File(trabalho, "projetos/holter/target/thundera-holter-2.3.4.jar"));
		FileUtils.touch(new File(trabalho, "instalacao/lib/antigo.jar"));

		InstallNomadX.main(new String[0]);

		List<String> lib = Arrays.asList(new File(trabalho, "instalacao/lib").list());
		assertEquals(3, lib.size());
		assertTrue(lib.containsAll(List.of("commons-io-2.11.0.jar", "nomadx-dados-2.3.4.jar", "thundera-holter-2.3.4.jar")));
		List<String> iss = FileUtils.readLines(new File(trabalho, "setup/NomadX-LAST.iss"), StandardCharsets.ISO_8859_1);
		assertTrue(iss.contains("#define MyAppVersion \"2.3.4\""));
		assertFalse(iss.contains("#define MyAppVersion \"0.0.0\""));
	}
}
