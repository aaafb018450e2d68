/*
 * Connects the application to the native mmddcm library through JNA. It checks that a DICOM server
 * answers, reads the worklist into WorklistDicom objects, and turns a PDF into DICOM files, either
 * in one native call or by first rendering each page to JPEG. It also sends the resulting .dcm
 * files to the PACS. Every public method sets the JNA string encoding to ISO-8859-1 before calling
 * native code, and all of them share one library handle created when the class loads. Files are
 * grouped by a case-insensitive basename prefix, so each conversion first deletes older files with
 * the same prefix.
 */
package br.ind.micromed.nomadx.dll;

import br.ind.micromed.nomadx.model.FiltroModel;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.nomadx.model.WorklistDicom;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class ComandoDCMTK {

    /**
     * Field separator: normalizaStr joins fields with it and mmdDcmWorklist splits rows on it.
     */
    private static String delimitador = "»";
    /**
     * U+FFFD, the Unicode replacement character, which normalizaStr treats as the field boundary
     * in rows returned by native code.
     */
    private static String caracterEstranho = String.valueOf((char) 65533);
    private static String CHARSET_DLL = "ISO-8859-1";
    /**
     * One handle shared by every method, taken from LibraryMMD, which wraps the library so
     * concurrent native calls run one at a time.
     */
    private static Mmddcm mmddcm = new LibraryMMD().library();

    /**
     * Splits on U+FFFD, appends » to each piece, then cuts the last character. Example:
     * "A<U+FFFD>B" gives [A, B], then "A»B»", then "A»B". split drops trailing empty pieces, so
     * "A<U+FFFD><U+FFFD>" yields just "A", and an empty string gives [""], then "»", then "".
     */
    private static String normalizaStr(String str) {
        String newStr = "";
        String[] itens = str.split(caracterEstranho);
        try {
            for (String item : itens) {
                newStr += item + delimitador;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newStr.substring(0, newStr.length() - 1);
    }

    /**
     * Selects the worklist server when servidor is 1 and the PACS when it is 2; any other value
     * returns -1 without a native call.
     */
    public static int echoServer(ServidorDicom servidorDicom, int servidor) {
        // JNA uses this property as the charset when it converts Java strings to and from native
        // memory.
        System.setProperty("jna.encoding", CHARSET_DLL);
        if (servidor == 1) {
            return mmddcm.mmdDcmEchoServer(
                    servidorDicom.getWorklistIP(),
                    servidorDicom.getWorklistPorta(),
                    servidorDicom.getWorklistLAE(),
                    servidorDicom.getWorklistTAE());

        } else if (servidor == 2) {
            return mmddcm.mmdDcmEchoServer(
                    servidorDicom.getPacsIP(),
                    servidorDicom.getPacsPorta(),
                    servidorDicom.getPacsLAE(),
                    servidorDicom.getPacsTAE());
        }
        return -1;
    }

    public static Map<String, WorklistDicom> mmdDcmWorklist(ServidorDicom servidorDicom, FiltroModel filtro) {
        System.setProperty("jna.encoding", CHARSET_DLL);
        PointerByReference patientData = new PointerByReference();
        IntByReference nData = new IntByReference();
        // Sent empty, so the native query does no name filtering; names are matched below in Java
        // instead.
        String filterName = "";
        String filterModality = filtro.getModality();
        // Formats the date as year, month and day in eight digits when the start-date filter is
        // on, otherwise sends an empty string.
        String filterDate = filtro.getFilterStartDate() ? DateFormatUtils.format(filtro.getStartDate(), "yyyyMMdd") : "";
        String filterAccessionNumber = filtro.getAccessionNumber();
        // Fills patientData with an array of row strings and nData with their count; the call's
        // return value is ignored, so only nData decides whether rows are read.
        mmddcm.mmdDcmWorklist(
                patientData,
                nData,
                servidorDicom.getWorklistIP(),
                servidorDicom.getWorklistPorta(),
                servidorDicom.getWorklistLAE(),
                servidorDicom.getWorklistTAE(),
                filterName,
                filterModality,
                filterDate,
                filterAccessionNumber);

        // Realiza o tratamento para retornar a worklist real do sistema.
        Map<String, WorklistDicom> worklists = new LinkedHashMap<>();
        if (nData.getValue() > 0) {
            // getPointerArray(0) reads pointers until a null entry; the loop then takes the first
            // nData of them.
            Pointer[] pointers = patientData.getValue().getPointerArray(0);
            for (int x = 0; x < nData.getValue(); x++) {
                Pointer pointer = pointers[x];
                String row = normalizaStr(pointer.getString(0));
                // The -1 limit keeps empty fields, including trailing ones, among those
                // normalizaStr kept.
                WorklistDicom worklist = new WorklistDicom(row.split(delimitador, -1));
                boolean add = true;
                if (!StringUtils.isEmpty(filtro.getName())) {
                    // Case-insensitive substring match, so the filter "sil" accepts "Silva".
                    add = worklist.getPatientName().toLowerCase().contains(filtro.getName().toLowerCase());
                }
                if (!StringUtils.isEmpty(filtro.getStudyInstance())) {
                    // &= means that when both filters are set, a row must pass both.
                    add &= worklist.getStudyInstance().toLowerCase().contains(filtro.getStudyInstance().toLowerCase());
                }
                if (add) {
                    // Keyed by study instance in arrival order; a repeated key replaces the value
                    // but keeps its first position.
                    worklists.put(worklist.getStudyInstance(), worklist);
                }
            }
        }
        return worklists;
    }

    public static int mmdDcmSendFile(ServidorDicom servidorDicom, File storeDcm, final String basename) {
        System.setProperty("jna.encoding", CHARSET_DLL);
        File[] filesDcm = storeDcm.listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
                String name = path.getName().toLowerCase();
                // The prefix is compared without case and the suffix is "dcm" with no dot.
                return (name.startsWith(basename.toLowerCase())
                        && name.endsWith("dcm"));
            }
        });
        if ((filesDcm != null) && (filesDcm.length > 0)) {
            String[] dcms = new String[filesDcm.length];
            for (int x = 0; x < filesDcm.length; x++) {
                dcms[x] = filesDcm[x].getAbsolutePath();
            }
            // Plain string order, so "exam_10.dcm" comes before "exam_2.dcm".
            Arrays.sort(dcms);
            return mmddcm.mmdDcmSendFile(
                    dcms,
                    dcms.length,
                    servidorDicom.getPacsIP(),
                    servidorDicom.getPacsPorta(),
                    servidorDicom.getPacsLAE(),
                    servidorDicom.getPacsTAE());
        }
        // Returned when nothing matches or listFiles gives null because the directory is missing
        // or unreadable.
        return -1;
    }

    /**
     * Renders the PDF to JPEG pages in storeImg and converts each page in order. It then replaces
     * any same-prefix .dcm files in storeDcm with the new ones. It returns 0 only if every native
     * call returned 0; any other result, or an exception, gives -1.
     */
    public static int mmdDcmJpg2Dcm(File pdf, String basename, File storeDcm, File storeImg, WorklistDicom worklistDicom) {
        try {
            System.setProperty("jna.encoding", CHARSET_DLL);
            int resultado = -1;
            // Clears JPEGs from an earlier run so only pages of this PDF are listed below.
            deleteAllFiles(storeImg, basename, "jpg");
            if (convertPDFToJpeg(pdf, basename, storeImg) == false) {
                return resultado;
            }

            // Clears old .dcm output in the working directory before native conversion writes new
            // files there.
            deleteAllFiles(storeImg, basename, "dcm");
            File[] imagens = storeImg.listFiles(new FileFilter() {
                @Override
                public boolean accept(File path) {
                    String name = path.getName().toLowerCase();
                    return (name.startsWith(basename.toLowerCase())
                            && name.endsWith("jpg"));
                }
            });
            if ((imagens != null) && (imagens.length > 0)) {
                String beforeDcm = "";
                // Orders pages by their numeric suffix so page 10 follows page 9.
                sortImages(imagens);
                for (int x = 0; x < imagens.length; x++) {
                    // Sends the one-based page number as text, 0 as the flag for the first image
                    // and 1 for later ones, and the first page's .dcm path, which stays empty for
                    // the first call.
                    resultado = mmddcm.mmdDcmJpg2Dcm(
                            imagens[x].getAbsolutePath(),
                            worklistDicom.getAccessionNumber(),
                            worklistDicom.getPatientName(),
                            worklistDicom.getPatientId(),
                            worklistDicom.getPatientBirthday(),
                            worklistDicom.getPatientSex(),
                            worklistDicom.getPatientSize(),
                            worklistDicom.getPatientWeight(),
                            worklistDicom.getStudyInstance(),
                            worklistDicom.getModality(),
                            worklistDicom.getStartDate(),
                            worklistDicom.getStartTime(),
                            DateFormatUtils.format(worklistDicom.getDateExam(), "yyyyMMdd"),
                            DateFormatUtils.format(worklistDicom.getDateExam(), "HHmmss"),
                            worklistDicom.getReferringPhysicianName(),
                            worklistDicom.getRequestedProceduredDescription(),
                            String.valueOf(x + 1),
                            (x == 0 ? 0 : 1),
                            beforeDcm);
                    if (x == 0) {
                        // Derived only after the first call, so pages 2 and on receive the first
                        // page's .dcm path.
                        beforeDcm = imagens[x].getAbsolutePath().replace(".jpg", ".dcm");
                    }
                    // Stops at the first failure, leaving files already written in storeImg.
                    if (resultado != 0) {
                        return -1;
                    }
                }
            }
            // Replaces older output only after every page has converted.
            deleteAllFiles(storeDcm, basename, "dcm");
            // If the listing was null this loop throws and the catch returns -1; if it was empty,
            // resultado is still -1.
            for (File jpg : imagens) {
                File dcm = new File(storeImg, jpg.getName().replace(".jpg", ".dcm"));
                // Moves the .dcm that sits beside each JPEG, creating storeDcm if needed.
                FileUtils.moveFileToDirectory(dcm, storeDcm, true);
            }
            return resultado;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    public static int mmdDcmPdf2Dcm(File pdf, String basename, File storeDcm, WorklistDicom worklistDicom) {
        try {
            System.setProperty("jna.encoding", CHARSET_DLL);
            int resultado = -1;
            deleteAllFiles(storeDcm, basename, "dcm");
            // Copies the PDF into storeDcm under the basename, keeping its file date, and hands
            // that copy's path to native code.
            File newPdf = new File(storeDcm, basename + ".pdf");
            FileUtils.copyFile(pdf, newPdf, true);
            resultado = mmddcm.mmdDcmPdf2Dcm(
                    newPdf.getAbsolutePath(),
                    worklistDicom.getAccessionNumber(),
                    worklistDicom.getPatientName(),
                    worklistDicom.getPatientId(),
                    worklistDicom.getPatientBirthday(),
                    worklistDicom.getPatientSex(),
                    worklistDicom.getPatientSize(),
                    worklistDicom.getPatientWeight(),
                    worklistDicom.getStudyInstance(),
                    worklistDicom.getModality(),
                    worklistDicom.getStartDate(),
                    worklistDicom.getStartTime(),
                    DateFormatUtils.format(worklistDicom.getDateExam(), "yyyyMMdd"),
                    DateFormatUtils.format(worklistDicom.getDateExam(), "HHmmss"),
                    worklistDicom.getReferringPhysicianName(),
                    worklistDicom.getRequestedProceduredDescription(),
                    "1",
                    5,
                    0,
                    "");
            // The copy is removed once the native call returns.
            FileUtils.deleteQuietly(newPdf);
            return resultado;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes one JPEG per page, named basename_N.jpg with N counting from 0, so a 2-page PDF gives
     * exam_0.jpg and exam_1.jpg. It returns false on any exception.
     */
    private static boolean convertPDFToJpeg(File pdf, String basename, File storeImg) {
        PDDocument document = null;
        try {
            storeImg.mkdirs();
            document = PDDocument.load(pdf);
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            for (int page = 0; page < document.getNumberOfPages(); ++page) {
                // Rendering resolution: an A4 page of 8.27 inches comes out about 1240 pixels wide
                // at 150 DPI.
                BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 150, ImageType.RGB);
                File img = new File(storeImg, basename + "_" + page + ".jpg");
                if (img.exists()) {
                    FileUtils.deleteQuietly(img);
                }
                // 96 is the DPI written into the image metadata, not the rendering resolution.
                ImageIOUtil.writeImage(bim, img.getAbsolutePath(), 96);
            }
            document.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Also closes the document when an exception skips the close above.
            IOUtils.closeQuietly(document);
        }
        return false;
    }

    /**
     * Deletes files whose lower-cased name starts with basename and ends with extensao. A basename
     * of "exam" therefore also matches "exam2_0.jpg", and extensao must be lower case to match.
     */
    private static void deleteAllFiles(File dir, final String basename, final String extensao) {
        File[] filesWorklist = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
                String name = path.getName().toLowerCase();
                return (name.startsWith(basename.toLowerCase())
                        && name.endsWith(extensao));
            }
        });
        // listFiles returns null when the directory does not exist, so nothing is deleted then.
        if ((filesWorklist != null) && (filesWorklist.length > 0)) {
            for (File file : filesWorklist) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Sorts by the integer after the last underscore of each base name, so exam_2 comes before
     * exam_10.
     */
    private static void sortImages(File[] images) {
        Arrays.sort(images, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                try {
                    String[] split = FilenameUtils.getBaseName(o1.getName()).split("_");
                    String n1 = split[split.length - 1];
                    split = FilenameUtils.getBaseName(o2.getName()).split("_");
                    String n2 = split[split.length - 1];
                    // A name without a numeric suffix compares equal to any other name.
                    if (!StringUtils.isNumeric(n1) || !StringUtils.isNumeric(n2)) {
                        return 0;
                    }
                    return Integer.valueOf(n1).compareTo(Integer.valueOf(n2));
                } catch (Exception e) {
                    // Any exception, such as a suffix too large for an int, also counts as equal.
                    return 0;
                }
            }
        });
    }
}
