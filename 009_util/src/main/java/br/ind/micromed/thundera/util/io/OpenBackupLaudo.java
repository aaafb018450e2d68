/*
 * Shows a modal chooser rooted at a report folder that accepts a single PDF file, and opens the
 * chosen file with the desktop's default application.
 */
package br.ind.micromed.thundera.util.io;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class OpenBackupLaudo {
	public void open(String path, String descricao) {
		try {

			File root = new File(path);

			// The folder is created first so the chooser opens there. The result of mkdirs is not
			// checked.
			if (!root.exists()) {
				root.mkdirs();
			}

			final JFileChooser chooser = new JFileChooser(path);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setAcceptAllFileFilterUsed(false);

			FileFilter filter = new FileNameExtensionFilter(descricao, "pdf");
			chooser.addChoosableFileFilter(filter);

			// Blocks until the dialog closes, with no parent window. Only an approved choice opens
			// a file, and errors such as unsupported desktop actions are only logged.
			int status = chooser.showDialog(null, "Abrir");

			if (status == JFileChooser.APPROVE_OPTION) {
				Desktop desktop = Desktop.getDesktop();
				desktop.open(chooser.getSelectedFile());
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
