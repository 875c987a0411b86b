/*
 * Quotes names in backticks and picks a column type for a field from its annotations and Java
 * type.
 */
package eu.elsavel.database.pojodb.dialect;

import eu.elsavel.database.annotations.Length;
import eu.elsavel.database.annotations.Type;
import eu.elsavel.database.jdbc.Id;

import java.lang.reflect.Field;

/**
 * Names and column types in MySQL's and MariaDB's SQL.
 */
public class MysqlDialect
{
	public String quote(String name)
	{
		return "`"+name+"`";
	}
	
	public String columnType(Field f)
	{
		// Checks run in order: @Id, @Type, @Length, then the type. @Length(64) gives VARCHAR(64),
		// and an Integer field gives TEXT, since only primitive int maps to INT.
		if(f.isAnnotationPresent(Id.class))
		{
			return "INT AUTO_INCREMENT PRIMARY KEY";
		}
		if(f.isAnnotationPresent(Type.class))
		{
			return f.getAnnotation(Type.class).type();
		}
		if(f.isAnnotationPresent(Length.class))
		{
			return "VARCHAR("+f.getAnnotation(Length.class).length()+")";
		}
		return int.class == f.getType()?"INT":"TEXT";
	}
}
