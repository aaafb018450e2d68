/*
 * Shows a dialog and closes it after a delay. A background thread checks every ten seconds until
 * the dialog is on screen, then waits out the delay.
 */
package br.ind.micromed.thundera.util.gui;

import javax.swing.JDialog;

public class TimerDisposeJOptionPane {
	
       /**
        * sec is passed straight to Thread.sleep, so it is in milliseconds. The timer hides and
        * disposes the dialog only if it is still showing when the delay ends.
        */
       public static void run(final long sec,final JDialog dialog){
    	   Thread timer = new Thread(){
    		       public void run() {
    		    	   try {
    		    	       while(true){
    		    	    	   if( dialog.isShowing() ){
        			    	       Thread.sleep(sec);
        			    	       if(dialog.isShowing()){
          			    	          dialog.setVisible(false);
		    				          dialog.dispose();
		    			        	  break;
        			    	       }
    		    			   }
    			    	       Thread.sleep(10*1000);
    		    	       }
    		    	   } catch (Exception ex) {}
    		       }
    	   };
    	   timer.start();
    	   dialog.setVisible(true);
    	   // The dialog is closed now, by the timer or by the user: the timer's wait ends.
    	   timer.interrupt();
       }		  
       
}
