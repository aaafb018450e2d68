/*
 * Stores recorder rows in the GRAVADOR table of an H2 database and reads them back, taking a fresh
 * connection from the injected data source on every call. Writes turn auto-commit off and commit
 * after their single statement; on any exception they roll back and return false. Reads use
 * auto-commit and turn each row into a Gravador through the injected mapper. Serial-number lookups
 * match by substring. The license check hands its verdict to the mapped object and falls back to
 * SEM_LICENCA when nothing active matches or the query fails.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.licenca.StatusLicenca;
import br.ind.micromed.nomadx.mapper.GravadorMapper;
import br.ind.micromed.nomadx.model.Gravador;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GravadorRepositorio 
{
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private GravadorMapper gravadorMapper;
	
	/**
	 * An id above zero means the row exists and is updated in place; zero or a negative id inserts
	 * a new row and lets the database assign the id. Returns true only when the statement ran and
	 * was committed.
	 */
	public boolean salvarOuAtualizar(Gravador gravador) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="";
			
			if (gravador.getId() > 0)
			{
				SQL+="UPDATE GRAVADOR SET NOME=?, NUMERO_SERIE=?, ATIVADO=? WHERE ID=?";	
			}
			else
			{
				SQL+="INSERT INTO GRAVADOR (NOME, NUMERO_SERIE, ATIVADO) VALUES (?,?,?)";
			}
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);
			
			statement.setString(1, gravador.getNome());
			// The serial number is stored upper-cased. A null serial throws here, which lands in
			// the catch and makes the method return false.
			statement.setString(2, gravador.getNumeroSerie().toUpperCase());
			statement.setBoolean(3, gravador.isAtivado());
			
			// Only the UPDATE has a fourth placeholder, for the id; the INSERT has three, so the
			// id is bound only in the update case.
			if (gravador.getId() > 0)
			{
				statement.setLong(4, gravador.getId());
			}
			
			statement.executeUpdate();	
			connection.commit();
		} 
		catch (Exception ex) 
		{
			// If connection() itself threw, connection is still null and rollback throws; the
			// empty catch swallows that so the original exception is the one logged.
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
	 * Writes only the activation flag, the four license dates and BASE64 of an existing row,
	 * matched by id; name and serial stay as stored. An id that matches no row still commits and
	 * returns true.
	 */
	public boolean atualizaLicenca(Gravador gravador) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL = "UPDATE GRAVADOR SET ATIVADO=?, DATA_INICIO=?, PROXIMA_DATA=?, DATA_VENCIMENTO=?, DATA_BLOQUEIO=?, BASE64=? WHERE ID=?";

			ThunderaLog.sql("SQL -> " + SQL);

			statement = connection.prepareStatement(SQL);

			statement.setBoolean(1, gravador.isAtivado());
			// Each date is converted to a Timestamp from its millisecond value; a null date is
			// written as SQL NULL, clearing that column.
			statement.setTimestamp(2, gravador.getInicio() != null ? new java.sql.Timestamp(gravador.getInicio().getTime()) : null);
			statement.setTimestamp(3, gravador.getProxima() != null ? new java.sql.Timestamp(gravador.getProxima().getTime()) : null);
			statement.setTimestamp(4, gravador.getVencimento() != null ? new java.sql.Timestamp(gravador.getVencimento().getTime()) : null);
			statement.setTimestamp(5, gravador.getBloqueio() != null ? new java.sql.Timestamp(gravador.getBloqueio().getTime()) : null);
			statement.setString(6, gravador.getBase64());
			statement.setLong(7, gravador.getId());

			statement.executeUpdate();
			connection.commit();
		} 
		catch (Exception ex) 
		{
			try {connection.rollback();} catch (Exception e) {}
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
	 * Returns true even when no row has the id, since the update count is not checked; a null id
	 * fails when unboxed for setLong and returns false.
	 */
	public boolean remover(Long id) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="DELETE FROM GRAVADOR WHERE ID=?";
			ThunderaLog.sql("SQL -> "+SQL);
			statement = connection.prepareStatement(SQL);
			statement.setLong(1, id);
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
	 * Finds an activated recorder whose stored serial contains the given number and returns the
	 * status computed by validaLicenca on that first match.
	 */
	public StatusLicenca gravadorAutorizado(int numeroSerie) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;		
		try
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);	
			
			String SQL = "SELECT * FROM GRAVADOR WHERE NUMERO_SERIE LIKE ? AND ATIVADO=true LIMIT 1";
			
			ThunderaLog.sql("SQL -> " + SQL);
			
			statement = connection.prepareStatement(SQL);
			// The number is wrapped in wildcards, so 45 becomes "%45%" and matches stored serials
			// such as 1450 or 0045 as well as 45.
			statement.setString(1,"%"+numeroSerie+"%");					
			result = statement.executeQuery();
			
			if (result.next()) 
			{
				Gravador newObj = gravadorMapper.row(result);
				return newObj.validaLicenca();
			}
		}
		catch (Exception ex) 
		{
			ThunderaLog.error(ex.getMessage(), ex);
		} 
		finally 
		{
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}	
		// Reached when no active row matches or an exception was caught and logged.
		return StatusLicenca.SEM_LICENCA;
	}
	
	/**
	 * Returns all recorders sorted by name. On error it returns the rows mapped before the
	 * failure, possibly none, never null.
	 */
	public List<Gravador> buscaTodos() 
	{
		Connection connection = null;	
		ResultSet result = null;	
		List<Gravador> bean = new ArrayList<Gravador>();
		try 
		{	
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM GRAVADOR ORDER BY NOME";
			ThunderaLog.sql("SQL -> "+SQL);
			result = connection.createStatement().executeQuery(SQL);			
			while (result.next()) 
			{
				Gravador newObj = gravadorMapper.row(result);
				bean.add(newObj);			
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
		return bean;
	}
	
	/**
	 * Uses the same substring match as gravadorAutorizado but ignores ATIVADO. Returns null when
	 * nothing matches or the query fails.
	 */
	public Gravador buscaGravadorPorNSerie(int numeroSerie) 
	{
		Connection connection = null;	
		PreparedStatement statement = null;
		ResultSet result = null;	
		Gravador bean = null;
		try 
		{	
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM GRAVADOR WHERE NUMERO_SERIE LIKE ? LIMIT 1";
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);				
			statement.setString(1,"%"+numeroSerie+"%");					
			result = statement.executeQuery();			
			
			// With LIMIT 1 this loop runs at most once, so bean ends as that single row or stays
			// null.
			while (result.next()) 
			{
				bean = gravadorMapper.row(result);					
			}					
		} 
		catch (Exception ex) 
		{
			ThunderaLog.error(ex.getMessage(), ex);
		} 
		finally 
		{
			JdbcUtils.closeSilently(statement);
			JdbcUtils.closeSilently(result);
			JdbcUtils.closeSilently(connection);
		}	
		return bean;
	}
}
