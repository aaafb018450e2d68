/*
 * Wraps one shared pool of 25 scheduler threads behind a lazily created instance. getInstance also
 * builds a new pool after shutdow() has dropped the old one, so callers should fetch the instance
 * again before submitting. The static shutdown flag is separate from the pool: only setShutdow
 * changes it, and shutdow() leaves it as it is.
 */
package br.ind.micromed.thundera.util.async;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThunderaAsync {
	
	private static ThunderaAsync async;
	private ScheduledExecutorService scheduled;
	private static boolean shutdow = false;
	
	public static ThunderaAsync getInstance(){
		if(async == null){
			async = new ThunderaAsync();
		}
		if(async != null){
			if(async.scheduled == null){
				ThunderaLog.debug("Start ScheduledExecutorService");
				async.scheduled = new ScheduledThreadPoolExecutor(25);
			}
		}
		return async;
	}
	
	public void execute(Runnable command){
		scheduled.execute(command);
	}
	
	public Future<?> submit(Runnable command) {
		return scheduled.submit(command);
	}
	
	public Future<?> scheduleAtFixedRate(Runnable command,long initialDelay, long period, TimeUnit unit){
		return scheduled.scheduleAtFixedRate(command,initialDelay, period, unit);
	}
	
	public Future<?> scheduleWithFixedDelay(Runnable command,long initialDelay, long period, TimeUnit unit){
		return scheduled.scheduleWithFixedDelay(command,initialDelay, period, unit);
	}
	
	public void shutdow(){
		if(scheduled != null && !scheduled.isTerminated()){
		  try{
			ThunderaLog.debug("Shutdow ScheduledExecutorService");
		    // shutdown() stops new tasks; shutdownNow() then interrupts running tasks and drops
		    // queued ones, and clearing the field lets the next getInstance start a fresh pool.
		    scheduled.shutdown();
		    scheduled.shutdownNow();
		    scheduled = null;
		  } catch(Exception ex){
			ThunderaLog.error(ex.getMessage(), ex);  
		  }
		}
	}
	
	public static void setShutdow(boolean sd){
		shutdow = sd;
	}
	
	public static boolean isShutdown(){
		return shutdow;
	}
	
}
