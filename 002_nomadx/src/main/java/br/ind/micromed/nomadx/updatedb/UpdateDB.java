/*
 * Runs a fixed sequence of database schema and seed-data steps, each a ProcessoUpdate injected by
 * Spring. The list is built once after injection, and execute walks it in insertion order, calling
 * check and then update on each step before it moves to the next.
 */
package br.ind.micromed.nomadx.updatedb;

import br.ind.micromed.nomadx.updatedb.api.ProcessoUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UpdateDB {

    @Autowired
    private UpdateUsuarioDefault usuarioDefault;

    @Autowired
    private UpdateModalityDefault modalityDefault;

    @Autowired
    private UpdateServidorDicom updateServidorDicom;

    @Autowired
    private UpdateWorklistDicom updateWorklistDicom;

    @Autowired
    private UpdateExame updateExame;

    /**
     * Filled by initialize; it stays null on an instance created with new, which Spring never
     * initialises.
     */
    private List<ProcessoUpdate> processos;

    @PostConstruct
    protected void initialize() {
        processos = new ArrayList<>();
        processos.add(usuarioDefault);
        processos.add(modalityDefault);
        processos.add(updateServidorDicom);
        processos.add(updateWorklistDicom);
        processos.add(updateExame);
    }

    public void execute() {
        // The booleans returned by check and update are not read, so a step whose check fails
        // still gets its update call.
        for (ProcessoUpdate processo : processos) {
            processo.check();
            processo.update();
        }
    }

}
