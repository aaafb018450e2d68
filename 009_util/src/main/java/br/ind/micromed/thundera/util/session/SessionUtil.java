/*
 * Holds one process-wide flag, on by default, which any caller can read or switch through static
 * accessors.
 */
package br.ind.micromed.thundera.util.session;

public class SessionUtil {
	
	private static boolean isEnabledServer = true; 

	public static boolean isEnabledServer() {
		return isEnabledServer;
	}

	public static void setEnabledServer(boolean isEnabledServer) {
		SessionUtil.isEnabledServer = isEnabledServer;
	}

	
	
}
