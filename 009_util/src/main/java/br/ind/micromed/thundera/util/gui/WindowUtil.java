/*
 * Places windows in the middle of the screen and loads window icons from the classpath.
 */
package br.ind.micromed.thundera.util.gui;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

public class WindowUtil {

	/**
	 * Keeps the window's size and moves it so that equal margins remain on each side. Example: a
	 * 1920-wide screen and an 800-wide window give x = 560. Returns this so calls can be chained.
	 */
	public WindowUtil centralize(Window window) {
		 Toolkit toolkit = Toolkit.getDefaultToolkit();
	     Dimension dimension = toolkit.getScreenSize();
	     int width = window.getWidth();
	     int height = window.getHeight();
	     ThunderaLog.debug(new StringBuilder().append("Centralize: ").append(window.getClass().getSimpleName()).append(" - [x: ")
	    		               .append((dimension.width -width)/2).append(" / y: ").append((dimension.height -height)/2).append("]").toString());
	     window.setBounds(
	    		 ((dimension.width -width)/2)
	    		 , ((dimension.height -height)/2)
	    		 , width
	    		 , height);
	     return this;
	}
	
	public void setIconImage(Window window, String image) {
	     // The image name is resolved under /icon/ on the classpath, through this class's resource
	     // lookup.
	     window.setIconImage(Toolkit.getDefaultToolkit().getImage(WindowUtil.class.getResource(new StringBuilder().append("/icon/").append(image).toString())));
	}
	
}
