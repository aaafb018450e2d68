/*
 * Manages DICOM modality entries in the MODALITY_DICOM table, where the PADRAO flag marks the
 * default entry. Saving an entry flagged as default first clears the flag on every row with an id
 * above zero, then inserts or updates the entry. Removal and a name-sorted listing complete the
 * set. Each call opens its own H2 connection, and writes commit manually.
 */
package br.ind.micromed.nomadx.repositorio;

import br.ind.micromed.nomadx.datasource.JdbcH2DataSource;
import br.ind.micromed.nomadx.mapper.ModalityDicomMapper;
import br.ind.micromed.nomadx.model.ModalityDicom;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.util.JdbcUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModalityDicomRepositorio 
{
	@Autowired
	private JdbcH2DataSource jdbcH2;
	
	@Autowired
	private ModalityDicomMapper modalityDicomMapper;
	
	public boolean salvarOuAtualizar(ModalityDicom modalityDicom) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			
			// Clearing PADRAO on all rows before the save leaves the saved entry as the only
			// default once the save succeeds. This clear is committed on its own, before the main
			// statement is prepared.
			if (modalityDicom.getPadrao())
			{
				connection.createStatement().execute("UPDATE MODALITY_DICOM SET PADRAO=false WHERE ID>0");
			    connection.commit();
			}
			
			String SQL="";
			
			// An id above zero updates name and flag of that row; otherwise a row is inserted with
			// a database-assigned id.
			if (modalityDicom.getId() > 0)
			{
				SQL+="UPDATE MODALITY_DICOM SET NOME=?, PADRAO=? WHERE ID=?";
			}
			else
			{
				SQL+="INSERT INTO MODALITY_DICOM (NOME, PADRAO) VALUES (?,?)";
			}
			
			ThunderaLog.sql("SQL -> "+SQL);
			
			statement = connection.prepareStatement(SQL);
			
			statement.setString(1, modalityDicom.getNome());
			statement.setBoolean(2, modalityDicom.getPadrao());
			// The third placeholder, for the id, exists only in the UPDATE.
			if (modalityDicom.getId() > 0)
			{
				statement.setLong(3, modalityDicom.getId());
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
	 * Deletes by id and returns true even if no row matched; a null id fails at unboxing and
	 * returns false.
	 */
	public boolean remover(Long id) 
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(false);
			String SQL="DELETE FROM MODALITY_DICOM WHERE ID=?";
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
	 * Entries come back sorted by name. An error yields the entries mapped so far, never null.
	 */
	public List<ModalityDicom> buscaTodas() 
	{
		Connection connection = null;	
		ResultSet result = null;	
		List<ModalityDicom> bean = new ArrayList<ModalityDicom>();
		try 
		{	
			connection = this.jdbcH2.connection();
			connection.setAutoCommit(true);
			String SQL = "SELECT * FROM MODALITY_DICOM ORDER BY NOME";
			ThunderaLog.sql("SQL -> "+SQL);
			result = connection.createStatement().executeQuery(SQL);			
			while (result.next()) 
			{
				ModalityDicom newObj = modalityDicomMapper.row(result);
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
}
