/*
 * Counts slots in one process-wide counter: allocate takes a slot only while fewer than three are
 * held, exception may raise it to four, and release gives one back without going below zero.
 */
package br.ind.micromed.thundera.util.async;

import java.util.concurrent.atomic.AtomicLong;

public class DownloadCount {

	  private static DownloadCount download;
	  private AtomicLong count = new AtomicLong(0);
	    
	  private DownloadCount(){}
	  
	  public static synchronized DownloadCount getInstance(){
		  return (download == null) ? download = new DownloadCount() : download;
	  }
	  
	  public boolean allocate(){
		  long current;
		  // The compare-and-set fails if another thread changed the count between the read and the
		  // write, and the loop then reads again, so allocate alone never takes the count past 3.
		  while((current = this.count.get()) < 3){ //1 ~ 3
			  if(this.count.compareAndSet(current, current + 1)){
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  public boolean exception(){
		  if(count() < 4){
		     this.count.incrementAndGet();
			  return true;
		  }
		  return false;
	  }
	  
	  public boolean release(){
		  long current;
		  while((current = this.count.get()) > 0){
			  if(this.count.compareAndSet(current, current - 1)){
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  public Long count(){
		  return count.get();
	  }
	  
}
