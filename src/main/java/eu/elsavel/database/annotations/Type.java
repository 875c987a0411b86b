/*
 * Marks a field with the SQL type its column is created with, kept at run time for reflection.
 */
package eu.elsavel.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The column's SQL type, as written.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Type
{
	String type();
}
