/*
 * Runs the database update steps in a fixed order. Spring injects each step bean, and initialize
 * places them in processos once injection is done. execute then walks that list, calling check and
 * then update on each step. Each step keeps its own flag between those two calls, so check must
 * come before update for every step. The list order decides which schema change is applied first.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.update.api.ProcessoUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class UpdateDB {

    @Autowired
    private UpdateExameDiario exameDiario;

    @Autowired
    private UpdateCentral central;

    @Autowired
    private UpdateThunderaContato thunderaContato;

    @Autowired
    private UpdateBancoDeFrase bancoDeFrase;

    @Autowired
    private UpdateCentralAvisoSonoro avisoSonoro;

    @Autowired
    private UpdateThunderaFull thunderaFull;
    
    @Autowired
    private UpdateThunderaWebservice thunderaWebservice;

    @Autowired
    private UpdateRemovePacotes removePacotes;

    @Autowired
    private UpdateExameTriangulacao exameTriangulacao;

    @Autowired
    private UpdateLaudoRepetir laudoRepetir;

    @Autowired
    private UpdateCredencialColunaDeveTrocarDeSenha credencialColunaDeveTrocarDeSenha;
    
    @Autowired
    private UpdateCredencialColunaLoginSso credencialColunaLoginSso;
    
    @Autowired
    private UpdateCredencialColunaUtilizaSso credencialColunaUtilizaSso;
    
    @Autowired
    private UpdateConfiguracaoPoliticaSenhas configuracaoPoliticaSenhas;
    
    @Autowired
    private UpdateCredencialSenhas credencialSenhas;

    /**
     * Filled only by initialize. Calling execute on an instance that Spring has not initialized
     * would iterate a null list and throw.
     */
    private List<ProcessoUpdate> processos;

    /**
     * PostConstruct runs after the Autowired fields have been set, so the list is built from the
     * injected step instances.
     */
    @PostConstruct
    protected void initialize() {
        // List order is execution order, so a step appended at the end runs after all the others.
        this.processos = new ArrayList<ProcessoUpdate>();
        this.processos.add(this.exameDiario);
        this.processos.add(this.central);
        this.processos.add(this.thunderaContato);
        this.processos.add(this.bancoDeFrase);
        this.processos.add(this.avisoSonoro);
        this.processos.add(this.thunderaFull);
        this.processos.add(this.thunderaWebservice);
        this.processos.add(this.removePacotes);
        this.processos.add(this.exameTriangulacao);
        this.processos.add(this.laudoRepetir);
        this.processos.add(this.credencialColunaDeveTrocarDeSenha);
        this.processos.add(this.credencialColunaLoginSso);
        this.processos.add(this.credencialColunaUtilizaSso);
        this.processos.add(this.configuracaoPoliticaSenhas);
        this.processos.add(this.credencialSenhas);
    }

    public void execute() {
        // The result of check does not change the path, because update runs in both branches. Each
        // step decides from the flag set by its own check whether to touch the database.
        for (ProcessoUpdate processo : this.processos) {
            if (processo.check()) {
                processo.update();

            } else {
                processo.update();
            }
        }
    }
}
