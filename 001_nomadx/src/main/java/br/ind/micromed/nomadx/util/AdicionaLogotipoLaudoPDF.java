package br.ind.micromed.nomadx.util;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class AdicionaLogotipoLaudoPDF {

	/**
	 * Método responsável por adicionar o logotipo no documento finalizado
	 * @param laudo: laudo finalizado para incluir a logo
	 * @param conteudo: laudo finalizado para carregar o conteudo
	 * @param logotipo: logotipo para adicionar no laudo PDF
	 */
	public boolean adicionaLogotipo(File laudo, byte[] conteudo, File logotipo) {
		PdfReader reader = null;
		PdfStamper stamper = null;
		
		try {
			reader = new PdfReader(conteudo);
			stamper = new PdfStamper(reader, new FileOutputStream(laudo));
			Image image = Image.getInstance(FileUtils.readFileToByteArray(logotipo));
			image.setDpi(600, 600);
			image.setInterpolation(true);
			scalePercent(image);			
			
			// The file name is upper-cased, so these markers match in any case. The logo is placed
			// on one page or on all pages, with its own gap from the top.
			boolean gerado;
			if (laudo.getName().toUpperCase().contains("MMD#")) {
				image.scaleAbsolute(image.getPlainWidth() * 98.4f / 100f, image.getPlainHeight() * 80f / 100f);
				gerado = appendLogotipo(reader, stamper, image, false, 15);
			} else if (laudo.getName().toUpperCase().contains("MMDHE#")) {
				// Scales the width in proportion to the page width against A4. For example, an A4
				// page (595 pt) gives 595*95.3/595+0.1 = 95.4%, and a landscape A4 page (842 pt)
				// gives about 135.0%.
				float scale = (reader.getPageSize(1).getWidth() * 95.3f / PageSize.A4.getWidth()) + 0.1f; //escala proporcional à largura da página em relação ao A4
				image.scaleAbsolute(image.getPlainWidth() * scale / 100f, image.getPlainHeight() * 80f / 100f);
				gerado = appendLogotipo(reader, stamper, image, true, 21);
			} else {
				image.scaleAbsolute(image.getPlainWidth(), image.getPlainHeight());
				gerado = appendLogotipo(reader, stamper, image, false, 21);
			}
			stamper.close();
			stamper = null;
			return gerado;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(),ex);			
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (stamper != null) {
					// The stamper writes the output file when it is closed. It is only still open
					// here after an earlier failure, so a failure here is only logged.
					stamper.close();
					stamper = null;
				}
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(),ex);
			}
		}
		return false;
	}
	
	/**
	 * Any logo that is not exactly 565x105 is set to 520x95.
	 */
	private void scalePercent(Image image) {
		if (image.getWidth() < 565f || image.getHeight() < 105f) {
			image.scaleAbsolute(520f, 95f);
		}
		
		if (image.getWidth() > 565f || image.getHeight() > 105f) {
			image.scaleAbsolute(520f, 95f);
		}
	}

	private boolean appendLogotipo(PdfReader reader, PdfStamper stamper, Image image, boolean todasPaginas, int espaco) {
		try {
			// The position uses the size of page 1 for every page. The logo is centred
			// horizontally, with its top edge espaco points below the top of the page.
			Rectangle page = reader.getPageSize(1);
			float aX = (page.getWidth() - image.getScaledWidth()) / 2;
			float aY = ((page.getHeight() - image.getScaledHeight())) - espaco;
			image.setAbsolutePosition(aX, aY);
			if (!todasPaginas) {
				final PdfContentByte contentByte = stamper.getOverContent(1);
				contentByte.addImage(image);
			} else {
				for (int x = 1; x <= reader.getNumberOfPages(); x++) {
					final PdfContentByte contentByte = stamper.getOverContent(x);
					contentByte.addImage(image);
				}
			}
			return true;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(),ex);			
		}		
		return false;
	}

}
