/*
 * Builds an Exame from its XML element, reading most fields from child texts and the three sizes
 * from attributes, and stamps the processing time.
 */
package br.ind.micromed.thundera.central.xml.template;

import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.Date;

import org.jdom2.Element;
import org.springframework.stereotype.Component;

@Component
public class ExameTemplate {

	/**
	 * Fields are filled in order and the first failure stops the rest. A missing clinica child or
	 * a missing or non-numeric size attribute leaves later fields unset while earlier ones stay,
	 * and the partly filled exam is still returned.
	 */
	public Exame recuperar(Element element) {

		Exame exame = null;

		try {

			exame = new Exame();

			exame.setUuid(element.getChildText("uuid"));
			exame.setArquivo(element.getChildText("arquivo"));
			exame.setPaciente(element.getChildText("paciente"));
			exame.setMedico(element.getChildText("medico"));
			exame.setDataExame(element.getChildText("dataexame"));
			// Boolean from a string is true only for "true" in any case, so "TRUE" gives true
			// while "1" or an absent child gives false.
			exame.setEmergencia(new Boolean(element.getChildText("emergencia")));
			exame.setFinalizado(new Boolean(element.getChildText("finalizado")));
			exame.setTipoExame(element.getChildText("tipoexame"));
			exame.setEquipamento(element.getChildText("equipamento"));
			exame.setStatus(element.getChildText("status"));
			exame.setClinicaLocal(new Boolean(element.getChild("clinica").getChildText("local")));
			exame.setChecksum(element.getChildText("checksum"));
			exame.setRemoto(element.getChildText("remoto"));
			exame.setLocalidade(element.getChildText("localidade"));
			exame.setDiario(element.getChildText("diario"));
			exame.setProcessado(new Date());

			exame.setTamanhoExame(element.getAttribute("tamanho-exame").getLongValue());
			exame.setTamanhoPacote(element.getAttribute("tamanho-pacote").getLongValue());
			exame.setOffset(element.getAttribute("offset").getLongValue());

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return exame;

	}

}
