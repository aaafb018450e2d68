/*
 * Draws a clinic header card as a transparent PNG of a fixed size. The constructor fixes the
 * canvas size and the logo widths. criaImagem creates the image, prepares it with configGraphics2D
 * and draws a one-pixel black border. It then either centres four lines of text or draws the logo
 * at the left with the text placed after it, and writes the PNG bytes into the caller's stream.
 * scaledImage is a separate static helper that shrinks an image wider than a limit. Failures are
 * logged and reported as false.
 */
package br.ind.micromed.thundera.util.image;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class CriacaoLogoRemoto {

	private int width;
	private int height;
	/**
	 * Width the logo is stretched to when drawn, independent of the logo's own pixel width.
	 */
	private int larguraLogo;
	/**
	 * Sets the text column, not the logo size: text starts at maxLarguraLogo + 20, so a value of
	 * 150 puts every line at x = 170 whatever larguraLogo is.
	 */
	private int maxLarguraLogo;

	public CriacaoLogoRemoto(int width, int height, int larguraLogo, int maxLarguraLogo) {
		this.width = width;
		this.height = height;
		this.larguraLogo = larguraLogo;
		this.maxLarguraLogo = maxLarguraLogo;
	}
	
	public boolean criaImagem(Image logo, String clinica, String endereco, String contato, String email, ByteArrayOutputStream out, boolean semLogotipoClinica) {
		try {

			BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D graphics2D = bufferedImage.createGraphics();

			configGraphics2D(graphics2D, width, height);

			graphics2D.setColor(Color.BLACK);
			graphics2D.drawRect(0, 0, width - 1, height - 1);

			// When true, the logo argument is never read and each line is centred on baselines 25,
			// 45, 60 and 75.
			if(semLogotipoClinica) {
				
				graphics2D.setColor(Color.BLACK);
				graphics2D.setFont(new Font("default", Font.BOLD, 14));
				drawCenteredString(clinica, width, 25, graphics2D);
				graphics2D.setFont(new Font("default", Font.PLAIN, 12));
				drawCenteredString(endereco, width, 45, graphics2D);
				graphics2D.setFont(new Font("default", Font.PLAIN, 12));
				drawCenteredString(contato, width, 60, graphics2D);
				graphics2D.setFont(new Font("default", Font.PLAIN, 12));
				drawCenteredString(email, width, 75, graphics2D);
				
			}else {
				
				// The logo sits 2 px inside the border on each side, so a canvas 100 px tall gives
				// a logo 96 px tall.
				graphics2D.drawImage(logo, 2, 2, larguraLogo, height - 4, null);		
				graphics2D.setColor(Color.BLACK);		
				graphics2D.setFont(new Font("default", Font.BOLD, 14));
				graphics2D.drawString(clinica, maxLarguraLogo + 20, 20);		
				graphics2D.setFont(new Font("default", Font.PLAIN, 12));
				graphics2D.drawString(endereco, maxLarguraLogo + 20, 40);		
				graphics2D.setFont(new Font("default", Font.PLAIN, 12));
				graphics2D.drawString(contato, maxLarguraLogo + 20, 55);		
				graphics2D.setFont(new Font("default", Font.PLAIN, 12));
				graphics2D.drawString(email, maxLarguraLogo + 20, 70);
				
			}
			
			// The graphics are disposed before encoding; PNG keeps the alpha channel of the ABGR
			// image.
			bufferedImage.flush();
			graphics2D.dispose();

			ImageIO.write(bufferedImage, "png", out);

			return true;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}	
	
	/**
	 * Runs before anything else is drawn. It first clears the whole area to fully transparent
	 * pixels, then switches back to normal blending. It then fills the area with the current
	 * colour; in criaImagem that is the graphics' initial colour, because no setColor has run yet.
	 */
	public void configGraphics2D(Graphics2D graphics2D, int width, int height) {
		try {
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
			graphics2D.setBackground(new Color(0, 0, 0, 0));
			graphics2D.clearRect(0, 0, width, height);

			graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

			graphics2D.fillRect(0, 0, width, height);
			// Clipping to the canvas keeps later drawing within width by height.
			graphics2D.setClip(0, 0, width, height);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public void drawCenteredString(String text, int width, int y, Graphics2D graphics2D) {
		try {
			FontMetrics fm = graphics2D.getFontMetrics();		
			// Centres using the current font's metrics. For a width of 400 and text 120 px wide, x
			// = 140. Text wider than the canvas gives a negative x and is cut on both sides. Null
			// text throws here, is logged, and only that line is skipped.
			int x = (width - fm.stringWidth(text)) / 2;		
			graphics2D.drawString(text, x, y);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the image unchanged, or null when given null, unless it is wider than maxWidth. In
	 * that case it is scaled to exactly maxWidth by height without keeping the aspect ratio, so a
	 * 300-wide image with maxWidth 200 and height 80 becomes 200×80.
	 */
	public static Image scaledImage(BufferedImage bufferedImage, int maxWidth, int width, int height) {
		if (bufferedImage != null && bufferedImage.getWidth() > maxWidth) {
			return bufferedImage.getScaledInstance(maxWidth, height, Image.SCALE_AREA_AVERAGING);
		} else {
			return bufferedImage;
		}
	}

}
