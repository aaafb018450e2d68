package br.ind.micromed.thundera.holter;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.Library;

/**
 * Plain Library: JNA uses the platform's C calling convention for these functions (stdcall is
 * refused by JNA outside 32-bit Windows).
 */
public interface Holterdll extends Library {

	/**
	 * Each function returns an int, and results come back by filling the passed TDataEnBinTarjeta
	 * or IntByReference.
	 */
	public int BinDataFromFile(String Filename, TDataEnBinTarjeta P);

	public int BinToFile(String Filename, TDataEnBinTarjeta P);

	public int PatientDataFromFile(String Filename, TDataEnBinTarjeta P);

	// calcula quantos segundos tem um arquivo	
	public int SecondsOfDataFromFile(String Filename, IntByReference SecondsOfData);

	
	public int BinToBinC(String FilenameBinario, String NewFilenameBinC, IntByReference lpdwLen);
	public int SecondsOfDataFromFileC(String FilenameBinariofinal, IntByReference SecondsOfData);
	public int BinDataFromFileC(String FilenameBinC, TDataEnBinTarjeta P);
	public int BinCToBin(String FilenameBinC, String NewFilenameBin, IntByReference lpdwLen);
	
	public int AddPatientDataToDataBin(String dataFilename, TDataEnBinTarjeta P);
	
	public int PatientEventsFromFile(String dataFilename, TDataEnBinTarjeta P, IntByReference events);
	
}
