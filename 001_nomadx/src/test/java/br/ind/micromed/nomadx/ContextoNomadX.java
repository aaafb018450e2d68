package br.ind.micromed.nomadx;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.ddl.SchemeExport;
import br.ind.micromed.nomadx.updatedb.UpdateDB;
import br.ind.micromed.thundera.util.ioc.SpringIoC;

import java.io.InputStream;
import java.sql.Connection;

import org.apache.commons.io.IOUtils;

/** The recorder program's Spring context on a new schema in ./database, as the tests start and end it. */
final class ContextoNomadX {

	private ContextoNomadX() {
	}

	static void inicia() throws Exception {
		try (InputStream is = Aplicacao.class.getResourceAsStream("/spring/application.xml")) {
			SpringIoC.load(IOUtils.toByteArray(is));
		}
		SpringIoC.inject(SchemeExport.class).create();
		SpringIoC.inject(UpdateDB.class).execute();
	}

	/** Closes the database so the next test class opens it afresh. */
	static void encerra() throws Exception {
		try (Connection connection = SpringIoC.inject(JdbcH2DataSource.class).connection()) {
			connection.createStatement().execute("SHUTDOWN");
		}
		SpringIoC.destroy();
	}
}
