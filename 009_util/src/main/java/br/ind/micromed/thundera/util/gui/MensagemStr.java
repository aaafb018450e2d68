/*
 * Holds fixed Portuguese messages shown to the user. They cover exam and report downloads,
 * transfers of EHE files for triangulation, a checksum error and a changed service encryption key.
 */
package br.ind.micromed.thundera.util.gui;

public class MensagemStr {

	public static final String EXAME_BAIXADO_PELA_CENTRAL = "O exame foi baixado pela Central.";
	
	public static final String LAUDO_COM_ORIENTACOES_MEDICAS = "Este exame possui orientações médicas.";
	
	public static final String EXPORTA_NOVO_LAUDO = "Exporte o laudo novamente.";
	
	public static final String LAUDO_NAO_ENCONTRADO = "Laudo não encontrado. Exporte novamente.";
	
	public static final String DOWNLOAD_AUTOMATICO = "Download Automático.";
	
	public static final String ERRO_CHECKSUM = "Erro checksum.";
	
	public static final String UPLOAD_EHE_TRIANGULACAO = "Enviando arquivo EHE para triangulação.";
	
	public static final String DOWNLOAD_EHE_TRIANGULACAO = "Baixando arquivo EHE para triangulação.";
	
	public static final String DISPONIVEL_EHE_TRIANGULACAO = "Arquivo EHE disponível para importação no Nomad.";
	
	/**
	 * Tells the user that the exam cannot be decrypted because the service's encryption key was
	 * changed.
	 */
	public static final String ERRO_DE_DESCRIPTOGRAFIA = "Chave de criptografia do serviço foi alterada. Exame não pode ser descriptografado.";
	
}
