/*
 * Applies an update manifest. verificacao reads an XML file from root/download, and parser fills
 * versao and the insert, change and delete lists. Three passes then run in order against files
 * unpacked in root/download/<versao>: inserts copy files into target folders, changes replace one
 * matching file in a folder, and deletes remove a matching entry or a whole folder. Each target is
 * checked with contido so it stays inside root, and an exception is printed and ends the current
 * pass.
 */
package br.ind.micromed.thundera.update.util;

import br.ind.micromed.thundera.update.bean.FileChange;
import br.ind.micromed.thundera.update.bean.FileDelete;
import br.ind.micromed.thundera.update.bean.FileInsert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class VerificaJar {
	
	private String versao;
	/**
	 * parser appends to these lists and nothing clears them, so a reused instance keeps earlier
	 * entries.
	 */
	private List<FileInsert> inserts = new ArrayList<FileInsert>();
	private List<FileChange> changes = new ArrayList<FileChange>();
	private List<FileDelete> deletes = new ArrayList<FileDelete>();
	
	public void verificacao(File root, String nameXml) {
		try {
			File xml = new File(new File(root,"download"),nameXml);
			byte[] conteudo = FileUtils.readFileToByteArray(xml);
			boolean isParser = parser(conteudo);
			if (isParser) {
				atualizarFileInsert(root);
				atualizarFileChange(root);
				atualizarFileDelete(root);
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Expects a root with a versao text and inserts, changes and deletes children. If any of these
	 * three is absent, getChild returns null and the loop throws, so false is returned with the
	 * lists possibly partly filled and none of the passes runs.
	 */
	private boolean parser(byte[] conteudo) {
		try {
			SAXBuilder sax = new SAXBuilder();
			// Bloqueia entidades e DTDs externas
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream stream = new ByteArrayInputStream(conteudo);
			Document document = sax.build(stream);
			Element root = document.getRootElement();
			stream.close();
			versao = root.getChildText("versao");
			Element elementInserts = root.getChild("inserts");
			for (Element element : elementInserts.getChildren()) {
				FileInsert insert = new FileInsert();
				insert.setFile(element.getChildText("file"));
				insert.setPath(element.getChildText("path"));
				inserts.add(insert);
			}
			Element elementChanges = root.getChild("changes");
			for (Element element : elementChanges.getChildren()) {
				FileChange change = new FileChange();
				change.setFile(element.getChildText("file"));
				change.setPath(element.getChildText("path"));
				change.setRegex(element.getChildText("regex"));
				changes.add(change);
			}
			Element elementDeletes = root.getChild("deletes");
			for (Element element : elementDeletes.getChildren()) {
				FileDelete delete = new FileDelete();
				delete.setPath(element.getChildText("path"));
				delete.setRegex(element.getChildText("regex"));
				deletes.add(delete);
			}
			return true;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}
	}
	
	private void atualizarFileInsert(File root) {
		try {
			File download = new File(new File(root,"download"),versao);
			if (download.exists() && contido(new File(root,"download"),download)) {
				for (FileInsert insert : inserts) {
					File file = new File(download,insert.getFile());
					if (file.exists() && contido(download,file)) {
						// The copy keeps the source name and lands in root/<path>; a file a.jar
						// with path lib goes to root/lib/a.jar.
						File dest = new File(new File(root,insert.getPath()),file.getName());
						if (!contido(root,dest)) continue;
						if (!dest.getParentFile().exists()) dest.getParentFile().mkdirs();
						if (dest.exists()) dest.delete();
						FileUtils.copyFile(file,dest);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	private void atualizarFileChange(File root) {
		try {
			File download = new File(new File(root,"download"),versao);
			if (download.exists() && contido(new File(root,"download"),download)) {
				for (FileChange change : changes) {
					File file = new File(download,change.getFile());
					if (file.exists() && contido(download,file)) {
						File dest = new File(root,change.getPath());
						if (!contido(root,dest)) continue;
						if (!dest.exists()) dest.mkdirs();
						// The regex is searched for, not fully matched, in each name in dest, and
						// only the first hit in listing order is deleted before the new file is
						// copied in; for example, core-.*[.]jar removes one old core jar.
						Pattern pattern = Pattern.compile(change.getRegex());
						File[] list = dest.listFiles();
						for (File fs : list) {
							Matcher matcher = pattern.matcher(fs.getName());
							if (matcher.find()) {
								fs.delete();
								break;
							}
						}
						// copyFileToDirectory keeps the source name, so a same-named old file is
						// overwritten even when the regex found nothing.
						FileUtils.copyFileToDirectory(file,dest);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	private void atualizarFileDelete(File root) {
		try {
			for (FileDelete delete : deletes) {
				File dest = new File(root,delete.getPath());
				if (!contido(root,dest)) continue;
				// A null regex skips the entry; an empty regex deletes the whole dest folder with
				// its contents, and otherwise only the first name with a match is removed.
				if (!dest.exists() || delete.getRegex() == null) continue;
				if (delete.getRegex().isEmpty()) {
					FileUtils.deleteDirectory(dest);
				} else {
					Pattern pattern = Pattern.compile(delete.getRegex());
					File[] list = dest.listFiles();
					for (File fs : list) {
						Matcher matcher = pattern.matcher(fs.getName());
						if (matcher.find()) {
							fs.delete();
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Compares canonical paths, so .. segments and links are resolved; file counts as inside base
	 * when equal to it or under it, and the added separator keeps /app/rootX from passing as
	 * inside /app/root.
	 */
	private boolean contido(File base, File file) throws IOException {
		String b = base.getCanonicalPath();
		String f = file.getCanonicalPath();
		return f.equals(b) || f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
}
