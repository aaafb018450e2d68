/*
 * Runs the central's background work as one unit. startTask schedules repeating tasks on the
 * shared ThunderaAsync scheduler, keeps each Future in a map keyed by the task class's simple
 * name, and starts a report-folder observer; stopTask cancels those futures and stops the
 * observers. An empty map means nothing is running: startTask does nothing while the map holds
 * futures, and stopTask clears it so a later startTask can schedule again. When the session is
 * offline, only the plotting run, the unopened-exam poll and the observer start, and the GUI is
 * disabled.
 */
package br.ind.micromed.thundera.central.executor;

import br.ind.micromed.thundera.central.executor.observer.LaudoObserverFilePath;
import br.ind.micromed.thundera.central.executor.observer.ObserverFile;
import br.ind.micromed.thundera.central.executor.task.DownloadAutomaticoRunnable;
import br.ind.micromed.thundera.central.executor.task.EnvioLaudoRunnable;
import br.ind.micromed.thundera.central.executor.task.ExamesBaixadosRunnable;
import br.ind.micromed.thundera.central.executor.task.ExamesDisponiveisRunnable;
import br.ind.micromed.thundera.central.executor.task.ExamesNaoAbertosRunnable;
import br.ind.micromed.thundera.central.executor.task.LaudoAguardandoLiberacaoRunnable;
import br.ind.micromed.thundera.central.executor.task.PlotagemExameRunnable;
import br.ind.micromed.thundera.central.executor.task.StatusCentralRunnable;
import br.ind.micromed.thundera.central.executor.task.TriangulacaoExameRunnable;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.TempoThread;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.central.repositorio.TempoThreadRepositorio;
import br.ind.micromed.thundera.central.repositorio.WebserviceRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.updater.task.UpdateThunderaRunnable;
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
	 * Lazily created on the first getInstance call; stopTask and get lock on this instance, so
	 * getInstance must have run before them.
	 */
	private static Executores executores;
	
	/**
	 * Key is the simple class name, for example "EnvioLaudoRunnable"; a second task of the same
	 * class would replace the earlier entry.
	 */
	private Map<String, Future<?>> map = new HashMap<>();
	/**
	 * Filled by startTask and emptied by stopTask after each observer is stopped.
	 */
	private List<ObserverFile> observers = new ArrayList<>();

	public static Executores getInstance() {
		return executores == null ? (executores = new Executores()) : executores;
	}
	
	public void startTask() {
		// Guards against scheduling every task twice when startTask is called while tasks are
		// still held.
		if(map.isEmpty()) {
			ThunderaLog.debug("Start Executor Task");
			
			TempoThreadRepositorio tempoThreadRepositorio = SpringIoC.inject(TempoThreadRepositorio.class);
			// Its intervals are used as seconds for the scheduled tasks, but as seconds times 1000
			// for the observer's millisecond poll.
			TempoThread tempo = tempoThreadRepositorio.buscaTempoThread();
			Session session = Session.getInstance();
			
			// One-shot run that is not put in the map, so stopTask cannot cancel it and get never
			// returns it.
			ThunderaAsync.getInstance().execute(new PlotagemExameRunnable());
			
			// First run after 5 s, then 3 s after each run, whether or not the session is offline.
			Future<?> future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new ExamesNaoAbertosRunnable(), 5L, 3L, TimeUnit.SECONDS);
			map.put(ExamesNaoAbertosRunnable.class.getSimpleName(), future);
			
			if(!session.isOffline()) {
				// Starts at once and repeats at the configured status interval.
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new StatusCentralRunnable(), 0L, tempo.getStatus(), TimeUnit.SECONDS);
				map.put(StatusCentralRunnable.class.getSimpleName(), future);
				
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new ExamesDisponiveisRunnable(), 5L, tempo.getExamesDisponiveis(), TimeUnit.SECONDS);
				map.put(ExamesDisponiveisRunnable.class.getSimpleName(), future);
				
				// Starts 3 s before ExamesDisponiveisRunnable, at its own interval.
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new ExamesBaixadosRunnable(), 2L, tempo.getExamesBaixados(), TimeUnit.SECONDS);
				map.put(ExamesBaixadosRunnable.class.getSimpleName(), future);
				
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new DownloadAutomaticoRunnable(), 0L, 3L, TimeUnit.SECONDS);
				map.put(DownloadAutomaticoRunnable.class.getSimpleName(), future);
				
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new EnvioLaudoRunnable(), 0L, 3L, TimeUnit.SECONDS);
				map.put(EnvioLaudoRunnable.class.getSimpleName(), future);
				
				// This task and the next reuse the exams-available interval, not an interval of
				// their own.
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new TriangulacaoExameRunnable(), 5L, tempo.getExamesDisponiveis(), TimeUnit.SECONDS);
				map.put(TriangulacaoExameRunnable.class.getSimpleName(), future);
				
				future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new LaudoAguardandoLiberacaoRunnable(), 5L, tempo.getExamesDisponiveis(), TimeUnit.SECONDS);
				map.put(LaudoAguardandoLiberacaoRunnable.class.getSimpleName(), future);

				// Runs last; its failures are logged inside it, so the tasks already scheduled
				// stay in place.
				configureUpdateThundera();
			}
			else {
				ThunderaGUI.getInstance().isEnabled(false);
			}
			
			// Started in both branches; for example, a configured value of 10 gives a 10000 ms
			// poll.
			LaudoObserverFilePath observer = new LaudoObserverFilePath(tempo.getLaudosDisponiveis() * 1000);
			observer.start();
			observers.add(observer);
		}
	}
	
	private void configureUpdateThundera() {
		try {
			WebserviceRepositorio webserviceRepositorio = SpringIoC.inject(WebserviceRepositorio.class);
			Webservice webservice = webserviceRepositorio.buscaWebservice();
			String url = webservice.getURLUpdate();
			// The running build is passed so the update task can compare it against the update
			// URL.
			String versao = Session.build;
			// First check after 5 s, then every 3600 s, which is hourly.
			Future<?> future = ThunderaAsync.getInstance().scheduleWithFixedDelay(new UpdateThunderaRunnable(url, versao), 5L, 3600L, TimeUnit.SECONDS);
			map.put(UpdateThunderaRunnable.class.getSimpleName(), future);
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	public void stopTask() {
		synchronized (executores) {
			if(!map.isEmpty()) {
				ThunderaLog.debug("Shutdow Executor Task");
				try {
					for (String clazz : map.keySet()) {
						@SuppressWarnings("unchecked")
						Future<Runnable> future = (Future<Runnable>) map.get(clazz);
						// true interrupts a run in progress as well as stopping future runs.
						future.cancel(true);
					}
				}
				catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}
				
				// Clearing the map lets the next startTask pass its empty-map guard.
				map.clear();
			}
			
			if(!observers.isEmpty()) {
				try {
					for (ObserverFile observer : observers) {
						observer.stop();
					}
				}
				catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}
				
				observers.clear();
			}
		}
	}
	
	/**
	 * Returns null for an unknown name, before startTask, after stopTask, and for online-only
	 * tasks while offline.
	 */
	public <T extends Runnable> Future<?> get(String clazz) {
		synchronized (executores) {
			return map.containsKey(clazz) ? map.get(clazz) : null;
		}
	}
	
}
