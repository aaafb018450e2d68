/*
 * Schedules the application's recurring background tasks and the PDF report watcher, and cancels
 * them all together. startTask reads the session credential. Non-administrators get the exam, SD
 * card, DICOM and report tasks plus a started LaudoObserverImpl, and every user gets the licence
 * and updater tasks. Each Future is stored in map under a string key, so get can look it up and
 * stopTask can cancel it. stopTask then clears map, which lets a later startTask schedule
 * everything again.
 */
package br.ind.micromed.nomadx.executores;

import br.ind.micromed.nomadx.executores.observer.LaudoObserverImpl;
import br.ind.micromed.nomadx.executores.observer.ObserverFile;
import br.ind.micromed.nomadx.executores.task.AtualizaExameDicomRunnable;
import br.ind.micromed.nomadx.executores.task.AtualizaExameLocalRunnable;
import br.ind.micromed.nomadx.executores.task.AtualizacaoLicencaGravadorRunnable;
import br.ind.micromed.nomadx.executores.task.BittiumRunnable;
import br.ind.micromed.nomadx.executores.task.DisponibilizaExameBittiumRunnable;
import br.ind.micromed.nomadx.executores.task.DisponibilizaExameParaLaudoRunnable;
import br.ind.micromed.nomadx.executores.task.EnvioAutomaticoLaudoRunnable;
import br.ind.micromed.nomadx.executores.task.SdCardRunnable;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.session.Session;
import br.ind.micromed.nomadx.updater.UpdateNomadXRunnable;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Executores {
	
	/**
	 * Lazily created shared instance returned by getInstance; stopTask and get also use it as
	 * their lock object.
	 */
	private static Executores executores;
	
	/**
	 * Scheduled futures keyed by the runnable's class name as a plain string; whether this map is
	 * empty is how startTask and stopTask tell if tasks are running.
	 */
	private Map<String, Future<?>> map;
	
	/**
	 * File watchers started by startTask, kept here so stopTask can stop and remove them.
	 */
	private List<ObserverFile> observers;
	
	public Executores(){
		map = new HashMap<String, Future<?>>();
		observers = new ArrayList<ObserverFile>();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Executores getInstance(){
		return executores == null ? (executores = new Executores()) : executores;
	}
	
	public void startTask(){
		// Because of this check, a second call without a stopTask in between does nothing, so no
		// task is scheduled twice.
		if(map.isEmpty()){
			ThunderaLog.debug("Start Executor Task");
			// A credential must already be in the session; its administrator flag decides which
			// tasks are scheduled.
			Credencial credencial = Session.getInstance().getCredencial();
			ThunderaLog.info("Usuário: "+credencial.getUsuario()+" - Administrador: "+(credencial.isAdministrador() ? "Sim" : "Não"));
			if(!credencial.isAdministrador()){
				// The numbers are the initial delay and the repeat delay in the given unit: 2 s
				// before the first run and 5 s between runs here. The SD card task starts at once
				// and repeats every 3 s, and the report-availability task repeats every 10 s.
				Future<?> disponibilizaExameBittiumRunnable = ThunderaAsync.getInstance().scheduleWithFixedDelay(new DisponibilizaExameBittiumRunnable(), 2, 5, TimeUnit.SECONDS);
				map.put("DisponibilizaExameBittiumRunnable", disponibilizaExameBittiumRunnable);
				Future<?> bittiumFuture = ThunderaAsync.getInstance().scheduleWithFixedDelay(new BittiumRunnable(), 2, 5, TimeUnit.SECONDS);
				map.put("BittiumRunnable", bittiumFuture);
				Future<?> sdcardFuture =  ThunderaAsync.getInstance().scheduleWithFixedDelay(new SdCardRunnable(), 0, 3, TimeUnit.SECONDS);
				map.put("SdCardRunnable", sdcardFuture);
				Future<?> exameLocalFuture =  ThunderaAsync.getInstance().scheduleWithFixedDelay(new AtualizaExameLocalRunnable(), 2, 5, TimeUnit.SECONDS);
				map.put("AtualizaExameLocalRunnable", exameLocalFuture);
				Future<?> exameDicomFuture =  ThunderaAsync.getInstance().scheduleWithFixedDelay(new AtualizaExameDicomRunnable(), 2, 5, TimeUnit.SECONDS);
				map.put("AtualizaExameDicomRunnable", exameDicomFuture);
				Future<?> envioAutomaticoLaudoFuture = ThunderaAsync.getInstance().scheduleWithFixedDelay(new EnvioAutomaticoLaudoRunnable(), 2, 5, TimeUnit.SECONDS);
				map.put("EnvioAutomaticoLaudoRunnable", envioAutomaticoLaudoFuture);
				Future<?> disponibilizaExameParaLaudoRunnable = ThunderaAsync.getInstance().scheduleWithFixedDelay(new DisponibilizaExameParaLaudoRunnable(), 2, 10, TimeUnit.SECONDS);
				map.put("DisponibilizaExameParaLaudoRunnable", disponibilizaExameParaLaudoRunnable);
				// The observer is started before it is tracked, so stopTask can later stop it.
				ObserverFile observerFile = SpringIoC.inject(LaudoObserverImpl.class);
				observerFile.start();
				observers.add(observerFile);
			}
			// Scheduled for every user, with a 2 minute start delay and a 2 minute repeat delay.
			Future<?> atualizacaoLicencaGravadorRunnable = ThunderaAsync.getInstance().scheduleWithFixedDelay(new AtualizacaoLicencaGravadorRunnable(), 2, 2, TimeUnit.MINUTES);
			map.put("AtualizacaoLicencaGravadorRunnable", atualizacaoLicencaGravadorRunnable);
			Future<?> updateFuture = ThunderaAsync.getInstance().scheduleWithFixedDelay(new UpdateNomadXRunnable(), 2, 2, TimeUnit.MINUTES);
			map.put("UpdateNomadXRunnable", updateFuture);
		}
	}
	
	public void stopTask(){
		// Uses the same lock as get, so a lookup never sees a half-cleared map.
		synchronized (executores) {
			if(!map.isEmpty()){
				ThunderaLog.debug("Shutdow Executor Task");
				try{
					for(String clazz : map.keySet()){
						Future<?> future = map.get(clazz);
						// cancel(true) allows a run in progress to be interrupted. An exception
						// skips the remaining futures, but the map is still cleared afterwards.
						future.cancel(true);
					}
				} catch (Exception ex){
					ThunderaLog.error(ex.getMessage(), ex);
				}
				// Emptying the map is what makes startTask schedule again.
				map.clear();
			}
			if(!observers.isEmpty()){
				try{
					for(ObserverFile observer : observers){
						observer.stop();
					}
				} catch(Exception ex){
					ThunderaLog.error(ex.getMessage(), ex);
				}
				observers.clear();
			}
		}
	}
	
	/**
	 * Returns the future stored under the given name, or null when that key is absent, for example
	 * before startTask or after stopTask. The type parameter plays no part in the lookup.
	 */
	public <T extends Runnable> Future<?> get(String clazz){
		synchronized (executores) {
			if(map.containsKey(clazz)){
				return map.get(clazz);
			}
			return null;
		}
	}
	
}
