/*
 * Runs one pass over the triangulation exams in progress, uploading or downloading each EHE file
 * depending on the exam's operation code and whether the session credential is a reviewer's, then
 * updates the matching exam panels. The run method drives the pass and calls uploadArquivo for "U"
 * exams and downloadArquivo for "D" exams. Uploads split the file into packets of up to 756 KB,
 * and enviaPacoteEHE sends each one. Downloads and packet sends each make up to three attempts.
 * All collaborators come from the ThunderaGUI and Session singletons and from SpringIoC, and the
 * code checks ThunderaAsync.isShutdown between stages so a shutdown stops the pass early.
 */
package br.ind.micromed.thundera.central.executor.task;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameTriangulacaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.ThunderaRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.triangulacao.ProcessaArquivoEHE;
import br.ind.micromed.thundera.http.request.DownloadEHEHttpRequest;
import br.ind.micromed.thundera.http.request.TransmissaoEHEHttpRequest;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.codec.digest.DigestUtils;

public class TriangulacaoExameRunnable implements Runnable {

	@Override
	public void run() {

		try {

			ThunderaGUI gui = ThunderaGUI.getInstance();
			Session session = Session.getInstance();
			
			// Bail out before touching repositories when the async executor is shutting down.
			if (ThunderaAsync.isShutdown()) { return; }
			
			// The whole pass is skipped unless the GUI window is visible and the server is enabled
			// in the session.
			if (gui.isShowing() && SessionUtil.isEnabledServer()) {

				if (ThunderaAsync.isShutdown()) { return; }
				
				ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(
							ExameTriangulacaoRepositorio.class
						);
				
				List<ExameTriangulacao> exames = exameTriangulacaoRepositorio.examesTriangulacaoEmAndamento();
				
				for (ExameTriangulacao exameTriangulacao : exames) {
					
					// The operation must match the credential role: "U" is handled only for
					// non-reviewer credentials and "D" only for reviewer credentials, so every
					// other combination is skipped on this pass.
					if (exameTriangulacao.getOperacao().equalsIgnoreCase("U") && !session.isCredencialRevisora()) {
					
						this.uploadArquivo(exameTriangulacao);
						
					} else if (exameTriangulacao.getOperacao().equalsIgnoreCase("D") && session.isCredencialRevisora()) {
						
						final PainelExame painel = gui.findByUuid(exameTriangulacao.getExame().getUuid());
						// Exams with no open panel are not downloaded at all on this pass.
						if (painel == null) { continue; }
						painel.updatePorcentagem("0%");
						painel.updateState(StatusExame.RECEBENDO_EXAME);
						painel.updateMensagem("Baixando arquivo EHE para triangulação.");
						
						// Forwards each progress notification from the download request to the
						// panel, appending "%" to whatever value the request reports.
						Observer statusDownload = new Observer() {
							
							@Override
							public void update(Observable o, Object porcentagem) {

								painel.updatePorcentagem(porcentagem + "%");
							}
						};
						
						this.downloadArquivo(exameTriangulacao, statusDownload);
						
					}
					
				}
				
				if (ThunderaAsync.isShutdown()) { return; }
				
				// A second pass reflects completed downloads in the panels of exams that are
				// waiting for a report.
				exames = exameTriangulacaoRepositorio.examesTriangulacaAguardandoLaudo();
				
				for (ExameTriangulacao exameTriangulacao : exames) {
					
					PainelExame painel = gui.findByUuid(exameTriangulacao.getExame().getUuid());
					
					List<StatusExame> status = Arrays.asList(
								StatusExame.EXAME_EM_ANALISE, 
								StatusExame.RECEBENDO_EXAME
								);
					
					// A panel is switched to EXAME_TRIANGULACAO only if it is still in analysis or
					// receiving and downloadArquivo has already marked the file as downloaded.
					if (painel != null && status.contains(painel.getStatus()) && exameTriangulacao.isBaixado()) {
						painel.updatePorcentagem("100%");
						painel.updateState(StatusExame.EXAME_TRIANGULACAO);
						painel.updateMensagem("Arquivo EHE disponível para importação no Nomad.");
					}
				}
				
			}
			
		} catch (Exception ex) {
			
			// Any exception escaping the loops ends this pass and skips the remaining exams; it is
			// only logged.
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Sends the exam's EHE file from its processing folder in packets. On full success it removes
	 * the panel, deletes the triangulation record and finalizes the exam as LAUDO_ENVIADO. A
	 * missing or empty file also deletes the record.
	 */
	private void uploadArquivo(ExameTriangulacao exameTriangulacao) {
	
		try {
			
			Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
			
			Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
			central.apply();
			
			Session session = Session.getInstance();
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(ExameTriangulacaoRepositorio.class);

			Exame exame = exameRepositorio.buscaExamePorId(exameTriangulacao.getExame().getId());
			
			// Each exam has its own folder, named by its UUID, under the processing directory; the
			// folder is created if absent.
			File processando = new File(central.getThunderaProcessando(), exame.getUuid());
			
			if (!processando.exists()) {
				
				processando.mkdirs();
			}
			
			ThunderaGUI gui = ThunderaGUI.getInstance();
			PainelExame painel = gui.findByUuid(exameTriangulacao.getExame().getUuid());
			
			List<StatusExame> status = Arrays.asList(
						StatusExame.EXAME_EM_ANALISE, 
						StatusExame.EXAME_TRIANGULACAO
						);
			
			// Upload happens only while the panel is open, in analysis or triangulation, and the
			// record is not yet flagged as sent.
			if (painel != null && status.contains(painel.getStatus()) && !exameTriangulacao.isEnviado()) {
			
				File fileEHE = new File(processando, exameTriangulacao.getArquivo());
				
				if (fileEHE.exists() && fileEHE.length() > 0) {
				
					ProcessaArquivoEHE processaArquivoEHE = SpringIoC.inject(ProcessaArquivoEHE.class);
					// The file is cleaned before any packet is read, so the packets and their
					// checksums reflect the cleaned content.
					processaArquivoEHE.realizaLimpezaEHE(fileEHE);
					
					// The request map is reused for every packet; the content, checksum and
					// first/last flags are overwritten on each iteration.
					Map<TransmissaoEHEHttpRequest.KeyParam, Object> param = new HashMap<TransmissaoEHEHttpRequest.KeyParam, Object>();
					param.put(TransmissaoEHEHttpRequest.KeyParam.URL, session.getUrl());
					param.put(TransmissaoEHEHttpRequest.KeyParam.UUID, exame.getUuid());
					param.put(TransmissaoEHEHttpRequest.KeyParam.CENTRAL, thundera.getUuid());
					param.put(TransmissaoEHEHttpRequest.KeyParam.LAUDADOR, session.getCredencial().getId().toString());
					param.put(TransmissaoEHEHttpRequest.KeyParam.ARQUIVO, fileEHE.getName());
					
					boolean erroAoEnviar = false;
					RandomAccessFile randomAccessFile = new RandomAccessFile(fileEHE,  "r");
					try {
						
						long offset = 0;
						long tamanhoPacote = randomAccessFile.length();
						long tamanhoExame = randomAccessFile.length();
						long quantidadePacote = 1;
						
						// The packet limit is 774144 bytes. For a 2,000,000-byte file, the long
						// division gives 2, and adding 1 makes 3 packets: 774144, 774144 and
						// 451712 bytes.
						if (tamanhoExame > 756 * 1024) {
							tamanhoPacote = 756 * 1024;
							quantidadePacote = (long) Math.ceil(randomAccessFile.length() / tamanhoPacote) + 1;
						} else {
							quantidadePacote = 1;
						}
						
						for (int x = 1; x <= quantidadePacote; x++) {
							
							randomAccessFile.seek(offset);

							// The last packet shrinks to the bytes still remaining, because
							// tamanhoExame is decremented after every successful send.
							tamanhoPacote = tamanhoExame < tamanhoPacote ? tamanhoExame : tamanhoPacote;

							byte[] conteudo = new byte[(int) tamanhoPacote];
							randomAccessFile.read(conteudo);
							// Each packet carries the SHA-256 hex of its own bytes, and the flags
							// mark whether it is the first and last packet.
							String checksum = DigestUtils.sha256Hex(conteudo);

							param.put(TransmissaoEHEHttpRequest.KeyParam.CONTEUDO, conteudo);
							param.put(TransmissaoEHEHttpRequest.KeyParam.CHECKSUM, checksum);
							param.put(TransmissaoEHEHttpRequest.KeyParam.INICIO_EHE, x == 1);
							param.put(TransmissaoEHEHttpRequest.KeyParam.FINAL_EHE, x == quantidadePacote);
							
							// A shutdown during the transfer counts as a send error, so the panel
							// is reverted instead of the exam being finalized.
							if (ThunderaAsync.isShutdown()) {
								
								erroAoEnviar = true;
								break;
							
							} else if (enviaPacoteEHE(param, fileEHE.getName())) {
								
								// The offset and remaining size advance only after a packet is
								// accepted, because a failed packet breaks the loop and is never
								// skipped.
								offset += tamanhoPacote;
								tamanhoExame -= tamanhoPacote;
								
								painel.updateState(StatusExame.EXAME_TRIANGULACAO);
								painel.updateMensagem("Enviando arquivo EHE para triangulação.");
								
								// Progress is based on the packet count, not bytes; with 3
								// packets, packet 2 reports (2*100)/3 = 66%.
								int porcentagem = (int) ((x * 100) / quantidadePacote);
								painel.updatePorcentagem(String.format("%d%s", porcentagem, "%"));
								
							} else {
								
								erroAoEnviar = true;
								break;
							}
						}
						
					} catch (Exception ex) {
						erroAoEnviar = true;
						
						ThunderaLog.error(ex.getMessage(), ex);
						
					} finally {
						
						// The file is closed whether the transfer ended normally, broke early or
						// threw.
						randomAccessFile.close();
					}
					
					// Repository changes happen only when every packet was sent. On error, only
					// the panel state changes and the triangulation record is kept.
					if (!erroAoEnviar) {
						
						// Removendo da lista de painel em processamento
						ThunderaGUI.getInstance().delPainel(exame.getId());
						
						// Remove o exame das listas de triangulação
						exameTriangulacaoRepositorio.delete(exame);

						exameRepositorio.updateStatus(exame.getId(), StatusExame.LAUDO_ENVIADO.name());
						exameRepositorio.finalizar(exame.getId(), true);
						
					} else {
						
						// Painel deixa de aguardar confirmação de envio EHE.
						painel.updateState(StatusExame.EXAME_EM_ANALISE);
					}
					
				} else {
					
					exameTriangulacaoRepositorio.delete(exame);
				}
			}
			
		} catch (Exception ex) {
			
			// Failures while loading entities or preparing the upload are logged and otherwise
			// ignored.
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
	}

	/**
	 * Requests the exam's EHE content from the server, making up to three attempts. It writes the
	 * content to the Nomad EHE folder and to the exam's processing folder, and marks the record as
	 * downloaded once the second write succeeds.
	 */
	private void downloadArquivo(final ExameTriangulacao exameTriangulacao, final Observer statusDownload) {
		
		try {
			
			Thundera thundera = SpringIoC.inject(ThunderaRepositorio.class).buscaThundera();
			
			Central central = SpringIoC.inject(CentralRepositorio.class).buscaCentral();
			central.apply();
			
			Session session = Session.getInstance();
			ExameRepositorio exameRepositorio = SpringIoC.inject(ExameRepositorio.class);
			ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(ExameTriangulacaoRepositorio.class);
			
			Exame exame = exameRepositorio.buscaExamePorId(exameTriangulacao.getExame().getId());
			
			File processando = new File(central.getThunderaProcessando(), exame.getUuid());
			
			if (!processando.exists()) {
				
				processando.mkdirs();
			}
			
			Map<DownloadEHEHttpRequest.KeyParam, Object> param = new HashMap<DownloadEHEHttpRequest.KeyParam, Object>();
			param.put(DownloadEHEHttpRequest.KeyParam.URL, session.getUrl());
			param.put(DownloadEHEHttpRequest.KeyParam.UUID, exame.getUuid());
			param.put(DownloadEHEHttpRequest.KeyParam.CENTRAL, thundera.getUuid());

			DownloadEHEHttpRequest request = SpringIoC.inject(DownloadEHEHttpRequest.class);
			// Attaching the observer lets the request push progress values to the panel while it
			// transfers.
			request.addObserver(statusDownload);
			
			int step = 0;
			
			// An attempt is retried when the response is empty, is not HABILITADO, or the copy
			// into the processing folder fails.
			while (step < 3) {
				
				ThunderaLog.debug("Tentativa " + (step + 1) + " de download do EHE: " + exameTriangulacao.getArquivo());
				
				Map<DownloadEHEHttpRequest.KeyResponse, Object> response = request.doRequest(param);
				
				if (!response.isEmpty()) {
					
					boolean habilitado = (boolean) response.get(DownloadEHEHttpRequest.KeyResponse.HABILITADO);
					
					if (habilitado) {
					
						// A shutdown returns without marking the record, so a later pass can
						// download it again.
						if (ThunderaAsync.isShutdown()) { return; }
						
						// The result of the write to the Nomad folder is ignored; only the write
						// into the processing folder decides success.
						byte[] conteudo = (byte[]) response.get(DownloadEHEHttpRequest.KeyResponse.CONTEUDO);
						
						ProcessaArquivoEHE processaArquivoEHE = SpringIoC.inject(ProcessaArquivoEHE.class);
						
						// Disponibiliza a cópia EHE para a Nomad
						processaArquivoEHE.disponibilizaEHE(
									new File(central.getNomadEHE(), exameTriangulacao.getArquivo()), 
									conteudo
								);
						
						// Disponibiliza a cópia EHE na pasta de processamento do exame
						if (processaArquivoEHE.disponibilizaEHE(
									new File(processando, exameTriangulacao.getArquivo()), 
									conteudo)) {

							// Setting the downloaded flag is what lets the second loop in run move
							// the panel to EXAME_TRIANGULACAO.
							exameTriangulacao.setBaixado(true);
							exameTriangulacaoRepositorio.salvarOuAtualizar(exameTriangulacao);
							break;
						}
					}
				}
				
				step++;
			}
			
		} catch (Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Sends one packet using the same parameter map on every attempt. It returns true on the first
	 * HABILITADO response, and false after three rejected or empty responses or on any exception.
	 */
	private boolean enviaPacoteEHE(Map<TransmissaoEHEHttpRequest.KeyParam, Object> param, String arquivo) {
		
		try {
			
			TransmissaoEHEHttpRequest request = SpringIoC.inject(TransmissaoEHEHttpRequest.class);
			
			int step = 0;
			
			while (step < 3) {
				
				ThunderaLog.debug("Tentativa " + (step + 1) + " de envio do EHE: " + arquivo);
				
				Map<TransmissaoEHEHttpRequest.KeyResponse, Object> responseMap = request.doRequest(param);
				
				if (!responseMap.isEmpty()) {
					
					boolean habilitado = (boolean) responseMap.get(TransmissaoEHEHttpRequest.KeyResponse.HABILITADO);
					
					if (habilitado) {
					
						return habilitado;
					}
				}
				
				step++;
			}
			
		} catch (Exception ex) {
			
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return false;
	}

}
