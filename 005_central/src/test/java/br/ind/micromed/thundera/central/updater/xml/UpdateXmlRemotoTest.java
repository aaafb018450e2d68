/*
 * Runs UpdateXmlRemoto.main and captures what it prints to System.out, then parses that text with
 * JDOM and checks the first child of inserts, changes and deletes. It then feeds the same text to
 * UpdateXml to read the version and the JVM path.
 */
package br.ind.micromed.thundera.central.updater.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * The sample update manifest, read back by the parser and by UpdateXml.
 */
class UpdateXmlRemotoTest {

	@Test
	void imprimeManifestoCompleto() throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(saida, true));
		try {
			UpdateXmlRemoto.main(new String[0]);
		} finally {
			// System.out is restored in finally, so output from later code is not captured even if
			// main throws.
			System.setOut(original);
		}
		String xml = saida.toString();
		Element update = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		assertEquals("update", update.getName());
		assertEquals("/lib/Remoto-0.0.1.1026.jar", update.getChild("inserts").getChild("insert").getChildText("file"));
		assertEquals("^(UniKeyJavaMMD)", update.getChild("changes").getChild("change").getChildText("regex"));
		assertEquals("/lib", update.getChild("deletes").getChild("delete").getChildText("path"));
		UpdateXml lido = new UpdateXml(xml.getBytes(StandardCharsets.UTF_8));
		assertEquals("0.0.1.1026", lido.extrairVersao());
		assertEquals("/jre", lido.extrairJVM());
	}
}
