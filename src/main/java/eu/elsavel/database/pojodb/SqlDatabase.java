/*
 * Maps Model classes onto SQL tables by reflection. Each public non-static field is a column, and
 * the table name comes from getTable() on a fresh instance. Table creation, inserts and selects
 * build SQL through the MysqlDialect and run it on a per-thread connection held in a ThreadLocal,
 * while getConnection hands out separate ones. Rows come back as new instances, each field filled
 * from the column of the same name.
 */
package eu.elsavel.database.pojodb;

import eu.elsavel.database.ConnectionCreator;
import eu.elsavel.database.JDBC;
import eu.elsavel.database.annotations.Indexed;
import eu.elsavel.database.jdbc.Id;
import eu.elsavel.database.pojodb.dialect.MysqlDialect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A table a Model class, named by getTable(); a column a public field.
 */
public class SqlDatabase
{
	protected ConnectionCreator creator;
	protected MysqlDialect dialect;
	
	//the database's own statements keep one connection a thread
	protected ThreadLocal<Connection> connections = new ThreadLocal<>();
	
	public SqlDatabase(ConnectionCreator creator, MysqlDialect dialect)
	{
		this.creator = creator;
		this.dialect = dialect;
	}
	
	/**
	 * @return a new connection, closed by the caller
	 */
	public Connection getConnection()
	{
		return creator.get();
	}
	
	/**
	 * Reuses this thread's connection, replacing it when it is absent or closed. No method here
	 * closes it.
	 */
	protected Connection threadConnection() throws SQLException
	{
		Connection ret = connections.get();
		if(null == ret || ret.isClosed())
		{
			ret = creator.get();
			connections.set(ret);
		}
		return ret;
	}
	
	/**
	 * getFields includes inherited public fields, so a superclass's public fields become columns
	 * too.
	 */
	protected static List<Field> columns(Class<?> cls)
	{
		List<Field> ret = new ArrayList<>();
		for(Field f:cls.getFields())
		{
			if(!Modifier.isStatic(f.getModifiers()))
			{
				ret.add(f);
			}
		}
		return ret;
	}
	
	/**
	 * The class needs a no-argument constructor so the name can be read.
	 */
	protected String table(Class<? extends Model> cls) throws ReflectiveOperationException
	{
		return dialect.quote(cls.getDeclaredConstructor().newInstance().getTable());
	}
	
	public void ensureTable(Class<? extends Model> cls) throws Exception
	{
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS "+table(cls)+" (");
		for(Field f:columns(cls))
		{
			String col = dialect.quote(f.getName());
			sb.append(col+" "+dialect.columnType(f)+", ");
			if(f.isAnnotationPresent(Indexed.class))
			{
				sb.append("INDEX ("+col+"), ");
			}
		}
		// Cuts the trailing ", " left after the last clause. Fields id (@Id) and name (@Indexed)
		// give `id` INT AUTO_INCREMENT PRIMARY KEY, `name` TEXT, INDEX (`name`).
		sb.setLength(sb.length()-2);
		JDBC.execute(threadConnection(), sb+")");
	}
	
	/**
	 * Writes the fields but the @Id one, which is then set to the generated key.
	 */
	public void insert(Model m) throws Exception
	{
		Field id = null;
		List<Field> cols = new ArrayList<>();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for(Field f:columns(m.getClass()))
		{
			if(f.isAnnotationPresent(Id.class))
			{
				id = f;
				continue;
			}
			// A comma goes before every name and mark but the first. Fields id (@Id), name and age
			// give (`name`, `age`) VALUES (?, ?).
			names.append(cols.isEmpty()?"":", ").append(dialect.quote(f.getName()));
			marks.append(cols.isEmpty()?"?":", ?");
			cols.add(f);
		}
		
		String sql = "INSERT INTO "+table(m.getClass())+" ("+names+") VALUES ("+marks+")";
		try(PreparedStatement ps = threadConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			for(int i=0;i<cols.size();i++)
			{
				// JDBC parameters count from 1.
				ps.setObject(i+1, cols.get(i).get(m));
			}
			ps.executeUpdate();
			
			try(ResultSet rs = ps.getGeneratedKeys())
			{
				// The key is read as an int, and only when the class has an @Id field and the
				// driver returned a key row.
				if(null != id && rs.next())
				{
					id.set(m, rs.getInt(1));
				}
			}
		}
	}
	
	/**
	 * @return the first row whose column equals the value, or null
	 */
	public <T extends Model> T getInstance(Class<T> cls, String column, Object value) throws Exception
	{
		List<T> ret = new ArrayList<>();
		select(cls, " WHERE "+dialect.quote(column)+" = ? LIMIT 1", ret, value);
		return ret.isEmpty()?null:ret.get(0);
	}
	
	public <T extends Model> void getAllInstance(Class<T> cls, List<T> ret) throws Exception
	{
		select(cls, "", ret);
	}
	
	protected <T extends Model> void select(Class<T> cls, String where, List<T> ret, Object... params) throws Exception
	{
		try(PreparedStatement ps = threadConnection().prepareStatement("SELECT * FROM "+table(cls)+where))
		{
			for(int i=0;i<params.length;i++)
			{
				ps.setObject(i+1, params[i]);
			}
			
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					T t = cls.getDeclaredConstructor().newInstance();
					for(Field f:columns(cls))
					{
						// Each field takes the column of its own name. Field.set throws when the
						// value's type does not fit the field.
						f.set(t, rs.getObject(f.getName()));
					}
					ret.add(t);
				}
			}
		}
	}
}
