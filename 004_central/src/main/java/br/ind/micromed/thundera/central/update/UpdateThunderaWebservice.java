/*
 * Reads the first WEBSERVICE row and decides whether its address must be replaced and whether an
 * HTTP entry must move to HTTPS. It keeps those decisions and the target port in fields for
 * update(). update() then rewrites every row with a positive ID, first the address and then the
 * port, protocol and SSL flag, with both statements sharing one connection. check() must run first
 * on the same instance, and prototype scope gives each lookup fresh flags.
 */
package br.ind.micromed.thundera.central.update;

import br.ind.micromed.thundera.central.datasource.JdbcH2DataSource;
import br.ind.micromed.thundera.central.update.api.ProcessoUpdate;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Atualiza o endereço de um web service conhecido e altera o seu protocolo de HTTP para HTTPS
 * 
 *
 */
@Component
@Scope("prototype")
public class UpdateThunderaWebservice implements ProcessoUpdate {
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	/**
	 * Both flags start true, so update() changes nothing unless check() clears them.
	 */
	private boolean isUpdatedWebservice = true;
	private boolean isUpdatedHTTPS = true;
	/**
	 * Port written by the HTTPS step; check() sets it from the current port.
	 */
	private String novaPorta = "443";
	
	@Override
	public boolean check() {
		Connection connection = null;
        try {
            connection = jdbcH2.connection();
            // The decision rests on whichever row comes back first, but update() applies it to all
            // rows.
            String SQL = "SELECT ENDERECO, PORTA, PROTOCOLO FROM WEBSERVICE LIMIT 1";
            ThunderaLog.debug("SQL -> " + SQL);
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(SQL);
            if (result.next()) {
            	String endereco = result.getString(1);
            	Integer porta = result.getInt(2);
            	String protocolo = result.getString(3);
            	// An address in this list marks the entry for replacement by
            	// servico-central.example.
            	if (Arrays.asList(new String[]{"203.0.113.10"}).contains(endereco)){
            		isUpdatedWebservice = false;
            	}
            	// Port 80 maps to 443 and 9091 maps to 9092, so http, servico-central.example and
            	// 9091 gives PORTA=9092. An entry still on the old address does not match here, so
            	// its HTTPS move waits for a later run.
            	if (protocolo.equals("http") && endereco.equals("servico-central.example") && porta == 80){
            		novaPorta = "443";
            		isUpdatedHTTPS= false;
            	}
            	if (protocolo.equals("http") && endereco.equals("servico-central.example") && porta == 9091){
            		novaPorta = "9092";
            		isUpdatedHTTPS= false;
            	}
            }
            statement.close();
            result.close();
        } catch (Exception ex) {
        	ThunderaLog.error(ex.getMessage(), ex);
        	return false;
        } finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		return true;
	}
	
	@Override
	public boolean update(){
		Connection connection = null;
		try {
			if (!isUpdatedWebservice){
				connection = jdbcH2.connection();
				ThunderaLog.debug("Alterando o endereço do Webservice para servico-central.example");
				String SQL = "UPDATE WEBSERVICE SET ENDERECO='servico-central.example' WHERE ID > 0";
				ThunderaLog.debug("SQL -> " + SQL);
				Statement statement = connection.createStatement();
				statement.executeUpdate(SQL);
			}
			if (!isUpdatedHTTPS){
				// Reuses the connection from the address step, or opens one if that step was
				// skipped.
				if (connection == null) connection = jdbcH2.connection();
				ThunderaLog.debug("Alterando o Webservice de HTTP para HTTPS");
				// novaPorta is concatenated into the SQL and only ever holds 443 or 9092.
				String SQL = "UPDATE WEBSERVICE SET PORTA="+novaPorta+", PROTOCOLO='https', SSL=true WHERE ID > 0";
				ThunderaLog.debug("SQL -> " + SQL);
				Statement statement = connection.createStatement();
				statement.executeUpdate(SQL);
			}
		} catch (Exception ex) {
			// a falha é apenas registrada; o update é considerado concluído
			ThunderaLog.error(ex.getMessage(), ex);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);
			}
		}
		return true;
	}
	
}
