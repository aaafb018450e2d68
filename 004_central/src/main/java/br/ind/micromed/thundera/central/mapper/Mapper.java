/*
 * Contract for turning the current ResultSet row into one model object.
 */
package br.ind.micromed.thundera.central.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface Mapper<T> {

	/**
	 * Reads the row the cursor is on, so the caller must have advanced it with next() first; JDBC
	 * errors propagate as SQLException.
	 */
	public T row(ResultSet result) throws SQLException;
	
}
