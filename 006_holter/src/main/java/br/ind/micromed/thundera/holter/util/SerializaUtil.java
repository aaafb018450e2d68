package br.ind.micromed.thundera.holter.util;

import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;

public class SerializaUtil {

	public static void serializa(TDataEnBinTarjeta dado, File destino) {
		try {
			
			ObjectOutputStream serializa = new ObjectOutputStream(new FileOutputStream(destino));	
			serializa.writeObject(dado);
			serializa.flush();
			IOUtils.closeQuietly(serializa);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	public static TDataEnBinTarjeta deserializa(File origem) {
		TDataEnBinTarjeta dado = null;
		try {
			
			ObjectInputStream deserializa = new ObjectInputStream(new FileInputStream(origem));	
			dado = (TDataEnBinTarjeta) deserializa.readObject();
			IOUtils.closeQuietly(deserializa);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return dado;
	}	
	
}
