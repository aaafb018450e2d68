/*
 * Maps DiarioEvento collections to and from an eventos XML element. Each event becomes an evento
 * child with data, hora and observacao texts, and recuperar reads those same three names back.
 */
package br.ind.micromed.thundera.util.xml.template;

import br.ind.micromed.thundera.util.jasper.DiarioEvento;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.springframework.stereotype.Component;

@Component
public class DiarioTemplate {

	/**
	 * An empty collection returns a bare eventos element with no class attribute. A null
	 * collection also ends with that bare element, because it is created before the isEmpty call
	 * fails.
	 */
	public Element criar (Collection<DiarioEvento> obj) {
		Element element = null;
		try {
			element = new Element("eventos");
			if ( obj.isEmpty() ) {
				return element;
			}
			
			// Added only when at least one event exists.
			element.setAttribute( new Attribute("class", "java.util.ArrayList"));
			
			for(DiarioEvento evt : obj) {
				Element evento = new Element("evento");
				
				evento.addContent( new Element("data").setText(evt.getData()) )
					.addContent( new Element("hora").setText(evt.getHora()) )
					.addContent( new Element("observacao").setText(evt.getEvento()) );

				element.addContent(evento);
			}
			
			return element;
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return element;		
	}

	/**
	 * Reads every child without checking its name. A child missing one of the three texts leaves
	 * that field null. A null element yields an empty list after the error is logged.
	 */
	public List<DiarioEvento> recuperar (Element element) {

		List<DiarioEvento> eventos = new ArrayList<DiarioEvento>();
		
		try {

			for(Element child : element.getChildren()) {
				DiarioEvento evento = new DiarioEvento();
				evento.setData( child.getChildText("data") );
				evento.setHora( child.getChildText("hora") );
				evento.setEvento( child.getChildText("observacao") );
				eventos.add(evento);
			}
			
		return eventos;			
		} catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return eventos;
	}
	
}
