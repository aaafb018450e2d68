/*
 * Maps a DICOM server settings row into a ServidorDicom. It holds two endpoint groups, worklist
 * and PACS, each with an IP, a port and LAE and TAE names, plus two PACS flags for encapsulated
 * PDF and automatic report sending.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.model.ServidorDicom;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ServidorDicomMapper implements Mapper<ServidorDicom> {

	public ServidorDicom row(ResultSet result) throws SQLException {
		
		ServidorDicom servidorDicom = new ServidorDicom();
		servidorDicom.setId(result.getLong("ID"));
		
		servidorDicom.setWorklistIP(result.getString("WORKLIST_IP"));
		// Through getInt, a NULL port column reads as 0; through getBoolean, NULL flags read as
		// false.
		servidorDicom.setWorklistPorta(result.getInt("WORKLIST_PORTA"));
		servidorDicom.setWorklistLAE(result.getString("WORKLIST_LAE"));
		servidorDicom.setWorklistTAE(result.getString("WORKLIST_TAE"));
		
		servidorDicom.setPacsIP(result.getString("PACS_IP"));
		servidorDicom.setPacsPorta(result.getInt("PACS_PORTA"));
		servidorDicom.setPacsLAE(result.getString("PACS_LAE"));
		servidorDicom.setPacsTAE(result.getString("PACS_TAE"));
		servidorDicom.setPdfEncapsulado(result.getBoolean("PDF_ENCAPSULADO"));
		servidorDicom.setEnvioAutomaticoLaudo(result.getBoolean("ENVIO_AUTOMATICO_LAUDO"));
		
		return servidorDicom;
	}

}
