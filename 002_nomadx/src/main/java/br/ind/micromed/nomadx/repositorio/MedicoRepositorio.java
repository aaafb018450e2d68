/*
 * Saves and reads the requesting-physician record in the MEDICO table of the H2 database, opening
 * a new connection per call. The save inserts or updates inside a manual transaction and reports
 * success as a boolean. The read maps only the first row, so the table is used as a single record.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.MedicoMapper;
import br.ind.micromed.nomadx.model.Medico;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MedicoRepositorio 
{
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private MedicoMapper medicoMapper;
	
	/**
	 * An id above zero updates that row's four text columns; otherwise a new row is inserted. Any
	 * failure is rolled back and logged, and the method returns false.
	 */
	public boolean salvarOuAtualizar(Medico medico) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="";
			
			if (medico.getId() > 0)
			{
				SQL+="UPDATE MEDICO SET NOME_SOLICITANTE=?, SOBRENOME_SOLICITANTE=?, CLINICA=?, INSTRUCAO_DIARIO=? WHERE ID=?";
			}
			else
			{
				SQL+="INSERT INTO MEDICO (NOME_SOLICITANTE, SOBRENOME_SOLICITANTE, CLINICA, INSTRUCAO_DIARIO) VALUES (?,?,?,?)";
			}
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);
			
			statement.setString(1, medico.getNomeSolicitante());
			statement.setString(2, medico.getSobrenomeSolicitante());
			statement.setString(3, medico.getClinica());
			statement.setString(4, medico.getInstrucaoDiario());
			// Only the UPDATE has a fifth placeholder, for the id.
			if (medico.getId() > 0)
			{
				statement.setLong(5, medico.getId());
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
	 * Returns the first MEDICO row with no ordering, or null when the table is empty or the query
	 * fails, so callers must handle null.
	 */
	public Medico buscaMedico() 
	{
		Connection connection = null;	
		ResultSet result = null;	
		try 
		{	
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM MEDICO LIMIT 1";
			ThunderaLog.sql("SQL -> "+SQL);
			result = connection.createStatement().executeQuery(SQL);			
			if (result.next()) 
			{
				return medicoMapper.row(result);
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
