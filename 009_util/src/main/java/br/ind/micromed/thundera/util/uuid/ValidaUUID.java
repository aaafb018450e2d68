package br.ind.micromed.thundera.util.uuid;

import java.util.UUID;

/**
 * Checks a uuid typed by the user.
 */
public class ValidaUUID {

	private static final String FORMATO = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";

	/**
	 * Returns the uuid in lower case, or null when it is not a valid uuid.
	 */
	public static String valido(String uuid) {
		if (uuid == null || !uuid.trim().matches(FORMATO)) {
			return null;
		}
		return UUID.fromString(uuid.trim()).toString();
	}
}
