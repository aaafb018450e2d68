/*
 * Runnable that, while the main window is showing, asks the server whether this central is enabled
 * and pushes the answer to both the GUI and SessionUtil. statusCentral sends the session URL,
 * uuid, build, MAC and the last line of a temp message file. When a reply enables the central, its
 * message goes to processaMensagem, which shows it in a taskbar popup. Any failure counts as
 * disabled.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.http.request.StatusCentralHttpRequest;
import br.ind.micromed.thundera.http.request.StatusCentralHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.StatusCentralHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.gui.MensagemTaskbar;
import br.ind.micromed.thundera.util.io.ReadFileLine;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.json.JsonMapper;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.type.TypeReference;

public class StatusCentralRunnable implements Runnable {

	@Override
	public void run() {
		try {
			ThunderaGUI gui = ThunderaGUI.getInstance();
			if (gui.isShowing()) {
				boolean isEnabled = this.statusCentral();
				gui.isEnabled(isEnabled);
				SessionUtil.setEnabledServer(isEnabled);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private boolean statusCentral() {
		try {
			Session session = Session.getInstance();
			// Without the temp file the message key sent is 0; otherwise the file's last line is
			// sent.
			String key = "0";
			File tmp = new File(System.getProperty("java.io.tmpdir"), "thundera.mensagem.tmp");
			if (tmp.exists()) {
				List<String> lines = FileUtils.readLines(tmp);
				key = ReadFileLine.lastLine(lines);
			}
			Map<KeyParam, Object> param = new HashMap<KeyParam, Object>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, session.getUuid());
			param.put(KeyParam.BUILD, Session.build);
			param.put(KeyParam.MAC, Session.mac);
			param.put(KeyParam.MENSAGEM, key);
			StatusCentralHttpRequest request = SpringIoC.inject(StatusCentralHttpRequest.class);
			// up to two attempts before the central is considered disabled
			for (int x = 0; x < 2; ++x) {
				Map<KeyResponse, Object> response = request.doRequest(param);
				// An empty reply or a disabled flag uses up an attempt, and after two such
				// attempts the method returns false.
				if (response.isEmpty()) continue;
				boolean habilitado = (Boolean) response.get(KeyResponse.HABILITADO);
				if (!habilitado) continue;
				String mensagem = (String) response.get(KeyResponse.MENSAGEM);
				this.processaMensagem(mensagem);
				return true;
			}
			return false;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private void processaMensagem(String mensagem) {
		try {
			// Empty messages and HTML replies are ignored; only a JSON object that has an id opens
			// a popup.
			if (mensagem != null && !mensagem.isEmpty() && !mensagem.contains("<html>")) {
				JsonMapper mapper = SpringIoC.inject(JsonMapper.class);
				Map<String, Object> map = (Map<String, Object>) mapper.read(new TypeReference<Map<String, Object>>(){}, mensagem);
				if (map.size() > 0) {
					if (map.containsKey("id")) {
						// The JSON mapper yields the id as an Integer, which is widened to long
						// for the popup.
						long key = (Integer)map.get("id");
						MensagemTaskbar taskbar = new MensagemTaskbar(key, (String)map.get("mensagem"));
						taskbar.setVisible(true);
					}
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
