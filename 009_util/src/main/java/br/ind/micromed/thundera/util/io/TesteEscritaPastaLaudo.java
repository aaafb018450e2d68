/*
 * Checks whether a report folder and its five subfolders accept file writes by writing, closing
 * and deleting a test PDF in each existing folder, 20 times over.
 */
package br.ind.micromed.thundera.util.io;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;

public class TesteEscritaPastaLaudo {

	public static Boolean testWriteFileFolderReport(String pastaLaudo) {

		try {

			FileOutputStream stream;

			// Folders that do not exist are skipped and never counted as errors.
			File[] folders = { new File(pastaLaudo), new File(pastaLaudo, "ECG"), new File(pastaLaudo, "Holter"), new File(pastaLaudo, "Mapa"), new File(pastaLaudo, "Integração"), new File(pastaLaudo, "Orientacao") };

			long erros = 0;

			// With 20 rounds, up to six folders and a 150 ms pause each, the call can block for
			// about 18 seconds.
			for (int x = 0; x < 20; x++) {
				for (File folder : folders) {
					try {
						if (folder.exists()) {
							File fileTest = new File(folder, "REPORT.PDF");
							stream = new FileOutputStream(fileTest);
							try {
								stream.write("Empresa Exemplo".getBytes());
								stream.flush();
							} finally {
								stream.close();
							}
							Thread.sleep(150);
							FileUtils.deleteQuietly(fileTest);
						}
					} catch (FileNotFoundException ex) {
						erros++;
					}
				}
			}
			
			if(erros == 0) {
				return true;
			}else {
				return false;
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return false;

	}

}
