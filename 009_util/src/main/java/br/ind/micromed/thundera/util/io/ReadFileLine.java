/*
 * Returns the largest non-negative integer among text lines as a string, or "0" when there is
 * none.
 */
package br.ind.micromed.thundera.util.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReadFileLine {
	public static String lastLine(final List<String> lines) {

		if (!lines.isEmpty()) {
			// Seeding the list with 0 makes an empty or fully non-numeric list return "0". For
			// example, " 7", "abc" and "12" sort to 0, 7, 12 and give "12". "-3" is skipped
			// because signs are not numeric.
			List<Long> ids = new ArrayList<Long>() {
				{
					add(0L);
				}
			};
			for (String line : lines) {
				line = StringUtils.trimToEmpty(line);
				if (!StringUtils.isEmpty(line) && StringUtils.isNumeric(line)) {
					ids.add(Long.parseLong(line));
				}
			}
			Collections.sort(ids);
			return String.valueOf(ids.get((ids.size() - 1)));

		} else {
			return "0";
		}
	}
}
