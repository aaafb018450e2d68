package br.ind.micromed.thundera.remoto.exemplo;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ind.micromed.thundera.http.request.ExamesDisponivelLaudoHttpRequest;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import stubs.webservice.WebserviceStub;

class EstacaoRemotaTest {

	private static final String ESTACAO = "d82b3a39-e85e-4937-9fb3-5f65eeb204d3";
	private static final String CENTRAL = "85a142fa-146c-42fb-a310-7f8f52988da6";

	@Test
	void exameEnviadoPelaEstacaoFicaOferecidoAsCentrais() throws Exception {
		// Port 0 lets the JDK pick a free port, read back through getAddress() when the URL is
		// built. The data path is relative, so the test must run from the module folder (two
		// levels under the project root).
		HttpServer servidor = WebserviceStub.iniciar("127.0.0.1", 0, new File("../../stubs/webservice/data"));
		try {
			EstacaoRemota.iniciaSpring();
			String url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/webservice";
			EstacaoRemota remota = new EstacaoRemota(url, ESTACAO);
			// Relative to the working directory, like the data folder above.
			File arquivo = new File("exames/MAPA0001#E.HMXML");
			byte[] conteudo = FileUtils.readFileToByteArray(arquivo);

			// packets of 200 bytes: the 433-byte sample travels in three
			String uuid = remota.enviar(arquivo, "operador", 200);
			Element envelope = remota.situacao(uuid);
			Element exame = envelope.getChild("exame");
			List<Element> pacotes = envelope.getChild("pacotes").getChildren();

			Map<ExamesDisponivelLaudoHttpRequest.KeyParam, Object> param = new HashMap<>();
			param.put(ExamesDisponivelLaudoHttpRequest.KeyParam.URL, url);
			param.put(ExamesDisponivelLaudoHttpRequest.KeyParam.UUID, CENTRAL);
			param.put(ExamesDisponivelLaudoHttpRequest.KeyParam.TIPOS, "HMXML");
			String oferecidos = (String) SpringIoC.inject(ExamesDisponivelLaudoHttpRequest.class).doRequest(param)
					.get(ExamesDisponivelLaudoHttpRequest.KeyResponse.JSON);

			// assertAll runs every check and reports all failures together, rather than stopping
			// at the first.
			assertAll(() -> assertNotNull(uuid),
					() -> assertEquals("DISPONIVEL", exame.getChildText("status")),
					() -> assertEquals("Joao Lima", exame.getChildText("paciente")),
					() -> assertEquals("true", exame.getChildText("emergencia")),
					() -> assertEquals("Clinica Remota Exemplo", exame.getChildText("remoto")),
					() -> assertEquals(DigestUtils.sha256Hex(conteudo), exame.getChildText("checksum")),
					() -> assertEquals(String.valueOf(conteudo.length), exame.getAttributeValue("tamanho-exame")),
					() -> assertEquals(3, pacotes.size()),
					() -> assertEquals("3", pacotes.get(2).getChildText("indice")),
					() -> assertEquals(conteudo.length - 400L, pacotes.get(2).getAttribute("tamanho-pacote").getLongValue()),
					() -> assertTrue(pacotes.stream().allMatch(p -> "true".equals(p.getChildText("enviado")))),
					() -> assertTrue(oferecidos.contains(uuid) && oferecidos.contains("\"emergencia\":true"), oferecidos));
		} finally {
			// In finally, so the port and the server threads are freed even when an assertion or a
			// request fails.
			servidor.stop(0);
		}
	}

}
