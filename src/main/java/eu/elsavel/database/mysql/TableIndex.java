/*
 * One index to ensure: its table, its name and its columns in order.
 */
package eu.elsavel.database.mysql;

public class TableIndex
{
	public final String table;
	public final String name;
	public final String[] columns;
	
	public TableIndex(String table, String name, String[] columns)
	{
		this.table = table;
		this.name = name;
		this.columns = columns;
	}
}
