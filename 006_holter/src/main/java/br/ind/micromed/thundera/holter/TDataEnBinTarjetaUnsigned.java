/*
 * Gives typed read and write access to named fields packed at fixed byte offsets inside the byte
 * array returned by the wrapped TDataEnBinTarjeta's getDados(). Each accessor copies its field's
 * bytes out with getValorBytes or writes them back with escreveBytes, so the wrapped array is the
 * only stored data and this class keeps no copy of field values. Multi-byte numbers have their
 * byte order reversed on the way in and out, with one-byte fields passed through unchanged.
 * Strings occupy a fixed-width slot made of a length byte followed by Cp1252 text padded with zero
 * bytes. One helper object per width (2, 1 and 4 bytes) is shared by all accessors of that width.
 */
package br.ind.micromed.thundera.holter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import unsigned.uByte;
import unsigned.uShort;

/**
 * Wrapper with no field state of its own: every getter reads the current bytes of the wrapped
 * record, so a change made through a setter, or through any other holder of the same record, is
 * seen by the next getter call.
 */
public class TDataEnBinTarjetaUnsigned implements Serializable{
	
	private static final long serialVersionUID = 3464414935186940371L;

	/**
	 * Charset name passed to every String encode and decode in this class; Cp1252 maps each
	 * character to exactly one byte, which keeps the text length in characters equal to its length
	 * in bytes.
	 */
	public static String CHARSET_CP1252 = "Cp1252";

	/**
	 * Record whose getDados() array is read and written by all accessors; the constructor stores
	 * this reference as given.
	 */
	private TDataEnBinTarjeta tDataEnBinTarjeta;

	/**
	 * Reused by every two-byte accessor, so its held value is overwritten on each call to any of
	 * them and must not be relied on between calls.
	 */
	private uShort shortHelper;
	private uByte byteHelper;
	private UInt intHelper;

	/**
	 * Each POSICAO_ constant is a field's start offset in the getDados() array and its TAMANHO_
	 * partner is the field's width in bytes; e.g. REDAnio_Inicio spans offsets 2 and 3, and offset
	 * 1 belongs to no field.
	 */
	private static final int POSICAO_BYTES_REDTipoDeCabecera = 0;
	private static final int TAMANHO_BYTES_REDTipoDeCabecera = 1;

	private static final int POSICAO_BYTES_REDAnio_Inicio = 2;
	private static final int TAMANHO_BYTES_REDAnio_Inicio = 2;

	private static final int POSICAO_BYTES_REDMes_Inicio = 4;
	private static final int TAMANHO_BYTES_REDMes_Inicio = 1;

	private static final int POSICAO_BYTES_REDDia_Inicio = 5;
	private static final int TAMANHO_BYTES_REDDia_Inicio = 1;

	private static final int POSICAO_BYTES_REDHora_Inicio = 6;
	private static final int TAMANHO_BYTES_REDHora_Inicio = 1;

	private static final int POSICAO_BYTES_REDMin_Inicio = 7;
	private static final int TAMANHO_BYTES_REDMin_Inicio = 1;

	private static final int POSICAO_BYTES_REDIDPaciente = 8;
	private static final int TAMANHO_BYTES_REDIDPaciente = 4;

	/**
	 * The patient name spans offsets 12..51, while the surname starts at 53, so offset 52 is
	 * covered by no field; likewise offset 93 lies between the surname and the birth year.
	 */
	private static final int POSICAO_BYTES_REDNombre_Paciente = 12;
	private static final int TAMANHO_BYTES_REDNombre_Paciente = 40;

	private static final int POSICAO_BYTES_REDApellido_Paciente = 53;
	private static final int TAMANHO_BYTES_REDApellido_Paciente = 40;

	private static final int POSICAO_BYTES_REDAnio_Nacimiento = 94;
	private static final int TAMANHO_BYTES_REDAnio_Nacimiento = 2;

	private static final int POSICAO_BYTES_REDMes_Nacimiento = 96;
	private static final int TAMANHO_BYTES_REDMes_Nacimiento = 1;

	private static final int POSICAO_BYTES_REDDia_Nacimiento = 97;
	private static final int TAMANHO_BYTES_REDDia_Nacimiento = 1;

	private static final int POSICAO_BYTES_REDTipoDoc = 98;
	private static final int TAMANHO_BYTES_REDTipoDoc = 21;

	private static final int POSICAO_BYTES_REDDocumento = 119;
	private static final int TAMANHO_BYTES_REDDocumento = 21;

	/**
	 * REDSexo is the single byte at offset 140; offsets 141..143 are covered by no field, since
	 * REDIDEstudio starts at 144.
	 */
	private static final int POSICAO_BYTES_REDSexo = 140;
	private static final int TAMANHO_BYTES_REDSexo = 1;

	private static final int POSICAO_BYTES_REDIDEstudio = 144;
	private static final int TAMANHO_BYTES_REDIDEstudio = 4;

	private static final int POSICAO_BYTES_REDIDEstudioHV = 148;
	private static final int TAMANHO_BYTES_REDIDEstudioHV = 4;

	private static final int POSICAO_BYTES_REDPeso_Gramos = 152;
	private static final int TAMANHO_BYTES_REDPeso_Gramos = 4;

	private static final int POSICAO_BYTES_REDAltura_cm = 156;
	private static final int TAMANHO_BYTES_REDAltura_cm = 2;

	private static final int POSICAO_BYTES_REDNombre_Medico_Operador = 158;
	private static final int TAMANHO_BYTES_REDNombre_Medico_Operador = 41;

	private static final int POSICAO_BYTES_REDApellido_Medico_Operador = 199;
	private static final int TAMANHO_BYTES_REDApellido_Medico_Operador = 41;

	private static final int POSICAO_BYTES_REDNombre_Medico_Derivador = 240;
	private static final int TAMANHO_BYTES_REDNombre_Medico_Derivador = 41;

	private static final int POSICAO_BYTES_REDApellido_Medico_Derivador = 281;
	private static final int TAMANHO_BYTES_REDApellido_Medico_Derivador = 41;

	private static final int POSICAO_BYTES_REDInstitucion_de_Adquisicion = 322;
	private static final int TAMANHO_BYTES_REDInstitucion_de_Adquisicion = 81;

	private static final int POSICAO_BYTES_REDObra_Social = 403;
	private static final int TAMANHO_BYTES_REDObra_Social = 41;

	private static final int POSICAO_BYTES_REDNumeroDeAfiliado = 444;
	private static final int TAMANHO_BYTES_REDNumeroDeAfiliado = 41;

	private static final int POSICAO_BYTES_REDMarcapaso_Tipo = 485;
	private static final int TAMANHO_BYTES_REDMarcapaso_Tipo = 1;

	private static final int POSICAO_BYTES_REDMarcapaso_FCminima = 486;
	private static final int TAMANHO_BYTES_REDMarcapaso_FCminima = 2;

	private static final int POSICAO_BYTES_REDMarcapaso_FCmaxima = 488;
	private static final int TAMANHO_BYTES_REDMarcapaso_FCmaxima = 2;

	private static final int POSICAO_BYTES_REDMarcapaso_Histeresis = 490;
	private static final int TAMANHO_BYTES_REDMarcapaso_Histeresis = 1;

	private static final int POSICAO_BYTES_REDMarcapaso_Histeresisporiento = 491;
	private static final int TAMANHO_BYTES_REDMarcapaso_Histeresisporiento = 1;

	private static final int POSICAO_BYTES_REDMarcapaso_IntervaloAV = 492;
	private static final int TAMANHO_BYTES_REDMarcapaso_IntervaloAV = 2;

	private static final int POSICAO_BYTES_REDMotivoDeEstudio = 494;
	private static final int TAMANHO_BYTES_REDMotivoDeEstudio = 201;

	private static final int POSICAO_BYTES_REDMedicacion = 695;
	private static final int TAMANHO_BYTES_REDMedicacion = 201;

	private static final int POSICAO_BYTES_REDRSN = 896;
	private static final int TAMANHO_BYTES_REDRSN = 2;

	/**
	 * REDDSN ends the layout at offset 899, so a setter of this field needs a getDados() array of
	 * at least 900 bytes, or escreveBytes goes out of bounds.
	 */
	private static final int POSICAO_BYTES_REDDSN = 898;
	private static final int TAMANHO_BYTES_REDDSN = 2;	
	
	
	/**
	 * Keeps the given record and creates the three width helpers once, so later accessor calls
	 * allocate no helpers.
	 */
	public TDataEnBinTarjetaUnsigned(TDataEnBinTarjeta tDataEnBinTarjeta) {
		this.tDataEnBinTarjeta = tDataEnBinTarjeta;

		this.shortHelper = new uShort();
		this.byteHelper = new uByte();
		this.intHelper = new UInt();
	}

	public TDataEnBinTarjeta gettDataEnBinTarjeta() {
		return tDataEnBinTarjeta;
	}

	/**
	 * Two-byte getter pattern: copies the two field bytes, reverses them, and has shortHelper
	 * decode the result from index 0; the (short) cast turns a decoded 65535 back into -1.
	 */
	public short getREDAltura_cm() {
		byte[] altura = getValorBytes(POSICAO_BYTES_REDAltura_cm,
				TAMANHO_BYTES_REDAltura_cm);
		shortHelper.read(inverteOrdemBytes(altura), 0);

		return (short) shortHelper.getValue();
	}

	/**
	 * The (char) cast reinterprets the signed short as an unsigned 16-bit value, e.g. -1 becomes
	 * 65535, and the bytes from write() are reversed before being stored, mirroring the getter.
	 */
	public void setREDAltura_cm(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDAltura_cm);
	}

	/**
	 * Same two-byte path as getREDAltura_cm, applied to offsets 2..3.
	 */
	public short getREDAnio_Inicio() {
		byte[] anoInicio = getValorBytes(POSICAO_BYTES_REDAnio_Inicio,
				TAMANHO_BYTES_REDAnio_Inicio);
		shortHelper.read(inverteOrdemBytes(anoInicio), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDAnio_Inicio(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDAnio_Inicio);
	}

	public short getREDAnio_Nacimiento() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDAnio_Nacimiento,
				TAMANHO_BYTES_REDAnio_Nacimiento);
		shortHelper.read(inverteOrdemBytes(valor), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDAnio_Nacimiento(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes),
				POSICAO_BYTES_REDAnio_Nacimiento);
	}

	/**
	 * REDDSN and REDRSN are the last two two-byte fields, at offsets 898 and 896.
	 */
	public short getREDDSN() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDDSN,
				TAMANHO_BYTES_REDDSN);
		shortHelper.read(inverteOrdemBytes(valor), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDDSN(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDDSN);
	}

	public short getREDMarcapaso_FCmaxima() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMarcapaso_FCmaxima,
				TAMANHO_BYTES_REDMarcapaso_FCmaxima);
		shortHelper.read(inverteOrdemBytes(valor), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDMarcapaso_FCmaxima(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes),
				POSICAO_BYTES_REDMarcapaso_FCmaxima);
	}

	/**
	 * The pacemaker minimum and maximum rates are separate two-byte fields at 486 and 488, read
	 * and written independently, so no order between them is enforced here.
	 */
	public short getREDMarcapaso_FCminima() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMarcapaso_FCminima,
				TAMANHO_BYTES_REDMarcapaso_FCminima);
		shortHelper.read(inverteOrdemBytes(valor), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDMarcapaso_FCminima(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes),
				POSICAO_BYTES_REDMarcapaso_FCminima);
	}

	public short getREDMarcapaso_IntervaloAV() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMarcapaso_IntervaloAV,
				TAMANHO_BYTES_REDMarcapaso_IntervaloAV);
		shortHelper.read(inverteOrdemBytes(valor), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDMarcapaso_IntervaloAV(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes),
				POSICAO_BYTES_REDMarcapaso_IntervaloAV);
	}

	public short getREDRSN() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDRSN,
				TAMANHO_BYTES_REDRSN);
		shortHelper.read(inverteOrdemBytes(valor), 0);

		return (short) shortHelper.getValue();
	}

	public void setREDRSN(short valor) {
		shortHelper.setValue((char) valor);

		byte[] bytes = shortHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDRSN);
	}

	//uBytes
	public short getREDDia_Inicio() {
		// One-byte fields need no reversal: the single byte at the field offset goes straight to
		// byteHelper, and the value is returned as a short.
		byte[] valor = getValorBytes(POSICAO_BYTES_REDDia_Inicio,
				TAMANHO_BYTES_REDDia_Inicio);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDDia_Inicio(short valor) {
		// Writes exactly one byte at the field offset, built by byteHelper from the given short.
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDDia_Inicio);
	}

	public short getREDDia_Nacimiento() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDDia_Nacimiento,
				TAMANHO_BYTES_REDDia_Nacimiento);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDDia_Nacimiento(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDDia_Nacimiento);
	}

	public short getREDHora_Inicio() {
		// Like the other start-time parts, the hour is its own byte (offset 6), so no range check
		// ties it to the minute at offset 7.
		byte[] valor = getValorBytes(POSICAO_BYTES_REDHora_Inicio,
				TAMANHO_BYTES_REDHora_Inicio);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDHora_Inicio(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDHora_Inicio);
	}

	public short getREDMarcapaso_Histeresis() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMarcapaso_Histeresis,
				TAMANHO_BYTES_REDMarcapaso_Histeresis);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDMarcapaso_Histeresis(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDMarcapaso_Histeresis);
	}

	public short getREDMarcapaso_Histeresisporiento() {
		byte[] valor = getValorBytes(
				POSICAO_BYTES_REDMarcapaso_Histeresisporiento,
				TAMANHO_BYTES_REDMarcapaso_Histeresisporiento);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDMarcapaso_Histeresisporiento(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes },
				POSICAO_BYTES_REDMarcapaso_Histeresisporiento);
	}

	public short getREDMarcapaso_Tipo() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMarcapaso_Tipo,
				TAMANHO_BYTES_REDMarcapaso_Tipo);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDMarcapaso_Tipo(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDMarcapaso_Tipo);
	}

	public short getREDMes_Inicio() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMes_Inicio,
				TAMANHO_BYTES_REDMes_Inicio);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDMes_Inicio(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDMes_Inicio);
	}

	public short getREDMes_Nacimiento() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMes_Nacimiento,
				TAMANHO_BYTES_REDMes_Nacimiento);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDMes_Nacimiento(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDMes_Nacimiento);
	}

	public short getREDMin_Inicio() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDMin_Inicio,
				TAMANHO_BYTES_REDMin_Inicio);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDMin_Inicio(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDMin_Inicio);
	}

	/**
	 * Same one-byte path, applied to offset 140.
	 */
	public short getREDSexo() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDSexo,
				TAMANHO_BYTES_REDSexo);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDSexo(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDSexo);
	}

	/**
	 * Reads offset 0, the first byte of the layout.
	 */
	public short getREDTipoDeCabecera() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDTipoDeCabecera,
				TAMANHO_BYTES_REDTipoDeCabecera);
		byteHelper.read(valor[0]);

		return byteHelper.getValue();
	}

	public void setREDTipoDeCabecera(short valor) {
		byteHelper.setValue(valor);

		byte bytes = byteHelper.write();
		escreveBytes(new byte[] { bytes }, POSICAO_BYTES_REDTipoDeCabecera);
	}

	
	/**
	 * Four-byte getter pattern: e.g. stored bytes 01 00 00 00 at offset 144 are reversed to 00 00
	 * 00 01 and read big-endian by UInt.read, giving 1, so the lowest byte comes first in the
	 * array; UInt.read masks the result to the range 0..4294967295.
	 */
	public long getREDIDEstudio() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDIDEstudio,
				TAMANHO_BYTES_REDIDEstudio);
		intHelper.read(inverteOrdemBytes(valor), 0);

		return intHelper.getValue();
	}

	/**
	 * The bytes from intHelper.write() are reversed before storing, the inverse of the getter's
	 * reversal.
	 */
	public void setREDIDEstudio(long valor) {
		intHelper.setValue(valor);

		byte[] bytes = intHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDIDEstudio);
	}	
	
	public long getREDIDEstudioHV() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDIDEstudioHV,
				TAMANHO_BYTES_REDIDEstudioHV);
		intHelper.read(inverteOrdemBytes(valor), 0);

		return intHelper.getValue();
	}

	public void setREDIDEstudioHV(long valor) {
		intHelper.setValue(valor);

		byte[] bytes = intHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDIDEstudioHV);
	}	
	
	
	
	/**
	 * The patient ID sits at offsets 8..11, right after the start minute.
	 */
	public long getREDIDPaciente() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDIDPaciente,
				TAMANHO_BYTES_REDIDPaciente);
		intHelper.read(inverteOrdemBytes(valor), 0);

		return intHelper.getValue();
	}

	public void setREDIDPaciente(long valor) {
		intHelper.setValue(valor);

		byte[] bytes = intHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDIDPaciente);
	}
	
	/**
	 * REDPeso_Gramos is four bytes (offsets 152..155), the same unsigned 32-bit path as the study
	 * IDs.
	 */
	public long getREDPeso_Gramos() {
		byte[] valor = getValorBytes(POSICAO_BYTES_REDPeso_Gramos,
				TAMANHO_BYTES_REDPeso_Gramos);
		intHelper.read(inverteOrdemBytes(valor), 0);

		return intHelper.getValue();
	}

	public void setREDPeso_Gramos(long valor) {
		intHelper.setValue(valor);

		byte[] bytes = intHelper.write();
		escreveBytes(inverteOrdemBytes(bytes), POSICAO_BYTES_REDPeso_Gramos);
	}	
	
	
	/**
	 * String getter pattern: skips the leading length byte and decodes the remaining TAMANHO-1
	 * bytes as Cp1252, ignoring the stored length; trim() removes the trailing zero-byte padding
	 * (decoded as U+0000) together with any leading or trailing spaces.
	 */
	public String getREDApellido_Medico_Derivador() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDApellido_Medico_Derivador + 1,
							TAMANHO_BYTES_REDApellido_Medico_Derivador - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			// On an unsupported charset the stack trace is printed and callers receive null
			// instead of a string.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the full fixed-width slot, length byte included, so zero padding overwrites the tail
	 * of any longer previous text.
	 */
	public void setREDApellido_Medico_Derivador(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDApellido_Medico_Derivador),
				POSICAO_BYTES_REDApellido_Medico_Derivador);
	}

	public String getREDApellido_Medico_Operador() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDApellido_Medico_Operador + 1,
							TAMANHO_BYTES_REDApellido_Medico_Operador - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDApellido_Medico_Operador(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDApellido_Medico_Operador),
				POSICAO_BYTES_REDApellido_Medico_Operador);
	}

	/**
	 * Reads offsets 54..92, the 39 text bytes after the length byte at 53.
	 */
	public String getREDApellido_Paciente() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDApellido_Paciente + 1,
							TAMANHO_BYTES_REDApellido_Paciente - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDApellido_Paciente(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDApellido_Paciente),
				POSICAO_BYTES_REDApellido_Paciente);
	}

	/**
	 * For the 21-byte document slot at 119, the text lies in offsets 120..139, at most 20
	 * characters.
	 */
	public String getREDDocumento() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDDocumento + 1,
							TAMANHO_BYTES_REDDocumento - 1), CHARSET_CP1252)
					.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDDocumento(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDDocumento),
				POSICAO_BYTES_REDDocumento);
	}

	/**
	 * The widest name-type slot (81 bytes at 322), giving up to 80 text bytes.
	 */
	public String getREDInstitucion_de_Adquisicion() {
		try {
			return new String(
					getValorBytes(
							POSICAO_BYTES_REDInstitucion_de_Adquisicion + 1,
							TAMANHO_BYTES_REDInstitucion_de_Adquisicion - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDInstitucion_de_Adquisicion(String valor) {
		escreveBytes(preparaString(valor,
				TAMANHO_BYTES_REDInstitucion_de_Adquisicion),
				POSICAO_BYTES_REDInstitucion_de_Adquisicion);
	}

	public String getREDMedicacion() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDMedicacion + 1,
							TAMANHO_BYTES_REDMedicacion - 1), CHARSET_CP1252)
					.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDMedicacion(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDMedicacion),
				POSICAO_BYTES_REDMedicacion);
	}

	/**
	 * A 201-byte slot holds up to 200 text bytes; the stored length of a 200-character text is
	 * (byte) 200, i.e. -56, which this getter never reads.
	 */
	public String getREDMotivoDeEstudio() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDMotivoDeEstudio + 1,
							TAMANHO_BYTES_REDMotivoDeEstudio - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDMotivoDeEstudio(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDMotivoDeEstudio),
				POSICAO_BYTES_REDMotivoDeEstudio);
	}

	public String getREDNombre_Medico_Derivador() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDNombre_Medico_Derivador + 1,
							TAMANHO_BYTES_REDNombre_Medico_Derivador - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDNombre_Medico_Derivador(String valor) {
		escreveBytes(preparaString(valor,
				TAMANHO_BYTES_REDNombre_Medico_Derivador),
				POSICAO_BYTES_REDNombre_Medico_Derivador);
	}

	public String getREDNombre_Medico_Operador() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDNombre_Medico_Operador + 1,
							TAMANHO_BYTES_REDNombre_Medico_Operador - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDNombre_Medico_Operador(String valor) {
		escreveBytes(preparaString(valor,
				TAMANHO_BYTES_REDNombre_Medico_Operador),
				POSICAO_BYTES_REDNombre_Medico_Operador);
	}

	/**
	 * Reads offsets 13..51; byte 12 holds the length written by the setter.
	 */
	public String getREDNombre_Paciente() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDNombre_Paciente + 1,
							TAMANHO_BYTES_REDNombre_Paciente - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDNombre_Paciente(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDNombre_Paciente),
				POSICAO_BYTES_REDNombre_Paciente);
	}

	public String getREDNumeroDeAfiliado() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDNumeroDeAfiliado + 1,
							TAMANHO_BYTES_REDNumeroDeAfiliado - 1),
					CHARSET_CP1252).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDNumeroDeAfiliado(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDNumeroDeAfiliado),
				POSICAO_BYTES_REDNumeroDeAfiliado);
	}

	public String getREDObra_Social() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDObra_Social + 1,
							TAMANHO_BYTES_REDObra_Social - 1), CHARSET_CP1252)
					.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDObra_Social(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDObra_Social),
				POSICAO_BYTES_REDObra_Social);
	}

	/**
	 * REDTipoDoc is read from 99..118, just before the document number slot.
	 */
	public String getREDTipoDoc() {
		try {
			return new String(
					getValorBytes(POSICAO_BYTES_REDTipoDoc + 1,
							TAMANHO_BYTES_REDTipoDoc - 1), CHARSET_CP1252)
					.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setREDTipoDoc(String valor) {
		escreveBytes(preparaString(valor, TAMANHO_BYTES_REDTipoDoc),
				POSICAO_BYTES_REDTipoDoc);
	}

	/**
	 * Copies byteValue into the getDados() array starting at from, one index at a time; an index
	 * past the array end throws ArrayIndexOutOfBoundsException after the earlier bytes are already
	 * written.
	 */
	private void escreveBytes(byte[] byteValue, int from) {
		for (int i = 0; i < byteValue.length; i++) {
			tDataEnBinTarjeta.getDados()[from + i] = byteValue[i];
		}
	}

	// first byte holds the string length, the text follows it
	private byte[] preparaString(String valor, int tamanho) {
		// Builds a zero-filled slot of exactly tamanho bytes; e.g. "Ana" with tamanho 40 gives [3,
		// 'A', 'n', 'a', 0, ... 0].
		byte[] bytes = new byte[tamanho];
		// A null valor leaves the slot all zeros, so the setter clears the field and the getter
		// then returns "".
		if (valor != null) {
			try {
				// Stores the character count cast to byte, keeping only its low 8 bits.
				bytes[0] = (byte) valor.length();
				byte[] bytesString = valor.getBytes(CHARSET_CP1252);
				// Copies at most tamanho-1 text bytes; text longer than that is cut off and
				// shorter text leaves the rest zero.
				for (int i = 0; i < tamanho - 1; i++) {
					if (i < bytesString.length) {
						bytes[i + 1] = bytesString[i];
					}
				}
				return bytes;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return bytes;
	}

	/**
	 * Arrays.copyOfRange pads with zero bytes when from + tamanho runs past the array end, and
	 * throws if from is beyond the array length.
	 */
	private byte[] getValorBytes(int from, int tamanho) {
		byte[] bytes = Arrays.copyOfRange(tDataEnBinTarjeta.getDados(), from,
				from + tamanho);

		// A zero-width range would return an empty array; substituting one zero byte lets the
		// one-byte getters index [0] without failing.
		if (bytes == null || bytes.length == 0) {
			bytes = new byte[1];
		}

		return bytes;
	}

	/**
	 * Returns a new array in reverse order, leaving the input untouched; e.g. [0x34, 0x12] becomes
	 * [0x12, 0x34].
	 */
	private byte[] inverteOrdemBytes(byte[] valor) {
		byte[] bytesInvertidos = new byte[valor.length];

		for (int i = 0; i < valor.length; i++) {
			bytesInvertidos[(bytesInvertidos.length - 1) - i] = valor[i];
		}

		return bytesInvertidos;
	}
}
