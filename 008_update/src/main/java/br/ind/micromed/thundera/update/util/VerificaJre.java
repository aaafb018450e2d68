/*
 * Swaps in a new runtime: when both root/jre and root/jre0 exist, the old jre folder is deleted
 * and jre0 is moved into its place.
 */
package br.ind.micromed.thundera.update.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class VerificaJre {
	
	public void verificacao(File root) {
		try {
			// Caminhos
			File jreAtual = new File(root,"jre");
			File jreNova = new File(root,"jre0");
			
			// Verifica se a Jre foi atualizada
			if (jreAtual.exists() && jreNova.exists()) {
				FileUtils.deleteDirectory(jreAtual);
				Thread.sleep(1000);
				FileUtils.moveDirectory(jreNova, jreAtual);
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
}
