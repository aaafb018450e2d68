/*
 * Saves and restores a TDataEnBinTarjeta to and from a file with standard Java object
 * serialization. Neither method throws; each prints the exception message and reports failure
 * through its return value.
 */
package br.ind.micromed.thundera.holter.util;

import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;

public class SerializaUtil {

	public static boolean serializa(TDataEnBinTarjeta dado, File destino) {
		ObjectOutputStream serializa = null;
		try {
			
			// Opening the stream overwrites any existing file. The flush pushes buffered bytes to
			// the file before true is returned, and finally closes the stream on both paths.
			serializa = new ObjectOutputStream(new FileOutputStream(destino));	
			serializa.writeObject(dado);
			serializa.flush();
			return true;

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		} finally {
			IOUtils.closeQuietly(serializa);
		}
	}
	
	public static TDataEnBinTarjeta deserializa(File origem) {
		TDataEnBinTarjeta dado = null;
		FileInputStream entrada = null;
		try {
			
			entrada = new FileInputStream(origem);
			ObjectInputStream deserializa = new ObjectInputStream(entrada);	
			// A missing or unreadable file, or a stored object of another class, ends in the
			// catch, so the method returns null.
			dado = (TDataEnBinTarjeta) deserializa.readObject();

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			IOUtils.closeQuietly(entrada);
		}
		return dado;
	}	
	
}
