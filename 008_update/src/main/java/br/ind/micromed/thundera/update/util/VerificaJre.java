package br.ind.micromed.thundera.update.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class VerificaJre {
	
	public void verificacao(File root) {
		try {
			// Caminhos
			File jre1 = new File(root,"jre");
			File jre2 = new File(root,"jre0");
			
			// Verifica se a Jre foi atualizada
			if (jre1.exists() && jre2.exists()) {
				FileUtils.deleteDirectory(jre1);
				Thread.sleep(1000);
				FileUtils.moveDirectory(jre2, jre1);
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
}
