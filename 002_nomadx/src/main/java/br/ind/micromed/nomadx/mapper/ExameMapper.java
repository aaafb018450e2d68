/*
 * Builds an Exame from the current result row by copying each column by name, then settles its
 * status and worklist link. A stored STATUS_EXAME wins; when it is null, the status is derived
 * from the finalized, report and PACS flags. A positive FK_WORKLIST becomes a WorklistDicom that
 * holds only its id, with no other fields loaded.
 */
package br.ind.micromed.nomadx.mapper;

import br.ind.micromed.nomadx.enums.StatusExame;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.WorklistDicom;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ExameMapper implements Mapper<Exame> {

	public Exame row(ResultSet result) throws SQLException {
		Exame exame = new Exame();
		exame.setId(result.getLong("ID"));
		exame.setUuid(result.getString("UUID"));
		exame.setArquivo(result.getString("ARQUIVO"));
		exame.setPaciente(result.getString("PACIENTE"));
		exame.setSexo(result.getString("SEXO"));
		exame.setDataNascimento(result.getString("DATA_NASCIMENTO"));
		exame.setCpf(result.getString("CPF"));
		exame.setRg(result.getString("RG"));
		exame.setMedico(result.getString("MEDICO"));
		exame.setConvenio(result.getString("CONVENIO"));
		exame.setDataExame(result.getString("DATA_EXAME"));
		exame.setProcessado(result.getTimestamp("PROCESSADO"));
		exame.setTipoExame(result.getString("TIPO_EXAME"));
		exame.setClinicaLocal(result.getBoolean("CLINICA_LOCAL"));
		exame.setTamanhoExame(result.getLong("TAMANHO_EXAME"));
		exame.setEquipamento(result.getString("EQUIPAMENTO"));
		exame.setDiario(result.getString("DIARIO_XML"));
		exame.setNsEquipamento(result.getString("NS_EQUIPAMENTO"));
		exame.setFinalizado(result.getBoolean("FINALIZADO"));
		exame.setTemLaudo(result.getBoolean("TEM_LAUDO"));
		exame.setViuLaudo(result.getBoolean("VIU_LAUDO"));
		
		if(result.getString("STATUS_EXAME") != null) {
			// valueOf throws IllegalArgumentException if the stored text does not exactly match a
			// StatusExame constant name.
			exame.setStatusExame(StatusExame.valueOf(result.getString("STATUS_EXAME")));
		} else {
			// No stored status: derive it from the exam's flags
			boolean sendPacs = false;
			// Any exception from reading SEND_PACS, such as the column being absent from the
			// query, is swallowed and the flag stays false.
			try {
				sendPacs = result.getBoolean("SEND_PACS");
			} catch (Exception e) {}
			
			// Each later check overrides the earlier ones. For example, a finalized exam with a
			// report, FK_WORKLIST 5 and SEND_PACS true goes from EM_ANDAMENTO to REALIZADO, then
			// LAUDADO, then ENVIADO_PACS.
			StatusExame statusExame = StatusExame.EM_ANDAMENTO;
			if(exame.isFinalizado()) {
				statusExame = StatusExame.REALIZADO;
			}
			if(exame.isTemLaudo()) {
				statusExame = StatusExame.LAUDADO;
			}
			if(exame.isTemLaudo() && result.getLong("FK_WORKLIST") > 0 && sendPacs) {
				statusExame = StatusExame.ENVIADO_PACS;
			}
			exame.setStatusExame(statusExame);
		}
		
		
		if (result.getLong("FK_WORKLIST") > 0) {
			WorklistDicom worklistDicom = new WorklistDicom();
			worklistDicom.setId(result.getLong("FK_WORKLIST"));
			exame.setWorklistDicom(worklistDicom);
		}

		return exame;
	}

}
