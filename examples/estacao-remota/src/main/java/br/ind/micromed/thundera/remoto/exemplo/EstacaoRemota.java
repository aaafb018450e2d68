/*
 * Command-line client of the central's remote-station calls. main loads the Spring context, builds
 * an EstacaoRemota with the URL and station uuid, and dispatches on the third argument; every call
 * fetches its request bean from SpringIoC, fills an enum-keyed parameter map through param, prints
 * the response through imprime and reads fields from it by key name through valor. Sending runs in
 * a fixed order: authorization, field extraction, envelope, SolicitaTransmissao for the server
 * uuid, the packets in index order, then a status check. The exit code is 0 only when the chosen
 * call reports success.
 */
package br.ind.micromed.thundera.remoto.exemplo;

import br.ind.micromed.thundera.carregamento.parser.ParserExame;
import br.ind.micromed.thundera.carregamento.parser.ParserExameHyperview;
import br.ind.micromed.thundera.carregamento.parser.ParserExameIntegracaoZip;
import br.ind.micromed.thundera.carregamento.parser.ParserExameWincardio;
import br.ind.micromed.thundera.http.request.AtualizaMacRemotoHttpRequest;
import br.ind.micromed.thundera.http.request.AutorizacaoRemotoHttpRequest;
import br.ind.micromed.thundera.http.request.DownloadChecklistRemotoHttpRequest;
import br.ind.micromed.thundera.http.request.DownloadLaudoHttpRequest;
import br.ind.micromed.thundera.http.request.ExameCanceladoRemotoHttpRequest;
import br.ind.micromed.thundera.http.request.SolicitaTransmissaoHttpRequest;
import br.ind.micromed.thundera.http.request.StatusLaudoHttpRequest;
import br.ind.micromed.thundera.http.request.StatusRemotoHttpRequest;
import br.ind.micromed.thundera.http.request.TransmissaoExameHttpRequest;
import br.ind.micromed.thundera.http.request.UploadLogotipoRemotoHttpRequest;
import br.ind.micromed.thundera.http.rest.BuscaThunderaOneHttpRequest;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.net.RecuperaMacAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Exemplo da biblioteca 007_http do lado de uma estação remota, a que envia exames: lê o exame com o
 * parser do 003_parser, monta o envelope que a central lê (EnvelopeXml do 005_central), envia envelope e
 * pacotes, acompanha o exame, busca o laudo, cancela o exame e usa as demais chamadas da estação,
 * imprimindo o que cada chamada retorna.
 */
public class EstacaoRemota {

	/** Tamanho de cada pacote, o mesmo dos pacotes EHE que a central envia; -Dpacote=bytes muda. */
	public static final long TAMANHO_PACOTE = 774144;

	/**
	 * Build number reported in the authorization and status calls.
	 */
	private static final String BUILD = "100";

	private static final String USO = "uso: EstacaoRemota <url> <uuid da estação> enviar <exame> [operador] | situacao <exame uuid>"
			+ " | laudo <exame uuid> [pasta] | cancelar <exame uuid> | estacao <serial> [logotipo...]";

	private final String url;
	private final String estacao;
	/**
	 * Empty rather than null when no MAC is found, so it can be passed as a parameter value and as
	 * the fallback for MACS.
	 */
	private final String mac;

	public EstacaoRemota(String url, String estacao) {
		this.url = url;
		this.estacao = estacao;
		String usado = new RecuperaMacAddress().macUsed();
		this.mac = usado == null ? "" : usado;
	}

	public static void main(String[] args) throws Exception {
		// Every command needs its fourth argument (file, uuid or serial), so fewer than four
		// arguments print usage and exit with 2.
		if (args.length < 4) {
			System.out.println(USO);
			System.exit(2);
		}
		// Must run before any SpringIoC.inject, which every request call uses.
		iniciaSpring();
		EstacaoRemota remota = new EstacaoRemota(args[0], args[1]);
		boolean ok;
		switch (args[2]) {
		case "enviar":
			// Long.getLong reads the system property pacote, falling back to TAMANHO_PACOTE when
			// it is absent or not a number.
			String uuid = remota.enviar(new File(args[3]), args.length > 4 ? args[4] : "operador", Long.getLong("pacote", TAMANHO_PACOTE));
			System.out.println("exame " + uuid);
			ok = uuid != null;
			break;
		case "situacao":
			ok = remota.situacao(args[3]) != null;
			break;
		case "laudo":
			ok = remota.laudo(args[3], new File(args.length > 4 ? args[4] : ".")) != null;
			break;
		case "cancelar":
			ok = remota.cancelar(args[3]);
			break;
		case "estacao":
			// Arguments after the serial are taken as logo files; none gives an empty array.
			ok = remota.estacao(args[3], Arrays.stream(args).skip(4).map(File::new).toArray(File[]::new));
			break;
		default:
			System.out.println(USO);
			ok = false;
		}
		SpringIoC.destroy();
		System.exit(ok ? 0 : 1);
	}

	/** Carrega o contexto Spring como os programas fazem: as requisições do 007 são beans. */
	public static void iniciaSpring() throws Exception {
		try (InputStream stream = EstacaoRemota.class.getResourceAsStream("/spring/application.xml")) {
			SpringIoC.load(IOUtils.toByteArray(stream));
		}
	}

	/** Envia o exame (envelope e pacotes) e devolve o uuid que o servidor deu a ele, ou null. */
	public String enviar(File arquivo, String operador, long tamanhoPacote) throws Exception {
		// Nothing is parsed or sent unless the station's authorization answers HABILITADO true; a
		// missing key also counts as refusal.
		Map<?, Object> autorizacao = autoriza();
		if (!Boolean.TRUE.equals(valor(autorizacao, "HABILITADO")))
			return null;
		Map<String, Object> campos = campos(arquivo, tamanhoPacote);
		if (campos == null) {
			System.out.println("Parser: arquivo sem dados de exame: " + arquivo);
			return null;
		}
		byte[] conteudo = FileUtils.readFileToByteArray(arquivo);
		// Random local id: it names the envelope file and prefixes every packet name, while the
		// server's uuid, returned next, identifies the exam in later calls.
		String localId = UUID.randomUUID().toString();
		byte[] envelope = envelope(campos, arquivo, conteudo, localId, (String) valor(autorizacao, "NOME"), tamanhoPacote);
		String uuid = (String) valor(imprime("SolicitaTransmissao", SpringIoC.inject(SolicitaTransmissaoHttpRequest.class).doRequest(
				param(SolicitaTransmissaoHttpRequest.KeyParam.class, "URL", url, "UUID", localId, "ARQUIVO", localId + ".xml",
						"CONTEUDO", envelope, "OPERADOR", operador))), "UUID");
		// No UUID in the answer, including an empty response map, stops before any packet is sent.
		if (uuid == null)
			return null;
		TransmissaoExameHttpRequest transmissao = SpringIoC.inject(TransmissaoExameHttpRequest.class);
		// Packets cover the content in order, the last one shorter: 1,000,000 bytes at 774144 give
		// index 1 with bytes 0 to 774143 and index 2 with the remaining 225856; an empty file
		// sends none.
		for (int indice = 1; (indice - 1) * tamanhoPacote < conteudo.length; indice++) {
			byte[] pacote = Arrays.copyOfRange(conteudo, (int) ((indice - 1) * tamanhoPacote), (int) Math.min(indice * tamanhoPacote, conteudo.length));
			Map<?, Object> enviado = imprime("TransmissaoExame " + nomePacote(localId, indice), transmissao.doRequest(param(TransmissaoExameHttpRequest.KeyParam.class,
					"URL", url, "UUID", uuid, "ARQUIVO", nomePacote(localId, indice), "CONTEUDO", pacote, "CHECKSUM", DigestUtils.sha256Hex(pacote))));
			// The first packet the server does not accept ends the send with null; later packets
			// are not tried.
			if (!Boolean.TRUE.equals(valor(enviado, "HABILITADO")))
				return null;
		}
		// Prints the checklist as the server now has it; its result is not used.
		situacao(uuid);
		return uuid;
	}

	/**
	 * Campos do exame pelo parser da extensão. BIN e BINC não têm parser: o paciente vem do nome do
	 * arquivo ("Carlos_Pereira#E.BINC" = Carlos Pereira, urgente, como o "#E" dos parsers).
	 */
	public static Map<String, Object> campos(File arquivo, long tamanhoPacote) {
		String extensao = FilenameUtils.getExtension(arquivo.getName()).toUpperCase();
		// Upper-casing makes the choice case-insensitive; extensions other than WXML, HMXML and
		// ZIP, such as BIN and BINC, get no parser.
		ParserExame parser = extensao.equals("WXML") ? ParserExameWincardio.getInstance()
				: extensao.equals("HMXML") ? ParserExameHyperview.getInstance()
				: extensao.equals("ZIP") ? ParserExameIntegracaoZip.getInstance() : null;
		if (parser != null)
			return parser.extrair(arquivo, false, tamanhoPacote, "AGUARDANDO_PACOTES");
		String base = FilenameUtils.getBaseName(arquivo.getName());
		Map<String, Object> campos = new HashMap<>();
		// A name without the suffix keeps everything: "ana_souza" gives patient "ana souza" and
		// urgent false.
		campos.put(ParserExame.EXAME_PACIENTE, base.replaceAll("(?i)#E$", "").replace('_', ' '));
		campos.put(ParserExame.EXAME_URGENTE, base.toUpperCase().endsWith("#E"));
		campos.put(ParserExame.EXAME_TIPO, "Holter");
		campos.put(ParserExame.EXAME_EQUIPAMENTO, "NomadX");
		// The exam date is the file's last-modified time.
		campos.put(ParserExame.EXAME_DATA, new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(arquivo.lastModified())));
		campos.put(ParserExame.EXAME_STATUS, "AGUARDANDO_PACOTES");
		return campos;
	}

	/**
	 * O envelope que a central lê (EnvelopeXml, ExameTemplate, PacoteTemplate): o exame com o SHA-256
	 * do arquivo inteiro, que a central confere depois de juntar os pacotes na ordem do índice. Um
	 * diário (XML do DiarioXml) ao lado de um BIN/BINC, com o mesmo nome e extensão .xml, vai junto.
	 */
	public static byte[] envelope(Map<String, Object> campos, File arquivo, byte[] conteudo, String localId, String remoto,
			long tamanhoPacote) throws Exception {
		// The diary is looked up beside the exam file: for /x/exame.BIN it is /x/exame.xml.
		File diario = new File(arquivo.getAbsoluteFile().getParentFile(), FilenameUtils.getBaseName(arquivo.getName()) + ".xml");
		// startsWith matches both BIN and BINC.
		boolean holter = FilenameUtils.getExtension(arquivo.getName()).toUpperCase().startsWith("BIN");
		Element exame = new Element("exame").setAttribute("tamanho-exame", String.valueOf(conteudo.length))
				.setAttribute("tamanho-pacote", String.valueOf(tamanhoPacote)).setAttribute("offset", "0");
		// Missing fields become empty text through texto; remoto is the NOME from the
		// authorization and fills both remoto and localidade.
		String[][] filhos = { { "uuid", localId }, { "arquivo", arquivo.getName() },
				{ "paciente", texto(campos.get(ParserExame.EXAME_PACIENTE)) }, { "medico", texto(campos.get(ParserExame.EXAME_MEDICO)) },
				{ "dataexame", texto(campos.get(ParserExame.EXAME_DATA)) }, { "emergencia", texto(campos.get(ParserExame.EXAME_URGENTE)) },
				{ "finalizado", "false" }, { "tipoexame", texto(campos.get(ParserExame.EXAME_TIPO)) },
				{ "equipamento", texto(campos.get(ParserExame.EXAME_EQUIPAMENTO)) }, { "status", texto(campos.get(ParserExame.EXAME_STATUS)) },
				{ "checksum", DigestUtils.sha256Hex(conteudo) }, { "remoto", remoto }, { "localidade", remoto },
				{ "diario", holter && diario.isFile() ? FileUtils.readFileToString(diario, StandardCharsets.UTF_8) : "" } };
		for (String[] filho : filhos)
			exame.addContent(new Element(filho[0]).setText(filho[1]));
		exame.addContent(new Element("clinica").addContent(new Element("local").setText(texto(campos.get(ParserExame.EXAME_CLINICALOCAL)))));
		Element pacotes = new Element("pacotes");
		// Same split as the sending loop in enviar, so the names, indices and sizes listed here
		// match the packets actually sent; each packet starts as not sent.
		for (int indice = 1; (indice - 1) * tamanhoPacote < conteudo.length; indice++) {
			long tamanho = Math.min(tamanhoPacote, conteudo.length - (indice - 1) * tamanhoPacote);
			pacotes.addContent(new Element("pacote").setAttribute("tempo-envio", "0").setAttribute("tamanho-pacote", String.valueOf(tamanho))
					.addContent(new Element("nome").setText(nomePacote(localId, indice)))
					.addContent(new Element("indice").setText(String.valueOf(indice)))
					.addContent(new Element("enviado").setText("false")));
		}
		Document documento = new Document(new Element("envelope").addContent(exame).addContent(pacotes));
		return new XMLOutputter(Format.getPrettyFormat()).outputString(documento).getBytes(StandardCharsets.UTF_8);
	}

	/** O envelope como o servidor o tem agora (status do exame, pacotes enviados), ou null. */
	public Element situacao(String uuid) throws Exception {
		byte[] conteudo = (byte[]) valor(imprime("DownloadChecklistRemoto", SpringIoC.inject(DownloadChecklistRemotoHttpRequest.class)
				.doRequest(param(DownloadChecklistRemotoHttpRequest.KeyParam.class, "URL", url, "UUID", uuid))), "CONTEUDO");
		// No CONTEUDO in the answer, as with an empty response, gives null before any parsing.
		if (conteudo == null)
			return null;
		Element envelope = new SAXBuilder().build(new ByteArrayInputStream(conteudo)).getRootElement();
		List<Element> pacotes = envelope.getChild("pacotes").getChildren();
		// Counts packets whose enviado child reads "true" against all packets listed.
		System.out.printf("  exame %s: status %s, pacotes enviados %d de %d%n", envelope.getChild("exame").getChildText("arquivo"),
				envelope.getChild("exame").getChildText("status"), pacotes.stream().filter(p -> "true".equals(p.getChildText("enviado"))).count(), pacotes.size());
		return envelope;
	}

	/** Baixa o laudo do exame para a pasta e avisa o servidor que foi baixado; devolve o arquivo ou null. */
	public File laudo(String uuid, File pasta) throws Exception {
		Map<?, Object> resposta = imprime("DownloadLaudo", SpringIoC.inject(DownloadLaudoHttpRequest.class)
				.doRequest(param(DownloadLaudoHttpRequest.KeyParam.class, "URL", url, "UUID", uuid)));
		if (valor(resposta, "CONTEUDO") == null)
			return null;
		// Only the last name component of the server's NOME is used, placed in pasta.
		File laudo = new File(pasta, new File((String) valor(resposta, "NOME")).getName());
		FileUtils.writeByteArrayToFile(laudo, (byte[]) valor(resposta, "CONTEUDO"));
		System.out.println("  laudo salvo em " + laudo.getPath());
		// The download is acknowledged only after the file is written; its answer is printed but
		// not checked.
		imprime("StatusLaudo", SpringIoC.inject(StatusLaudoHttpRequest.class).doRequest(param(StatusLaudoHttpRequest.KeyParam.class, "URL", url, "UUID", uuid)));
		return laudo;
	}

	public boolean cancelar(String uuid) {
		return Boolean.TRUE.equals(valor(imprime("ExameCanceladoRemoto", SpringIoC.inject(ExameCanceladoRemotoHttpRequest.class)
				.doRequest(param(ExameCanceladoRemotoHttpRequest.KeyParam.class, "URL", url, "UUID", uuid))), "HABILITADO"));
	}

	/** As chamadas da estação: autorização, status (mensagens), MACs, Thundera One pelo serial e logotipos. */
	public boolean estacao(String serial, File[] logotipos) {
		// Authorization is read first, but the other calls run whatever it answers; only it
		// decides the return value.
		boolean habilitado = Boolean.TRUE.equals(valor(autoriza(), "HABILITADO"));
		imprime("StatusRemoto", SpringIoC.inject(StatusRemotoHttpRequest.class).doRequest(param(StatusRemotoHttpRequest.KeyParam.class,
				"URL", url, "UUID", estacao, "BUILD", BUILD, "MAC", mac, "MENSAGEM", "0")));
		// Without the list of MACs the single MAC used is sent in MACS.
		String macs = new RecuperaMacAddress().macsAddress().text();
		imprime("AtualizaMacRemoto", SpringIoC.inject(AtualizaMacRemotoHttpRequest.class).doRequest(param(AtualizaMacRemotoHttpRequest.KeyParam.class,
				"URL", url, "UUID", estacao, "MAC", mac, "MACS", macs == null ? mac : macs)));
		imprime("BuscaThunderaOne", SpringIoC.inject(BuscaThunderaOneHttpRequest.class).doRequest(param(BuscaThunderaOneHttpRequest.KeyParam.class,
				"URL", url, "SERIAL", serial)));
		imprime("UploadLogotipoRemoto", SpringIoC.inject(UploadLogotipoRemotoHttpRequest.class).doRequest(param(UploadLogotipoRemotoHttpRequest.KeyParam.class,
				"URL", url, "UUID", estacao, "MAC", mac, "ARQUIVOS", logotipos)));
		return habilitado;
	}

	private Map<?, Object> autoriza() {
		return imprime("AutorizacaoRemoto", SpringIoC.inject(AutorizacaoRemotoHttpRequest.class).doRequest(param(AutorizacaoRemotoHttpRequest.KeyParam.class,
				"URL", url, "UUID", estacao, "BUILD", BUILD, "MAC", mac)));
	}

	/** Mapa de entrada de uma requisição: pares nome da chave, valor. */
	private static <K extends Enum<K>> Map<K, Object> param(Class<K> chaves, Object... pares) {
		// Arguments alternate key name and value; a name not in the enum makes Enum.valueOf throw
		// IllegalArgumentException, and an odd count runs past the array end.
		Map<K, Object> param = new HashMap<>();
		for (int i = 0; i < pares.length; i += 2)
			param.put(Enum.valueOf(chaves, (String) pares[i]), pares[i + 1]);
		return param;
	}

	/**
	 * Looks keys up by enum name, so callers need not name each request's own key type; keys must
	 * be enums, and a missing key gives null.
	 */
	private static Object valor(Map<?, Object> resposta, String chave) {
		for (Map.Entry<?, Object> e : resposta.entrySet())
			if (((Enum<?>) e.getKey()).name().equals(chave))
				return e.getValue();
		return null;
	}

	/**
	 * Three-digit index suffix: local id plus .001, .002 and so on; from 1000 on the suffix has
	 * four digits.
	 */
	private static String nomePacote(String localId, int indice) {
		return String.format("%s.%03d", localId, indice);
	}

	private static String texto(Object valor) {
		return valor == null ? "" : valor.toString();
	}

	/** Uma linha por chamada: cada chave da resposta; conteúdos binários pelo tamanho, textos longos cortados. */
	private static <K extends Enum<K>> Map<K, Object> imprime(String chamada, Map<K, Object> resposta) {
		// The TreeMap orders keys in their enum declaration order, so each call's line lists
		// fields in a fixed order.
		StringBuilder linha = new StringBuilder(chamada).append(':');
		if (resposta.isEmpty())
			linha.append(" sem resposta do servidor");
		for (Map.Entry<K, Object> e : new TreeMap<>(resposta).entrySet()) {
			// Byte arrays print as their length; other values longer than 100 characters keep
			// their first 100 followed by "...". The map is returned unchanged so calls can be
			// wrapped in place.
			String valor = e.getValue() instanceof byte[] ? ((byte[]) e.getValue()).length + " bytes" : String.valueOf(e.getValue());
			linha.append(' ').append(e.getKey()).append('=').append(valor.length() > 100 ? valor.substring(0, 100) + "..." : valor);
		}
		System.out.println(linha);
		return resposta;
	}

}
