/*
 * Builds a placeholder patient record with fixed dummy names, physicians, document and body
 * values, and a start date and time read from the current clock. Each call wraps this instance's
 * structure in a new TDataEnBinTarjetaUnsigned and fills it through setters.
 */
package br.ind.micromed.thundera.holter;

import java.util.Calendar;

public class PacienteAnonimo {

	/**
	 * Created once per instance and reused by every call to anonimo; its constructor zero-fills
	 * the bytes.
	 */
	private TDataEnBinTarjeta dadosCartao = new TDataEnBinTarjeta();

	public TDataEnBinTarjetaUnsigned anonimo() {
		
		TDataEnBinTarjetaUnsigned pin = new TDataEnBinTarjetaUnsigned(dadosCartao);

		// One Calendar snapshot supplies both the start date and the start time, so at 14:05 on 3
		// March the record gets day 3, hour 14 and minute 5.
		Calendar cal = Calendar.getInstance();
		
		pin.setREDNombre_Paciente("Anonymous");
		pin.setREDApellido_Paciente("A.");
		pin.setREDDia_Nacimiento((short)1);
		pin.setREDMes_Nacimiento((short)1);
		pin.setREDAnio_Nacimiento((short)1970);
		pin.setREDSexo((short)1);
		pin.setREDDia_Inicio((short)cal.get(Calendar.DAY_OF_MONTH));
		// Calendar months count from zero, hence the +1: March comes back as 2 and is stored as 3.
		pin.setREDMes_Inicio((short)(cal.get(Calendar.MONTH)+1));
		pin.setREDAnio_Inicio((short)cal.get(Calendar.YEAR));
		pin.setREDAltura_cm((short)178);
		pin.setREDPeso_Gramos(73000L);
		pin.setREDMedicacion("");

		pin.setREDNombre_Medico_Derivador("Dr. Anonymous");
		pin.setREDApellido_Medico_Derivador("A.");
		pin.setREDMotivoDeEstudio("");

		pin.setREDNombre_Medico_Operador("Dr. Anonymous");
		pin.setREDApellido_Medico_Operador("A.");

		pin.setREDHora_Inicio((short)cal.get(Calendar.HOUR_OF_DAY));
		pin.setREDMin_Inicio((short)cal.get(Calendar.MINUTE));
		pin.setREDInstitucion_de_Adquisicion("Anonymous");
		pin.setREDMarcapaso_FCmaxima((short)0);
		pin.setREDMarcapaso_FCminima((short)0);

		pin.setREDMarcapaso_Histeresis((short)0);
		pin.setREDMarcapaso_Tipo((short)0);
		pin.setREDMarcapaso_Histeresisporiento((short)0);
		pin.setREDObra_Social("Anonymous");
		pin.setREDNumeroDeAfiliado("");

		pin.setREDTipoDoc("CPF");
		pin.setREDDocumento("000.000.000-00");
		
		return pin;
	}
}
