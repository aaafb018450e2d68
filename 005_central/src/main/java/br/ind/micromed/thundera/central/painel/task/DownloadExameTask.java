/*
 * Downloads one exam for a panel: it obtains the exam's XML envelope, records the exam and its
 * packages in the repositories, fetches each package into a per-UUID processing folder, and then
 * makes the exam available for reporting. run handles three starting states: a fresh envelope from
 * the checklist, a local XML with an existing record, or a local XML without one. Each state goes
 * through lerExameXml and a save before downloadPackages and trataExameEmTriangulacao. The field
 * arquivoTriangulacao is filled by downloadPackage from the server response, read by
 * cancelaDownloadPacote and trataExameEmTriangulacao, and cleared at the end. run releases the
 * DownloadCount slot on its early returns and at its end.
 */
package br.ind.micromed.thundera.central.painel.task;

import br.ind.micromed.thundera.central.enums.StatusExame;
import br.ind.micromed.thundera.central.gui.ThunderaGUI;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
import br.ind.micromed.thundera.central.model.Laudo;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.painel.PainelExame;
import br.ind.micromed.thundera.central.repositorio.CentralRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameRepositorio;
import br.ind.micromed.thundera.central.repositorio.ExameTriangulacaoRepositorio;
import br.ind.micromed.thundera.central.repositorio.LaudoRepositorio;
import br.ind.micromed.thundera.central.repositorio.PacoteRepositorio;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.util.DisponibilizandoExame;
import br.ind.micromed.thundera.central.util.DownloadCheckList;
import br.ind.micromed.thundera.central.util.OrdenaPacote;
import br.ind.micromed.thundera.central.xml.EnvelopeXml;
import br.ind.micromed.thundera.http.request.DownloadPacoteHttpRequest;
import br.ind.micromed.thundera.http.request.DownloadPacoteHttpRequest.KeyParam;
import br.ind.micromed.thundera.http.request.DownloadPacoteHttpRequest.KeyResponse;
import br.ind.micromed.thundera.util.async.DownloadCount;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class DownloadExameTask implements Runnable {

	/**
	 * Panel that supplies the UUID, file name, locality and automatic flag, and that receives
	 * state, percentage and message updates throughout the task.
	 */
	private PainelExame painel;
	/**
	 * Set only when a package response carries a non-empty ARQUIVO_EHE; with a reviewer
	 * credential, a value here makes the package loop stop early and a triangulation record get
	 * written.
	 */
	private String arquivoTriangulacao;

	public DownloadExameTask(PainelExame painel) {
		this.painel = painel;
	}

	@Override
	public void run() {

		// With a null panel the task does nothing at all, and the download slot is not released
		// either.
		if (painel != null) {
			CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
			Central central = centralRepositorio.buscaCentral();
			central.apply();

			DownloadCount download = DownloadCount.getInstance();
			DownloadCheckList downloadCheckList = new DownloadCheckList();
			Session session = Session.getInstance();

			// One folder per exam UUID holds both the envelope XML and every downloaded package;
			// the loop below resolves package names against this folder.
			File processando = new File(central.getThunderaProcessando(), painel.getUuid());

			if (!processando.exists())
				processando.mkdirs();

			processando = new File(processando, String.format("%s.xml", painel.getUuid()));
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			// A value greater than zero means a record already exists for this UUID and file; the
			// branches below test this.
			Long id = repositorio.buscaExamePorUuidEArquivo(painel.getUuid(), painel.getArquivo());

			byte[] xml = null;

			// The server is asked for the envelope only when no local XML exists yet; an existing
			// file means an earlier run was interrupted, and the task resumes from disk.
			if (!processando.exists()) {

				xml = downloadCheckList.download(painel.getUuid());

				// A null envelope is treated as another central already downloading the exam: the
				// record and panel are removed, and only manual downloads show the message.
				if (xml == null) {

					// Checked again after the checklist call; if the XML is now present, the task
					// stops without deleting the record or panel.
					if (processando.exists()) {
						download.release();
						return;
					}

					if (!painel.isAutomatico())
						JOptionPane.showMessageDialog(null, "O Exame já esta sendo baixado por outra Central.",
								"Acme", JOptionPane.INFORMATION_MESSAGE);

					if (id > 0)
						repositorio.delete(id);

					ThunderaGUI.getInstance().delPainel(painel.getKey());
					download.release();
					return;

				} else {
					// Writing the envelope lets later runs take the resume branch; a failed write
					// is only logged and is retried before saving below.
					if (!processando.exists()) {
						try {
							FileUtils.writeByteArrayToFile(processando, xml);
						} catch (Exception ex) {
							ThunderaLog.error(ex.getMessage(), ex);
						}
					}
				}
			}

			Exame exame = null;

			// xml stays null only when the download was skipped, so this branch means the envelope
			// was already on disk.
			if (xml == null && processando.exists()) {

				// Existing record: the panel keeps its id, a report from a LAUDO_ENVIADO state is
				// deleted, and packages are rebuilt from the XML only when the record has none.
				if (id > 0) {

					painel.setKey(id);
					exame = repositorio.buscaExamePorUuid(painel.getUuid());

					if (exame.getStatus().equals(StatusExame.LAUDO_ENVIADO.name())) {
						LaudoRepositorio laudoRepositorio = SpringIoC.inject(LaudoRepositorio.class);
						Laudo laudo = laudoRepositorio.buscaLaudoPorExame(exame);

						if (laudo != null)
							laudoRepositorio.delete(laudo.getId());
					}

					if (exame.getPacotes().isEmpty()) {
						try {
							xml = FileUtils.readFileToByteArray(processando);

							if (xml.length > 0) {
								exame = lerExameXml(xml, session);
								exame.setId(id);
								salvaPacotesDB(exame);
							}

						} catch (Exception ex) {
							ThunderaLog.error(ex.getMessage(), ex);
						}
					}

				} else {
					// File without record: the checklist result is discarded and the envelope is
					// read from disk, then saved as a new exam.
					try {
						downloadCheckList.download(painel.getUuid());
						xml = FileUtils.readFileToByteArray(processando);

						if (xml.length > 0) {
							exame = lerExameXml(xml, session);
							salvaDB(exame);
						}

					} catch (Exception ex) {
						ThunderaLog.error(ex.getMessage(), ex);
					}
				}

			} else {
				try {
					// Fresh-download branch, so xml is non-null here; an empty array skips parsing
					// and leaves exame null.
					if (xml.length > 0) {
						exame = lerExameXml(xml, session);

						if (!processando.exists())
							FileUtils.writeByteArrayToFile(processando, xml);

						salvaDB(exame);
					}

				} catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}
			}

			// exame is null when parsing failed or the XML was empty; then only the slot is
			// released.
			if (exame != null) {

				// Drops the envelope bytes before the long package loop.
				xml = null;
				painel.removeListener();
				downloadPackages(exame, processando.getParentFile());
				trataExameEmTriangulacao(exame, central);
			}

			download.release();
		}
	}

	/**
	 * Parses the envelope and overrides its state to a fresh download at 0% for the current user
	 * and panel locality; any failure is logged and gives null, which callers test.
	 */
	private Exame lerExameXml(byte[] buffer, Session session) {

		try {
			EnvelopeXml envelope = SpringIoC.inject(EnvelopeXml.class);
			Exame exame = envelope.ler(buffer);
			exame.setUuid(painel.getUuid());
			exame.setStatus(StatusExame.EXAME_PARA_BAIXAR.name());
			exame.setUsuario(session.getCredencial().getUsuario());
			exame.setExtensao(FilenameUtils.getExtension(exame.getArquivo()));
			exame.setFinalizado(false);
			exame.setPorcentagem("0%");
			exame.setLocalidade(painel.getLocalidade());

			return exame;

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Saves the exam first so it gets an id for the panel key and the package links, marks every
	 * package unsent, then reloads the package list so later updates work on stored rows.
	 */
	private void salvaDB(Exame exame) {

		try {
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);

			repositorio.salvar(exame);
			painel.setKey(exame.getId());

			for (Pacote pacote : exame.getPacotes()) {
				pacote.setEnviado(false);
				pacote.setExame(exame);
			}

			pacoteRepositorio.salvar(exame.getPacotes());
			List<Pacote> list = pacoteRepositorio.buscaPacotePorExame(exame);
			exame.setPacotes(list);
			Thread.sleep(20);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Same package handling as salvaDB but without saving the exam, because the caller has already
	 * set the id of the existing record.
	 */
	private void salvaPacotesDB(Exame exame) {

		try {

			for (Pacote pacote : exame.getPacotes()) {
				pacote.setEnviado(false);
				pacote.setExame(exame);
			}

			PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);

			pacoteRepositorio.salvar(exame.getPacotes());
			List<Pacote> list = pacoteRepositorio.buscaPacotePorExame(exame);
			exame.setPacotes(list);
			Thread.sleep(20);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Downloads unsent packages in order, persists their state, then either makes the exam
	 * available, deletes it when every package failed, or leaves it for an automatic retry.
	 */
	private void downloadPackages(Exame exame, File diretorio) {

		try {
			painel.updateState(StatusExame.RECEBENDO_EXAME);
			painel.setAutomatico(false);
			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			repositorio.updateStatus(exame.getId(), StatusExame.RECEBENDO_EXAME.name());
			PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);

			Session session = Session.getInstance();

			Map<KeyParam, Object> param = new HashMap<>();
			param.put(KeyParam.URL, session.getUrl());
			param.put(KeyParam.UUID, exame.getUuid());
			param.put(KeyParam.REMOTO, exame.getRemoto());
			param.put(KeyParam.CENTRAL, session.getUuid());

			DownloadPacoteHttpRequest request = SpringIoC.inject(DownloadPacoteHttpRequest.class);

			OrdenaPacote ordenacao = new OrdenaPacote();
			ordenacao.ordenaPacotes(exame.getPacotes());

			List<Long> times = new ArrayList<>();

			for (Pacote pacote : exame.getPacotes()) {

				File pkg = new File(diretorio, pacote.getNome());
				// A package name that resolves outside the folder, such as one containing "..",
				// fails this check, is marked unsent and is never requested.
				boolean dentroDiretorio = dentroDoDiretorio(diretorio, pkg);

				// Packages marked sent in the database but absent from disk are downloaded again.
				if (!pkg.exists() || !dentroDiretorio) {
					pacote.setEnviado(false);
				}

				// On shutdown the progress is saved and the panel set to automatic so a later run
				// resumes; if the panel was already automatic, nothing is saved.
				if (ThunderaAsync.isShutdown()) {

					if (!painel.isAutomatico()) {
						painel.setAutomatico(true);
						painel.updateState(StatusExame.RECEBENDO_EXAME);
						pacoteRepositorio.update(exame.getPacotes());
					}

					return;
				}

				// The same parameter map is reused for every request; only the package name
				// changes.
				param.put(KeyParam.PACOTE, pacote.getNome());

				if (!pacote.isEnviado() && dentroDiretorio) {
					long init = System.currentTimeMillis();

					byte[] conteudo = downloadPackage(param, request, exame.getArquivo(), pacote.getNome());

					// Checked after each request, even one with no content; a reviewer with a
					// triangulation file finalizes here and skips the rest of the method.
					if (cancelaDownloadPacote(exame))
						return;

					// Null or empty content leaves the package unsent, so it counts as a failure
					// below.
					if (conteudo != null && conteudo.length > 0) {
						FileUtils.writeByteArrayToFile(pkg, conteudo);
						long end = System.currentTimeMillis();
						pacote.setEnviado(true);
						pacote.setTempoEnvio(end - init);
						verificaPorcentagem(exame);
						times.add((end - init));
						conteudo = null;
					}
				}
			}

			pacoteRepositorio.update(exame.getPacotes());

			// Only successful transfers are summed and divided as integers, e.g. 1500 + 2700 =
			// 4200 ms, 4 s, 0 m.
			long millis = 0;

			for (Long n : times) {
				millis += n;
			}

			Long seconds = millis / 1000;
			Long minute = seconds / 60;
			ThunderaLog.debug(String.format("Exame [%s] baixado em: %d ms / %d s / %d m", exame.getArquivo(), millis, seconds, minute));

			// step counts packages and falha counts unsent ones; the exam is complete only when
			// nothing failed and there is at least one package.
			int step = 0;
			int falha = 0;
			boolean finalizado = true;

			for (Pacote pacote : exame.getPacotes()) {
				step++;

				if (!pacote.isEnviado()) {
					falha++;
					finalizado = false;
				}
			}

			if (finalizado && step > 0) {
				painel.updateState(StatusExame.DISPONIBILIZANDO_EXAME);
				DisponibilizandoExame disponibilizando = SpringIoC.inject(DisponibilizandoExame.class);
				boolean disponivel = disponibilizando.disponibilizando(exame, painel);

				if (disponivel) {
					disponibilizando.atualizaStatusExame(exame.getUuid());
					boolean status = false;

					// Tenta até 5 vezes
					for (int x = 0; x < 5; x++) {
						status = disponibilizando.disponibilizandoParaLaudo(exame);
						
						if (status)
							break;
					}

					// On success the package rows are deleted; on failure every package is reset
					// to unsent, so the next automatic run downloads the whole exam again.
					if (status) {
						finalizar(exame);
						pacoteRepositorio.deletePacotePorExame(exame.getId());

					} else {

						//**** CASO OCORREU ALGUM PROBLEMA ***//
						for (Pacote pacote : exame.getPacotes())
							pacote.setEnviado(false);

						pacoteRepositorio.update(exame.getPacotes());
						painel.setAutomatico(true);
					}
				}

			} else if (falha == exame.getPacotes().size()) {
				// Reached when every package failed, and also for an empty list, where step and
				// falha are both 0 and 0 equals the list size: the record and panel are removed.
				repositorio.delete(exame.getId());
				ThunderaGUI.getInstance().delPainel(painel.getKey());

			} else {
				// Partial failure keeps the record and downloaded files and marks the panel for an
				// automatic retry.
				painel.setAutomatico(true);
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator stops a sibling prefix match,
	 * e.g. base /p/abc rejects /p/abcd/x. An IOException aborts the caller's whole loop through
	 * its catch.
	 */
	private static boolean dentroDoDiretorio(File diretorio, File arquivo) throws IOException {
		String base = diretorio.getCanonicalPath();

		if (!base.endsWith(File.separator))
			base = base + File.separator;

		return arquivo.getCanonicalPath().startsWith(base);
	}

	/**
	 * Makes up to three requests and returns the content of the first response whose HABILITADO is
	 * true; empty or disabled responses are retried, and an exception ends the attempts with null.
	 */
	private byte[] downloadPackage(Map<KeyParam, Object> param, DownloadPacoteHttpRequest request, String arquivo, String pacote) {
		byte[] conteudo = null;
		try {
			for (int step = 0; step < 3; step++) {
				ThunderaLog.debug(new StringBuilder("Tentativa ").append(step + 1).append(" de download do Exame: ").append(arquivo).append(" (").append(pacote).append(")").toString());
				Map<KeyResponse, Object> response = request.doRequest(param);
				
				if (!response.isEmpty()) {
					boolean habilitado = (boolean) response.get(KeyResponse.HABILITADO);

					if (habilitado) {
						String arquivoEHE = (String) response.get(KeyResponse.ARQUIVO_EHE);

						if (!StringUtils.isEmpty(arquivoEHE))
							arquivoTriangulacao = arquivoEHE;

						conteudo = (byte[]) response.get(KeyResponse.CONTEUDO);
						return conteudo;
					}
				}
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return conteudo;
	}
	
	/**
	 * Shows the share of sent packages rounded down, e.g. 2 of 3 gives 66%; an empty list shows
	 * 100% or 0% by the finalized flag.
	 */
	private void verificaPorcentagem(Exame exame) {

		if (exame.getPacotes().isEmpty()) {

			if (exame.isFinalizado()) {
				painel.updatePorcentagem("100%");

			} else {
				painel.updatePorcentagem("0%");
			}

			return;
		}

		int total = exame.getPacotes().size();
		int totalOk = 0;

		for (Pacote pacote : exame.getPacotes()) {
			if (pacote.isEnviado())
				totalOk++;
		}

		String porcentagem = String.format("%d%s", (totalOk * 100 / total), "%");
		painel.updatePorcentagem(porcentagem);
	}

	/**
	 * Picks the final status by extension: WXML and HMXML become ready for interpretation with the
	 * panel pointing at the received-telemedicine folder, while BIN and BINC go to analysis, with
	 * the diary icon shown when the diary contains "<data".
	 */
	public void finalizar(Exame exame) {
		try {
			CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
	        Central central = centralRepositorio.buscaCentral();
			central.apply();
			
			StatusExame status = null;
			
			if (exame.getExtensao().equalsIgnoreCase("WXML") || exame.getExtensao().equalsIgnoreCase("HMXML")) {

				status = StatusExame.DISPONIVEL_INTERPRETACAO;
				painel.updateState(status);
				painel.isEnableIcon(true);
				painel.isOpen(true);
				File to = new File(central.getTelemedicinaRecebidos());
				painel.setArquivo(new File(to, exame.getArquivo()).getAbsolutePath());

			} else if (exame.getExtensao().equalsIgnoreCase("BIN") || exame.getExtensao().equalsIgnoreCase("BINC")) {

				status = StatusExame.EXAME_EM_ANALISE;
				painel.updateState(status);
				painel.isVisibleIcon(false);
				painel.removeListener();

				if (exame.getDiario().contains("<data")) {
					painel.isVisibleIcon(true);
					painel.isDiario(true);
				}
			}
			
			painel.updateMensagem(" ");
			painel.setAutomatico(false);

			// Emergency exams keep the emergency color on the panel.
			if (exame.isEmergencia())
				painel.setBackground(StatusExame.ECG_EMERGENCIA.cor());

			ExameRepositorio repositorio = SpringIoC.inject(ExameRepositorio.class);
			// Only the four extensions above set a status for this update.
			repositorio.updateStatus(exame.getId(), status.name());
			repositorio.finalizar(exame.getId(), true);

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Repeats the availability steps without downloading, only when the exam file exists in its
	 * processing folder, with up to five attempts; unlike downloadPackages it leaves the package
	 * rows in place.
	 */
	public void forcaDisponibilizacaoLaudo(Exame exame) {
		try {
			CentralRepositorio centralRepositorio = SpringIoC.inject(CentralRepositorio.class);
	        Central central = centralRepositorio.buscaCentral();
			central.apply();
			
			painel.updateState(StatusExame.DISPONIBILIZANDO_EXAME);
			DisponibilizandoExame disponibilizando = SpringIoC.inject(DisponibilizandoExame.class);
			
			File processando = new File(central.getThunderaProcessando(), exame.getUuid());
			File exameFile = new File(processando, exame.getArquivo());

			if(processando.exists() && exameFile.exists()) {
				disponibilizando.atualizaStatusExame(exame.getUuid());
				boolean status = false;
				
				for (int x = 0; x < 5; x++) {
					status = disponibilizando.disponibilizandoParaLaudo(exame);
					if (status)
						break;
				}

				if (status) {
					finalizar(exame);
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns true when the reviewer-plus-triangulation case applies, after finalizing the exam
	 * and deleting its package rows; any failure is logged and gives false.
	 */
	private boolean cancelaDownloadPacote(Exame exame) {
		try {
			Session session = Session.getInstance();
			
			if (session.isCredencialRevisora() && !StringUtils.isEmpty(arquivoTriangulacao)) {
				
				DisponibilizandoExame disponibilizando = SpringIoC.inject(DisponibilizandoExame.class);
				disponibilizando.atualizaStatusExame(exame.getUuid());
				finalizar(exame);
				PacoteRepositorio pacoteRepositorio = SpringIoC.inject(PacoteRepositorio.class);
				pacoteRepositorio.deletePacotePorExame(exame.getId());	
				return true;
			}
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		
		return false;
	}
	
	/**
	 * For a reviewer with a triangulation file, replaces the exam's triangulation record with a
	 * pending "D" record and removes the matching .BIN file; the field is cleared at the end so
	 * the next run starts empty.
	 */
	private void trataExameEmTriangulacao(Exame exame, Central central) {
		
		try {
			Session session = Session.getInstance();
			
			if (session.isCredencialRevisora() && !StringUtils.isEmpty(arquivoTriangulacao)) {
				ExameTriangulacaoRepositorio exameTriangulacaoRepositorio = SpringIoC.inject(ExameTriangulacaoRepositorio.class);
				exameTriangulacaoRepositorio.delete(exame);
				ExameTriangulacao exameTriangulacao = new ExameTriangulacao();
				exameTriangulacao.setEnviado(false);
				exameTriangulacao.setBaixado(false);
				exameTriangulacao.setArquivo(arquivoTriangulacao);
				exameTriangulacao.setOperacao("D");
				exameTriangulacao.setExame(exame);
				exameTriangulacaoRepositorio.salvarOuAtualizar(exameTriangulacao);
				// ".BINC" becomes ".BIN", e.g. X.BINC maps to X.BIN; other names are used
				// unchanged.
				File fileBin = new File(central.getNomadExames(), exame.getArquivo().replace(".BINC", ".BIN"));
				
				if (fileBin.exists()) {
					fileBin.delete();
				}
			}
			
			arquivoTriangulacao = null;
			
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
