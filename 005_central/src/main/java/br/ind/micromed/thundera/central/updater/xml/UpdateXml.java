package br.ind.micromed.thundera.central.updater.xml;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.ByteArrayInputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class UpdateXml {

	private Document document;
	
	public UpdateXml(byte[] xml) {
		try {
			final SAXBuilder sax = new SAXBuilder();
			// External entities are never resolved from the downloaded XML
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also stops the parser from fetching an external DTD named in a DOCTYPE.
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final ByteArrayInputStream stream = new ByteArrayInputStream(xml);
			document = sax.build(stream);
			stream.close();
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	public String extrairVersao() {
		try {
			Element root = document.getRootElement();
			return root.getChild("versao").getText();
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return "0.0.0.0";
		}
	}
	
	public boolean extrairSplitZip() {
		try {
			Element root = document.getRootElement();
			// split and parts are attributes of the root element, not child elements.
			return root.getAttribute("split").getBooleanValue();
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	public int extrairPartsZip() {
		try {
			Element root = document.getRootElement();
			return root.getAttribute("parts").getIntValue();
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return 0;
		}
	}
	
	public String extrairJVM() {
		try {
			Element root = document.getRootElement();
			Element java = root.getChild("java");
			// null means no JRE change, either because <java> is empty or because it is absent and
			// the lookup throws.
			if(java.getChildren().size() <= 0) { return null; }
			String jre = java.getChildText("jre");
			return jre;
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		}
	}
}
