/*
 * Reads a Wincardio XML exam file into the ParserExame field map and tags each result as an ECG
 * exam. extrair passes an empty map to the private parser method, which fills it from the file
 * name, the call arguments and the Paciente and Exame elements. parser asks identificaEletro to
 * classify the electrocardiograph from the Registros attributes. Any failure clears the map, so
 * extrair returns null instead of a partial result. The static instance is created by getInstance
 * and cleared by destroy, both under the class lock.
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

public class ParserExameWincardio implements ParserExame {

	private static ParserExame parser;
	private final SAXBuilder saxb = new SAXBuilder();
	
	{
		// impede a resolucao de entidades externas (XXE)
		saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	public static synchronized ParserExame getInstance() {
		return parser == null ? parser = new ParserExameWincardio() : parser;
	}
	
	@Override
	public Map<String, Object> extrair(File exame, boolean clinicaLocal, long tamanhoPacote, String status) {
		
		final Map<String, Object> params = new HashMap<String, Object>();
		
		//extrai parametros do arquivo
		parser(params, exame, clinicaLocal, tamanhoPacote, status);
		
		if(!params.isEmpty() && params.containsKey(ParserExame.EXAME_PACIENTE)) {
			return params;
		}
		
		return null;
		
	}
	
	@Override
	public void destroy() {
		
		synchronized (ParserExameWincardio.class) {
			
			parser = null;
			
		}
		
	}
	
	private void parser(final Map<String, Object> params, final File exame, final boolean clinicaLocal, final long tamanhoPacote, final String status) {
		
		try {
			
			final Document document = this.saxb.build(exame);
			final Element nodeRoot = document.getRootElement();
			
			DateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
			
			params.put(ParserExame.EXAME_TIPO, "ECG");
			// Upper-casing makes the urgent suffix #E.WXML case-insensitive.
			params.put(ParserExame.EXAME_URGENTE, exame.getName().toUpperCase().endsWith("#E.WXML"));
			params.put(ParserExame.EXAME_EQUIPAMENTO, "Wincardio");
			params.put(ParserExame.EXAME_EXTENSAO, FilenameUtils.getExtension(exame.getName()).toUpperCase());
			params.put(ParserExame.EXAME_ARQUIVO, exame.getName());
			params.put(ParserExame.EXAME_CLINICALOCAL, clinicaLocal);
			params.put(ParserExame.EXAME_STATUS, status);
			params.put(ParserExame.EXAME_TAMANHOORIGINAL, exame.length());
			params.put(ParserExame.EXAME_TAMANHOPACOTE, tamanhoPacote);

			final Element nodePaciente = nodeRoot.getChild("Paciente");
			
			params.put(ParserExame.EXAME_PACIENTE, nodePaciente.getChildText("Nome"));
			// Only the exact text M maps to Masculino; anything else maps to Feminino, and a
			// missing Sexo element throws.
			params.put(ParserExame.EXAME_SEXO, nodePaciente.getChildText("Sexo").equals("M") ? "Masculino" : "Feminino");
			params.put(ParserExame.EXAME_CPF, nodePaciente.getChild("CPF") == null ? "" : nodePaciente.getChildText("CPF"));
			params.put(ParserExame.EXAME_RG, nodePaciente.getChild("RG") == null ? "" : nodePaciente.getChildText("RG"));
			params.put(ParserExame.EXAME_REGISTROCLINICO, nodePaciente.getChildText("RegistroClinico"));
			
			params.put(ParserExame.EXAME_DATA_NASCIMENTO, "");
			String dataNascimento = nodePaciente.getChildText("DataNascimento");
			if(dataNascimento != null && !dataNascimento.isEmpty()) {
				// A birth date that does not parse with dd/MM/yyyy throws and discards the whole
				// exam; a date that parses is written back in the same pattern.
				Date data = dFormat.parse(dataNascimento);
				params.put(ParserExame.EXAME_DATA_NASCIMENTO, dFormat.format(data));
			}
			
			final Element nodeExame = nodeRoot.getChild("Exame");
			
			// Data and Hora are joined as text with one space, and neither is validated.
			params.put(ParserExame.EXAME_DATA, nodeExame.getChildText("Data") + " " + nodeExame.getChildText("Hora"));
			
			params.put(ParserExame.EXAME_CONVENIO, nodeExame.getChildText("Convenio"));
			
			params.put(ParserExame.EXAME_NUMEROEXAME, nodeExame.getChildText("NroExame"));
			params.put(ParserExame.EXAME_QUANTIDADEREGISTROS, nodeExame.getChildText("NroRegistroDoLaudo"));
			
			// Throws if Registros or TaxaAmostragem is missing. The error is caught below, so the
			// exam is then discarded.
			params.put(ParserExame.EXAME_ELETROCARDIOGRAFO, identificaEletro(nodeExame));
			
			final Element nodeMedicoResponsavel = nodeExame.getChild("Medicos").getChild("Solicitante");
			params.put(ParserExame.EXAME_MEDICO, nodeMedicoResponsavel.getChildText("Nome"));
			
		}catch(Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
			// Clearing the map makes the patient-key check in extrair fail, so no partly filled
			// map leaves this class.
			params.clear();
			
		}
		
	}
	
	private String identificaEletro(final Element nodeExame) {
		
		String msg = "Linha ";
		
		String tipo = "";
		
		final Element nodeRegistros = nodeExame.getChild("Registros");
		
		String taxaAmostragem = nodeRegistros.getAttribute("TaxaAmostragem").getValue();
		
		// The default type comes from the sampling rate: any value containing 600 gives USB, and
		// anything else gives Serial.
		tipo = taxaAmostragem.contains("600")? "USB" : "Serial";
		
		try {
			
			// Sensibilidade is optional: a missing attribute or a non-numeric value before /1mV is
			// ignored, and the rate-based type stays.
			String sensibilidade = nodeRegistros.getAttribute("Sensibilidade").getValue().split("/1mV")[0];
			
			// For example, TaxaAmostragem 600 with Sensibilidade 400/1mV yields Linha Air, while
			// 100/1mV yields Linha USB.
			tipo = Integer.parseInt(sensibilidade) > 200 ? "Air" : tipo;
			
		}catch(Exception ex) { }
		
		msg += tipo;
		
		return msg;
		
	}
	
}
