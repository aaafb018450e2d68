/*
 * Contract for turning the ResultSet's current row into one object of type T.
 */
package br.ind.micromed.nomadx.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface Mapper<T> {

	public T row(ResultSet result) throws SQLException;

}
