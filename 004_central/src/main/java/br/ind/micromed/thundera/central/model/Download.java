package br.ind.micromed.thundera.central.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Only created and dropped with the schema; no code reads or writes its rows.
 */
@DatabaseTable(tableName = "DOWNLOAD")
public class Download {
	@DatabaseField(generatedId = true, columnName = "ID")
	private Long id;
}
