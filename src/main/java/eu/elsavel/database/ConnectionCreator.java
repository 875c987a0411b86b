/*
 * Supplies a database connection on each call to get.
 */
package eu.elsavel.database;

import java.sql.Connection;

public interface ConnectionCreator
{
	Connection get();
}
