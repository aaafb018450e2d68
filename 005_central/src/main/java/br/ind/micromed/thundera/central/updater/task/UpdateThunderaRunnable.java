/*
 * Background job that checks a server for a newer build and installs it. run asks for the update
 * XML and reads the version, JRE path and split settings through UpdateXml. It then fetches and
 * unpacks updater.zip, downloads the main archive or its numbered parts and unpacks them into
 * download/<version>. Next it may switch to the downloaded JRE, warns the user and launches the
 * updater through UpdateInstall. The init and error flags carry state between runs: a failure sets
 * error and clears init, so the next run cleans the download folder and tries again.
 */
package br.ind.micromed.thundera.central.updater.task;

import br.ind.micromed.thundera.central.updater.xml.UpdateXml;
import br.ind.micromed.thundera.http.request.DownloadAtualizacaoHttpRequest;
import br.ind.micromed.thundera.http.request.StatusUpdateHttpRequest;
import br.ind.micromed.thundera.util.gui.TimerDisposeJOptionPane;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class UpdateThunderaRunnable implements Runnable {

	/**
	 * init false means the download folder is cleaned at the start of the next run; error true
	 * makes a run stop unless that cleaning resets it.
	 */
	private boolean init = false;
	private boolean error = false;
	private String url;
	private String versaoAtual;
	private String versaoNova;
	private File zip;
	private File download;
	private File jvm;
	private File updater;
	
	public UpdateThunderaRunnable(String url, String versao) {
		this.url = url;
		this.versaoAtual = versao;
		// All paths are relative to the working directory: the 7za.exe tool, the download folder,
		// the current JRE and the updater folder.
		this.zip = new File("./bin", "7za.exe");
		this.download = new File("./download");
		if(! download.exists()) { download.mkdirs(); }
		this.jvm = new File("./jre");
		this.updater = new File("./updater");
	}
	
	@Override
	public void run() {
		try {
			if(!init) {
				limpaPastaDownload();
			}
			// Still true here only when cleaning failed, e.g. download.list() returned null and
			// threw before the flags were reset.
			if(error) { return; }
			final UpdateInstall install = new UpdateInstall();
			final byte[] conteudo = verificaAtualizacaoDisponivel();
			// null means an empty response, updates disabled on the server or a request error;
			// nothing on disk is touched in that case.
			if(conteudo == null) { return; }
			final UpdateXml updateXml = new UpdateXml(conteudo);
			this.versaoNova = updateXml.extrairVersao();
			final String path = updateXml.extrairJVM();
			final boolean splitZip = updateXml.extrairSplitZip();
			final int partsZip = updateXml.extrairPartsZip();
			boolean isUnZip = false;
			final boolean isUpdater = downloadArquivoUpdater();
			// A false here skips the updater step instead of failing; only a failed unzip of a
			// received updater.zip aborts the run.
			if(isUpdater) {
				isUnZip = install.descompactarArquivoUpdater(download, updater, zip);
				if(!isUnZip) {
					this.error = true;
					this.init = false;
					return;
				}
			}
			final boolean isDownload = downloadArquivoAtualizacao(splitZip, partsZip);
			if(isDownload) {
				// The XML is saved beside the archives before they are unpacked.
				install.gravaXml(conteudo, download);
				isUnZip = install.descompactarArquivo(download, zip, versaoNova, splitZip, partsZip);
				if(isUnZip) {
					updateJVM(path);
					final StringBuilder sb = new StringBuilder();
					sb.append("Existe atualiza\u00e7\u00f5es para serem feitas.\n");
					sb.append("O Thundera precisa ser fechado para continuar a opera\u00e7\u00e3o.");
					final JOptionPane optionPane = new JOptionPane(sb.toString(), JOptionPane.INFORMATION_MESSAGE);
					final JDialog dialog = optionPane.createDialog("Micromed");
					// The dialog's duration argument is 1000 * 60 * 2 = 120000.
					TimerDisposeJOptionPane.run(1000 * 60 * 2, dialog);
					// jvm may now point to the downloaded JRE that updateJVM selected.
					final boolean status = install.startUpdater(jvm);
					if(!status) {
						this.error = true;
						this.init = false;
					}
					return;
				} else {
					this.error = true;
					this.init = false;
					return;
				}
			} else {
				this.error = true;
				this.init = false;
				return;
			}
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private void limpaPastaDownload() {
		try {
			// download.list() is null when the folder is missing; that throws and leaves init and
			// error unchanged.
			if(download.list().length > 0) {
				try {
					for(File fs : download.listFiles()) {
						// Only subfolders are removed; loose files such as zip parts already
						// downloaded stay and are skipped by downloadArquivoAtualizacao.
						if(fs.isDirectory()) {
							FileUtils.deleteDirectory(fs);
						}
					}
				}
				catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}
			}
			this.init = true;
			this.error = false;
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private byte[] verificaAtualizacaoDisponivel() {
		byte[] conteudo = null;
		try {
			final Map<StatusUpdateHttpRequest.KeyParam, Object> param = new HashMap<StatusUpdateHttpRequest.KeyParam, Object>();
			param.put(StatusUpdateHttpRequest.KeyParam.URL, url);
			param.put(StatusUpdateHttpRequest.KeyParam.BUILD, versaoAtual);
			param.put(StatusUpdateHttpRequest.KeyParam.ARQUIVO, "thundera.xml");
			final StatusUpdateHttpRequest request = SpringIoC.inject(StatusUpdateHttpRequest.class);
			final Map<StatusUpdateHttpRequest.KeyResponse, Object> response = request.doRequest(param);
			if(!response.isEmpty()) {
				// Unboxing a missing HABILITADO value throws; the catch then leaves the result
				// null.
				final boolean habilitado = (Boolean) response.get(StatusUpdateHttpRequest.KeyResponse.HABILITADO);
				if(habilitado) {
					conteudo = (byte[]) response.get(StatusUpdateHttpRequest.KeyResponse.XML);
				}
			}
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return conteudo;
	}
	
	private boolean downloadArquivoUpdater() {
		try {
			final File arquivoUpdater = new File(download, "updater.zip");
			// Deleting the old copy keeps a stale updater.zip from passing the non-empty check in
			// descompactarArquivoUpdater.
			if(arquivoUpdater.exists()) { FileUtils.deleteQuietly(arquivoUpdater); }
			final Map<DownloadAtualizacaoHttpRequest.KeyParam, Object> param = new HashMap<DownloadAtualizacaoHttpRequest.KeyParam, Object>();
			param.put(DownloadAtualizacaoHttpRequest.KeyParam.URL, url);
			param.put(DownloadAtualizacaoHttpRequest.KeyParam.BUILD, versaoAtual);
			param.put(DownloadAtualizacaoHttpRequest.KeyParam.ARQUIVO, "updater.zip");
			param.put(DownloadAtualizacaoHttpRequest.KeyParam.FILE, arquivoUpdater);
			final DownloadAtualizacaoHttpRequest request = SpringIoC.inject(DownloadAtualizacaoHttpRequest.class);
			final Map<DownloadAtualizacaoHttpRequest.KeyResponse, Object> response = request.doRequest(param);
			if(response.isEmpty()) { return false; }
			return (Boolean) response.get(DownloadAtualizacaoHttpRequest.KeyResponse.HABILITADO);
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	private boolean downloadArquivoAtualizacao(boolean splitZip, int partsZip) {
		try {
			final List<String> tokens = new ArrayList<String>();
			if(splitZip) {
				// For parts = 3 this gives thundera.zip.001, .002 and .003; if split is set and
				// parts is 0 the list stays empty, this method returns true, and
				// descompactarArquivo then finds no .001 file and returns false.
				for(int x = 1; x <= partsZip; x ++) {
					final String fileName = String.format("%s.%03d", "thundera.zip", x);
					tokens.add(x - 1, fileName);
				}
			}
			else { tokens.add(0, "thundera.zip"); }
			for(String token : tokens) {
				final File parteZip = new File(download, token);
				// Parts already on disk from an earlier run are not fetched again.
				if(parteZip.exists() && parteZip.length() > 0) { continue; }
				final Map<DownloadAtualizacaoHttpRequest.KeyParam, Object> param = new HashMap<DownloadAtualizacaoHttpRequest.KeyParam, Object>();
				param.put(DownloadAtualizacaoHttpRequest.KeyParam.URL, url);
				param.put(DownloadAtualizacaoHttpRequest.KeyParam.BUILD, versaoAtual);
				param.put(DownloadAtualizacaoHttpRequest.KeyParam.ARQUIVO, token);
				param.put(DownloadAtualizacaoHttpRequest.KeyParam.FILE, parteZip);
				final DownloadAtualizacaoHttpRequest request = SpringIoC.inject(DownloadAtualizacaoHttpRequest.class);
				boolean habilitado = false;
				final int maxLoop = 3;
				// Up to three tries per part; an empty response uses up a try, and the loop stops
				// at the first enabled reply.
				for(int x = 0; x < maxLoop; x ++) {
					final Map<DownloadAtualizacaoHttpRequest.KeyResponse, Object> response = request.doRequest(param);
					if(response.isEmpty()) { continue; }
					habilitado = (Boolean) response.get(DownloadAtualizacaoHttpRequest.KeyResponse.HABILITADO);
					if(habilitado) { break; }
				}
			}
			// Success is judged from the files on disk, not from the replies above.
			for(String token : tokens) {
				final File parteZip = new File(download, token);
				if(!parteZip.exists() || parteZip.length() <= 0) { return false; }
			}
			return true;
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	private void updateJVM(String path) {
		try {
			// path is the jre text from the XML, e.g. "/jre", which resolves to
			// download/<versaoNova>/jre.
			if(path != null && jvm.isDirectory() && jvm.exists()) {
				File pastaVersao = new File(download, versaoNova);
				final File jreBaixada = new File(pastaVersao, path);
				if(!estaDentroDe(download, pastaVersao) || !estaDentroDe(pastaVersao, jreBaixada)) { return; }
				final File jre = new File("./jre0");
				// The downloaded JRE is copied to ./jre0 without keeping file dates, and jvm is
				// then switched so that startUpdater runs javaw from the downloaded copy.
				FileUtils.copyDirectory(jreBaixada, jre, false);
				jvm = jreBaixada;
			}
		}
		catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Same canonical-path containment test as in UpdateInstall.
	 */
	private static boolean estaDentroDe(File base, File file) throws IOException {
		final String basePath = base.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix) && filePath.length() > prefix.length();
	}
}
