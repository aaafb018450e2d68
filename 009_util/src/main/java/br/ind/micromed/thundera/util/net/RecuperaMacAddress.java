/*
 * Collects the MAC addresses of this machine into one set, filled by macsAddress from the Java
 * network API and then from the getmac and wmic commands. The command sources run through
 * executeCommand, which waits a bounded time for each process and returns its output lines or
 * null. Each source swallows its own errors, so one failing source does not stop the others. text
 * and encoder only read the set, so macsAddress (or macUsed, which calls it) must run first.
 */
package br.ind.micromed.thundera.util.net;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Esta classe recupera o(s) MAC-Address(es) dos adaptadores de rede deste dispositivo,
 * analizando o resultado dos comandos:
 * 
 * 1) Java Pura, através das interfaces de rede (NetworkInterface)
 * 2) Através do comando: getmac /fo csv /nh
 * 3) Através do comando: wmic PATH Win32_NetworkAdapter WHERE MACAddress!=NULL GET MACAddress
 * 
 * Essa classe informa ao usuário deste o retorno dos Mac-Addres,
 * em forma de String ou codificado para URL (para envio de parâmetro em requisições HTTP), 
 * quando mais de um mac-adress estiver disponível será feita a concatenação por barra (/).
 */
public class RecuperaMacAddress {
	/**
	 * A HashSet, so duplicates from different sources collapse and the order of addresses in text
	 * and encoder output is not fixed.
	 */
	private Set<String> macs      = new HashSet<>();
	/**
	 * Matches six two-digit hex groups separated by ':' or '-', such as "0A:1B:2C:3D:4E:5F".
	 */
	private Pattern		pattern	  = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$", Pattern.CASE_INSENSITIVE);
	
	public static void main(String[] args) {
	}
	
	/**
	 * Returns null both when no address was found and when collection throws.
	 */
	public String macUsed() {
		try {
			macsAddress();
			return macs.isEmpty() ? null : text();
		}
		catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public RecuperaMacAddress macsAddress() {
		try {
			// Cleared first so repeated calls do not keep addresses from an earlier scan.
			macs.clear();
			retriveMacAddressFromJava();
			retriveMacAddressFromCMD();
			retriveMacAddressFromWMI();
		}
		catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return this;
	}
	
	public String text() {
		try {
			if (! macs.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for(String string : macs) {
					builder.append(string).append("/");
				}
				// Drops the trailing slash: {"AA:..", "BB:.."} gives "AA:../BB:..".
				return builder.substring(0, builder.length() -1);
			}
		}
		catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	public String encoder() {
		try {
			if (! macs.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for(String string : macs) {
					builder.append(string).append("/");
				}
				String mac = builder.substring(0, builder.length() -1);
				// The slashes and colons are percent-encoded, so the result can go straight into a
				// query parameter.
				return URLEncoder.encode(mac, "UTF-8");
			}
		}
		catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	private void retriveMacAddressFromJava() {
		try 
		{
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface network = enumeration.nextElement();
				StringBuilder builder = new StringBuilder();
				byte[] buffer = network.getHardwareAddress();
				if (buffer != null) {
					for (int x = 0; x < buffer.length; x++) {
						// Each byte is masked to 0–255 and printed as two uppercase hex digits,
						// with colons between bytes except after the last.
						builder.append(String.format("%02X%s", buffer[x] & 0xFF, (x < buffer.length - 1) ? ":" : ""));
					}
					// Any address containing six zero bytes is skipped; this path does not check
					// pattern, so hardware addresses of any length are kept.
					if (builder.length() > 0 && builder.lastIndexOf("00:00:00:00:00:00") == -1) {
						macs.add(builder.toString());
					}
				}
			}
		}
		catch(Exception ex){
			// nao faz nada
		}
	}
	
	private void retriveMacAddressFromCMD() {
		try {
			if (verifyIfCommandExist("getmac")) {
				String command = "cmd /c getmac /fo csv /nh";
				List<String> response = executeCommand(command, 15);
				if ((response != null) && (response.size() > 0)) {
					for(String macaddress : response) {
						// Only lines holding a quoted field separator are considered, and
						// splitting must give exactly two fields.
						if ((! StringUtils.isEmpty(macaddress)) && (macaddress.contains("\",\""))) {
							String[] token = macaddress.split(",");
							if ((token != null) && (token.length == 2)) {
								// The first field has its quotes and whitespace removed, dashes
								// become colons and letters are upper-cased, so
								// "\"0a-1b-2c-3d-4e-5f\"" becomes "0A:1B:2C:3D:4E:5F".
								macaddress = StringUtils.deleteWhitespace(token[0].replaceAll("\"", "").replace("-", ":").toUpperCase());
								Matcher matcher = pattern.matcher(macaddress);
								if ((! macs.contains(macaddress)) && matcher.matches()) {
									macs.add(macaddress);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex) {
			// nao faz nada
		}
	}

	private void retriveMacAddressFromWMI() {
		try {
			if (verifyIfCommandExist("wmic")) {
				String command = "cmd /c wmic PATH Win32_NetworkAdapter WHERE MACAddress!=NULL GET MACAddress";				
				List<String> response = executeCommand(command, 15);
				if ((response != null) && (response.size() > 0)) {
					for(String macaddress : response) {
						// Requiring ':' skips the column header and blank lines; deleteWhitespace
						// then removes the padding around each address.
						if ((! StringUtils.isEmpty(macaddress)) && (macaddress.contains(":"))) {
							macaddress = StringUtils.deleteWhitespace(macaddress.replace("-", ":").toUpperCase());
							Matcher matcher = pattern.matcher(macaddress);
							if ((! macs.contains(macaddress)) && matcher.matches()) {
								macs.add(macaddress);
							}
						}
					}
				}
			}	
		}
		catch(Exception ex) {
			// nao faz nada
		}
	}
	
	private boolean verifyIfCommandExist(String exe) {
		try {
			String command = String.format("cmd /c where %s", exe); 
			// A short 5-second limit; a non-zero exit from where, as when nothing is found, gives
			// null here and so false.
			List<String> resposta = executeCommand(command, 5);
			if ((resposta != null) && (resposta.size() > 0)) {
				String path = resposta.get(0).toLowerCase();
				// The first path printed must end in the executable name plus ".exe", compared
				// case-insensitively.
				return path.endsWith(String.format("%s.exe", exe).toLowerCase());
			}
			return false;
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	public List<String> executeCommand(String command, long timeoutInSeconds) {
		Process process   = null;
		// The wait runs on its own thread so that future.get can give up after the timeout.
		ExecutorService pService = Executors.newSingleThreadExecutor();
		try {
			process = Runtime.getRuntime().exec(command);
			Callable<Integer> call = new CallableProcess(process);
			Future<Integer> future = pService.submit(call);
			// On timeout future.get throws, and the catch destroys the process and returns null.
			int exitValue = future.get(timeoutInSeconds, TimeUnit.SECONDS);
			if (exitValue != 0) {
				return null;
			}
			// Output is read only after the process has exited, decoded as UTF-8.
			return IOUtils.readLines(process.getInputStream(), "utf-8");
		}
		catch(Exception ex) {
			if (process != null) {
				process.destroy();
			}
			return null;
		}
		finally {
			// Streams are closed and the executor shut down on every path, success or failure.
			if (process != null) {
				IOUtils.closeQuietly(process.getInputStream());
				IOUtils.closeQuietly(process.getErrorStream());
			}
			pService.shutdown();
		}
	}
	
	static class CallableProcess implements Callable<Integer> {
		private Process p;

		public CallableProcess(Process process) {
			this.p = process;
		}
		
		/**
		 * Blocks until the process exits and returns its exit code.
		 */
		public Integer call() throws Exception {
			return p.waitFor();
		}
	}
}
