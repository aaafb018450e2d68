package br.ind.micromed.thundera.update.bean;

/**
 * Files matching regex removed from path (manifest element deletes).
 */
public class FileDelete {

	private String path;
	private String regex;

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
