/*
 * Shows an undecorated 350 by 204 notification dialog. It has a dark header, an HTML message whose
 * links open in the desktop browser, and an Ok button. setVisible slides the dialog up from the
 * bottom of the usable screen area in a background thread, and a static flag blocks a second show
 * while one is up. Pressing Ok records the message key in a temp file when it is larger than the
 * last recorded key, then hides the dialog and clears the flag.
 */
package br.ind.micromed.thundera.util.gui;

import br.ind.micromed.thundera.util.io.ReadFileLine;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.io.FileUtils;

public class MensagemTaskbar extends JDialog {

      private static final long serialVersionUID = -7544695728128380271L;
	  
      /**
       * Static, so while one instance is shown, setVisible(true) does nothing on every other
       * instance until finaliza clears the flag.
       */
      private static boolean isShow = false;
      
      /**
       * key is the message number that finaliza records, and a key below zero skips the temp file.
       * texto is placed inside a div as HTML, so any markup in it is rendered.
       */
      public MensagemTaskbar(final Long key, final String texto) {
    	  
    	  setUndecorated(true);
    	  
    	  int width = 350;
    	  int height = 204;
    	  setSize(width,height);
    	  
    	  ///// JPanel + Background
	      final JPanel rooContainer = new JPanel();
	      rooContainer.setBorder(new LineBorder(Color.GRAY));
	      rooContainer.setBackground(Color.WHITE);
	      getContentPane().add(rooContainer);
	      
	      ///// JButton - Finaliza
	      final JButton btnOk = new JButton("Ok");
	      btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
						finaliza(key);
				}
		  });
	      
	      ///// JEditorPane - Show Message
	      final JTextPane txtConteudo = new JTextPane();
	      txtConteudo.setEditable(false);
	      txtConteudo.setContentType("text/html");
    	  JScrollPane scrollPane = new JScrollPane(txtConteudo);
    	  HTMLEditorKit editorKit = (HTMLEditorKit) JEditorPane.createEditorKitForContentType("text/html");
    	  // The rule added to this kit's style sheet styles the div that wraps the message:
    	  // justified black 10px Arial text.
    	  StyleSheet styleSheet = editorKit.getStyleSheet();
    	  styleSheet.addRule("div {text-align:justify; color:#000000; font-size:10px; font-family:Arial;}");
    	  txtConteudo.setEditorKit(editorKit);
	      txtConteudo.setBackground(Color.WHITE);
	      txtConteudo.setText(new StringBuilder().append("<div>").append(texto).append("</div>").toString());
	      txtConteudo.addHyperlinkListener(new HyperlinkListener() {
					public void hyperlinkUpdate(final HyperlinkEvent e) {
						 // Only clicks (ACTIVATED) open the link and hover events are ignored; a
						 // failure to launch the browser is dropped.
						 if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
							 if( Desktop.isDesktopSupported() ){
								 if(Desktop.isDesktopSupported()){
									 try {
										 Desktop.getDesktop().browse(e.getURL().toURI());
									 } catch (Exception ex) {}
								 } 
							 }
					     }
					}
		 });
	     
	     ////// JPanel com o logo
	     final JPanel panelLogo = new JPanel();
	     panelLogo.setBorder(new MatteBorder(0, 0, 2, 0, (Color) Color.RED));
	     panelLogo.setBackground(Color.DARK_GRAY);
	     // The header spans the full width at 32px high, the scroll pane takes the remaining
	     // height, and the Ok button sits at the bottom right.
	     GroupLayout groupLayout = new GroupLayout(rooContainer);
	     groupLayout.setHorizontalGroup(
	    		 groupLayout.createParallelGroup(Alignment.LEADING).addComponent(panelLogo, GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
	     .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
	     .addContainerGap()
	     .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE)
	     .addComponent(btnOk)).addContainerGap()));
	     groupLayout.setVerticalGroup(
	    		 groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addComponent(panelLogo, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
	     .addPreferredGap(ComponentPlacement.RELATED)
	     .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
	     .addPreferredGap(ComponentPlacement.RELATED)
	     .addComponent(btnOk)
	     .addContainerGap()));
	     JLabel labelLogo = new JLabel("MICROMED");
	     labelLogo.setForeground(Color.WHITE);
	     labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
	     labelLogo.setFont(new Font("Tahoma", Font.BOLD, 22));
         GroupLayout groupLayoutLogo = new GroupLayout(panelLogo);
         groupLayoutLogo.setHorizontalGroup(
    		 groupLayoutLogo.createParallelGroup(Alignment.LEADING).addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE));
         groupLayoutLogo.setVerticalGroup(
    		 groupLayoutLogo.createParallelGroup(Alignment.LEADING).addComponent(labelLogo, GroupLayout.DEFAULT_SIZE, 32, Short.MAX_VALUE));
	     panelLogo.setLayout(groupLayoutLogo);
	     rooContainer.setLayout(groupLayout);
	      
      }

      public void setVisible(final boolean visible) {
    	   // A second show while a notification is up does nothing; hiding always goes through.
    	   if (visible && isShow) return;   
    	   super.setVisible(visible);
	       if (visible) {
	             int width = 350;
	       	     int height = 204;
		         // Maximum window bounds leave out screen areas such as the taskbar, so the dialog
		         // starts just below the usable area, out of view.
		         Dimension screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
		         // Leaves a 2-pixel gap at the right edge of the screen.
		         final int xPosition = (screen.width-2) - width;
		         setBounds(xPosition, screen.height, width, height);
		         Thread show = new Thread() {
		        	  @Override
		        	  public void run() {
		        		try {
		        			// 102 counted down by 2 gives 51 moves of 4 pixels each, 204 pixels in
		        			// all, which equals the dialog height; with 5 ms pauses the slide
		        			// takes about a quarter second.
		        			int step = height/2;
		        			int yPosition = screen.height;
			                while (step > 0) {
			                	    yPosition -= 4;
			                	    setBounds(xPosition, yPosition, width, height);
				                	step-=2;
				                    sleep(5);  
			                }
			                // The extra 2 pixels lift the dialog just clear of the usable area's
			                // bottom edge, so its top ends at screen.height - 206.
			                setBounds(xPosition, yPosition-2, width, height);
			                // The flag is set only after the slide ends, so setVisible(true)
			                // during the slide is not yet blocked.
			                isShow = true;
		        		} catch (Exception ex) {}
		          }
		        };
		        show.start();		        
	       }
      }
      
      /**
       * Records acknowledged keys in a temp file, one per line, and creates the file if it is
       * absent. Any exception, such as a last line that is not a number, is swallowed before the
       * flag is cleared and the dialog hidden.
       */
      private void finaliza(long key){
    	    try{
    			if(key > -1){
        	       File tmp = new File(System.getProperty("java.io.tmpdir"), "thundera.mensagem.tmp");
        	       if(!tmp.exists()) tmp.createNewFile();
        	       if(tmp.exists()){
    			       List<String> lines = FileUtils.readLines(tmp);
    		    	   String last = ReadFileLine.lastLine(lines);
    		    	   long number = new Long(last);
    		    	   
    		    	   // Only a key larger than the parsed value is appended: with 7 read back,
    		    	   // key 9 adds a line "9" and key 5 adds nothing.
    		    	   if(key > number){
    		    		   FileUtils.writeStringToFile(tmp, new StringBuilder().append(key).append("\r\n").toString(), "UTF-8", true);
    				   }
    			   }
    			}
    			//SETA NOTIFICAÇAO COMO NÂO VISIVEL
    			isShow = false;
    	        // Hiding skips the isShow guard, because that guard applies only when visible is
    	        // true.
    	        this.setVisible(false);
    	    } catch (Exception ex) {
    	    }
      }
      
}
