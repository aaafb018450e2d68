/*
 * Standalone program that builds a sample update descriptor and prints it as pretty-formatted XML.
 * The root update element gets a versao child plus inserts, changes, deletes and java sections,
 * and each loop adds exactly one entry. UpdateXml reads only versao and java/jre from this
 * structure. The root carries no split or parts attributes, so UpdateXml would report false and 0
 * for this document.
 */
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
		Element versao = new Element("versao").setText("0.0.1.1026");
		root.addContent(versao);
		Element inserts = new Element("inserts");
		// Each loop runs once (x < 1); raising the bound repeats the same entry.
		for(int x = 0; x < 1; x ++) {
			Element insert = new Element("insert");
			Element insertFile = new Element("file").setText("/lib/Remoto-0.0.1.1026.jar");
			Element insertPath = new Element("path").setText("/lib");
			insert.addContent(insertFile).addContent(insertPath);
			inserts.addContent(insert);
		}
		root.addContent(inserts);
		Element changes = new Element("changes");
		for(int x = 0; x < 1; x ++) {
			Element change = new Element("change");
			Element changeFile = new Element("file").setText("/bin/UniKeyJavaMMD.dll");
			Element changePath = new Element("path").setText("/bin");
			Element changeRegex = new Element("regex").setText("^(UniKeyJavaMMD)");
			change.addContent(changeFile).addContent(changePath).addContent(changeRegex);
			changes.addContent(change);
		}
		root.addContent(changes);
		Element deletes = new Element("deletes");
		for(int x = 0; x < 1; x ++) {
			Element delete = new Element("delete");
			Element deletePath = new Element("path").setText("/lib");
			Element deleteRegex = new Element("regex").setText("^(jackson-mapper-asl-)");
			delete.addContent(deletePath).addContent(deleteRegex);
			deletes.addContent(delete);
		}
		root.addContent(deletes);
		Element java = new Element("java");
		Element jre = new Element("jre").setText("/jre");
		java.addContent(jre);
		root.addContent(java);
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		outputter.output(document, byteArray);
		byteArray.flush();
		byteArray.close();
		// Turns the bytes back into text with the platform default charset.
		String xml = new String(byteArray.toByteArray());
		System.out.println(xml);
	}
}
