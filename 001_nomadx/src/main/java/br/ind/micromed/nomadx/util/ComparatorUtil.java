package br.ind.micromed.nomadx.util;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class ComparatorUtil {

    public static Comparator<String> compareInt() {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Throws NumberFormatException for strings that are not integers, because no
                // exception is caught here.
                Integer i1 = Integer.parseInt(o1);
                Integer i2 = Integer.parseInt(o2);
                return i1.compareTo(i2);
            }
        };
    }

    public static Comparator<String> compareDateTime(String pattern) {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Strings that do not match the pattern compare as equal (0), so they stay in
                // place relative to each other instead of throwing.
                try {
                    Date d1 = DateUtils.parseDate(o1, new String[]{pattern});
                    Date d2 = DateUtils.parseDate(o2, new String[]{pattern});
                    return d1.compareTo(d2);
                } catch (Exception ex) {
                }
                return 0;
            }
        };
    }

}
