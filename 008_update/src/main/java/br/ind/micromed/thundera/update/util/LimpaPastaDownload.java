/*
 * Empties the download folder under a given root of every plain file except those with a .dat
 * extension, compared without case; subfolders stay and any failure is only printed.
 */
package br.ind.micromed.thundera.update.util;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LimpaPastaDownload {
	
	public void excluir(File root) {
		try {
			File path = new File(root,"download");
			// A missing download folder leaves nothing to do.
			if (path.exists()) {
				File[] list = path.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return !FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("dat");
					}
				});
				
				for (File f : list) {
					if (f.isFile()) FileUtils.deleteQuietly(f);
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
}
