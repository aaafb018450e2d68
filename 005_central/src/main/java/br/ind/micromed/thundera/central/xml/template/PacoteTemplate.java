/*
 * Reads every child of the packages element, whatever its name, into a Pacote in document order.
 * An absent packages element yields an empty list.
 */
package br.ind.micromed.thundera.central.xml.template;

import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom2.Element;
import org.springframework.stereotype.Component;

@Component
public class PacoteTemplate {

	public List<Pacote> recuperar(Element element) {

		List<Pacote> pacotes = new ArrayList<Pacote>();

		try {

			for (Element node : element.getChildren()) {

				Pacote pacote = new Pacote();
				pacote.setNome(node.getChildText("nome"));
				// An absent or non-numeric indice throws and ends the loop. Because add comes
				// last, the failing package is dropped and earlier ones are kept, so a failure on
				// the third child returns two packages.
				pacote.setIndice(new Integer(node.getChildText("indice")));
				pacote.setEnviado(new Boolean(node.getChildText("enviado")));
				pacote.setProcessado(new Date());

				pacote.setTempoEnvio(node.getAttribute("tempo-envio").getLongValue());
				pacote.setTamanhoPacote(node.getAttribute("tamanho-pacote").getLongValue());

				pacotes.add(pacote);

			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return pacotes;

	}

}
