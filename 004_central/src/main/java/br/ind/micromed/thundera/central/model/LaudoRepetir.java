package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The server's justification for redoing the report of an exam. Only the table is used from Java;
 * rows are written and read by the repositories' SQL.
 */
@DatabaseTable(tableName = "LAUDO_A_REPETIR")
public class LaudoRepetir {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
	
	@DatabaseField(columnName = "JUSTIFICATIVA", dataType = DataType.LONG_STRING)
	private String justificativa = "";
	
	@DatabaseField(foreign = true, columnName = "FK_EXAME")
	private Exame exame;
}
