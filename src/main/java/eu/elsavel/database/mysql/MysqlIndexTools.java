/*
 * Ensures named indexes exist on MySQL tables. For each TableIndex it lists the table's indexes,
 * and creates the index only when no listed one has its name, optionally logging first.
 */
package eu.elsavel.database.mysql;

import eu.elsavel.database.JDBC;
import eu.elsavel.log.ElsaVelLoggingFacility;
import eu.elsavel.log.LogLevel;
import eu.elsavel.log.Loggable;
import eu.elsavel.log.Logger;
import eu.elsavel.log.LoggingTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class MysqlIndexTools
{
	protected static final Logger LOG = ElsaVelLoggingFacility.getLogger(new Loggable("MysqlIndexTools"));
	
	/**
	 * Creates each index whose table has none of that name yet.
	 * @param log whether each index created is logged
	 */
	public static void bulkEnsureIndexes(Connection conn, List<TableIndex> indexes, boolean log) throws SQLException
	{
		for(TableIndex ti:indexes)
		{
			boolean exists = false;
			try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SHOW INDEX FROM `"+ti.table+"`"))
			{
				while(rs.next())
				{
					// SHOW INDEX gives one row per indexed column, so every row is checked. Names
					// match ignoring case, and an index with the same name but other columns
					// counts as present.
					exists |= ti.name.equalsIgnoreCase(rs.getString("Key_name"));
				}
			}
			
			if(!exists)
			{
				if(log)
				{
					LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Creating index `%s` on `%s`", ti.name, ti.table);
				}
				// Columns {a, b} give (`a`, `b`), in array order.
				JDBC.execute(conn, "CREATE INDEX `"+ti.name+"` ON `"+ti.table+"` (`"+String.join("`, `", ti.columns)+"`)");
			}
		}
	}
}
