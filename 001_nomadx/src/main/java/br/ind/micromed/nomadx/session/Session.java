package br.ind.micromed.nomadx.session;

import br.ind.micromed.nomadx.model.Credencial;

public class Session {

	private static Session session;
	
	private Credencial credencial;
	
	// na verificacao de nova atualizacao disponivel e feita a leitura dessa variavel para informar a versao atual. 
	// formato da versao = 9.9.9.9999
	public static String build = "9.9.9.9999";
	
	private Session() {}
	
	public static synchronized Session getInstance() {
		return (session==null) ? (session = new Session()) : session; 
	}
	
	public void destroy(){
		synchronized (session) { session = null; }
	}

	public Credencial getCredencial() {
		return credencial;
	}

	public void setCredencial(Credencial credencial) {
		this.credencial = credencial;
	}
}
