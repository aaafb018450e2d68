/*
 * Removes punctuation, collapses whitespace runs to single spaces and trims; null input throws.
 */
package br.ind.micromed.nomadx.util;

import org.apache.commons.lang3.StringUtils;

public class TrataStrings {
    public static String limpaString(final String texto) {
        String novoTexto = texto.replaceAll("\\p{P}", "");
        novoTexto = novoTexto.replaceAll("\\s{1,}", " ");
        return StringUtils.trim(novoTexto);
    }
}
