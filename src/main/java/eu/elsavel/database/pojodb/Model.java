package eu.elsavel.database.pojodb;

/**
 * A table class: its public fields are the columns.
 */
public interface Model
{
	String getTable();
}
