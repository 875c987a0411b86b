/*
 * Reflection helpers that rethrow any throwable undeclared and list an object's fields as text.
 */
package eu.elsavel.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Mirror
{
	public static final String[] emptyStringArray = new String[0];
	
	/**
	 * Rethrows the throwable unchanged, a checked one too.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> void propagateAnyway(Throwable t) throws T
	{
		// The cast to T is erased, so a checked exception passes through while the caller infers
		// an unchecked T.
		throw (T) t;
	}
	
	/**
	 * The class name with each field and its value.
	 */
	public static String usualToString(Object o)
	{
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append(":");
		// Walks up to Object, so inherited fields appear too, skipping fields trySetAccessible
		// refuses. Example: Point: x: 1; y: 2;
		for(Class<?> c = o.getClass();null != c;c = c.getSuperclass())
		{
			for(Field f:c.getDeclaredFields())
			{
				if(!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible())
				{
					try
					{
						sb.append(" ").append(f.getName()).append(": ").append(f.get(o)).append(";");
					}
					catch(IllegalAccessException e)
					{}
				}
			}
		}
		return sb.toString();
	}
}
