/*
 * Reads an integration package: the bytes that GzipUtils.extractFile returns for the entry name
 * exame.xml are parsed as XML, and the fields under the root's exame element are copied into the
 * ParserExame map. The equipment name and extension come from the modalidade element instead of
 * being fixed values. One shared instance is created lazily by the synchronized getInstance and
 * dropped by destroy.
 */
package br.ind.micromed.thundera.carregamento.parser;

import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.zip.GzipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ParserExameIntegracaoZip implements ParserExame {
	
	private static ParserExame parser;
	private final SAXBuilder saxb = new SAXBuilder();

	{
		// impede a resolucao de entidades externas (XXE)
		saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	public static synchronized ParserExame getInstance() {
		return parser == null ? parser = new ParserExameIntegracaoZip() : parser;
	}
	
	@Override
	public Map<String, Object> extrair(File exame, boolean clinicaLocal, long tamanhoPacote, String status) {
		
		try {
			
			byte[] bufferExame = GzipUtils.extractFile(exame, "exame.xml");
			Date data = new Date();
			final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final Document document = this.saxb.build(new ByteArrayInputStream(bufferExame));
			final Element nodeRoot = document.getRootElement();

			final Element nodeExame = nodeRoot.getChild("exame");
			final Element nodeSolicitante = nodeExame.getChild("solicitante");
			final Element nodeModalidade = nodeExame.getChild("modalidade");

			final Map<String, Object> params = new HashMap<String, Object>();
			params.put(ParserExame.EXAME_TIPO, "INTEGRAÇÃO");
			// Only the text true, in any case, sets the flag; a missing emergencia element gives
			// false.
			params.put(ParserExame.EXAME_URGENTE,
					Boolean.parseBoolean(nodeExame.getChildText("emergencia")));
			params.put(ParserExame.EXAME_EQUIPAMENTO, nodeModalidade.getChildText("nome"));
			params.put(ParserExame.EXAME_EXTENSAO, nodeModalidade.getChildText("extensao"));
			params.put(ParserExame.EXAME_ARQUIVO, exame.getName());
			params.put(ParserExame.EXAME_CLINICALOCAL, clinicaLocal);
			params.put(ParserExame.EXAME_STATUS, status);
			params.put(ParserExame.EXAME_TAMANHOORIGINAL, exame.length());
			params.put(ParserExame.EXAME_TAMANHOPACOTE, tamanhoPacote);

			params.put(ParserExame.EXAME_PACIENTE, nodeExame.getChildText("paciente"));
			// Sex, birth date and the other patient fields are copied as raw text with no
			// conversion, and an absent child element stores null.
			params.put(ParserExame.EXAME_SEXO, nodeExame.getChildText("sexo"));
			params.put(ParserExame.EXAME_CPF, nodeExame.getChildText("cpf"));
			params.put(ParserExame.EXAME_RG, nodeExame.getChildText("rg"));
			params.put(ParserExame.EXAME_DATA_NASCIMENTO, nodeExame.getChildText("datanascimento"));
			params.put(ParserExame.EXAME_MEDICO, nodeSolicitante.getChildText("nome"));
			params.put(ParserExame.EXAME_CONVENIO, nodeExame.getChildText("convenio"));
			// A missing or malformed dataexame throws here, so extrair returns null; the seconds
			// are parsed and then dropped by the output pattern.
			data = df.parse(nodeExame.getChildText("dataexame"));
			params.put(ParserExame.EXAME_DATA, new SimpleDateFormat("dd/MM/yyyy HH:mm")
					.format(data));

			// The map is returned without checking that the patient name is present.
			return params;
			
		}catch(Exception ex) {
			
			ex.printStackTrace();
			
			ThunderaLog.error(ex.getMessage(), ex);
			
			// Any failure, including a missing exame, solicitante or modalidade element, ends here
			// with a stack trace, a log entry and a null result.
			return null;
			
		}
		
	}
	
	@Override
	public void destroy() {
		
		synchronized (ParserExameIntegracaoZip.class) {
			
			parser = null;
			
		}
		
	}
	
}
