/*
 * Maps an integer result code from the native library to a Portuguese message for display. Every
 * message begins with the same fixed prefix, and only the suffix after it depends on the code.
 */
package br.ind.micromed.thundera.holter.enums;

public class MensagemErroDll {

	public static String msg(int cod) {
		
		String msg = "Erro Dll do Nomad! ";	
		
		// Codes 0 through 12 each append one fixed text. Code 0 appends the success text, so even
		// a success result still carries the error prefix.
		switch (cod) {			
			case 0:
				msg = msg + "OK";
				break;
			case 1:
				msg = msg + "Diret\u00f3rio n\u00e3o existe!";
				break;
			case 2:
				msg = msg + "Arquivo n\u00e3o existe!";
				break;
			case 3:
				// Codes 3 and 4, which cover create and save failures, add a second line after a
				// newline telling the user to check the card's lock switch.
				msg = msg + "Erro ao criar o arquivo!\n* Verifique a trava de LOCK do cart\u00e3o.";
				break;		
			case 4:
				msg = msg + "Erro ao salvar o arquivo!\n* Verifique a trava de LOCK do cart\u00e3o.";
				break;
			case 5:
				msg = msg + "Erro ao carregar dados do arquivo!";
				break;
			case 6:
				msg = msg + "N\u00e3o foi poss\u00edvel criar conex\u00e3o com a DLL!";
				break;
			case 7:
				msg = msg + "O arquivo n\u00e3o possui dados do Paciente!";
				break;
			case 8:
				msg = msg + "Arquivo sem sinal!";
				break;
			case 9:
				msg = msg + "A extens\u00e3o do arquivo n\u00e3o est\u00e1 correta!";
				break;
			case 10:
				msg = msg + "Erro ao extrair dados do arquivo!";
				break;
			case 11:
				msg = msg + "O exame j\u00e1 possui dados do paciente!";
				break;
			case 12:
				msg = msg + "N\u00e3o foi poss\u00edvel adicionar os dados do paciente no exame!";
				break;
	
			// Any code outside 0 to 12, including negative values, lands here. For example, cod 13
			// gives the prefix followed by the not-found text.
			default:
				msg = msg + "N\u00e3o encontrado";
		}
		
		return msg;
		
	}
	
}
