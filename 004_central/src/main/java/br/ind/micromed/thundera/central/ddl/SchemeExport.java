/*
 * Rebuilds the embedded H2 schema from scratch by dropping and then recreating the table of each
 * ORMLite-mapped model class. The connection source comes from the injected JdbcH2DataSource, and
 * create() runs every drop before any create, with both phases walking the classes in the same
 * order. Errors are logged and not rethrown, so create() returns normally even if the schema was
 * left half-built. main() runs the same rebuild without a Spring context by wiring the data source
 * by hand.
 */
package br.ind.micromed.thundera.central.ddl;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.model.BancoDeFrase;
import br.ind.micromed.thundera.central.model.Central;
import br.ind.micromed.thundera.central.model.ConfiguracaoPoliticaSenhas;
import br.ind.micromed.thundera.central.model.Credencial;
import br.ind.micromed.thundera.central.model.CredencialSenha;
import br.ind.micromed.thundera.central.model.Download;
import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.ExameTriangulacao;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.model.Laudo;
import br.ind.micromed.thundera.central.model.LaudoRepetir;
import br.ind.micromed.thundera.central.model.Localidade;
import br.ind.micromed.thundera.central.model.Pacote;
import br.ind.micromed.thundera.central.model.TempoThread;
import br.ind.micromed.thundera.central.model.Thundera;
import br.ind.micromed.thundera.central.model.Webservice;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container hand out a new instance on each lookup, so no
 * SchemeExport is shared between callers.
 */
@Component
@Scope("prototype")
public class SchemeExport {
	
	@Autowired
	private JdbcH2DataSource jdbcH2;

	/**
	 * Destroys all existing rows in these tables, so it must only be run when losing that data is
	 * acceptable.
	 */
	public void create() {
		
		// One connection source serves the whole rebuild and is only closed at the end of the try
		// block.
		ConnectionSource connection = jdbcH2.connectionSource();
		// Any exception from a drop or create ends the rebuild at that table and falls through to
		// the log call, leaving the later tables untouched.
		try{
			// The third argument tells ORMLite to ignore errors, so dropping a table that does not
			// exist yet, as on a first run, does not abort the rebuild.
			TableUtils.dropTable(connection, Webservice.class, true);
			TableUtils.dropTable(connection, TempoThread.class, true);
			TableUtils.dropTable(connection, Extensao.class, true);
			TableUtils.dropTable(connection, Localidade.class, true);
			TableUtils.dropTable(connection, Credencial.class, true);
			TableUtils.dropTable(connection, CredencialSenha.class, true);
			TableUtils.dropTable(connection, ConfiguracaoPoliticaSenhas.class, true);
			TableUtils.dropTable(connection, Thundera.class, true);
			TableUtils.dropTable(connection, Central.class, true);
			TableUtils.dropTable(connection, Pacote.class, true);
			TableUtils.dropTable(connection, LaudoRepetir.class, true);
			TableUtils.dropTable(connection, Laudo.class, true);
			TableUtils.dropTable(connection, Exame.class, true);
			TableUtils.dropTable(connection, Download.class, true);
			TableUtils.dropTable(connection, BancoDeFrase.class, true);
			TableUtils.dropTable(connection, ExameTriangulacao.class, true);
			
			// The creates come only after every table has been dropped, so createTable never meets
			// a table left over from a previous schema.
			TableUtils.createTable(connection, Webservice.class);
			TableUtils.createTable(connection, TempoThread.class);
			TableUtils.createTable(connection, Extensao.class);
			TableUtils.createTable(connection, Localidade.class);
			TableUtils.createTable(connection, Credencial.class);
			TableUtils.createTable(connection, CredencialSenha.class);
			TableUtils.createTable(connection, ConfiguracaoPoliticaSenhas.class);
			TableUtils.createTable(connection, Thundera.class);
			TableUtils.createTable(connection, Central.class);
			TableUtils.createTable(connection, Pacote.class);
			TableUtils.createTable(connection, LaudoRepetir.class);
			TableUtils.createTable(connection, Laudo.class);
			TableUtils.createTable(connection, Exame.class);
			TableUtils.createTable(connection, Download.class);
			TableUtils.createTable(connection, BancoDeFrase.class);
			TableUtils.createTable(connection, ExameTriangulacao.class);
			connection.closeQuietly();
		}catch(Exception ex){ ThunderaLog.error(ex.getMessage(), ex); }
	}
	
	/**
	 * Runs outside Spring, so the autowired field is filled directly on the instance before
	 * create() is called.
	 */
	public static void main(String[] args) {
		SchemeExport export = new SchemeExport();
		export.jdbcH2 = new JdbcH2DataSource();
		export.create();
	}
}
