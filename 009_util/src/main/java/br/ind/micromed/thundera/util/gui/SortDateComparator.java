/*
 * Lazily builds and caches one comparator that orders strings by the date and time they spell in
 * day/month/year hour:minute form. Text that does not parse makes it throw an unchecked exception.
 */
package br.ind.micromed.thundera.util.gui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class SortDateComparator {

	  private static final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	  private static Comparator<?> comparator;
	  
	  public static Comparator<?> comparator(){
		  if(comparator != null) return comparator;
		  comparator = new Comparator<String>() {
			   public int compare(final String s1, final String s2) {
			       try{
				        final Date d1 = df.parse(s1);
				        final Date d2 = df.parse(s2);
				        return d1.compareTo(d2);
			       } catch (final Exception ex) {
				        // The thrown exception carries no message and no cause.
				        throw new RuntimeException();
			       }
			   }
		  };
		  return comparator;
	  }
	  
}
