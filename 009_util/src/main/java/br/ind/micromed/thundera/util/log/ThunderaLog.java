/*
 * Static front for one log4j logger: each level method passes its message, and any throwable,
 * straight to that logger. sql messages go out at debug level only after enableLogSQL(true) sets
 * the shared flag.
 */
package br.ind.micromed.thundera.util.log;

import org.apache.log4j.Logger;

public class ThunderaLog {
	/**
	 * Static, so one call to enableLogSQL affects every caller; it starts false, so sql drops
	 * messages until enabled.
	 */
	private static       boolean  isSQLEnable = false;
	private static final Logger   LOGGER      = Logger.getLogger(ThunderaLog.class);
	
	public static void info(Object message) {
		LOGGER.info(message);
	}
	
	public static void info(Object message, Throwable throwable) {
		LOGGER.info(message, throwable);
	}
	
	public static void debug(Object message) {
		LOGGER.debug(message);
	}
	
	public static void debug(Object message, Throwable throwable) {
		LOGGER.debug(message, throwable);
	}
	
	public static void warning(Object message) {
		LOGGER.warn(message);
	}
	
	public static void warning(Object message, Throwable throwable) {
		LOGGER.warn(message, throwable);
	}
	
	public static void error(Object message) {
		LOGGER.error(message);
	}
	
	public static void error(Object message, Throwable throwable) {
		LOGGER.error(message, throwable);
	}
	
	public static void enableLogSQL(boolean enable) {
		isSQLEnable = enable;
	}
	
	public static void sql(Object message) {
		if (isSQLEnable) {
			LOGGER.debug(message);
		}
	}
}
