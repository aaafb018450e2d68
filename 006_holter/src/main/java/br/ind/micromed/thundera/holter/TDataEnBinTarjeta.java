/*
 * Defines a JNA structure whose only field is a 1024-byte buffer that native functions read or
 * fill.
 */
package br.ind.micromed.thundera.holter;

import com.sun.jna.Structure;

import java.io.Serializable;
import java.util.Arrays;

@Structure.FieldOrder("dados")
public class TDataEnBinTarjeta extends Structure implements Serializable {

	private static final long serialVersionUID = 9092385994035891521L;

	// bytes brutos da estrutura trocada com a DLL
	public byte[] dados = new byte[1024];

	public TDataEnBinTarjeta() {
		
		Arrays.fill(dados, (byte)(0));
	}
	
	/**
	 * Returns the live array, not a copy, so writes by a caller change the structure itself.
	 */
	public byte[] getDados() {
		return dados;
	}

}
