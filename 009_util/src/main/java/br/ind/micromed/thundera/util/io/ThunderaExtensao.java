/*
 * Holds the file extensions for exam and report files, in upper case and without a dot. The three
 * PDF report constants share one value, so the extension alone cannot tell those report kinds
 * apart.
 */
package br.ind.micromed.thundera.util.io;

public class ThunderaExtensao {

    public static final String EXAME_WINCARDIO = "WXML";
    public static final String EXAME_HYPERVIEW = "HMXML";
    public static final String EXAME_HOLTERBIN = "BIN";
    public static final String EXAME_HOLTERBINC = "BINC";

    public static final String LAUDO_WINCARDIO = "LWC";
    public static final String LAUDO_WINCARDIO_PDF = "PDF";
    public static final String LAUDO_HYPERVIEW = "PDF";
    public static final String LAUDO_HOLTER = "PDF";

}
