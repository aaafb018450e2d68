/*
 * Reads license text held as an array of lines. Element 0 is kept as-is, and the remaining lines
 * are scanned for the entry whose fields include "dicom". Fields 3 to 6 of that line are parsed as
 * yyyy-MM-dd dates into the start, next, expiry and block dates. valida reports whether at least
 * one such line parsed fully.
 */
package br.ind.micromed.nomadx.licenca;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class LicencaHolter {

	private Date inicio;

	private Date proxima;

	private Date vencimento;

	private Date bloqueio;

	private String base64;

	private boolean valida;

	public LicencaHolter(String[] licenca) {

		// valida stays false for a null array, an array holding only element 0, or one with no
		// matching line that parses.
		valida = false;

		if (licenca == null) {
			return;
		}

		// Index 0 is skipped because it is the value stored by setBase64, not a license line.
		for (int x = 1; x < licenca.length; x++) {

			String linha = licenca[x];

			if (!linha.toLowerCase().contains(";dicom;")) {
				continue;
			}

			try {
				// This runs before any date is parsed, so base64 is kept even when the parse then
				// fails and valida stays false.
				setBase64(licenca[0]);
				// For a line "a;dicom;b;D1;D2;D3;D4", token[3] to token[6] are D1 to D4. A line
				// with fewer than seven fields throws and is skipped by the empty catch, which can
				// leave the earlier dates already set.
				String[] token = linha.split(";");
				setInicio(DateUtils.parseDate(token[3], new String[] { "yyyy-MM-dd" }));
				setProxima(DateUtils.parseDate(token[4], new String[] { "yyyy-MM-dd" }));
				setVencimento(DateUtils.parseDate(token[5], new String[] { "yyyy-MM-dd" }));
				setBloqueio(DateUtils.parseDate(token[6], new String[] { "yyyy-MM-dd" }));
				// Later matching lines overwrite the earlier dates, and a failed later line leaves
				// valida true from an earlier success.
				valida = true;
			} catch (Exception ignore) {
			}
		}

	}

	public Date getInicio() {
		return inicio;
	}

	public void setInicio(Date inicio) {
		this.inicio = inicio;
	}

	public Date getProxima() {
		return proxima;
	}

	public void setProxima(Date proxima) {
		this.proxima = proxima;
	}

	public Date getVencimento() {
		return vencimento;
	}

	public void setVencimento(Date vencimento) {
		this.vencimento = vencimento;
	}

	public Date getBloqueio() {
		return bloqueio;
	}

	public void setBloqueio(Date bloqueio) {
		this.bloqueio = bloqueio;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	public boolean isValida() {
		return valida;
	}

}
