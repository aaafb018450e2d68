/*
 * Loads every unfinished exam, keyed by id, and pushes the map and its count into the local and
 * the telemedicine windows, each only when it exists and is showing. Each visible window triggers
 * its own load, and nothing happens after async shutdown.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.gui.NomadXLocalGUI;
import br.ind.micromed.nomadx.gui.NomadXTelemedicinaGUI;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AtualizaExameLocalRunnable implements Runnable {

	public AtualizaExameLocalRunnable() {
	}

	@Override
	public void run() {
		try {
			
			if (ThunderaAsync.isShutdown()) {
				return;
			}
			
			NomadXLocalGUI guiLocal = NomadXLocalGUI.getInstance();
			if (guiLocal != null && guiLocal.isShowing()) {
				
				Map<Long, Exame> exames = carregaExames();
				
				guiLocal.setTotalRegistro(exames.size());
				guiLocal.getjPanelExameLocal().atualizaTabela(exames);
				
			}
			
			NomadXTelemedicinaGUI guiTelemedicina = NomadXTelemedicinaGUI.getInstance();
			if (guiTelemedicina != null && guiTelemedicina.isShowing()) {

				Map<Long, Exame> exames = carregaExames();
				
				guiTelemedicina.setTotalRegistro(exames.size());
				guiTelemedicina.getjPanelExameLocal().atualizaTabela(exames);
				
			}

			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private Map<Long, Exame> carregaExames() {
		
		// Keeps repository order; a repeated id keeps its first position but holds the last exam.
		// If the query fails, the map comes back empty or partial, and the windows show that count
		// rather than an error.
		Map<Long, Exame> exames = new LinkedHashMap<>();
		
		try {
		
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			
			List<Exame> examesList = exameRepositorio.buscaTodosNaoFinalizado();
			for (Exame exame : examesList) {
				exames.put(exame.getId(), exame);
			}			
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return exames;
	}
}
