/*
 * Hands a connected Bittium drive to BittiumService for reading, but only when its DATA folder
 * holds an EDF file and its root holds a JSON file; no state is kept between runs.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.exame.BittiumService;

import com.jgoodies.common.base.Strings;

public class DisponibilizaExameBittiumRunnable implements Runnable {

    @Override
    public void run() {
        String unidadeBittium = BittiumService.isBittium();
        int verificaQuantidadeBittium = BittiumService.quantidadeBittium();

        // Skips everything when no drive is found or more than one recorder is counted, so a run
        // never has to choose between drives.
        if(Strings.isNotEmpty(unidadeBittium) && verificaQuantidadeBittium <= 1){                        
            if(Strings.isNotEmpty(BittiumService.consultaArquivoEDF(unidadeBittium.concat("DATA"), ".EDF"))){
                if(Strings.isNotEmpty(BittiumService.consultaArquivoEDF(unidadeBittium, ".JSON"))){
                    BittiumService.lerUnidadeBittium();
                }
            }
            
            
        }
    }
}
