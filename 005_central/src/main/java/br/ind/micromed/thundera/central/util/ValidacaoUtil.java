/*
 * Loads JSON strings into local repositories and the session: file extension settings, users with
 * their localities, password policies, stored password records and exam reviewers, and it also
 * seeds a default phrase bank. Each method parses its input with the injected JsonMapper and logs
 * rather than rethrows any failure. The user, password policy and password record methods replace
 * stored data by emptying their repository before saving. A null or empty input empties the
 * extension table but leaves users, password policies, password records and reviewers unchanged.
 */
package br.ind.micromed.thundera.central.util;

import br.ind.micromed.thundera.central.model.BancoDeFrase;
import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.CredencialSenha;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.model.Localidade;
import br.ind.micromed.thundera.central.repositorio.BancoDeFrasesRepositorio;
import br.ind.micromed.thundera.central.repositorio.ConfiguracaoPoliticaSenhasRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialRepositorio;
import br.ind.micromed.thundera.central.repositorio.CredencialSenhaRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ValidacaoUtil {

	/**
	 * Expects a JSON array of objects with keys extensao, nome and automatico; the extension is
	 * upper-cased, so "binc" becomes "BINC".
	 */
	public void configuracao(String config) {

		try {

			if (config == null || config.isEmpty()) {
				ExtensaoRepositorio extensaoRepositorio = SpringIoC.inject(ExtensaoRepositorio.class);

				extensaoRepositorio.empty();

			} else {
				JsonMapper mapper = SpringIoC.inject(JsonMapper.class);

				List<Map<String, Object>> configs = mapper.read(new TypeReference<List<Map<String, Object>>>() {
				}, config);

				List<Extensao> extensoes = new ArrayList<Extensao>();

				ExtensaoRepositorio extensaoRepositorio = SpringIoC.inject(ExtensaoRepositorio.class);

				for (Map<String, Object> map : configs) {
					Extensao extensao = new Extensao();
					extensao.setTipo(((String) map.get("extensao")).toUpperCase());
					extensao.setDescricao((String) map.get("nome"));
					extensao.setAutomatico((Boolean) map.get("automatico"));

					extensoes.add(extensao);
				}
				// All entries are saved in one call after the loop, so an entry missing extensao
				// or holding a wrong value type throws before anything is saved.
				extensaoRepositorio.salvar(extensoes);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public void usuarios(String users) {

		try {

			if (users == null || users.isEmpty()) {

			} else {
				JsonMapper mapper = SpringIoC.inject(JsonMapper.class);

				// Parsing happens before the repository is emptied, so malformed JSON leaves the
				// stored users intact.
				List<Credencial> credenciais = mapper.read(new TypeReference<List<Credencial>>() {
				}, users);

				CredencialRepositorio credencialRepositorio = SpringIoC.inject(CredencialRepositorio.class);

				// Credentials are saved one by one after emptying, so a failure partway leaves
				// only those saved before it.
				credencialRepositorio.empty();

				for (Credencial c : credenciais) {

					c.setUsuario(c.getUsuario());
					c.setLocalidade(new ArrayList<Localidade>());

					// Each locality string becomes a Localidade linked back to its credential and
					// saved with it; a null localities list throws here.
					for (String local : c.getLocalidades()) {
						Localidade localidade = new Localidade();

						localidade.setLocal(local);
						localidade.setCredencial(c);
						c.getLocalidade().add(localidade);
					}

					credencialRepositorio.salvar(c);
				}

			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);

		}
	}
	
	public void politicaSenhas(String politicaSenhas) {
		
		
		try {

			if (politicaSenhas == null || politicaSenhas.isEmpty()) {

			} else {
				
				JsonMapper mapper = SpringIoC.inject(JsonMapper.class);

				List<ConfiguracaoPoliticaSenhas> configuracoesPoliticaSenhas = mapper.read(new TypeReference<List<ConfiguracaoPoliticaSenhas>>() {
				}, politicaSenhas);

				
				ConfiguracaoPoliticaSenhasRepositorio configuracaoPoliticaSenhasRepositorio = 
						SpringIoC.inject(ConfiguracaoPoliticaSenhasRepositorio.class);

				// As with users, the repository is emptied only after the JSON parses, then each
				// policy is saved individually.
				configuracaoPoliticaSenhasRepositorio.empty();

				
				for (ConfiguracaoPoliticaSenhas c : configuracoesPoliticaSenhas) {

					c.setId(c.getId());
					c.setServicoId(c.getServicoId());
					c.setPermissao(c.getPermissao());
					c.setRepeticao(c.getRepeticao());
					c.setTipoSenha(c.getTipoSenha());
					c.setExpiracaoEm(c.getExpiracaoEm());
					
				
					configuracaoPoliticaSenhasRepositorio.salvar(c);
				}
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);

		}
	}
	
	public void credencialSenhas(String credencialSenhas) {
		
		
		try {

			if (credencialSenhas == null || credencialSenhas.isEmpty()) {

			} else {
				
				JsonMapper mapper = SpringIoC.inject(JsonMapper.class);

				List<CredencialSenha> credenciaisSenhas = mapper.read(new TypeReference<List<CredencialSenha>>() {
				}, credencialSenhas);

				
				CredencialSenhaRepositorio credencialSenhaRepositorio = 
						SpringIoC.inject(CredencialSenhaRepositorio.class);

				// Emptied only after a successful parse; each password record is then saved
				// individually.
				credencialSenhaRepositorio.empty();

				
				for (CredencialSenha c : credenciaisSenhas) {

					c.setId(c.getId());
					c.setCredencialId(c.getCredencialId());
					c.setSenha(c.getSenha());
					c.setDataCriacao(c.getDataCriacao());
					
					credencialSenhaRepositorio.salvar(c);
				}
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);

		}
	}

	public void revisores(String reviewer) {
		try {
			if (reviewer == null || reviewer.isEmpty()) {

			} else {
				JsonMapper mapper = SpringIoC.inject(JsonMapper.class);

				// Expects a JSON object whose keys parse as longs and whose values parse as
				// booleans, such as {"12": true}; the whole map is handed to the session.
				Map<Long, Boolean> revisoresExame = mapper.read(new TypeReference<Map<Long, Boolean>>() {
				}, reviewer);

				Session.getInstance().setRevisoresExame(revisoresExame);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);

		}
	}

	/**
	 * Seeds three default phrases only when the repository holds none; an existing phrase bank,
	 * even with one entry, is left as it is.
	 */
	public void bancoDeFrases() {
		 try {			 
			 BancoDeFrasesRepositorio repositorio = SpringIoC.inject(BancoDeFrasesRepositorio.class);
			 List<BancoDeFrase> frases = repositorio.buscaTodas();
			 if(frases.isEmpty()) {
				 frases = new ArrayList<>();
				 
				 frases.add(new BancoDeFrase("Cabo defeituoso ou preparo inadequado da pele."));
				 frases.add(new BancoDeFrase("Pilha sem carga suficiente."));
				 frases.add(new BancoDeFrase("Cartão de memória com provável defeito."));
				 
				 for(BancoDeFrase frase : frases) {
					 repositorio.salvarOuAtualizar(frase);
				 }
			 }
		 } catch(Exception ex) {
			 ThunderaLog.error(ex.getMessage(), ex);
		 }
	}
}
