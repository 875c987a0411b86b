/*
 * Runs one SQL statement on a connection, closing the statement even on failure.
 */
package eu.elsavel.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBC
{
	public static void execute(Connection conn, String sql) throws SQLException
	{
		try(Statement st = conn.createStatement())
		{
			st.execute(sql);
		}
	}
}
