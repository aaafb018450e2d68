/*
 * Holds an integer error code and builds a Portuguese message from it only when getMessage is
 * called. Each message starts with the same prefix and the numeric code.
 */
package br.ind.micromed.thundera.holter;

public class DLLNomadException extends Exception {

	
	private static final long serialVersionUID = 2074912136094435594L;

	/**
	 * Kept exactly as given, with no range check, so any int is accepted.
	 */
	private int codigo;
	
	public DLLNomadException(int codigo) {
		this.codigo = codigo;
	}
	
	@Override
	public String getMessage() {
	
		// The code always goes into the text, so for example code 2 yields the prefix, "Código: 2
		// - ", and then the file-missing text.
		String msg = "Erro na Dll do Nomad! Código: " + codigo + " - ";
		
		switch (codigo) {
		case 0:
			msg += "OK";
			break;
		case 1:
			msg += "Diretório não existe!";
			break;
		case 2:
			msg += "Arquivo não existe!";
			break;
		case 3:
			msg += "Erro ao criar o arquivo!";
			break;
		case 4:
			msg += "Erro ao salvar o arquivo!";
			break;
		case 5:
			msg += "Erro ao carregar dados do arquivo!";
			break;
		case 6:
			msg += "Não foi possível criar conexão com a DLL!";
			break;
		case 7:
			msg += "O arquivo não possui dados do Paciente!";
			break;
		case 8:
			msg += "Arquivo sem sinal!";
			break;
		case 9:
			msg += "A extensão do arquivo não está correta!";
			break;
		case 10:
			msg += "Erro ao extrair dados do arquivo!";
			break;
		case 11:
			msg += "O exame já possui dados do paciente!";
			break;
		case 12:
			msg += "Não foi possível adicionar os dados do paciente no exame!";
			break;
		// Codes outside 0 to 12, such as -1 or 13, still get the prefix and the number, followed
		// by the not-found text.
		default:
			msg += "Não encontrado";
			break;
		}

		return msg;
	}
}
