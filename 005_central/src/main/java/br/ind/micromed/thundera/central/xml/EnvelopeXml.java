/*
 * Turns a received XML envelope into an Exame with its list of Pacote. The bytes are parsed with
 * JDOM, the root's exame child goes to ExameTemplate and its pacotes child goes to PacoteTemplate,
 * and the packages are then attached to the exam. Errors are logged rather than thrown.
 */
package br.ind.micromed.thundera.central.xml;

import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.xml.template.ExameTemplate;
import br.ind.micromed.thundera.central.xml.template.PacoteTemplate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnvelopeXml {

	@Autowired
	private ExameTemplate	exameTemplate;

	@Autowired
	private PacoteTemplate	pacoteTemplate;

	/**
	 * Returns null when the bytes cannot be parsed. A failure in either template is caught inside
	 * that template, so a parsed envelope still yields an exam, possibly with unset fields or an
	 * empty package list.
	 */
	public Exame ler(byte[] conteudo) {

		Exame exame = null;

		try {

			SAXBuilder sax = new SAXBuilder();

			// Do not resolve external entities or DTDs from the received content
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			ByteArrayInputStream stream = new ByteArrayInputStream(conteudo);

			Document document = sax.build(stream);

			Element root = document.getRootElement();

			stream.close();

			exame = this.exameTemplate.recuperar(root.getChild("exame"));

			List<Pacote> pacotes = this.pacoteTemplate.recuperar(root.getChild("pacotes"));

			exame.setPacotes(pacotes);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return exame;

	}

}
