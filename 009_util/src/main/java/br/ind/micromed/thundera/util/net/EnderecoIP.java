package br.ind.micromed.thundera.util.net;

import java.util.regex.Pattern;

/**
 * Checks the server address typed by the user: an IPv4 address, or a host name (the field holds
 * only the host part, without scheme or port).
 */
public class EnderecoIP {

	private static final Pattern IP = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	private static final Pattern URL = Pattern.compile(
			"^(?=.{1,253}$)[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

	public static boolean validateIp(String ip) {
		return ip != null && IP.matcher(ip.trim()).matches();
	}

	public static boolean validateUrl(String url) {
		return url != null && URL.matcher(url.trim()).matches() && !url.trim().matches("[\\d.]+");
	}
}
