package br.ind.micromed.thundera.central.updater.xml;

import java.io.ByteArrayOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

class UpdateXmlRemoto {

	public static void main(String[] args) throws Exception {
		Document document = new Document(new Element("update"));
		Element root = document.getRootElement();
		Element child0 = new Element("versao").setText("0.0.1.1026");
		root.addContent(child0);
		Element element0 = new Element("inserts");
		for(int x = 0; x < 1; x ++) {
			Element element1 = new Element("insert");
			Element child00 = new Element("file").setText("/lib/Remoto-0.0.1.1026.jar");
			Element child01 = new Element("path").setText("/lib");
			element1.addContent(child00).addContent(child01);
			element0.addContent(element1);
		}
		root.addContent(element0);
		Element element2 = new Element("changes");
		for(int x = 0; x < 1; x ++) {
			Element element3 = new Element("change");
			Element child10 = new Element("file").setText("/bin/UniKeyJavaMMD.dll");
			Element child11 = new Element("path").setText("/bin");
			Element child12 = new Element("regex").setText("^(UniKeyJavaMMD)");
			element3.addContent(child10).addContent(child11).addContent(child12);
			element2.addContent(element3);
		}
		root.addContent(element2);
		Element element4 = new Element("deletes");
		for(int x = 0; x < 1; x ++) {
			Element element5 = new Element("delete");
			Element child20 = new Element("path").setText("/lib");
			Element child21 = new Element("regex").setText("^(jackson-mapper-asl-)");
			element5.addContent(child20).addContent(child21);
			element4.addContent(element5);
		}
		root.addContent(element4);
		Element element6 = new Element("java");
		Element child30 = new Element("jre").setText("/jre");
		element6.addContent(child30);
		root.addContent(element6);
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		outputter.output(document, byteArray);
		byteArray.flush();
		byteArray.close();
		String xml = new String(byteArray.toByteArray());
		System.out.println(xml);
	}
}
