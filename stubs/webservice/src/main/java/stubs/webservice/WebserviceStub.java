// Stand-in for the remote telemedicine web service that the central program, the recorder program and
// the 007 library call. A small JDK HTTP server: every call is a POST, answers are computed from the
// seed (data/seed.json) and from earlier calls, kept in memory. See stubs/webservice/README.md.
package stubs.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class WebserviceStub {

	// Exam states kept by the stand-in; 8 (reported by another central) is only computed for the em-analise list.
	static final int AGUARDANDO_PACOTES = 1, DISPONIVEL = 2, EM_DOWNLOAD = 3, AGUARDANDO_LAUDO = 4,
			LAUDO_AGUARDANDO_LIBERACAO = 5, LAUDADO = 6, BAIXADO_REMOTO = 7, LAUDADO_OUTRA_CENTRAL = 8,
			CANCELADO_REMOTO = 9, REPETIR_EXAME = 10, DELETADO_CENTRAL = 11;
	static final String[] NOMES_STATUS = { "", "AGUARDANDO_PACOTES", "DISPONIVEL", "EM_DOWNLOAD", "AGUARDANDO_LAUDO",
			"LAUDO_AGUARDANDO_LIBERACAO", "LAUDADO", "BAIXADO_REMOTO", "LAUDADO_OUTRA_CENTRAL", "CANCELADO_REMOTO",
			"REPETIR_EXAME", "DELETADO_CENTRAL" };
	static final String[] CAMPOS_CREDENCIAL = { "id", "usuario", "senha", "habilitado", "permissao", "deveTrocarDeSenha",
			"utilizaSso", "loginSso", "localidades" };
	static final String[] CAMPOS_POLITICA = { "id", "servicoId", "permissao", "tipoSenha", "expiracaoEm", "repeticao" };

	static final class Exame {
		String uuid, localId, operador, nomeEnvelope, arquivo, paciente, tipoExame, dataExame, ponto, checksum;
		boolean emergencia, clinicaLocal, checklistRevisor;
		byte[] envelope, laudo, ehe;
		List<String> pacotes = new ArrayList<>();
		Map<String, byte[]> recebidos = new HashMap<>();
		int status = AGUARDANDO_PACOTES;
		String central, revisor, nomeLaudo, centralLaudo, justificativa, mensagemRepetir, nomeEhe, centralEhe;
		Object laudador;
		long dataLaudo;
		ByteArrayOutputStream eheParcial;
	}

	static final class Pedido {
		String[] rota;
		String texto = "";
		Map<String, String> campos = new HashMap<>();
		List<Object[]> arquivos = new ArrayList<>(); // {nome do campo, nome do arquivo, bytes}
		String mensagem;

		String campo(String nome) {
			return campos.get(nome);
		}

		Object[] arquivo() {
			return arquivos.isEmpty() ? null : arquivos.get(0);
		}
	}

	static final class Resposta {
		int status;
		byte[] corpo = new byte[0];
		Map<String, String> cabecalhos = new LinkedHashMap<>();

		Resposta(int status, byte[] corpo) {
			this.status = status;
			this.corpo = corpo;
		}

		Resposta cab(String nome, String valor) {
			cabecalhos.put(nome, valor);
			return this;
		}
	}

	private final File dados;
	private final List<Map<String, Object>> dispositivos, usuarios, tiposExame, politicas, historico, mensagens;
	private final List<Object> revisores;
	private final long tempoSessao;
	private final Map<String, Exame> exames = new LinkedHashMap<>();

	WebserviceStub(File dados) throws IOException {
		this.dados = dados;
		Map<String, Object> seed = (Map<String, Object>) Json.ler(Files.readString(new File(dados, "seed.json").toPath()));
		dispositivos = (List<Map<String, Object>>) seed.get("dispositivos");
		usuarios = (List<Map<String, Object>>) seed.get("usuarios");
		tiposExame = (List<Map<String, Object>>) seed.get("tiposExame");
		politicas = (List<Map<String, Object>>) seed.get("politicasSenha");
		historico = (List<Map<String, Object>>) seed.get("historicoSenhas");
		mensagens = (List<Map<String, Object>>) seed.get("mensagens");
		revisores = (List<Object>) seed.get("revisores");
		tempoSessao = ((Number) seed.get("tempoExpiracaoSessao")).longValue();
		for (Map<String, Object> h : historico) {
			if (h.get("dataCriacao") instanceof String)
				h.put("dataCriacao", LocalDate.parse((String) h.get("dataCriacao")).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
	}

	public static void main(String[] args) throws Exception {
		String endereco = args.length > 0 ? args[0] : "127.0.0.1";
		int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		File dados = new File(args.length > 2 ? args[2] : "stubs/webservice/data");
		iniciar(endereco, porta, dados);
		System.out.printf("Webservice stand-in em http://%s:%d (dados: %s)%n", endereco, porta, dados.getAbsolutePath());
	}

	/** Starts the stand-in (also usable in-process); stop it with {@code server.stop(0)}. */
	public static HttpServer iniciar(String endereco, int porta, File dados) throws IOException {
		WebserviceStub stub = new WebserviceStub(dados);
		HttpServer server = HttpServer.create(new InetSocketAddress(endereco, porta), 0);
		server.createContext("/", stub::atender);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void atender(HttpExchange ex) throws IOException {
		Resposta r;
		String caminho = ex.getRequestURI().getPath();
		try {
			Pedido p = ler(ex);
			synchronized (this) {
				r = rotear(caminho, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = texto(400, "Pedido inválido: " + e);
		}
		System.out.printf("%s %s -> %d%n", ex.getRequestMethod(), caminho, r.status);
		r.cabecalhos.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.sendResponseHeaders(r.status, r.corpo.length == 0 ? -1 : r.corpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.corpo);
		}
	}

	// ---------------------------------------------------------------- routing

	private Resposta rotear(String caminho, Pedido p) throws Exception {
		int i = caminho.indexOf("/thundera/");
		if (i >= 0)
			return thundera(caminho.substring(i + 10).split("/"), p);
		if (caminho.startsWith("/autorizador/")) {
			String[] s = caminho.substring(13).split("/");
			if (s[0].equals("status"))
				return texto(200, "OK");
			if (s[0].equals("autorizacao"))
				return texto(403, "Licença não autorizada para o gravador " + s[s.length - 1] + ".");
			if (s.length == 3 && s[0].equals("api") && s[1].equals("update"))
				return atualizacao(s[2], p);
		}
		if (caminho.startsWith("/stub/"))
			return operador(caminho.substring(6), p);
		return texto(404, "Caminho desconhecido: " + caminho);
	}

	private Resposta thundera(String[] s, Pedido p) throws Exception {
		String r = String.join("/", s);
		if (s.length == 5 && s[0].equals("v2") && r.endsWith("/autorizacao/validacao"))
			return validacao(s[2], p);
		if (r.equals("autenticacao/autenticar-sso"))
			return sso(p);
		if (r.equals("autenticacao/forgot-password-desktop"))
			return esqueceuSenha(p);
		if (s.length == 3 && s[0].equals("api") && s[1].equals("update"))
			return atualizacao(s[2], p);
		if (s.length < 3 || !s[0].equals("service"))
			return texto(404, "Caminho desconhecido: " + r);
		if (s[1].equals("exame"))
			return exame(s, p);
		String ponto = s[1];
		if (s.length == 4 && s[2].equals("autorizacao")) {
			switch (s[3]) {
			case "status": return status(ponto, p);
			case "update-mac": return atualizaMac(ponto, p);
			case "atualiza-senha": return atualizaSenha(ponto, p);
			}
		}
		if (s[2].equals("contato") || s[2].equals("endereco"))
			return s.length == 3 ? buscaCadastro(ponto, s[2], p) : salvaCadastro(s[2], s[3], p);
		if (ponto.equals("remoto") && s.length == 4 && s[2].equals("one"))
			return buscaOne(s[3]);
		if (ponto.equals("remoto") && r.endsWith("/upload/logotipo"))
			return logotipo(p);
		return texto(404, "Caminho desconhecido: " + r);
	}

	private Resposta exame(String[] s, Pedido p) throws Exception {
		String r = String.join("/", Arrays.copyOfRange(s, 2, s.length));
		if (r.endsWith("/em-analise"))
			return emAnalise(p);
		switch (r) {
		case "disponiveis/laudo": return disponiveis(p);
		case "download/checklist/central": return checklistCentral(p);
		case "download/checklist/remoto": return checklistRemoto(p);
		case "download/pacote": return pacote(p);
		case "download/ehe": return downloadEhe(p);
		case "download/laudo": return downloadLaudo(p);
		case "laudo/aguardando-liberacao": return aguardandoLiberacao(p);
		case "transmissao/solicitacao": return solicitacao(p);
		case "transmissao/enviopacote": return enviaPacote(p);
		case "transmissao/enviolaudo": return enviaLaudo(p);
		case "transmissao/ehe": return enviaEhe(p);
		}
		if (s.length == 4 && s[2].equals("status"))
			return statusExame(s[3], p);
		return texto(404, "Caminho desconhecido: exame/" + r);
	}

	// ---------------------------------------------------------------- authorization and passwords (autorizacao/*, autenticacao/*)

	private Resposta validacao(String tipo, Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), tipo);
		if (d == null)
			return texto(401, "Dispositivo desconhecido.");
		d.put("mac", p.campo("mac"));
		List<Object> users = new ArrayList<>(), senhas = new ArrayList<>(), tipos = new ArrayList<>(), pols = new ArrayList<>();
		Map<String, Object> revisor = new LinkedHashMap<>();
		for (Map<String, Object> u : usuariosDe(d)) {
			users.add(copia(u, CAMPOS_CREDENCIAL));
			revisor.put(u.get("id").toString(), sim(d, "revisor") && revisores.contains(u.get("id")));
			for (Map<String, Object> h : historico)
				if (h.get("credencialId").equals(u.get("id")))
					senhas.add(h);
		}
		for (Map<String, Object> t : tiposExame)
			tipos.add(copia(t, "extensao", "nome", "automatico"));
		for (Map<String, Object> pol : politicas)
			pols.add(copia(pol, CAMPOS_POLITICA));
		// The client splits on "]-" and gives only token 0 its "]" back: tokens 1-3 carry a doubled "]".
		String corpo = Json.escrever(users) + "-" + Json.escrever(tipos) + "]-" + Json.escrever(senhas) + "]-"
				+ Json.escrever(pols) + "]-" + tempoSessao;
		Resposta r = gz(corpo).cab("HABILITADO", sim(d, "habilitado") ? "0" : "1").cab("NOME", (String) d.get("nome"))
				.cab("THUNDERA_FULL", sim(d, "full") ? "0" : "1");
		return tipo.equals("central") ? r.cab("REVISOR_EXAME", Json.escrever(revisor)) : r;
	}

	private Resposta status(String tipo, Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), tipo);
		if (d == null || !sim(d, "habilitado"))
			return texto(d == null ? 401 : 403, "Dispositivo não autorizado.");
		long visto = 0;
		try {
			visto = Long.parseLong(p.mensagem.trim());
		} catch (Exception e) {
			// no acknowledged message yet
		}
		Map<String, Object> proxima = null;
		for (Map<String, Object> m : mensagens) {
			long id = ((Number) m.get("id")).longValue();
			if (id > visto && ("*".equals(m.get("dispositivo")) || d.get("uuid").toString().equalsIgnoreCase((String) m.get("dispositivo")))
					&& (proxima == null || id < ((Number) proxima.get("id")).longValue()))
				proxima = m;
		}
		return proxima == null ? new Resposta(200, new byte[0])
				: new Resposta(200, Json.escrever(copia(proxima, "id", "mensagem")).getBytes(UTF_8));
	}

	private Resposta atualizaMac(String tipo, Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), tipo);
		if (d == null)
			return texto(401, "Dispositivo desconhecido.");
		d.put("mac", p.campo("used"));
		d.put("macs", p.campo("mac"));
		return texto(200, "OK");
	}

	private Resposta atualizaSenha(String tipo, Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), tipo);
		Map<String, Object> u = usuario(p.campo("credencial"));
		String senha = p.campo("senha");
		if (d == null || u == null || !usuariosDe(d).contains(u))
			return texto(401, "Credencial desconhecida.");
		if (senha == null || !senha.matches("[0-9a-fA-F]{64}"))
			return texto(400, "Senha deve ser o SHA-256 em hexadecimal.");
		u.put("senha", senha.toLowerCase());
		u.put("deveTrocarDeSenha", false);
		Map<String, Object> h = new LinkedHashMap<>();
		h.put("id", proximoId(historico, "id"));
		h.put("credencialId", u.get("id"));
		h.put("senha", senha.toLowerCase());
		h.put("dataCriacao", System.currentTimeMillis());
		historico.add(h);
		return texto(200, "OK");
	}

	private Resposta sso(Pedido p) throws Exception {
		Map<String, Object> json = (Map<String, Object>) Json.ler(p.texto);
		Map<String, Object> d = dispositivo((String) json.get("uuid"), (String) json.get("tipoPonto"));
		for (Map<String, Object> u : d == null ? List.<Map<String, Object>>of() : usuariosDe(d)) {
			if (u.get("usuario").equals(json.get("credencial")) && sim(u, "utilizaSso") && sim(u, "habilitado")
					&& u.get("senha").equals(sha256(String.valueOf(json.get("senha")).getBytes(UTF_8))))
				return texto(200, "OK");
		}
		return texto(401, "Credencial SSO recusada.");
	}

	private Resposta esqueceuSenha(Pedido p) {
		Map<String, Object> u = usuario(p.campo("usuario_id"));
		Map<String, Object> msg = new LinkedHashMap<>();
		int status = 200;
		if (u == null || !sim(u, "habilitado") || sim(u, "utilizaSso")) {
			status = u == null ? 404 : 403;
			msg.put("msgErro", u == null ? "Usuário não encontrado." : "Não é possível recuperar a senha deste usuário.");
			msg.put("msgSucesso", null);
		} else {
			// The e-mail is a line on this console: a temporary password that must be changed at the next login.
			String temporaria = UUID.randomUUID().toString().substring(0, 8);
			u.put("senha", sha256(temporaria.getBytes(UTF_8)));
			u.put("deveTrocarDeSenha", true);
			System.out.printf("E-mail para %s: senha temporária %s%n", u.get("usuario"), temporaria);
			msg.put("msgErro", null);
			msg.put("msgSucesso", "Uma senha temporária foi enviada para o e-mail cadastrado.");
		}
		Resposta r = new Resposta(status, Json.escrever(msg).getBytes(UTF_8));
		return r.cab("Content-Type", "application/json; charset=UTF-8");
	}

	// ---------------------------------------------------------------- contact / address, remote station (upload/logotipo, one)

	private Resposta buscaCadastro(String tipo, String qual, Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), tipo);
		if (d == null)
			return texto(401, "Dispositivo desconhecido.");
		if (d.get(qual) == null) {
			Map<String, Object> novo = new LinkedHashMap<>();
			novo.put("id", proximoId(dispositivos, qual));
			d.put(qual, novo);
		}
		return gz(Json.escrever(d.get(qual)));
	}

	private Resposta salvaCadastro(String qual, String id, Pedido p) {
		for (Map<String, Object> d : dispositivos) {
			Map<String, Object> atual = (Map<String, Object>) d.get(qual);
			if (atual != null && atual.get("id").toString().equals(id) && id.equals(p.campo("id"))) {
				Map<String, Object> novo = (Map<String, Object>) Json.ler(p.campo(qual));
				novo.put("id", atual.get("id"));
				d.put(qual, novo);
				return texto(200, "OK");
			}
		}
		return texto(404, "Cadastro desconhecido: " + id);
	}

	private Resposta buscaOne(String serial) {
		for (Map<String, Object> d : dispositivos)
			if ("remoto".equals(d.get("tipo")) && serial.equalsIgnoreCase((String) d.get("serial")))
				return gz(Json.escrever(copia(d, "uuid", "nome", "serial", "habilitado")));
		return texto(404, "Serial desconhecido: " + serial);
	}

	private Resposta logotipo(Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), "remoto");
		if (d == null)
			return texto(401, "Dispositivo desconhecido.");
		List<Object> nomes = new ArrayList<>();
		for (Object[] a : p.arquivos)
			nomes.add(a[1]);
		d.put("logotipos", nomes);
		return texto(200, "OK");
	}

	// ---------------------------------------------------------------- exam upload by the sending station (transmissao/solicitacao, enviopacote, download/checklist/remoto)

	private Resposta solicitacao(Pedido p) throws Exception {
		Object[] arq = p.arquivo();
		if (arq == null)
			return texto(400, "Envelope ausente.");
		Exame e = new Exame();
		e.envelope = gunzip((byte[]) arq[2]);
		Element ex = filho(xml(e.envelope).getDocumentElement(), "exame");
		Element pacotes = filho(xml(e.envelope).getDocumentElement(), "pacotes");
		if (ex == null || pacotes == null)
			return texto(400, "Envelope sem exame ou pacotes.");
		e.uuid = UUID.randomUUID().toString();
		e.localId = p.campo("uuid");
		e.operador = p.campo("operador");
		e.nomeEnvelope = decodifica((String) arq[1]);
		e.arquivo = textoFilho(ex, "arquivo");
		e.paciente = textoFilho(ex, "paciente");
		e.tipoExame = textoFilho(ex, "tipoexame");
		e.dataExame = textoFilho(ex, "dataexame");
		e.ponto = textoFilho(ex, "remoto");
		e.checksum = textoFilho(ex, "checksum");
		e.emergencia = Boolean.parseBoolean(textoFilho(ex, "emergencia"));
		e.clinicaLocal = filho(ex, "clinica") != null && Boolean.parseBoolean(textoFilho(filho(ex, "clinica"), "local"));
		List<Object[]> lista = new ArrayList<>();
		for (Node n = pacotes.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				lista.add(new Object[] { Integer.parseInt(textoFilho((Element) n, "indice").trim()), textoFilho((Element) n, "nome") });
		lista.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
		for (Object[] o : lista)
			e.pacotes.add((String) o[1]);
		if (e.arquivo == null || e.pacotes.isEmpty())
			return texto(400, "Envelope sem arquivo ou sem pacotes.");
		exames.put(e.uuid, e);
		return texto(200, "OK").cab("UUID_EXAME", e.uuid);
	}

	private Resposta enviaPacote(Pedido p) throws Exception {
		Exame e = exame(p.campo("uuid"));
		Object[] arq = p.arquivo();
		if (e == null || arq == null)
			return texto(404, "Exame ou pacote desconhecido.");
		byte[] conteudo = gunzip((byte[]) arq[2]);
		if (!sha256(conteudo).equalsIgnoreCase(String.valueOf(p.campo("checksum"))))
			return texto(400, "Checksum do pacote não confere.");
		if (!e.pacotes.contains(arq[1]) || e.status > AGUARDANDO_PACOTES && e.status != DISPONIVEL)
			return texto(409, "Pacote fora do envelope ou exame já em atendimento.");
		e.recebidos.put((String) arq[1], conteudo);
		if (e.recebidos.keySet().containsAll(e.pacotes)) {
			ByteArrayOutputStream todo = new ByteArrayOutputStream();
			for (String nome : e.pacotes)
				todo.write(e.recebidos.get(nome));
			if (e.checksum != null && !sha256(todo.toByteArray()).equalsIgnoreCase(e.checksum.trim()))
				System.out.printf("Aviso: o exame %s montado não confere com o checksum do envelope.%n", e.uuid);
			e.status = DISPONIVEL;
		}
		return texto(200, "OK");
	}

	private Resposta checklistRemoto(Pedido p) throws Exception {
		Exame e = exame(p.campo("uuid"));
		if (e == null)
			return texto(404, "Exame desconhecido.");
		Document doc = xml(e.envelope);
		define(filho(doc.getDocumentElement(), "exame"), "status", NOMES_STATUS[e.status]);
		Element pacotes = filho(doc.getDocumentElement(), "pacotes");
		for (Node n = pacotes.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				define((Element) n, "enviado", String.valueOf(e.recebidos.containsKey(textoFilho((Element) n, "nome"))));
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return gz(w.toString()).cab("File-Name", e.nomeEnvelope);
	}

	// ---------------------------------------------------------------- exam flow at the centrals, and the report and states the station reads and sets

	private Resposta disponiveis(Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), "central");
		if (d == null || !sim(d, "habilitado"))
			return texto(401, "Central não autorizada.");
		List<String> tipos = p.campo("tipos") == null ? null : Arrays.asList(p.campo("tipos").toUpperCase().split(","));
		List<Object> lista = new ArrayList<>();
		for (Exame e : exames.values()) {
			boolean tri = triangulacao(e, d) && !e.checklistRevisor;
			if (e.status != DISPONIVEL && !tri || tipos != null && !tipos.contains(extensao(e.arquivo)))
				continue;
			Map<String, Object> c = new LinkedHashMap<>();
			c.put("uuid", e.uuid);
			c.put("arquivo", e.arquivo);
			c.put("paciente", e.paciente);
			c.put("tipoExame", e.tipoExame);
			c.put("emergencia", e.emergencia);
			c.put("ponto", e.ponto);
			c.put("dataExame", e.dataExame);
			c.put("clinicaLocal", e.clinicaLocal);
			c.put("triangulacao", tri);
			lista.add(c);
		}
		return lista.isEmpty() ? texto(403, "Nenhum exame novo.") : gz(Json.escrever(lista));
	}

	private Resposta checklistCentral(Pedido p) {
		Exame e = exame(p.campo("uuid"));
		if (e == null)
			return texto(404, "Exame desconhecido.");
		if (e.status == DISPONIVEL)
			e.status = EM_DOWNLOAD;
		else if (e.ehe != null && e.revisor == null && !e.checklistRevisor && e.status < LAUDADO)
			e.checklistRevisor = true;
		else
			return texto(409, "O exame já foi baixado por outra central.");
		return gz(e.envelope).cab("File-Name", e.nomeEnvelope);
	}

	private Resposta pacote(Pedido p) {
		Exame e = exame(p.campo("uuid"));
		Map<String, Object> d = dispositivo(p.campo("central"), "central");
		if (e == null || d == null || !e.recebidos.containsKey(p.campo("pacote")) || e.status > BAIXADO_REMOTO)
			return texto(404, "Exame, central ou pacote desconhecido.");
		String central = d.get("uuid").toString();
		boolean tri = e.ehe != null && (e.revisor == null ? e.checklistRevisor && triangulacao(e, d) : central.equals(e.revisor));
		if (tri)
			e.revisor = central;
		else if (e.central == null && e.status == EM_DOWNLOAD)
			e.central = central;
		else if (!central.equals(e.central))
			return texto(409, "O exame está com outra central.");
		Resposta r = gz(e.recebidos.get(p.campo("pacote")));
		return tri ? r.cab("File-EHE", e.nomeEhe) : r;
	}

	private Resposta statusExame(String acao, Pedido p) {
		Exame e = exame(p.campo("uuid"));
		if (e == null)
			return texto(404, "Exame desconhecido.");
		switch (acao) {
		case "aguardando-laudo":
			Map<String, Object> d = dispositivo(p.campo("central"), "central");
			if (d == null)
				return texto(401, "Central desconhecida.");
			String central = d.get("uuid").toString();
			if (e.central == null && e.status == EM_DOWNLOAD)
				e.central = central;
			if (!central.equals(e.central) && !central.equals(e.revisor))
				return texto(409, "O exame está com outra central.");
			e.status = Math.max(e.status, AGUARDANDO_LAUDO);
			break;
		case "exame-deletado-central":
			if (e.status < LAUDO_AGUARDANDO_LIBERACAO)
				e.status = DELETADO_CENTRAL;
			break;
		case "repetir-exame":
			if (e.status >= LAUDO_AGUARDANDO_LIBERACAO)
				return texto(409, "Exame já laudado ou encerrado.");
			e.status = REPETIR_EXAME;
			e.mensagemRepetir = p.campo("mensagem");
			break;
		case "baixado-remoto":
			if (e.status != LAUDADO && e.status != BAIXADO_REMOTO)
				return texto(409, "Laudo não disponível.");
			e.status = BAIXADO_REMOTO;
			break;
		case "exame-cancelado-remoto":
			if (e.status >= LAUDO_AGUARDANDO_LIBERACAO)
				return texto(409, "Exame já laudado ou encerrado.");
			e.status = CANCELADO_REMOTO;
			break;
		default:
			return texto(404, "Status desconhecido: " + acao);
		}
		return texto(200, "OK");
	}

	private Resposta emAnalise(Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), "central");
		if (d == null)
			return texto(401, "Central desconhecida.");
		String central = d.get("uuid").toString();
		List<Object> locais = p.campo("exames") == null || p.campo("exames").isBlank() ? List.of() : (List<Object>) Json.ler(p.campo("exames"));
		List<Object> lista = new ArrayList<>();
		for (Exame e : exames.values()) {
			int st = e.status == CANCELADO_REMOTO ? CANCELADO_REMOTO
					: e.laudo != null && !central.equals(e.centralLaudo) ? LAUDADO_OUTRA_CENTRAL : e.status;
			boolean minha = central.equals(e.central) || central.equals(e.revisor);
			boolean tratado = st == LAUDADO_OUTRA_CENTRAL || st == CANCELADO_REMOTO;
			if (minha && (st == EM_DOWNLOAD || st == AGUARDANDO_LAUDO || tratado) || tratado && locais.contains(e.uuid))
				lista.add(checklist(e, st));
		}
		return lista.isEmpty() ? texto(403, "Nenhum exame em análise.") : gz(Json.escrever(lista));
	}

	private Resposta aguardandoLiberacao(Pedido p) {
		Map<String, Object> d = dispositivo(p.campo("uuid"), "central");
		if (d == null)
			return texto(401, "Central desconhecida.");
		List<Object> lista = new ArrayList<>();
		for (Exame e : exames.values())
			if (e.status == LAUDO_AGUARDANDO_LIBERACAO && d.get("uuid").equals(e.centralLaudo))
				lista.add(checklist(e, e.status));
		return lista.isEmpty() ? texto(403, "Nenhum laudo aguardando liberação.") : gz(Json.escrever(lista));
	}

	private Resposta downloadLaudo(Pedido p) {
		Exame e = exame(p.campo("uuid"));
		if (e == null || e.laudo == null || e.status != LAUDADO && e.status != BAIXADO_REMOTO)
			return texto(404, "Laudo não disponível.");
		Map<String, Object> x = new LinkedHashMap<>();
		x.put("exame", e.uuid);
		x.put("central", dispositivo(e.centralLaudo, null).get("nome"));
		Map<String, Object> u = usuario(String.valueOf(e.laudador));
		x.put("laudador", u == null ? null : u.get("usuario"));
		x.put("data", e.dataLaudo);
		return gz(e.laudo).cab("File-Name", e.nomeLaudo).cab("X-Laudo", Json.escrever(x));
	}

	// ---------------------------------------------------------------- report and EHE (transmissao/enviolaudo, transmissao/ehe, download/ehe)

	private Resposta enviaLaudo(Pedido p) throws Exception {
		Exame e = exame(p.campo("exame"));
		Map<String, Object> d = dispositivo(p.campo("central"), "central");
		Map<String, Object> u = usuario(p.campo("laudador"));
		Object[] arq = p.arquivo();
		if (e == null || d == null || u == null || arq == null || !usuariosDe(d).contains(u))
			return texto(404, "Exame, central, laudador ou arquivo desconhecido.");
		String central = d.get("uuid").toString();
		if (!central.equals(e.central) && !central.equals(e.revisor) || e.status > BAIXADO_REMOTO)
			return texto(409, "O exame não está com esta central.");
		byte[] laudo = gunzip((byte[]) arq[2]);
		if (!sha256(laudo).equalsIgnoreCase(String.valueOf(p.campo("checksum"))))
			return texto(400, "Checksum do laudo não confere.");
		e.laudo = laudo;
		e.nomeLaudo = decodifica((String) arq[1]);
		e.laudador = u.get("id");
		e.centralLaudo = central;
		e.dataLaudo = System.currentTimeMillis();
		e.justificativa = null;
		e.status = "ROLE_ANALISTA".equals(u.get("permissao")) ? LAUDO_AGUARDANDO_LIBERACAO : LAUDADO;
		return texto(200, "OK");
	}

	private Resposta enviaEhe(Pedido p) throws Exception {
		Exame e = exame(p.campo("exame"));
		Map<String, Object> d = dispositivo(p.campo("central"), "central");
		Object[] arq = p.arquivo();
		if (e == null || d == null || arq == null || !d.get("uuid").equals(e.central))
			return texto(404, "Exame, central ou arquivo desconhecido.");
		byte[] parte = gunzip((byte[]) arq[2]);
		if (!sha256(parte).equalsIgnoreCase(String.valueOf(p.campo("checksum"))))
			return texto(400, "Checksum do pacote EHE não confere.");
		if ("true".equals(p.campo("inicioEHE"))) {
			e.eheParcial = new ByteArrayOutputStream();
			e.nomeEhe = decodifica((String) arq[1]);
			e.ehe = null;
			e.revisor = null;
			e.checklistRevisor = false;
		}
		if (e.eheParcial == null)
			return texto(409, "Envio EHE sem pacote inicial.");
		e.eheParcial.write(parte);
		if ("true".equals(p.campo("finalEHE"))) {
			e.ehe = e.eheParcial.toByteArray();
			e.eheParcial = null;
			e.centralEhe = e.central;
		}
		return texto(200, "OK");
	}

	private Resposta downloadEhe(Pedido p) {
		Exame e = exame(p.campo("uuid"));
		Map<String, Object> d = dispositivo(p.campo("central"), "central");
		if (e == null || d == null || e.ehe == null || !d.get("uuid").equals(e.revisor))
			return texto(404, "Arquivo EHE não disponível para esta central.");
		return new Resposta(200, e.ehe).cab("File-Name", e.nomeEhe);
	}

	// ---------------------------------------------------------------- updates (api/update of each program)

	private Resposta atualizacao(String produto, Pedido p) throws Exception {
		File pasta = new File(dados, "update/" + produto);
		File[] manifestos = pasta.listFiles((dir, nome) -> nome.endsWith(".xml"));
		if (produto.contains("..") || manifestos == null || manifestos.length == 0)
			return new Resposta(204, new byte[0]);
		Arrays.sort(manifestos);
		String versao = xml(Files.readAllBytes(manifestos[0].toPath())).getElementsByTagName("versao").item(0).getTextContent();
		if (comparaVersao(versao, p.campo("build")) <= 0)
			return new Resposta(204, new byte[0]);
		String arquivo = p.campo("arquivo");
		File f = new File(pasta, arquivo == null ? "" : arquivo);
		if (arquivo == null || arquivo.contains("/") || arquivo.contains("\\") || arquivo.startsWith(".") || !f.isFile())
			return texto(404, "Arquivo de atualização não encontrado: " + arquivo);
		return new Resposta(200, Files.readAllBytes(f.toPath())).cab("Content-Type", "application/octet-stream");
	}

	static int comparaVersao(String a, String b) {
		String[] x = a.trim().split("\\D+"), y = (b == null ? "" : b.trim()).split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			BigInteger m = new BigInteger(i < x.length && !x[i].isEmpty() ? x[i] : "0");
			BigInteger n = new BigInteger(i < y.length && !y[i].isEmpty() ? y[i] : "0");
			if (m.compareTo(n) != 0)
				return m.compareTo(n);
		}
		return 0;
	}

	// ---------------------------------------------------------------- operator calls (what the web portal would do)

	private Resposta operador(String acao, Pedido p) {
		Exame e = exame(p.campo("uuid"));
		switch (acao) {
		case "laudo/liberar":
		case "laudo/rejeitar":
			if (e == null || e.status != LAUDO_AGUARDANDO_LIBERACAO)
				return texto(404, "Nenhum laudo aguardando liberação para este exame.");
			if (acao.endsWith("liberar"))
				e.status = LAUDADO;
			else
				e.justificativa = p.campo("justificativa");
			return texto(200, "OK");
		case "exame/redistribuir":
			// The portal takes an exam from the central that holds it and offers it again.
			if (e == null || e.status != EM_DOWNLOAD && e.status != AGUARDANDO_LAUDO)
				return texto(404, "Nenhum exame em análise com este uuid.");
			e.status = DISPONIVEL;
			e.central = null;
			return texto(200, "OK");
		case "mensagem":
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", proximoId(mensagens, "id"));
			m.put("dispositivo", p.campo("dispositivo") == null ? "*" : p.campo("dispositivo"));
			m.put("mensagem", p.campo("mensagem"));
			mensagens.add(m);
			return texto(200, m.get("id").toString());
		case "exames":
			List<Object> lista = new ArrayList<>();
			for (Exame x : exames.values())
				lista.add(Map.of("uuid", x.uuid, "localId", String.valueOf(x.localId), "arquivo", x.arquivo, "status", NOMES_STATUS[x.status],
						"central", String.valueOf(x.central), "revisor", String.valueOf(x.revisor)));
			return texto(200, Json.escrever(lista));
		}
		return texto(404, "Ação desconhecida: " + acao);
	}

	// ---------------------------------------------------------------- helpers

	private Map<String, Object> dispositivo(String uuid, String tipo) {
		for (Map<String, Object> d : dispositivos)
			if (uuid != null && uuid.trim().equalsIgnoreCase((String) d.get("uuid")) && (tipo == null || tipo.equals(d.get("tipo"))))
				return d;
		return null;
	}

	private List<Map<String, Object>> usuariosDe(Map<String, Object> d) {
		List<Map<String, Object>> lista = new ArrayList<>();
		for (Map<String, Object> u : usuarios)
			if (((List<Object>) u.get("dispositivos")).contains(d.get("uuid")))
				lista.add(u);
		return lista;
	}

	private Map<String, Object> usuario(String id) {
		for (Map<String, Object> u : usuarios)
			if (u.get("id").toString().equals(id == null ? null : id.trim()))
				return u;
		return null;
	}

	private Exame exame(String uuid) {
		for (Exame e : exames.values())
			if (uuid != null && (uuid.equalsIgnoreCase(e.uuid) || uuid.equals(e.localId)))
				return e;
		return null;
	}

	/** An exam whose EHE is complete is offered once more, to reviewer centrals other than the one that sent it. */
	private static boolean triangulacao(Exame e, Map<String, Object> d) {
		return e.ehe != null && e.revisor == null && e.status < LAUDADO && sim(d, "revisor") && !d.get("uuid").equals(e.centralEhe);
	}

	private static Map<String, Object> checklist(Exame e, int status) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("uuid", e.uuid);
		c.put("status", status);
		c.put("justificativa", e.justificativa);
		return c;
	}

	private static boolean sim(Map<String, Object> m, String chave) {
		return Boolean.TRUE.equals(m.get(chave));
	}

	private static Map<String, Object> copia(Map<String, Object> m, String... chaves) {
		Map<String, Object> c = new LinkedHashMap<>();
		for (String k : chaves)
			c.put(k, m.get(k));
		return c;
	}

	private static long proximoId(List<Map<String, Object>> lista, String chave) {
		long max = 0;
		for (Map<String, Object> m : lista) {
			Object v = "id".equals(chave) ? m.get("id") : m.get(chave) == null ? null : ((Map<String, Object>) m.get(chave)).get("id");
			if (v != null)
				max = Math.max(max, ((Number) v).longValue());
		}
		return max + 1;
	}

	private static String extensao(String arquivo) {
		return arquivo.substring(arquivo.lastIndexOf('.') + 1).toUpperCase();
	}

	private static String decodifica(String nome) {
		return URLDecoder.decode(nome, UTF_8);
	}

	private static String sha256(byte[] dados) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(dados));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Resposta texto(int status, String texto) {
		return new Resposta(status, texto.getBytes(UTF_8)).cab("Content-Type", "text/plain; charset=UTF-8");
	}

	/** gzip in the body itself, with no Content-Encoding header: the clients unzip it themselves. */
	private static Resposta gz(String texto) {
		return gz(texto.getBytes(UTF_8));
	}

	private static Resposta gz(byte[] dados) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(out)) {
				z.write(dados);
			}
			return new Resposta(200, out.toByteArray()).cab("Content-Type", "application/octet-stream");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] gunzip(byte[] dados) throws IOException {
		try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(dados))) {
			return z.readAllBytes();
		}
	}

	private static Document xml(byte[] dados) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(dados));
	}

	private static Element filho(Element pai, String nome) {
		for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(nome))
				return (Element) n;
		return null;
	}

	private static String textoFilho(Element pai, String nome) {
		Element e = filho(pai, nome);
		return e == null ? null : e.getTextContent();
	}

	private static void define(Element pai, String nome, String valor) {
		Element e = filho(pai, nome);
		if (e == null)
			e = (Element) pai.appendChild(pai.getOwnerDocument().createElement(nome));
		e.setTextContent(valor);
	}

	// ---------------------------------------------------------------- request bodies

	private static Pedido ler(HttpExchange ex) throws IOException {
		Pedido p = new Pedido();
		p.mensagem = ex.getRequestHeaders().getFirst("mensagem");
		byte[] corpo = ex.getRequestBody().readAllBytes();
		String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ex.getRequestURI().getRawQuery() != null)
			formulario(ex.getRequestURI().getRawQuery(), p);
		if (tipo.startsWith("multipart/"))
			multipart(corpo, tipo, p);
		else if (tipo.contains("json"))
			p.texto = new String(corpo, UTF_8);
		else
			formulario(new String(corpo, ISO_8859_1), p);
		return p;
	}

	private static void formulario(String texto, Pedido p) {
		for (String par : texto.split("&")) {
			if (par.isEmpty())
				continue;
			int i = par.indexOf('=');
			String nome = i < 0 ? par : par.substring(0, i), valor = i < 0 ? "" : par.substring(i + 1);
			p.campos.put(URLDecoder.decode(nome, UTF_8), URLDecoder.decode(valor, UTF_8));
		}
	}

	private static void multipart(byte[] corpo, String tipo, Pedido p) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo);
		if (!m.find())
			return;
		byte[] delim = ("--" + m.group(1)).getBytes(ISO_8859_1);
		int i = indice(corpo, delim, 0);
		while (i >= 0 && i + delim.length + 2 <= corpo.length && corpo[i + delim.length] != '-') {
			int inicio = i + delim.length + 2;
			int fim = indice(corpo, ("\r\n--" + m.group(1)).getBytes(ISO_8859_1), inicio);
			int sep = indice(corpo, "\r\n\r\n".getBytes(ISO_8859_1), inicio);
			if (fim < 0 || sep < 0)
				return;
			String cab = new String(corpo, inicio, sep - inicio, ISO_8859_1);
			byte[] dado = Arrays.copyOfRange(corpo, sep + 4, fim);
			String nome = atributo(cab, "name"), arquivo = atributo(cab, "filename");
			if (arquivo != null) {
				p.arquivos.add(new Object[] { nome, arquivo, dado });
			} else {
				String cs = atributo(cab, "charset");
				p.campos.put(nome, new String(dado, cs == null ? UTF_8 : Charset.forName(cs)));
			}
			i = fim + 2;
		}
	}

	private static String atributo(String cabecalho, String nome) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + nome + "=\"?([^\";\r\n]*)").matcher(cabecalho);
		return m.find() ? m.group(1) : null;
	}

	private static int indice(byte[] dados, byte[] busca, int de) {
		fora: for (int i = de; i <= dados.length - busca.length; i++) {
			for (int j = 0; j < busca.length; j++)
				if (dados[i + j] != busca[j])
					continue fora;
			return i;
		}
		return -1;
	}
}
