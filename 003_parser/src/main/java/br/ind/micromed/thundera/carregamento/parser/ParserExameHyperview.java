/*
 * Reads a Hyperview XML exam file into the ParserExame field map and tags each result as a MAPA
 * exam. extrair hands an empty map to the private parser method, which fills it from the file
 * name, the call arguments and the document's paciente, medicosolicitante, convenio, dataexame,
 * id, protocolo and prontuario elements. extrair then keeps the map only if the patient name key
 * was stored. One instance is kept in a static field, created by getInstance and dropped by
 * destroy, both under the class lock.
 */
package br.ind.micromed.thundera.carregamento.parser;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ParserExameHyperview implements ParserExame {

	private static ParserExame parser;
	private final SAXBuilder saxb = new SAXBuilder();
	
	{
		// impede a resolucao de entidades externas (XXE)
		saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	public static ParserExame getInstance() {
		synchronized (ParserExameHyperview.class) {
			return parser == null ? parser = new ParserExameHyperview() : parser;
		}
	}
	
	@Override
	public Map<String, Object> extrair(File exame, boolean clinicaLocal, long tamanhoPacote, String status) {
		
		final Map<String, Object> params = new HashMap<String, Object>();
		
		//extrai parametros do arquivo
		parser(params, exame, clinicaLocal, tamanhoPacote, status);
		
		// Any exception inside parser is logged and swallowed, so a missing patient key is how a
		// failed read shows up here; a failure after the patient name is stored still returns the
		// keys set up to that point.
		if(!params.isEmpty() && params.containsKey(ParserExame.EXAME_PACIENTE)) {
			return params;
		}
		
		return null;
		
	}
	
	@Override
	public void destroy() {
		
		synchronized (ParserExameHyperview.class) {
			
			parser = null;
			
		}
		
	}

	private void parser(final Map<String, Object> params, final File exame, final boolean clinicaLocal, final long tamanhoPacote, final String status) {
		
		try {
			
			final Document document = this.saxb.build(exame);
			
			final Element nodeRoot = document.getRootElement();
			
			// Defaults to the current time, which is kept when dataexame is empty.
			Date data = new Date();
			final DateFormat dFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");

			params.put(ParserExame.EXAME_TIPO, "MAPA");
			// Upper-casing makes the suffix check case-insensitive, so a name ending in #e.hmxml
			// is also urgent.
			params.put(ParserExame.EXAME_URGENTE, exame.getName().toUpperCase().endsWith("#E.HMXML"));
			params.put(ParserExame.EXAME_EQUIPAMENTO, "Hyperview");
			params.put(ParserExame.EXAME_EXTENSAO, FilenameUtils.getExtension(exame.getName()).toUpperCase());
			params.put(ParserExame.EXAME_ARQUIVO, exame.getName());
			params.put(ParserExame.EXAME_CLINICALOCAL, clinicaLocal);
			params.put(ParserExame.EXAME_STATUS, status);
			params.put(ParserExame.EXAME_TAMANHOORIGINAL, exame.length());
			params.put(ParserExame.EXAME_TAMANHOPACOTE, tamanhoPacote);

			final Element nodePaciente = nodeRoot.getChild("paciente");
			
			params.put(ParserExame.EXAME_PACIENTE, nodePaciente.getChildText("nome"));
			// Only the exact text M maps to Masculino; any other value maps to Feminino, and a
			// missing sexo element throws.
			params.put(ParserExame.EXAME_SEXO, nodePaciente.getChildText("sexo").equals("M") ? "Masculino" : "Feminino");
			params.put(ParserExame.EXAME_CPF, nodePaciente.getChild("cpf") == null ? "" : nodePaciente.getChildText("cpf"));
			params.put(ParserExame.EXAME_RG, nodePaciente.getChild("rg") == null ? "" : nodePaciente.getChildText("rg"));
			
			params.put(ParserExame.EXAME_DATA_NASCIMENTO, "");
			String dataNascimento = nodePaciente.getChildText("datanascimento");
			if(dataNascimento != null && !dataNascimento.isEmpty()) {
				// The birth date and the exam date both use the pattern yyyy-MM-dd HH:mm:ss.S z;
				// only the day part of the birth date is kept.
				Date dataNasc = dFormatUTC.parse(dataNascimento);
				params.put(ParserExame.EXAME_DATA_NASCIMENTO, new SimpleDateFormat("dd/MM/yyyy").format(dataNasc));
			}
			
			final Element nodeMedico = nodeRoot.getChild("medicosolicitante");
			params.put(ParserExame.EXAME_MEDICO, nodeMedico.getText());
			
			final Element nodeConvenio = nodeRoot.getChild("convenio");
			params.put(ParserExame.EXAME_CONVENIO, nodeConvenio.getText());
			
			final Element nodeData = nodeRoot.getChild("dataexame");
			if(nodeData.getText() != null && !nodeData.getText().isEmpty()) {
				data = dFormatUTC.parse(nodeData.getText());
			}
			params.put(ParserExame.EXAME_DATA, new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data));
			
			final Element nodeNumero = nodeRoot.getChild("id");
			// A non-numeric id throws NumberFormatException, which ends parsing with the later
			// keys unset.
			params.put(ParserExame.EXAME_NUMEROEXAME, Integer.parseInt(nodeNumero.getText()));
			
			final Element nodeProtocolo = nodeRoot.getChild("protocolo").getChild("nome");
			params.put(ParserExame.EXAME_PROTOCOLO, nodeProtocolo.getText());
			
			final Element nodeProntuario = nodeRoot.getChild("paciente").getChild("prontuario");
			params.put(ParserExame.EXAME_PRONTUARIO, nodeProntuario.getText());
			
		}catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			
		}
		
	}
	
}
