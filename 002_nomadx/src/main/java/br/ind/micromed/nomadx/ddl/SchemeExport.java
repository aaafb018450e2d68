/*
 * Rebuilds the embedded H2 schema from scratch. create() gets an ORMLite ConnectionSource from the
 * injected JdbcH2DataSource, drops each mapped table, then creates each one again from its
 * annotated model class. Any failure is logged rather than thrown, so a caller cannot tell from
 * the return whether the schema is complete. The connection source is closed in every case. The
 * class is a prototype-scoped Spring component, and main builds one by hand for running outside
 * the container.
 */
package br.ind.micromed.nomadx.ddl;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.model.BancoDeFrase;
import br.ind.micromed.nomadx.model.Configuracao;
import br.ind.micromed.nomadx.model.Credencial;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.nomadx.model.Medico;
import br.ind.micromed.nomadx.model.ModalityDicom;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.nomadx.model.Webservice;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SchemeExport {

	@Autowired
	private JdbcH2DataSource jdbcH2;

	public void create() {

		// One connection source serves every drop and create call, and the finally block closes
		// it.
		ConnectionSource connection = jdbcH2.connectionSource();

		try {
			// The third argument true makes ORMLite ignore the error from dropping a table that
			// does not exist, so a first run on an empty database still reaches the create step.
			TableUtils.dropTable(connection, Medico.class, true);
			TableUtils.dropTable(connection, Credencial.class, true);
			TableUtils.dropTable(connection, NomadX.class, true);
			TableUtils.dropTable(connection, Exame.class, true);
			TableUtils.dropTable(connection, Gravador.class, true);
			TableUtils.dropTable(connection, BancoDeFrase.class, true);
			TableUtils.dropTable(connection, ServidorDicom.class, true);
			TableUtils.dropTable(connection, ModalityDicom.class, true);
			TableUtils.dropTable(connection, WorklistDicom.class, true);
			TableUtils.dropTable(connection, Configuracao.class, true);
			TableUtils.dropTable(connection, Webservice.class, true);
			
			// Creation starts only after all drops. An exception from any create skips the ones
			// after it, which leaves those tables absent.
			TableUtils.createTable(connection, Medico.class);
			TableUtils.createTable(connection, Credencial.class);
			TableUtils.createTable(connection, NomadX.class);
			TableUtils.createTable(connection, Exame.class);
			TableUtils.createTable(connection, Gravador.class);
			TableUtils.createTable(connection, BancoDeFrase.class);
			TableUtils.createTable(connection, ServidorDicom.class);
			TableUtils.createTable(connection, ModalityDicom.class);
			TableUtils.createTable(connection, WorklistDicom.class);
			TableUtils.createTable(connection, Configuracao.class);
			TableUtils.createTable(connection, Webservice.class);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			connection.closeQuietly();
		}

	}
	
	/**
	 * No Spring injection happens here, so main sets the private field directly before calling
	 * create().
	 */
	public static void main(String[] args) {
		SchemeExport export = new SchemeExport();
		export.jdbcH2 = new JdbcH2DataSource();
		export.create();
	}

}
