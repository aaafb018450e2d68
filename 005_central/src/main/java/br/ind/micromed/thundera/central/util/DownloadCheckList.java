/*
 * Fetches an exam's checklist bytes from the server, using the URL held by the session and the
 * exam UUID, with up to three attempts.
 */
package br.ind.micromed.thundera.central.util;

import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.DownloadChecklistCentralHttpRequest;
import br.ind.micromed.thundera.http.request.DownloadChecklistCentralHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.DownloadChecklistCentralHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.util.HashMap;
import java.util.Map;

public class DownloadCheckList {

	/**
	 * Returns the CONTEUDO bytes from the first response whose HABILITADO flag is true. Returns
	 * null after three failed attempts or on any logged exception. An empty response map counts as
	 * a failed attempt, and a missing HABILITADO entry throws on unboxing.
	 */
	public byte[] download(String uuid) {
		try {
			Session session = Session.getInstance();
			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, uuid);
			DownloadChecklistCentralHttpRequest request = SpringIoC.inject(DownloadChecklistCentralHttpRequest.class);
			
			for (int step = 0; step < 3; step++) {
				ThunderaLog.debug("Tentativa " + (step + 1) + " de download do checklist: " + uuid + ".xml");
				Map<KeyResponse, Object> response = request.doRequest(param);
				
				if (!response.isEmpty()) {
					boolean habilitado = (Boolean)response.get(KeyResponse.HABILITADO);
					if (habilitado) {
						return (byte[]) response.get(KeyResponse.CONTEUDO);
					}
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return null;
	}
}
