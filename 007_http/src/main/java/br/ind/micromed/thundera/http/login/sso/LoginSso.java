/*
 * Packs the login arguments into a parameter map, runs a fresh AutenticaUsuarioSsoHttpRequest
 * obtained from Spring, and reduces its response map to a boolean.
 */
package br.ind.micromed.thundera.http.login.sso;

import br.ind.micromed.thundera.http.request.AutenticaUsuarioSsoHttpRequest;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.HashMap;
import java.util.Map;

public class LoginSso {

	public Boolean login(String credencial, String senha, String uuid, String url, String tipoPonto) {
		try {
			Map<AutenticaUsuarioSsoHttpRequest.KeyParam, Object> params = new HashMap<AutenticaUsuarioSsoHttpRequest.KeyParam, Object>();
			params.put(AutenticaUsuarioSsoHttpRequest.KeyParam.URL, url);
			params.put(AutenticaUsuarioSsoHttpRequest.KeyParam.CREDENCIAL, credencial);
			params.put(AutenticaUsuarioSsoHttpRequest.KeyParam.SENHA, senha);
			params.put(AutenticaUsuarioSsoHttpRequest.KeyParam.UUID, uuid);
			params.put(AutenticaUsuarioSsoHttpRequest.KeyParam.TIPO_PONTO, tipoPonto);

			AutenticaUsuarioSsoHttpRequest req = SpringIoC.inject(AutenticaUsuarioSsoHttpRequest.class);
			Map<AutenticaUsuarioSsoHttpRequest.KeyResponse, Object> response = req.doRequest(params);
			// An empty map means no status was obtained (no client, or the request threw), which
			// counts as false.
			if (!response.isEmpty()) {
				// When present, the flag is true only for HTTP 200.
				if ((Boolean) response.get(AutenticaUsuarioSsoHttpRequest.KeyResponse.AUTENTICADO)) 
					return true;
			}
			return false;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
}
