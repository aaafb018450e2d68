/*
 * Turns a patient name into a two-element array holding the first name and the remaining names.
 * The name may be a caret-separated value ordered family^given^middle^prefix^suffix, or plain
 * text. Each part is capitalized word by word and has its spaces collapsed. Empty input gives
 * {"Sem Nome", ""}.
 */
package br.ind.micromed.nomadx.util;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class TrataNomesDicom {

    private String patientName;

    public TrataNomesDicom(String patientName) {
        this.patientName = patientName;
    }

    public String[] split() {

        if ( StringUtils.isEmpty(patientName) )
            return new String[] {"Sem Nome", ""};

        String[] resultado = new String[] {"", ""};

        if ( patientName.indexOf("^") > -1 ) {
            String partFamilyName = "";
            String partGivenName = "";
            String partMiddleName = "";
            String partPrefix = "";
            String partSuffix = "";

            // String.split drops trailing empty fields, so "SILVA^" yields one token and the given
            // name stays empty.
            String[] token = patientName.split("\\^");
            if ( token.length > 0 )
                partFamilyName = token[0];
            if ( token.length > 1 )
                partGivenName = token[1];
            if ( token.length > 2 )
                partMiddleName = token[2];
            if ( token.length > 3 )
                partPrefix = token[3];
            if ( token.length > 4 )
                partSuffix = token[4];

            // Pegar GivenName, MiddleName, FamilyName e Suffix
            String nomeCompleto = "";
            for (String s : new String[]{partGivenName, partMiddleName, partFamilyName, partSuffix})
                if ( ! StringUtils.isEmpty(s) )
                    nomeCompleto += s + " ";

            nomeCompleto = StringUtils.trim(nomeCompleto);

            // Example: "SILVA^JOAO^CARLOS^DR" builds "JOAO CARLOS SILVA". separaPorEspaco returns
            // {JOAO, CARLOS SILVA}, the prefix turns the first part into "DR JOAO", and
            // capitalizing gives {Dr Joao, Carlos Silva}.
            resultado = separaPorEspaco(partGivenName, nomeCompleto);

            if ( ! StringUtils.isEmpty(partPrefix) )
                resultado[0] = StringUtils.trim(String.format("%s %s", partPrefix, resultado[0]));

        } else
            resultado = separaPorEspaco(null, patientName);

        // normalizeSpace also collapses the doubled spaces left by repeated spaces in the input.
        resultado[0] = StringUtils.normalizeSpace(WordUtils.capitalizeFully(resultado[0]));
        resultado[1] = StringUtils.normalizeSpace(WordUtils.capitalizeFully(resultado[1]));

        return resultado;
    }

    /**
     * With a given name, the first match of it, read as a regular expression, is removed from
     * texto and the remainder becomes the second element. Without one, the first space-separated
     * word is split off: "maria da silva" gives {maria, da silva}.
     */
    private String[] separaPorEspaco(String givenName, String texto) {

        String[] token = texto.split(" ");

        if ( ! StringUtils.isEmpty(givenName) ) {

            texto = StringUtils.replaceFirst(texto, givenName, "");

            return new String[] {StringUtils.trim(givenName), StringUtils.trim(texto)};

        } else
        if ( token.length > 1 ) {

            String nome = token[0];
            String sobrenome = StringUtils.join(Arrays.copyOfRange(token, 1, token.length), " ");

            return new String[] {StringUtils.trim(nome), StringUtils.trim(sobrenome)};

        } else
            return new String[] {StringUtils.trim(texto), ""};

    }

}
