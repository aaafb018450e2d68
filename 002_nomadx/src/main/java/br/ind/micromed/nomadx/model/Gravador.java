/*
 * Persists a recorder's license record in GRAVADOR: a license payload in BASE64 and four dates,
 * each defaulting to the moment the object is created. dataCorrente supplies the current clock,
 * and the day counters and validaLicenca compare the stored dates against it. validaLicenca checks
 * the dates in a fixed order, so the first matching state wins.
 */
package br.ind.micromed.nomadx.model;

import br.ind.micromed.nomadx.licenca.StatusLicenca;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "GRAVADOR")
public class Gravador {

	//#region Atributos / Propriedades no banco de dados
	
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	public Long getId(){
		return this.id;
	}
	public void setId(Long id){
		this.id = id;
	}
	
	@DatabaseField(columnName = "NOME")
	private String nome;
	public String getNome(){
		return this.nome;
	}
	public void setNome(String nome){
		this.nome = nome;
	}
	
	@DatabaseField(columnName = "NUMERO_SERIE")
	private String numeroSerie;
	public String getNumeroSerie(){
		return this.numeroSerie;
	}
	public void setNumeroSerie(String numeroSerie){
		this.numeroSerie = numeroSerie;
	}
	
	/**
	 * ativado is stored alongside the dates, but validaLicenca does not consult it.
	 */
	@DatabaseField(columnName = "ATIVADO")
	private boolean ativado = false;
	public boolean isAtivado(){
		return this.ativado;
	}
	public void setAtivado(boolean ativado) {
		this.ativado = ativado;
	}
	
	@DatabaseField(columnName = "DATA_INICIO")
	private Date inicio = new Date();
	public Date getInicio(){
		return this.inicio;
	}
	public void setInicio(Date inicio){
		this.inicio = inicio;
	}
	
	@DatabaseField(columnName = "PROXIMA_DATA")
	private Date proxima = new Date();
	public Date getProxima(){
		return this.proxima;
	}
	public void setProxima(Date proxima){
		this.proxima = proxima;
	}
	
	@DatabaseField(columnName = "DATA_VENCIMENTO")
	private Date vencimento = new Date();
	public Date getVencimento(){
		return this.vencimento;
	}
	public void setVencimento(Date vencimento) {
		this.vencimento = vencimento;
	}
	
	@DatabaseField(columnName = "DATA_BLOQUEIO")
	private Date bloqueio = new Date();
	public Date getBloqueio() {
		return this.bloqueio;
	}
	public void setBloqueio(Date bloqueio){
		this.bloqueio = bloqueio;
	}
	
	/**
	 * Defaults to empty, which validaLicenca treats as no license; null is treated the same
	 * because StringUtils.isEmpty accepts null.
	 */
	@DatabaseField(columnName = "BASE64", dataType = DataType.LONG_STRING)
	private String base64 = "";
	public String getBase64() {
		return this.base64;
	}
	public void setBase64(String base64) {
		this.base64 = base64;
	}
	
	//#endregion Atributos / Propriedades no banco de dados
	
	//#region Métodos
	
	public Date dataCorrente(){
		// Reads the clock on each call; validaLicenca takes a single reading and compares every
		// date against it.
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}
	
	public long diasParaVencer(){
		// Adds one hour before dividing by a day in milliseconds, and long division truncates
		// toward zero: 23 hours left gives (23+1)/24 = 1 day, 47 hours gives 2, and 30 hours past
		// gives (-30+1)/24 = -1.
		return (getVencimento().getTime() - dataCorrente().getTime() + (1000 * 60 * 60 )) / (1000 * 60 * 60 * 24);
	}
	
	public long diasParaBloquear(){
		// Uses the same formula as diasParaVencer, measured to the block date instead of the
		// expiry date.
		return (getBloqueio().getTime() - dataCorrente().getTime() + (1000 * 60 * 60 )) / (1000 * 60 * 60 * 24);
	}
	
	public StatusLicenca validaLicenca(){
		if(!StringUtils.isEmpty(this.base64)){
			Date now = this.dataCorrente();
			// Blocking is checked first, so a license past DATA_BLOQUEIO reports BLOQUEADO even if
			// it has not started or has expired.
			if(now.after(this.getBloqueio())){
				return StatusLicenca.BLOQUEADO;
			}else{
				if(now.before(this.getInicio())){
					return StatusLicenca.PERIODO_NAO_INICIADO;
				}else{
					if(now.after(this.getVencimento())){
						return StatusLicenca.VENCIDA;
					}else{
						// Usa data do vencimento para ver se está "vencendo" para avisar ao usuário.
						Calendar pertoVencimento = Calendar.getInstance();
						pertoVencimento.setTime(this.getVencimento());
						// The warning window is the 15 days before vencimento: 10 days before
						// expiry returns VENCENDO, while 20 days before falls through to the
						// PROXIMA_DATA check.
						pertoVencimento.add(Calendar.DATE, -15);
						if(now.after(pertoVencimento.getTime())){
							return StatusLicenca.VENCENDO;
						}else{
							// REVALIDAR is reached only when the license is neither expiring nor
							// expired, so VENCENDO takes precedence over a pending revalidation.
							if(now.after(this.getProxima())){
								return StatusLicenca.REVALIDAR;
							}else{
								return StatusLicenca.OK;
							}
						}
					}
				}
			}
		}else{
			return StatusLicenca.SEM_LICENCA;
		}
	}
	
	//#endregion Métodos
	
}
