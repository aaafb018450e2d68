/*
 * Keeps the application's settings row in the NOMADX table: a type code, several folder and drive
 * paths, and two flags. Saving inserts or updates the whole row, and a narrower update changes
 * only the USB drive. Reading returns the first row, or a new blank NomadX when there is none.
 * Each call opens its own connection; writes commit manually and return false after a rollback on
 * error.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.NomadXMapper;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NomadXRepositorio 
{
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private NomadXMapper nomadXMapper;
	
	public boolean salvarOuAtualizar(NomadX nomadX) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="";
			
			// An id above zero rewrites all eight setting columns of that row; otherwise a new row
			// is inserted.
			if (nomadX.getId() > 0)
			{
				SQL+="UPDATE NOMADX SET TIPO=?, PASTA_NOMAD=?, PASTA_NOMADX=?, UNIDADE_USB=?, DESTINO_BIN=?, PASTA_LAUDO=?, DIARIO_EXAME=?, AVISO_SONORO=? WHERE ID=?";
			}
			else
			{
				SQL+="INSERT INTO NOMADX (TIPO, PASTA_NOMAD, PASTA_NOMADX, UNIDADE_USB, DESTINO_BIN, PASTA_LAUDO, DIARIO_EXAME, AVISO_SONORO) VALUES (?,?,?,?,?,?,?,?)";
			}
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);
			
			statement.setInt(1, nomadX.getTipo());
			statement.setString(2, nomadX.getNomad());
			statement.setString(3, nomadX.getNomadx());		
			statement.setString(4, nomadX.getUnidadeUsb());
			statement.setString(5, nomadX.getDestinoBin());
			statement.setString(6, nomadX.getPastaLaudo());
			statement.setBoolean(7, nomadX.isDiarioExame());
			statement.setBoolean(8, nomadX.isAvisoSonoro());
			
			// The ninth placeholder, for the id, appears only in the UPDATE.
			if (nomadX.getId() > 0)
			{
				statement.setLong(9, nomadX.getId());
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
	 * Changes only UNIDADE_USB for the given id and leaves the other settings as stored. An id
	 * matching no row still returns true; a null id fails at unboxing and returns false.
	 */
	public boolean atualizarUnidadeUSB(Long id, String unidadeUsb) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="UPDATE NOMADX SET UNIDADE_USB=? WHERE ID=?";	
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);
			
			statement.setString(1, unidadeUsb);		
			statement.setLong(2, id);
						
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
	 * Never returns null. When the table is empty or the query fails, a freshly constructed NomadX
	 * is returned instead, so callers get default values rather than a null check.
	 */
	public NomadX buscaNomadX() 
	{
		Connection connection = null;	
		ResultSet result = null;	
		try 
		{	
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM NOMADX LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			result = connection.createStatement().executeQuery(SQL);			
			if (result.next()) 
			{
				return nomadXMapper.row(result);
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
		return new NomadX();
	}
}
