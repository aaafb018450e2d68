/*
 * Converts a Diario to compact XML and back. Writing builds a diario root holding the eventos
 * element made by DiarioTemplate, followed by a detalhes text element. Reading does the same in
 * reverse. Failures in either direction are logged, not thrown.
 */
package br.ind.micromed.thundera.util.xml;

import br.ind.micromed.thundera.util.jasper.Diario;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.xml.template.DiarioTemplate;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiarioXml {

	@Autowired
	private DiarioTemplate template;
	
	/**
	 * Writes to the caller's stream, then flushes and closes it, so the stream cannot be reused
	 * afterwards.
	 */
	public void gerador (Diario diario, OutputStream output) {
		try {
			Document document = new Document(new Element("diario"));
			Element root = document.getRootElement();
			// Child order is fixed: eventos first, then detalhes.
			root.addContent( template.criar(diario.getEventos()) )
				.addContent( new Element("detalhes").setText(diario.getObservacao()) );
			
			// Compact output without an XML declaration or encoding, e.g.
			// <diario><eventos/><detalhes>text</detalhes></diario> for a diary with no events.
			Format format = Format.getCompactFormat();
			format.setIgnoreTrAXEscapingPIs(true);
			format.setOmitDeclaration(true);
			format.setOmitEncoding(true);
			XMLOutputter outputter = new XMLOutputter( format );
			outputter.output(document, output);
			output.flush();
			IOUtils.closeQuietly(output);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}		
	}
	
	/**
	 * Returns null when parsing fails. Missing children do not throw here: a missing detalhes
	 * gives a null observacao, and a missing eventos gives an empty event list, because recuperar
	 * catches the resulting exception.
	 */
	public Diario ler (byte[] conteudo) {
		Diario diario = null;
		try {
			SAXBuilder sax = new SAXBuilder();
			// external entities and DTDs are never resolved
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream stream = new ByteArrayInputStream(conteudo);
			Document document = sax.build(stream);
			Element root = document.getRootElement();
			// The stream can be closed once build has returned, because the tree is already fully
			// in memory.
			stream.close();
			diario = new Diario();

			diario.setEventos( template.recuperar( root.getChild("eventos") ) );
			diario.setObservacao( root.getChildText("detalhes") );
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return diario;
	}	
}
