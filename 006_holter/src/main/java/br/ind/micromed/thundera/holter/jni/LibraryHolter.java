/*
 * Lazily loads the native Holterdll library through JNA and hands out a synchronized wrapper,
 * cached in static fields shared by every instance of this component.
 */
package br.ind.micromed.thundera.holter.jni;

import br.ind.micromed.thundera.holter.Holterdll;

import com.sun.jna.Native;

import org.springframework.stereotype.Component;

@Component
public class LibraryHolter {

	private static Holterdll HOLTERDLL;
	private static Holterdll SYNC;
	
	public Holterdll library() {
		synchronized (this) {
			if (SYNC == null) {
				// If loading fails, SYNC stays null, so null is returned and the next call tries
				// again.
				loadLibrary();
			}
			return SYNC;
		}
	}
	
	private void loadLibrary() {
		try {
			HOLTERDLL = Native.loadLibrary("Holterdll", Holterdll.class);			
			// The wrapper serializes native calls behind one lock, so concurrent callers never
			// enter the library at the same time.
			SYNC = (Holterdll) Native.synchronizedLibrary(HOLTERDLL);		
		
		}catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
}
