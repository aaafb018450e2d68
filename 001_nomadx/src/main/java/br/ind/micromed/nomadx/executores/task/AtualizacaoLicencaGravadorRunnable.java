/*
 * Keeps recorder licenses current. Each run checks every stored recorder against the serial
 * numbers already confirmed. If any are pending and the internet test passes, it asks the
 * authorizer about each pending one. A valid answer marks the serial confirmed and saves the
 * license; an invalid or null answer leaves it pending for the next run.
 */
package br.ind.micromed.nomadx.executores.task;

import br.ind.micromed.nomadx.http.AutorizadorRequestHttp;
import br.ind.micromed.nomadx.http.TesteInternetRequestHttp;
import br.ind.micromed.nomadx.licenca.LicencaHolter;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.repositorio.GravadorRepositorio;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AtualizacaoLicencaGravadorRunnable implements Runnable {

	/**
	 * Serials confirmed valid. They are kept across runs and not queried again until the stored
	 * recorder is found deactivated.
	 */
	private Set<String> gravadoresAtualizados;
	/**
	 * Serials still needing a license, rebuilt from scratch on each run.
	 */
	private Set<String> gravadoresDesatualizados;

	public AtualizacaoLicencaGravadorRunnable() {
		gravadoresAtualizados = new TreeSet<>();
		gravadoresDesatualizados = new TreeSet<>();
	}

	@Override
	public void run() {
		try {

			if (ThunderaAsync.isShutdown()) {
				return;
			}

			gravadoresDesatualizados.clear();

			GravadorRepositorio gravadorRepositorio = SpringIoC.inject(GravadorRepositorio.class);
			List<Gravador> gravadores = gravadorRepositorio.buscaTodos();
			for (Gravador gravador : gravadores) {
				if (!gravador.isAtivado() && gravadoresAtualizados.contains(gravador.getNumeroSerie())) {
					gravadoresAtualizados.remove(gravador.getNumeroSerie());
				}
				if (!gravadoresAtualizados.contains(gravador.getNumeroSerie())) {
					gravadoresDesatualizados.add(gravador.getNumeroSerie());
				}
			}

			// When every recorder is confirmed, no network call is made.
			if (gravadoresDesatualizados.size() > 0) {

				TesteInternetRequestHttp testeInternetRequestHttp = SpringIoC.inject(TesteInternetRequestHttp.class);
				if (testeInternetRequestHttp.request()) {
					
					String[] licenca;
					LicencaHolter licencaHolter;
					
					for (Gravador gravador : gravadores) {
						if (gravadoresAtualizados.contains(gravador.getNumeroSerie())) {
							continue;
						}
						AutorizadorRequestHttp autorizadorRequestHttp = SpringIoC.inject(AutorizadorRequestHttp.class);
						licenca = autorizadorRequestHttp.request(gravador.getNumeroSerie());

						licencaHolter = new LicencaHolter(licenca);
						if (licenca != null) {
							// These fields are copied onto the recorder even when the license is
							// invalid, but only a valid one is saved.
							gravador.setAtivado(licencaHolter.isValida());
							gravador.setInicio(licencaHolter.getInicio());
							gravador.setProxima(licencaHolter.getProxima());
							gravador.setVencimento(licencaHolter.getVencimento());
							gravador.setBloqueio(licencaHolter.getBloqueio());
							gravador.setBase64(licencaHolter.getBase64());
							if (licencaHolter.isValida()) {
								gravadoresAtualizados.add(gravador.getNumeroSerie());
								gravadoresDesatualizados.remove(gravador.getNumeroSerie());
								gravadorRepositorio.atualizaLicenca(gravador);
							}
						}
					}

				}
			}

		} catch (Exception e) {
		}
	}
}
