/*
 * Applies a phone-style input mask to a formatted text field and switches between two eleven-digit
 * layouts during typing: four digits then five, or five digits then four. The active mask is kept
 * in a static slot shared by every field set up here. The key listener carries the typed digits
 * into the new mask through unmask.
 */
package br.ind.micromed.thundera.util.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JFormattedTextField;
import javax.swing.text.MaskFormatter;

public class MascaraTelefone {
      
      /**
       * masks[2] holds whichever of the first two masks is active. The != checks below compare
       * references, and they work because only masks[0] or masks[1] is ever stored there.
       */
      private static String[] masks = { "(##) ####-#####", "(##) #####-####", "" };

      public static void maskDefault(final JFormattedTextField field){
    	  
    	    try {
    	    	
    	    	masks[2] = masks[0];
    	    	
    		    final MaskFormatter formatter = new MaskFormatter();
    	    	formatter.setMask(masks[2]);
    	    	formatter.install(field);
    	    	
    	    	field.addKeyListener(new KeyAdapter() {
    	    		@Override
    	    		public void keyReleased(KeyEvent evt) {
    	    			    int[] not = { KeyEvent.VK_BACK_SPACE };
    	    		    	int code = evt.getKeyCode();
    	    		        // With a mask installed the text is 15 characters long, so index 14 is
    	    		        // the last digit slot; a space there means that slot is still empty.
    	    		        char end = (field.getText().length() == 15 
    	    		    		? field.getText().charAt(14)
    	    		    		: '$');
    	    			    // Any key except backspace, once the last slot is filled, switches to
    	    			    // the five-then-four layout; backspace or an empty last slot switches
    	    			    // back.
    	    			    if(Arrays.binarySearch( not, code ) < 0 && end != ' ' ) {
    	    			    	try{
    	    			    		if( masks[2] != masks[1] ){
    	    			    			formatter.uninstall();
    	    					    	masks[2] = masks[1];
    	    					    	// Example: "(12) 3456-78901" becomes "12345678901", which
    	    					    	// then shows as "(12) 34567-8901" under the second mask.
    	    					    	String unmask = unmask(field.getText());
    	    					    	formatter.setMask(masks[2]);
    	    					    	formatter.install(field);
    	    					    	field.setText(unmask);
       	    			    		}
    	    			    	} catch(Exception ex){
    	    			    		//DO NOTHING
    	    			    	}  
    	    		        } else {
    	    		        	try{
    	    	    	    		if( masks[2] != masks[0] ){
    	    				        	formatter.uninstall();
    	    				    	    masks[2] = masks[0];
    	    				    	    String unmask = unmask(field.getText());
    	    				    	    formatter.setMask(masks[2]);
    	    				    	    formatter.install(field);
    	    				    	    field.setText(unmask);
    	    	    	    		}
    	    			    	} catch(Exception ex){
    	    			    		//DO NOTHING
    	    			    	}  
    	    			    }
    	    		    }
    	    		});
    	    } catch(Exception ex){
    	    	//DO NOTHING
    	    }
      }  
      
      public static String unmask(String value){
    	     if(value == null || value.isEmpty() ){
    	    	 // Empty input gives ten zeros, not an empty string.
    	    	 return "0000000000";
    	     } else {
    	    	 return value.replaceAll("[\\s()-]", "");
    	     }
      }
      	  
}
