/*
 * Sends available reports to the PACS on each run. It returns early when async work is shutting
 * down, when the DICOM window is not on screen, or when there is no DICOM server or automatic
 * sending is off. Otherwise every worklist entry with a report available is sent, with up to three
 * tries. One exception stops the rest of the pass and is only logged.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.nomadx.repositorio.ServidorDicomRepositorio;
import br.ind.micromed.nomadx.repositorio.WorklistDicomRepositorio;
import br.ind.micromed.nomadx.util.EnviaLaudoPacs;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.ArrayList;
import java.util.List;

public class EnvioAutomaticoLaudoRunnable implements Runnable {

    @Override
    public void run() {
        try {
            if (ThunderaAsync.isShutdown()) {
                return;
            }
            // Reports are sent only while this window exists and is showing.
            NomadXDicomGUI gui = NomadXDicomGUI.getInstance();
            if (gui == null || !gui.isShowing()) {
                return;
            }
            ServidorDicomRepositorio servidorDicomRepositorio = SpringIoC.inject(ServidorDicomRepositorio.class);
            ServidorDicom servidorDicom = servidorDicomRepositorio.buscaServidorDicom();
            if (servidorDicom == null || !servidorDicom.isEnvioAutomaticoLaudo()) {
                return;
            }
            EnviaLaudoPacs laudoPacs = new EnviaLaudoPacs();
            List<WorklistDicom> worklists = carregaExames();
            for (WorklistDicom worklistDicom : worklists) {
                // Stops at the first success; after three failures it moves to the next entry. It
                // also sleeps after the third failure, so one failing entry takes at least 9
                // seconds.
                for (int x = 0; x < 3; x++) {
                    boolean enviado = laudoPacs.enviarLaudoPacs(worklistDicom);
                    if (enviado) {
                        break;
                    }
                    // An interruption here is caught below and ends the whole pass.
                    Thread.sleep(3000);
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * On a lookup failure this returns an empty list, so the run sends nothing instead of failing.
     */
    private List<WorklistDicom> carregaExames() {
        List<WorklistDicom> worklists = new ArrayList<WorklistDicom>();
        try {
            WorklistDicomRepositorio worklistDicomRepositorio = SpringIoC.inject(WorklistDicomRepositorio.class);
            return worklistDicomRepositorio.buscaExamesComLaudoDisponivel();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return worklists;
        }
    }
}
