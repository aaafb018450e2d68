/*
 * Handles EHE archives in a Nomad folder. It finds the archive whose embedded .uehe text names a
 * given entry file and dated on a given day, writes or cleans EHE files, and deletes stray ones.
 * When a match is found, a Firebird isql run marks that study as sent in the Nomad database. The
 * isql executable is looked up once in a background thread at startup and kept in a static field,
 * and marking is skipped until that lookup succeeds.
 */
package br.ind.micromed.thundera.central.triangulacao;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.FileFilter;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component
public class ProcessaArquivoEHE {

	/**
	 * Static and filled in only by the background search, so callers that run before it finishes
	 * see null.
	 */
	private static File isqlFile = null;
	
	/**
	 * The search walks whole program-file trees, so it runs on its own thread and does not hold up
	 * bean startup.
	 */
	@PostConstruct
	private void initialize() {
		// Realiza busca do isql em uma thread separada
		new Thread() {
			@Override
			public void run() {
				procuraExeIsqlFirebird();
			}
		}.start();
	}
	
	public File carregaArquivoEHEEnvio(final String dirNomad, String arquivo, final String data) {

		File fileEHE = null;

		try {
			final File dirEHE = new File(dirNomad, "Telemedicina\\EHE");

			if (!dirEHE.exists()) {
				dirEHE.mkdirs();
			}

			// The date text must follow "dd/MM/yyyy HH:mm". It is reduced to a yyyy_MM_dd prefix,
			// and only archives whose names start with that prefix are opened.
			Date dateExame = DateUtils.parseDate(data, new String[] { "dd/MM/yyyy HH:mm" });
			final String dataExame = DateFormatUtils.format(dateExame, "yyyy_MM_dd");

			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(dataExame);
				}
			};

			long idEstudioHolterView = -1;
			// Only the base name, with no directory or extension, is searched for in the entry
			// lines.
			arquivo = FilenameUtils.getBaseName(arquivo);

			for (File file : dirEHE.listFiles(fileFilter)) {

				// Extracts every .uehe entry, searching subfolders, straight to standard output,
				// forcing zip format and answering yes to prompts, so the text is read without
				// unpacking files.
				String[] cmd = { "./bin/7za", "e", file.getAbsolutePath(), "*.uehe", "-so", "-r", "-tzip", "-y" };
				Process process = Runtime.getRuntime().exec(cmd);

				// Reads until the extractor closes its output.
				List<String> uehe = IOUtils.readLines(process.getInputStream());
				idEstudioHolterView = -1;

				for (String line : uehe) {

					// Keeps the last id read in this archive, before or after its entry line; it
					// stays -1 if no line carries one.
					if (line.startsWith("PK_ESTUDIO_HOLTERVIEW")) {
						idEstudioHolterView = Long.parseLong(line.replace("PK_ESTUDIO_HOLTERVIEW=", ""));
						continue;
					}

					// The check after the streams are closed stops the archive loop.
					if (line.startsWith("EHV_ENTRADA_VV") && line.contains(arquivo)) {
						fileEHE = file;
					}
				}

				IOUtils.closeQuietly(process.getInputStream());
				IOUtils.closeQuietly(process.getErrorStream());

				if (fileEHE != null) {
					break;
				}
			}

			// Only the matched archive's id is marked; with no id read it writes nothing.
			if (fileEHE != null) {
				marcaExameNoNomadComoEnviado(dirNomad, idEstudioHolterView);
			}

			return fileEHE;

		} catch (Exception ex) {
			// A failure part way through returns whatever match was already found, or null.
			ThunderaLog.error(ex.getMessage(), ex);
		}

		return fileEHE;
	}

	public boolean disponibilizaEHE(File fileEHE, byte[] conteudo) {

		try {

			// Parent folders are created first so the write below has a target.
			if (!fileEHE.getParentFile().exists()) {
				fileEHE.getParentFile().mkdirs();
			}

			// The write always creates the file anew; an existing file that cannot be deleted gives
			// false instead of blocking.
			if (fileEHE.exists() && !fileEHE.delete()) {
				return false;
			}

			FileUtils.writeByteArrayToFile(fileEHE, conteudo, false);
			// Success needs a non-empty file, so empty content also gives false.
			if (fileEHE.exists() && fileEHE.length() > 0) {
				return true;
			}

			return false;

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		}
	}

	public void realizaLimpezaEHE(File fileEHE) {

		try {

			// Drops the last four characters, the ".ehe" of a name such as "x.ehe", to get the
			// folder the archive was unpacked into.
			final File pathUnzip = new File(fileEHE.getAbsolutePath().substring(0, fileEHE.getAbsolutePath().length() - 4));
			FileUtils.deleteDirectory(pathUnzip);

			// Deletes every .bin entry, at any depth, from inside the zip archive itself.
			final String[] cmd = { "./bin/7za.exe", "d", fileEHE.getAbsolutePath(), "*.bin", "-r", "-tzip", "-y" };
			final Process process = Runtime.getRuntime().exec(cmd);

			IOUtils.closeQuietly(process.getInputStream());
			IOUtils.closeQuietly(process.getErrorStream());

			// A non-zero exit code is turned into an exception that the catch only logs, so
			// callers never learn of the failure.
			if (process.waitFor() != 0) {
				throw new RuntimeException();
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public void removeOutrosEHE(File diretorio) {

		try {

			// Matches .ehe in any letter case; a file that cannot be deleted is left in place.
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".ehe");
				}
			};

			// listFiles gives null when the path is not a readable folder, and the loop's failure
			// is then caught and logged.
			File[] filesEHE = diretorio.listFiles(fileFilter);
			for (File file : filesEHE) {
				file.delete();
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	private void procuraExeIsqlFirebird() {

		try {

			// An earlier successful lookup whose file still exists ends the search at once.
			if (isqlFile != null && isqlFile.exists()) {
				return;
			}

			File[] programFiles = new File[2];
			Map<String, String> envs = System.getenv();
			// Checks the ProgramFiles and ProgramFiles(x86) environment folders in that order, and
			// an unset variable leaves its slot null.
			if (envs.containsKey("ProgramFiles")) {
				programFiles[0] = new File(envs.get("ProgramFiles"));
			}
			if (envs.containsKey("ProgramFiles(x86)")) {
				programFiles[1] = new File(envs.get("ProgramFiles(x86)"));
			}

			for (File dir : programFiles) {

				if (dir == null || !dir.exists()) {
					continue;
				}

				@SuppressWarnings("unchecked")
				List<File> exe = (List<File>) FileUtils.listFiles(dir, new WildcardFileFilter("isql.exe"), DirectoryFileFilter.DIRECTORY);

				if (exe.size() > 0) {
					isqlFile = exe.get(0);
					break;
				}
			}

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	private void marcaExameNoNomadComoEnviado(String dirNomad, long idEstudioHolterView) {

		try {

			// The id stays -1 when the archive had no id line, so this check also makes that case
			// do nothing.
			if (isqlFile == null || !isqlFile.exists() || idEstudioHolterView <= 0) {
				return;
			}

			// The database file lies at DB\Nomad.gdb under the Nomad folder.
			final String gdb = new File(dirNomad, "DB\\Nomad.gdb").getAbsolutePath();
			ProcessBuilder isql = new ProcessBuilder(isqlFile.getAbsolutePath(), gdb); // Caminho do arquivo exe do isql e do GDB
			// Usuário e senha pelo ambiente, que o isql lê, e não na linha de comando
			isql.environment().put("ISC_USER", "sysdba");
			isql.environment().put("ISC_PASSWORD", "masterkey");

			Process process = isql.start();
			OutputStream output = process.getOutputStream();

			// The update, commit and quit statements are sent on isql's standard input, and
			// closing that input ends the script. The process is neither waited for nor checked.
			output.write(new StringBuilder("update t_estudio_holterview set ehv_tele_enviadoaremoto = 1 where pk_estudio_holterview = ")
					.append(idEstudioHolterView).append(";").toString().getBytes());
			output.write("commit;".getBytes());
			output.write("quit;".getBytes());

			output.flush();
			output.close();

		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
}
