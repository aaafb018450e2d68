// Stand-in for the remote telemedicine web service: a minimal JSON reader and writer
// (objects become LinkedHashMap, arrays ArrayList, integers Long) for the seed file and the bodies.
package stubs.webservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String texto;
	private int pos;

	private Json(String texto) {
		this.texto = texto;
	}

	static Object ler(String texto) {
		Json json = new Json(texto);
		Object valor = json.valor();
		json.espacos();
		if (json.pos != texto.length())
			throw new IllegalArgumentException("JSON: texto após o valor na posição " + json.pos);
		return valor;
	}

	private void espacos() {
		while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos)))
			pos++;
	}

	private Object valor() {
		espacos();
		if (pos >= texto.length())
			throw new IllegalArgumentException("JSON incompleto");
		char c = texto.charAt(pos);
		if (c == '{') {
			Map<String, Object> mapa = new LinkedHashMap<>();
			pos++;
			espacos();
			if (texto.charAt(pos) == '}') {
				pos++;
				return mapa;
			}
			while (true) {
				espacos();
				String chave = texto();
				espacos();
				esperado(':');
				mapa.put(chave, valor());
				espacos();
				if (texto.charAt(pos++) == '}')
					return mapa;
				if (texto.charAt(pos - 1) != ',')
					throw new IllegalArgumentException("JSON: esperado , ou } na posição " + (pos - 1));
			}
		}
		if (c == '[') {
			List<Object> lista = new ArrayList<>();
			pos++;
			espacos();
			if (texto.charAt(pos) == ']') {
				pos++;
				return lista;
			}
			while (true) {
				lista.add(valor());
				espacos();
				if (texto.charAt(pos++) == ']')
					return lista;
				if (texto.charAt(pos - 1) != ',')
					throw new IllegalArgumentException("JSON: esperado , ou ] na posição " + (pos - 1));
			}
		}
		if (c == '"')
			return texto();
		for (String palavra : new String[] { "true", "false", "null" }) {
			if (texto.startsWith(palavra, pos)) {
				pos += palavra.length();
				return palavra.equals("null") ? null : Boolean.valueOf(palavra);
			}
		}
		int inicio = pos;
		// A leading plus such as +1 is taken here and gives 1.0, though standard JSON rejects it.
		// A run like 1-2 is also collected, then fails in Double.valueOf with
		// NumberFormatException.
		while (pos < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(pos)) >= 0)
			pos++;
		String numero = texto.substring(inicio, pos);
		if (numero.isEmpty())
			throw new IllegalArgumentException("JSON: valor inválido na posição " + inicio);
		if (numero.matches("-?\\d+"))
			return Long.valueOf(numero);
		return Double.valueOf(numero);
	}

	private void esperado(char c) {
		if (texto.charAt(pos++) != c)
			throw new IllegalArgumentException("JSON: esperado " + c + " na posição " + (pos - 1));
	}

	private String texto() {
		esperado('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = texto.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = texto.charAt(pos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u': sb.append((char) Integer.parseInt(texto.substring(pos, pos + 4), 16)); pos += 4; break;
			// Any other escaped character is kept as it is (\x gives x), while standard JSON
			// rejects escapes outside its fixed set.
			default: sb.append(e);
			}
		}
	}

	static String escrever(Object valor) {
		StringBuilder sb = new StringBuilder();
		escrever(valor, sb);
		return sb.toString();
	}

	private static void escrever(Object valor, StringBuilder sb) {
		if (valor == null || valor instanceof Boolean || valor instanceof Number) {
			sb.append(valor);
		} else if (valor instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) {
				sb.append(sep);
				escrever(String.valueOf(e.getKey()), sb);
				sb.append(':');
				escrever(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (valor instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<?>) valor) {
				sb.append(sep);
				escrever(o, sb);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : valor.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}
}
