package br.ind.micromed.thundera.update.bean;

/**
 * A file of the update copied from download/<versao> to path (manifest element inserts).
 */
public class FileInsert {

	private String file;
	private String path;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
