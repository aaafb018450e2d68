/*
 * Replaces the age on the first page of a PDF report with an age in days when the patient was born
 * in the current calendar year. buscaTextoPDF finds the text chunk containing "Idade:". The method
 * then paints a white box to its right, writes the new value there and saves the result to a side
 * file that replaces the original.
 */
package br.ind.micromed.nomadx.util;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class EditaLaudoPDF {

    /**
     * Método responsável por editar a idade apresentada na cabeça do laudo de
     * exames que a idade for "0" para a idade ficar em dias antes de iniciar o
     * processo de envio para o PACS
     *
     * @param pdf: Arquivo PDF a ser editado
     * @param dataNascimento: Data de nascimento necessária para calcular a idade
     */
    public void editaIdadeLaudoPdf(File pdf, Date dataNascimento) {
        // The temporary output sits beside the input with a "00-" prefix. It is removed first, and
        // again in finally, so no copy is left after it has been moved over the original or after
        // a step fails.
        final File output = new File(pdf.getParentFile(), "00-" + pdf.getName());
        FileOutputStream fos = null;
        try {
            Calendar dn = Calendar.getInstance();
            dn.setTime(dataNascimento);
            Calendar now = Calendar.getInstance();
            // Only calendar years are compared, so a birth in December with a run in January gives
            // 1 and leaves the PDF untouched, even though fewer than 365 days have passed.
            int idade = now.get(Calendar.YEAR) - dn.get(Calendar.YEAR);
            if (idade == 0) {
                // Counts whole elapsed days plus one, with 86400000 ms to a day: a birth 10 days
                // and 3 hours earlier gives 10 + 1 = 11 dias.
                int dias = (int) (((now.getTimeInMillis() - dn.getTimeInMillis()) / 86400000) + 1);
                FileUtils.deleteQuietly(output);
                PdfReader pdfReader = new PdfReader(FileUtils.readFileToByteArray(pdf));
                fos = new FileOutputStream(output);
                PdfStamper pdfStamper = new PdfStamper(pdfReader, fos);
                TextRenderInfo textRenderInfo = buscaTextoPDF(1, "Idade:", pdfReader);
                if (textRenderInfo != null) {
                    LineSegment segment = textRenderInfo.getBaseline();
                    float x = (float) segment.getBoundingRectange().getX();
                    float y = (float) segment.getBoundingRectange().getY();
                    // The box spans 25 to 82 points right of where the label's baseline starts,
                    // and 2 below to 7 above it, hiding the old value. The new text is drawn at x
                    // + 26 on the baseline, inside the box.
                    Rectangle rectangle = new Rectangle(x + 25, y + 7, x + 82, y - 2);
                    rectangle.setBackgroundColor(BaseColor.WHITE);
                    PdfContentByte contentByte = pdfStamper.getOverContent(1);
                    contentByte.rectangle(rectangle);
                    BaseFont baseFont = BaseFont.createFont("Helvetica", BaseFont.CP1252, false);
                    contentByte.beginText();
                    contentByte.setFontAndSize(baseFont, 8);
                    contentByte.setTextMatrix(x + 26, y);
                    contentByte.showText(dias + " dias");
                    contentByte.endText();
                    // Closing the stamper writes the output file, and only a non-empty output
                    // replaces the original.
                    pdfStamper.close();
                    pdfReader.close();
                    if (output.exists() && output.length() > 0) {
                        FileUtils.deleteQuietly(pdf);
                        FileUtils.moveFile(output, pdf);
                    }
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(output);
        }
    }

    private TextRenderInfo buscaTextoPDF(int pagina, final String texto, PdfReader pdfReader) {
        // A one-element array lets the anonymous listener store its match, because a captured
        // local must be effectively final.
        final TextRenderInfo[] result = {null};
        try {
            RenderListener listener = new RenderListener() {
                @Override
                public void renderText(TextRenderInfo tri) {
                    // The match is a case-insensitive substring test. Each later match overwrites
                    // the earlier one, so the last chunk on the page containing the text is
                    // returned, or null if there is none or parsing fails.
                    if (tri.getText().toLowerCase().contains(texto.toLowerCase())) {
                        result[0] = tri;
                    }
                }

                @Override
                public void beginTextBlock() {
                }

                @Override
                public void endTextBlock() {
                }

                @Override
                public void renderImage(ImageRenderInfo iri) {
                }
            };
            PdfContentStreamProcessor processor = new PdfContentStreamProcessor(listener);
            PdfDictionary pageDic = pdfReader.getPageN(pagina);
            PdfDictionary resourcesDic = pageDic.getAsDict(PdfName.RESOURCES);
            processor.processContent(ContentByteUtils.getContentBytesForPage(pdfReader, pagina), resourcesDic);
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return result[0];
    }
}
