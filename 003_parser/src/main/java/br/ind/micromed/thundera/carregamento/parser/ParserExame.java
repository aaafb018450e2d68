/*
 * Defines what every exam parser here provides: extrair reads one exam file and returns its fields
 * in a map keyed by the constants below, and destroy drops the implementation's shared instance.
 */
package br.ind.micromed.thundera.carregamento.parser;

import java.io.File;
import java.util.Map;

public interface ParserExame {

	/**
	 * Each constant is a key in the map that extrair returns; the value type depends on the
	 * parser, for example exame.numeroexame holds an Integer in the Hyperview parser and a String
	 * in the Wincardio one.
	 */
	public static final String EXAME_ARQUIVO = "exame.arquivo";
	public static final String EXAME_DATA = "exame.data";
	public static final String EXAME_TIPO = "exame.tipo";
	public static final String EXAME_URGENTE = "exame.urgente";
	public static final String EXAME_PACIENTE = "exame.paciente";
	public static final String EXAME_SEXO = "exame.sexo";
	public static final String EXAME_CPF = "exame.cpf";
	public static final String EXAME_RG = "exame.rg";
	public static final String EXAME_DATA_NASCIMENTO = "exame.datanascimento";
	public static final String EXAME_MEDICO = "exame.medico";
	public static final String EXAME_CONVENIO = "exame.convenio";
	public static final String EXAME_EQUIPAMENTO = "exame.equipamento";
	public static final String EXAME_CLINICALOCAL = "exame.clinicalocal";
	public static final String EXAME_EXTENSAO = "exame.extensao";
	public static final String EXAME_STATUS = "exame.status";
	public static final String EXAME_TAMANHOORIGINAL = "exame.tamanhooriginal";
	public static final String EXAME_TAMANHOPACOTE = "exame.tamanhopacote";
	public static final String EXAME_NUMEROEXAME = "exame.numeroexame";
	public static final String EXAME_REGISTROCLINICO = "exame.registroclinico";
	public static final String EXAME_QUANTIDADEREGISTROS = "exame.quantidaderegistros";
	public static final String EXAME_PROTOCOLO = "exame.protocolo";
	public static final String EXAME_PRONTUARIO = "exame.prontuario";
	public static final String EXAME_ELETROCARDIOGRAFO = "exame.eletrocardiografo";

	/**
	 * Returns null when the file cannot be read as an exam.
	 */
	Map<String, Object> extrair(File exame, boolean clinicaLocal, long tamanhoPacote, String status);
	
	/**
	 * Clears the static instance so that the next getInstance call builds a new one.
	 */
	void destroy();

}
