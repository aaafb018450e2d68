/*
 * Supplies Comparator factories that order strings by the value they encode rather than by their
 * characters: integers, or dates read with a pattern given by the caller.
 */
package br.ind.micromed.nomadx.util;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class ComparatorUtil {

    public static Comparator<String> compareInt() {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Both strings must be integers: a non-numeric or null value throws
                // NumberFormatException out of compare. So "10" sorts after "9", but "x" aborts
                // the sort.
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
                // Strings that do not match the pattern compare as equal (0) to each other and
                // sort after valid dates, instead of throwing.
                Date d1 = null;
                Date d2 = null;
                try {
                    d1 = DateUtils.parseDate(o1, new String[]{pattern});
                } catch (Exception ex) {
                }
                try {
                    d2 = DateUtils.parseDate(o2, new String[]{pattern});
                } catch (Exception ex) {
                }
                if (d1 != null && d2 != null) {
                    return d1.compareTo(d2);
                }
                // Example: a valid date against an invalid one returns -1, and an invalid one
                // against a valid one returns 1.
                return d1 != null ? -1 : (d2 != null ? 1 : 0);
            }
        };
    }

}
