/*
 * On each scheduled run, asks the DICOM window to reload its worklist, but only while the async
 * layer is running and the window exists and is showing; errors are logged.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.log.ThunderaLog;

public class AtualizaWorklistDicomRunnable implements Runnable {

	public AtualizaWorklistDicomRunnable() {
	}

	@Override
	public void run() {
		try {
			
			if (ThunderaAsync.isShutdown()) {
				return;
			}
			
			NomadXDicomGUI gui = NomadXDicomGUI.getInstance();
			if (gui == null || !gui.isShowing()) {
				return;
			}
			
			gui.carregaWorklist();
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
