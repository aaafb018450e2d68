/*
 * Checks whether an HTTP endpoint answers a POST with status 200, either directly or through an
 * authenticating HTTP proxy. Both methods split the URL at '?', send the query part as a form body
 * to the bare address, and return true only for a 200 response; any exception is logged by message
 * and gives false. Loading the class sets JVM-wide user agent and IPv4 system properties.
 */
package br.ind.micromed.thundera.util.net;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class TesteConexao {
	/**
	 * Sent as the User-Agent header on every request and also installed as the http.agent system
	 * property.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36 Thundera/4.3";
	
	public boolean testConnetion(URL url) {
		HttpURLConnection connection = null;
		try {
			String[] split = url.toString().split("\\?");
			if (split.length > 1) {
				url = new URL(split[0]);
			}
			URLConnection urlConnection = url.openConnection();
			connection = (HttpURLConnection) urlConnection;
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setInstanceFollowRedirects(true);
			if (split.length > 1) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				byte[] data = split[1].getBytes("UTF-8");
				out.write(data);
				out.flush();
				IOUtils.closeQuietly(out);
			}
			connection.connect();
			int code = connection.getResponseCode();
			// Only exactly 200 counts as success; other 2xx codes and redirect statuses left
			// unfollowed return false.
			if (code != 200) {
				return false; // diferente de sucesso
			}
			connection.disconnect();
		}
		catch(Exception ex) {
			ThunderaLog.error(ex.getMessage());
			return false; // deu erro de comunicação
		}
		finally {
			if (connection != null) {
				connection.disconnect();
				IOUtils.close(connection);
			}
		}
		return true;
	}
	
	public boolean testConnetionWithProxy(URL url, final int port, final String host, final String user, final char[] password) {
		HttpURLConnection connection = null;
		try {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
			// Supplies the given user and password whenever the JVM asks for credentials.
			Authenticator authenticator = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return (new PasswordAuthentication(user, password));
				}
			};
			String[] split = url.toString().split("\\?");
			String site = split[0];
			// This method requires a query part: without '?' split[1] throws, and the catch
			// returns false.
			byte[] data = split[1].getBytes("UTF-8");
			url = new URL(site);
			// Replaces the default Authenticator for the whole JVM, not just this connection.
			Authenticator.setDefault(authenticator);
			connection = (HttpURLConnection) url.openConnection(proxy);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The Proxy-Authorization header carries "user:password" Base64-encoded as Basic
			// credentials, sent alongside the Authenticator.
			String auth = Base64.encodeBase64String(new String(user + ":" + new String(password)).getBytes());
			connection.setRequestProperty("Content-Length", Integer.toString(data.length));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Proxy-Authorization", new StringBuilder("Basic ").append(auth).toString());
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setInstanceFollowRedirects(true);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.flush();
			IOUtils.closeQuietly(out);
			connection.connect();
			int code = connection.getResponseCode();
			ThunderaLog.debug("Proxy-Authorization: " + code);
			if (code != 200) {
				return false; // diferente de sucesso
			}
			connection.disconnect();
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage());
			return false; // deu erro de comunicação
		}
		finally {
			if (connection != null) {
				connection.disconnect();
				IOUtils.close(connection);
			}
		}
		return true;
	}
	
	static {
		// Runs once when the class loads, setting system properties that apply to every connection
		// in the JVM.
		System.setProperty("http.agent", USER_AGENT);
		System.setProperty("java.net.preferIPv4Stack", "true");
	}
}
