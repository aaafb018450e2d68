package br.ind.micromed.thundera.update.bean;

/**
 * A file of the update that replaces the files matching regex in path (manifest element changes).
 */
public class FileChange {

	private String file;
	private String path;
	private String regex;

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

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

}
