/*
 * Holds the DICOM server settings in the SERVIDOR_DICOM table: IP, port and the LAE and TAE fields
 * for both a worklist and a PACS server, plus flags for encapsulated PDF and automatic report
 * sending. Saving inserts or updates that row in a manual transaction and returns false after a
 * rollback on error. Reading maps the first row or returns null.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.ServidorDicomMapper;
import br.ind.micromed.nomadx.model.ServidorDicom;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServidorDicomRepositorio 
{
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private ServidorDicomMapper servidorDicomMapper;
	
	public boolean salvarOuAtualizar(ServidorDicom servidorDicom) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="";
			
			// An id above zero updates all ten setting columns of that row; otherwise a new row is
			// inserted.
			if (servidorDicom.getId() > 0)
			{
				SQL+="UPDATE SERVIDOR_DICOM SET WORKLIST_IP=?, WORKLIST_PORTA=?, WORKLIST_LAE=?, WORKLIST_TAE=?, PACS_IP=?, PACS_PORTA=?, PACS_LAE=?, PACS_TAE=?, PDF_ENCAPSULADO=?, ENVIO_AUTOMATICO_LAUDO=? WHERE ID=?";
			}
			else
			{
				SQL+="INSERT INTO SERVIDOR_DICOM (WORKLIST_IP, WORKLIST_PORTA, WORKLIST_LAE, WORKLIST_TAE, PACS_IP, PACS_PORTA, PACS_LAE, PACS_TAE, PDF_ENCAPSULADO, ENVIO_AUTOMATICO_LAUDO) VALUES (?,?,?,?,?,?,?,?,?,?)";
			}
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);
			
			statement.setString(1, servidorDicom.getWorklistIP());
			statement.setInt(2, servidorDicom.getWorklistPorta());
			statement.setString(3, servidorDicom.getWorklistLAE());
			statement.setString(4, servidorDicom.getWorklistTAE());
			statement.setString(5, servidorDicom.getPacsIP());
			statement.setInt(6, servidorDicom.getPacsPorta());
			statement.setString(7, servidorDicom.getPacsLAE());
			statement.setString(8, servidorDicom.getPacsTAE());
			statement.setBoolean(9, servidorDicom.isPdfEncapsulado());
			statement.setBoolean(10, servidorDicom.isEnvioAutomaticoLaudo());
			// The id fills the eleventh placeholder, which only the UPDATE has.
			if (servidorDicom.getId() > 0)
			{
				statement.setLong(11, servidorDicom.getId());
			}
			
			statement.executeUpdate();	
			connection.commit();
		} 
		catch (Exception ex) 
		{
			try{connection.rollback();}catch(Exception e){}
			ThunderaLog.error(ex.getMessage(), ex);
			return false;
		} 
		finally 
		{
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(connection);
		}
		return true;
	}
	
	/**
	 * Returns the first row with no ordering, or null when the table is empty or the query fails.
	 * Unlike buscaNomadX, no default object is built.
	 */
	public ServidorDicom buscaServidorDicom() 
	{
		Connection connection = null;	
		ResultSet result = null;	
		try 
		{	
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM SERVIDOR_DICOM LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			result = connection.createStatement().executeQuery(SQL);			
			if (result.next()) 
			{
				return servidorDicomMapper.row(result);
			}					
		} 
		catch (Exception ex) 
		{
			ThunderaLog.error(ex.getMessage(), ex);
		} 
		finally 
		{
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}	
		return null;
	}
}
