/*
 * Joins an exam's uploaded package files into one exam file, checks it against the expected
 * SHA-256 checksum, and places the result in a destination folder chosen by its extension.
 * disponibilizando runs first: it joins the packages found in the central's processing folder
 * under the exam UUID. On a match it keeps the joined file and deletes the packages; on a mismatch
 * it marks the exam as an error and moves the folder to temp. disponibilizandoParaLaudo then reads
 * that joined file from the same folder and either copies it to the telemedicine inbox or converts
 * it to BIN in the Holter exam folder. atualizaStatusExame reports the exam UUID to the server
 * over HTTP.
 */
package br.ind.micromed.thundera.central.util;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.holter.Holterdll;
import br.ind.micromed.thundera.holter.jni.LibraryHolter;
import br.ind.micromed.thundera.http.request.StatusExameHttpRequest;
import br.ind.micromed.thundera.http.request.StatusExameHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.StatusExameHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each injection yields a new instance; the class holds no fields, so
 * instances share no state.
 */
@Component
@Scope("prototype")
public class DisponibilizandoExame {

	/**
	 * Returns true only when every package was joined and the checksum matched. Returns false when
	 * the processing folder is missing, on a checksum mismatch, or when any step throws, with the
	 * exception logged.
	 */
	public boolean disponibilizando(Exame exame, PainelExame painel) {
		FileOutputStream output = null;
		byte[] conteudo = null;
		try {
			CentralRepositorio repositorio = SpringIoC.inject(CentralRepositorio.class);
			Central central = repositorio.buscaCentral();
			central.apply();

			File processando = new File(central.getThunderaProcessando(), exame.getUuid());
			// Without a processing folder named after the exam UUID there is nothing to join, so
			// no exam file is created.
			if (!processando.exists()) {
				return false;
			}
			File exameFile = new File(processando, exame.getArquivo());
			// Opening the stream creates or truncates the exam file, so a rerun rebuilds it from
			// the packages instead of appending.
			output = new FileOutputStream(exameFile);
			OrdenaPacote ordenacao = new OrdenaPacote();
			// Sorts the exam's own package list in place, so both this loop and the cleanup loop
			// below see that order; packages with indices 3, 1, 2 are written as 1, 2, 3.
			ordenacao.ordenaPacotes(exame.getPacotes());

			// Junta os pacotes, na ordem do indice, no arquivo do exame
			for (Pacote pacote : exame.getPacotes()) {
				File pkg = new File(processando, pacote.getNome());
				conteudo = FileUtils.readFileToByteArray(pkg);
				output.write(conteudo);
			}
			output.flush();
			// The stream is closed and set to null before reading back, so the file is complete
			// when hashed and the finally block does not close it again.
			output.close();
			output = null;
			conteudo = null;
			// Pauses 200 ms between closing the joined file and reading it back for hashing.
			Thread.sleep(200);
			conteudo = FileUtils.readFileToByteArray(exameFile);
			// sha256Hex yields 64 lowercase hex characters and equals is case-sensitive, so the
			// stored checksum must be in that same form to match.
			String checksum = DigestUtils.sha256Hex(conteudo);
			if (!checksum.equals(exame.getChecksum())) {
				// On mismatch the panel leaves automatic mode and shows the error, the joined file
				// is removed, and the exam is finalized as failed with status ERRO.
				painel.setAutomatico(false);
				painel.updateMensagem("Erro checksum.");
				painel.updateState(StatusExame.ERRO);
				exameFile.delete();
				ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
				exameRepositorio.finalizar(exame.getId(), false);
				String status = StatusExame.ERRO.name();
				exameRepositorio.updateStatus(exame.getId(), status);

				// The whole processing folder, packages included, moves to temp under the same
				// UUID. An older temp folder with that name is deleted first because moveDirectory
				// fails when the destination exists.
				File temp = new File(central.getThunderaTemp(), exame.getUuid());
				if (temp.exists()) {
					FileUtils.deleteDirectory(temp);
				}
				FileUtils.moveDirectory(processando, temp);
				return false;
			} else {
				// On a match only the package files are deleted, leaving the joined exam file for
				// disponibilizandoParaLaudo.
				for (Pacote pacote : exame.getPacotes()) {
					File pkg = new File(processando, pacote.getNome());
					pkg.delete();
				}
			}
			return true;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			// Closes the stream only when an exception left it open mid-write.
			try {
				conteudo = null;
				if (output != null) {
					output.close();
				}
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		return false;
	}

	/**
	 * Returns true once the joined file is in the destination for its extension. Returns false if
	 * the folder or file is missing, if the extension is not WXML, HMXML, BIN or BINC, if the
	 * conversion returns non-zero, or if anything throws.
	 */
	public boolean disponibilizandoParaLaudo(Exame exame) {
		try {
			CentralRepositorio repositorio = SpringIoC.inject(CentralRepositorio.class);
			Central central = repositorio.buscaCentral();
			central.apply();
			File processando = new File(central.getThunderaProcessando(), exame.getUuid());
			if (!processando.exists()) {
				return false;
			}
			File exameFile = new File(processando, exame.getArquivo());
			if (!exameFile.exists()) {
				return false;
			}
			// Extensions are compared ignoring case, so wxml and WXML take the same branch; a null
			// extension throws and ends in the outer catch with false.
			if (exame.getExtensao().equalsIgnoreCase("WXML") || exame.getExtensao().equalsIgnoreCase("HMXML")) {
				File to = new File(central.getTelemedicinaRecebidos(), exame.getArquivo());
				if (!to.getParentFile().exists()) {
					to.getParentFile().mkdirs();
				}
				// Any earlier file with the same name is deleted before copying.
				if (to.exists()) {
					to.delete();
				}
				FileUtils.copyFileToDirectory(exameFile, to.getParentFile());
			} else if (exame.getExtensao().equalsIgnoreCase("BIN") || exame.getExtensao().equalsIgnoreCase("BINC")) {
				File to = new File(central.getNomadExames());
				if (!to.exists()) {
					to.mkdirs();
				}

				// The target keeps the base name and forces a BIN extension, so exame1.binc
				// becomes exame1.BIN in the Holter exam folder.
				to = new File(to, FilenameUtils.getBaseName(exame.getArquivo()) + "." + "BIN");
				if (to.exists()) {
					to.delete();
				}

				// Converte o exame para BIN pela biblioteca nativa do Holter
				LibraryHolter libraryHolter = SpringIoC.inject(LibraryHolter.class);
				Holterdll DLL;
				try {
					DLL = libraryHolter.library();
					// The native call reads the joined file and writes the target path; any result
					// other than zero counts as failure.
					int result = DLL.BinCToBin(exameFile.getPath(), to.getPath(), new IntByReference(0));
					if (result != 0) {
						return false;
					}
				} catch (Exception e) {
					ThunderaLog.error(e.getMessage(), e);
					return false;
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			ThunderaLog.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Sends the exam UUID, the central UUID and the server URL from the session, retrying up to
	 * three times until a response reports HABILITADO true. Nothing is returned, so exhausting the
	 * attempts or a logged exception ends the method silently.
	 */
	public void atualizaStatusExame(String uuid) {
		try {

			Session session = Session.getInstance();
			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, uuid);
			param.put(KeyParam.CENTRAL, session.getUuid());

			StatusExameHttpRequest request = SpringIoC.inject(StatusExameHttpRequest.class);

			for (int x = 0; x < 3; x++) {
				Map<KeyResponse, Object> response = request.doRequest(param);

				// An empty response map counts as a failed attempt; a response with no HABILITADO
				// entry throws on unboxing and goes to the catch.
				if (!response.isEmpty()) {
					boolean habilitado = (Boolean) response.get(KeyResponse.HABILITADO);
					if (habilitado) {
						return;
					}
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

}
