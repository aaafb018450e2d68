/*
 * Lists the file system roots and checks whether a directory, such as a memory card, accepts
 * writes by creating and deleting a probe file.
 */
package br.ind.micromed.thundera.util.io;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class DetectaUSB {

	public static List<File> drivers() {
		List<File> files = new ArrayList<>();
		try {
			for (File f : File.listRoots()) {
				files.add(f);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return files;
	}

	/**
	 * Overwrites sha.txt in the directory with a SHA-256 hex string. It returns true only if the
	 * file then has content and is deleted again. Null, a missing directory or any exception
	 * yields false.
	 */
	public static boolean testaPermissaoLeituraEscritaCartao(File cartao) {
		try {

			if (cartao != null && cartao.exists()) {

				File sha = new File(cartao, "sha.txt");

				FileUtils.write(sha, DigestUtils.sha256Hex("Thundera Remoto"), false);

				if (sha.exists() && sha.length() > 0) {
					return FileUtils.deleteQuietly(sha);
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			return false;
		}
		return false;
	}

}
