/*
 * Loads the native mmddcm library with JNA on the first library() call and returns a wrapper that
 * synchronizes each call. If loading fails, the message is printed, null is returned, and the next
 * call tries again.
 */
package br.ind.micromed.nomadx.dll;

import com.sun.jna.Native;

public class LibraryMMD {        
    
    private static Mmddcm MMDDCM;
    private static Mmddcm SYNC;
    
    public Mmddcm library() {
        synchronized (this) {
            if (SYNC == null) {
                loadLibrary();
            }
            return SYNC;
        }
    }
    
    private void loadLibrary() {
        try {
            MMDDCM = Native.loadLibrary("mmddcm", Mmddcm.class);
            SYNC = (Mmddcm) Native.synchronizedLibrary(MMDDCM);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }        
    }

}
