/*
 * Holds the logged-in user's state in one lazily created, process-wide instance: credential,
 * password policy, location, name, UUID, URL, offline flag and expiry time. The role checks read
 * the permission text from the stored credential and turn it into a Perfil. The reviewer map is
 * static, so it is shared by every instance, and destroy does not reset it.
 */
package br.ind.micromed.thundera.central.session;

import br.ind.micromed.thundera.central.enums.Perfil;
import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;
import br.ind.micromed.thundera.central.model.Credencial;

import java.util.HashMap;
import java.util.Map;

public class Session {

	private static Session session;

	private Credencial credencial;
	private ConfiguracaoPoliticaSenhas configuracaoPoliticaSenhas;

	private String nome;
	private String localidade;
	private String uuid;
	private boolean isOffline = false;
	/**
	 * Public and static, so this value is shared process-wide and survives destroy.
	 */
	public static String build = "9.9.9.9999";
	private String url;
	public static String mac = "00-00-00-00-00-00";
	private long tempoDeExpiracao;
	/**
	 * Maps a credential id to whether it may review exams, and starts out empty.
	 */
	private static Map<Long, Boolean> revisoresExame = new HashMap<>();

	private Session() {
		// PRIVATE CONSTRUCTOR
	}

	public static synchronized Session getInstance() {
		return session == null ? session = new Session() : session;
	}

	public void destroy() {
		synchronized (Session.class) {
			session = null;
		}
	}

	public Credencial getCredencial() {
		return credencial;
	}

	public void setCredencial(Credencial credencial) {
		this.credencial = credencial;
	}

	public String getNome() {
		// When no name was set, the location is copied into the name and kept, so later location
		// changes no longer affect it.
		if (nome == null)
			setNome(getLocalidade());
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getLocalidade() {
		return localidade;
	}

	public void setLocalidade(String localidade) {
		this.localidade = localidade;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRevisoresExame(Map<Long, Boolean> revisoresExame) {

		// Rejecting null keeps the map lookup in isCredencialRevisora from failing on a missing
		// map.
		if (revisoresExame == null)
			throw new NullPointerException();

		Session.revisoresExame = revisoresExame;
	}

	public Boolean isCredencialRevisora() {
		// Ids with no entry count as non-reviewers. A null credential makes the getId call throw
		// instead.
		Boolean revisor = revisoresExame.get(getCredencial().getId());
		return revisor == null ? false : revisor;
	}

	public Boolean isAnalista() {
		// getPerfil returns null rather than throwing, so a missing or unknown permission yields
		// false here.
		if (getPerfil() != null && getPerfil() == Perfil.ROLE_ANALISTA)
			return true;
		return false;
	}

	public Boolean isPodeDevolverLaudo() {
		try {
			// Only the analyst profile is refused; a null or unknown profile is allowed to return
			// the report.
			if (getPerfil() == Perfil.ROLE_ANALISTA)
				return false;
		} catch (Exception ignored) {
		}
		return true;
	}

	public Perfil getPerfil() {
		try {
			// valueOf fails on a null credential, a null permission or text with no matching
			// constant, and each of these cases gives null.
			return Perfil.valueOf(getCredencial().getPermissao());
		} catch (Exception e) {
			return null;
		}
	}

	// Apenas acessa os getters, sem usar os valores retornados
	public void get() {
		getLocalidade();
		getUuid();
		getUrl();
	}

	public ConfiguracaoPoliticaSenhas getConfiguracaoPoliticaSenhas() {
		return configuracaoPoliticaSenhas;
	}

	public void setConfiguracaoPoliticaSenhas(ConfiguracaoPoliticaSenhas configuracaoPoliticaSenhas) {
		this.configuracaoPoliticaSenhas = configuracaoPoliticaSenhas;
	}

	public long getTempoDeExpiracao() {
		return tempoDeExpiracao;
	}

	public void setTempoDeExpiracao(long tempoDeExpiracao) {
		this.tempoDeExpiracao = tempoDeExpiracao;

	}

}
