/*
 * Round-trips a diary through DiarioXml obtained from a Spring context, then checks the empty
 * diary's exact output and that unreadable bytes give null. The context is loaded once before all
 * tests and destroyed after them, so both tests share the one bean.
 */
package br.ind.micromed.thundera.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.jasper.Diario;
import br.ind.micromed.thundera.util.jasper.DiarioEvento;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiarioXmlTest {

	private static DiarioXml diarioXml;

	// joined as the programs join it: SpringIoC.load of a context that scans the package
	@BeforeAll
	static void carregaContexto() {
		// The inline beans document only enables component scanning of the xml package, so
		// SpringIoC.inject can find DiarioXml.
		SpringIoC.load(("<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:context=\"http://www.springframework.org/schema/context\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.springframework.org/schema/context https://www.springframework.org/schema/context/spring-context.xsd\">"
				+ "<context:component-scan base-package=\"br.ind.micromed.thundera.util.xml\"/></beans>").getBytes());
		diarioXml = SpringIoC.inject(DiarioXml.class);
	}

	@AfterAll
	static void fechaContexto() {
		SpringIoC.destroy();
	}

	@Test
	void diarioGravadoELidoDeVolta() throws Exception {
		Diario diario = new Diario();
		diario.setEventos(Arrays.asList(new DiarioEvento("10/04/2024", "09:15", "Palpitação"),
				new DiarioEvento("10/04/2024", "13:40", "Tontura")));
		diario.setObservacao("Sem queixas");
		ByteArrayOutputStream saida = new ByteArrayOutputStream();

		diarioXml.gerador(diario, saida);
		String xml = saida.toString("UTF-8");

		// Only the start is compared: each event's text is written in an observacao element, and
		// the list carries a class attribute naming ArrayList.
		assertTrue(xml.startsWith("<diario><eventos class=\"java.util.ArrayList\"><evento><data>10/04/2024</data>"
				+ "<hora>09:15</hora><observacao>Palpitação</observacao></evento>"), xml);
		Diario lido = diarioXml.ler(xml.getBytes("UTF-8"));
		assertEquals("Sem queixas", lido.getObservacao());
		assertEquals(2, lido.getEventos().size());
		DiarioEvento segundo = lido.getEventos().get(1);
		// Reading back restores the event text into evento, the field the writer put under
		// observacao.
		assertEquals("10/04/2024 13:40 Tontura", segundo.getData() + " " + segundo.getHora() + " " + segundo.getEvento());
	}

	@Test
	void diarioVazioEConteudoInvalido() throws Exception {
		Diario vazio = new Diario();
		vazio.setEventos(new ArrayList<DiarioEvento>());
		ByteArrayOutputStream saida = new ByteArrayOutputStream();

		diarioXml.gerador(vazio, saida);

		// An empty list is written as an empty eventos element, and a detalhes element appears
		// although the test never set it.
		assertEquals("<diario><eventos /><detalhes /></diario>", saida.toString("UTF-8").trim());
		assertTrue(diarioXml.ler(saida.toByteArray()).getEventos().isEmpty());
		// Content that is not XML yields null rather than an exception.
		assertNull(diarioXml.ler("não é xml".getBytes("UTF-8")));
	}
}
