/*
 * Deletes PACOTE rows whose linked EXAME has one of four statuses, up to 50000 rows per run.
 * Unlike the other steps, check performs no query and just marks the work as pending. As a result,
 * each time the update sequence calls check and then update on an instance, the DELETE is issued.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.update.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class UpdateRemovePacotes implements ProcessoUpdate {
	
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	private boolean isUpdatedPacotes = true;

	@Override
	public boolean check() {
		// Clearing the flag here unconditionally makes update run its DELETE, and check itself
		// always returns true.
		this.isUpdatedPacotes = false;
		return true;
	}

	@Override
	public boolean update() {
		Connection connection = null;

		try {
			if(!this.isUpdatedPacotes) {
				connection = jdbcH2.connection();
				StringBuilder SQL = new StringBuilder();
				// The inner SELECT picks the IDs. Through the LEFT OUTER JOIN, a packet whose
				// FK_EXAME matches no EXAME gets a NULL status, so the IN list does not select it.
				SQL.append("DELETE FROM PACOTE WHERE ID IN (SELECT P1.ID FROM PACOTE P1 LEFT OUTER JOIN EXAME E1 ON P1.FK_EXAME = E1.ID ");
				// LIMIT caps one run at 50000 rows. With 120000 matching rows, three runs are
				// needed to remove them all.
				SQL.append("WHERE E1.STATUS IN ('LAUDO_ENVIADO', 'EXAME_EM_ANALISE', 'DISPONIVEL_INTERPRETACAO', 'ERRO') LIMIT 50000)");

				Statement statement = connection.createStatement();
				statement.executeUpdate(SQL.toString());
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			try {
				if(connection != null) {
					connection.close();
				}

			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		
		// Returns true even when the DELETE fails; the failure is only logged.
		return true;
	}

}
